/*
 * Shows one product of one distributor and drives buying, adding to the cart and chatting from it.
 * registerListener subscribes to ProductService and asks for the detail; propertyChange receives
 * the detail and the chat contact, then fills the view. Buying runs as a chain: confirm dialog,
 * asyncGenerateOrder, asyncPay on status 1, then a worker-thread PayTask. Its result lands in
 * resultInfo, resultStatus and mClose, and showPayResult reports it once, either at once or in
 * onResume. A "9000" status then leads to asyncPaySuccess, which hands the trade number to
 * mOrderAlipayListener.
 */
package com.selvirel.carmayor.view.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.listener.OnOrderAlipayListener;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.AdvModel;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ProductService;
import com.selvirel.carmayor.util.PayResult;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.MainFragment;
import com.selvirel.carmayor.view.SlidePopWin;
import com.selvirel.carmayor.view.adapter.AdvPagerAdapter;
import com.selvirel.carmayor.view.adapter.CommonChildPagerAdapter;
import com.selvirel.carmayor.view.custom.MyScrollView;
import com.selvirel.carmayor.view.custom.MyViewPager;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayor.view.near.DistributorInfoFragment;
import com.selvirel.carmayor.view.preson.BoundPhoneFragment;
import com.selvirel.carmayor.view.third.CirclePageIndicator;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, including those of the chat popup, and receives ProductService events
 * through propertyChange.
 */
public class ProductDetailFragment extends BaseFragment {
    private TextView mDistributorInfo;
    private TextView mSendMessage;
    private ImageView mShopCart;
    private TextView mBtnShoping;
    private TextView mBtnShopCar;

    /**
     * The distributor and product IDs key every request and are the only state kept across
     * recreation.
     */
    private String mDistributorID;
    private DistributorModel mDistributorModel;

    private String mProductID;
    /**
     * The model the order is built from: either given by the caller or built from the IDs in init.
     * Its name and price are refreshed from each detail event.
     */
    private ProductModel mProductModel;
    /**
     * The last detail delivered by the service, or null until it arrives; the merchant chat
     * options read its username and nickname.
     */
    private ProductModel mData;
    /**
     * Starts as an empty model, so chat options that need carusername report failure until the
     * chat contact arrives.
     */
    private CarmayorModel mCarmayorModel = new CarmayorModel();
    private User user;

    private ViewPager mAdvViewPager;

    private View mProgressContainer;
    private View mDetailContent;

    private MyScrollView myScrollView;

    private TextView txtProductName;
    private TextView txtIntention;
    private RadioGroup mDetailRadioGroup;
    private MyViewPager mViewPager;

    /**
     * Raw price string from the detail, sent unformatted with the add-to-cart request; null before
     * the detail arrives.
     */
    private String mIntention;

    private View mTabBar;

    /**
     * Non-null only while the chat popup is open; every popup button dismisses it and clears it.
     */
    private SlidePopWin messagePopupWindow;

    /**
     * Raw payment result from PayResult.getResult; asyncPaySuccess parses the trade numbers out of
     * it.
     */
    private String resultInfo;
    
    private int state;
    
    /**
     * Run when the cart icon is pressed; null when the fragment was opened by IDs or recreated.
     */
    private Runnable mCallBack;
    
    /**
     * Static, so the flag is shared by all instances; nothing here resets it.
     */
    private static boolean mCarmayorReceived = false;
    /**
     * Receives the payment trade number after a "9000" result; null means it is not reported.
     */
    private OnOrderAlipayListener mOrderAlipayListener;

    /** 系统重建时用；经销商和商品编号由 onCreate 从保存的状态取回 */
    public ProductDetailFragment() {
    }

    /**
     * Both models must be non-null because their IDs are read at once. Only the IDs survive
     * recreation; the models, callback and listener do not.
     */
    public ProductDetailFragment(DistributorModel distributorModel, ProductModel productModel, Runnable callback, OnOrderAlipayListener listener) {
        this.mDistributorModel = distributorModel;
        this.mProductModel = productModel;
        this.mOrderAlipayListener = listener;
        this.mDistributorID = distributorModel.mDistributorID;
        this.mProductID = productModel.mProductID;
        this.mCallBack = callback;
    }
    
    /**
     * Opened by IDs only: init builds placeholder models, and there is no callback or listener.
     */
    public ProductDetailFragment(String distributorid, String productid) {
        this.mDistributorID = distributorid;
        this.mProductID = productid;
    }
    
    public ProductDetailFragment(String distributorid, String productid, int state) {
        this.mDistributorID = distributorid;
        this.mProductID = productid;
        this.state = state;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mDistributorID = savedInstanceState.getString("distributorid");
            mProductID = savedInstanceState.getString("productid");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two IDs are saved; after recreation init rebuilds placeholder models from them.
        outState.putString("distributorid", mDistributorID);
        outState.putString("productid", mProductID);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_product_detail;
    }

    @Override
    protected void init() {
        // The placeholder models must exist before initView and before the detail event, which
        // writes into mProductModel.
        super.init();
        // 仅凭编号打开或由系统重建时没有列表给的模型：按编号建，商品名和价格随详情补上
        if (mProductModel == null) {
            mDistributorModel = new DistributorModel();
            mDistributorModel.mDistributorID = mDistributorID;
            mProductModel = new ProductModel();
            mProductModel.mProductID = mProductID;
            // An empty list so that asyncGenerateOrder's addAll has something to copy.
            mProductModel.mDeparam = new ArrayList<>();
        }
        initView();
    }

    @Override
    protected void registerListener() {
        // The progress view stays visible until the detail event hides it.
        mProgressContainer.setVisibility(View.VISIBLE);
        // Subscribes before sending the request so the reply event is not missed; onDestroyView
        // removes the subscription.
        App.getInstance().getService("Product_Service", ProductService.class).addPropertyChangeListener(this);
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductDetail(mDistributorID, mProductID);
        super.registerListener();
    }

    private void initView() {
        mProgressContainer = findViewById(R.id.progressContainer);
        myScrollView = (MyScrollView) findViewById(R.id.myScrollView);
        mDetailContent = findViewById(R.id.detailContent);
        // Hidden until loadDetail has filled the product name and price.
        mDetailContent.setVisibility(View.GONE);

        mDistributorInfo = (TextView) findViewById(R.id.txtInfo);
        mDistributorInfo.setOnClickListener(this);

        mSendMessage = (TextView) findViewById(R.id.btnSendMessage);
        mSendMessage.setOnClickListener(this);

        RelativeLayout advContainer = (RelativeLayout) findViewById(R.id.adv_container);
        // 清空缓存中的广告数据
        List<AdvModel> advModels =
                (List<AdvModel>) App
                        .getInstance()
                        .getService("DataCache_Service", DataCacheService.class)
                        .get("AdvList");
        // Null when the cache holds no "AdvList" entry; then there is nothing to clear.
        if (advModels != null) {
            advModels.clear();
        }

        mAdvViewPager = (ScrollViewPager) findViewById(R.id.adv_viewpager);
        ((ScrollViewPager)mAdvViewPager).setCanScroll(true);
        mAdvViewPager.setAdapter(new AdvPagerAdapter(getFragmentManager()));
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.adv_indicator);
        indicator.setViewPager(mAdvViewPager);
        indicator.setFillColor(0xfffe820e);
        indicator.setPageColor(0xffffffff);

        txtProductName = (TextView) findViewById(R.id.txtProductName);

        txtIntention = (TextView) findViewById(R.id.txtIntention);

        mDetailRadioGroup = (RadioGroup) findViewById(R.id.segment_text);
        mDetailRadioGroup.setOnCheckedChangeListener(getOnCheckedChangeListener());

        mViewPager = (MyViewPager) findViewById(R.id.detailPager);
        // Page order is price index, params, comments; indexes 0 to 2 must match the three radio
        // buttons in both listeners below.
        mViewPager.setAdapter(new CommonChildPagerAdapter(getChildFragmentManager(),
                ProductPriceIndexFragment.newInstance(mProductID),
                ProductParamsFragment.newInstance(mProductID),
                ProductCommentFragment.newInstance(mDistributorID, mProductID)));
        mViewPager.setOnPageChangeListener(getOnPageChangeListener());

        mTabBar = findViewById(R.id.tabbar);
        
        // The user is read once here, and asyncAddShopCar later takes its ID and token from this
        // field.
        user = App.getInstance().getUserService().getCurrentUser();
        // Only the client role gets the cart icon, the tab bar and the buy and cart buttons. For
        // other roles those fields stay null and their clicks never arrive.
        if(User.Role_Client == user.mRole){
        	mShopCart = (ImageView) findViewById(R.id.shopCart);
        	mShopCart.setVisibility(View.VISIBLE);
        	mShopCart.setOnClickListener(this);
        	mTabBar.setVisibility(View.VISIBLE);
        	mBtnShoping = (TextView) findViewById(R.id.btnShoping);
            mBtnShoping.setOnClickListener(this);

            mBtnShopCar = (TextView) findViewById(R.id.btnShopCar);
            mBtnShopCar.setOnClickListener(this);
        }
        
    }

    @Override
    public void onPause() {
        // 停止动画
        ((ScrollViewPager) mAdvViewPager).stopAuto();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the addPropertyChangeListener in registerListener.
        App.getInstance().getService("Product_Service", ProductService.class).removePropertyChangeListener(this);
    }

    /**
     * Expects model.mIntention to be a numeric string, because Double.parseDouble throws on null
     * or non-numeric text.
     */
    public void loadDetail(ProductModel model) {
        mAdvViewPager.getAdapter().notifyDataSetChanged();

        myScrollView.setVerticalScrollBarEnabled(false);

        txtProductName.setText(model.mProductName);

        // Groups thousands and keeps two decimals; for example "12345.6" is shown as "12,345.60"
        // and "0" as "0.00".
        DecimalFormat df = new DecimalFormat("###,###,##0.00");
        txtIntention.setText(df.format(Double.parseDouble(model.mIntention)));

        // Keeps the server's raw string, not the formatted one, for the cart request.
        mIntention = model.mIntention;
        mDetailContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("Pro_Product_Detail".equalsIgnoreCase(event.getPropertyName())) {
            // Copies only name and price into mProductModel. Image and deparam stay as the caller
            // gave them, or as the placeholder built in init.
            mData = (ProductModel) event.getNewValue();
            mProductModel.mProductName = mData.mProductName;
            mProductModel.mIntention = mData.mIntention;
            loadDetail((ProductModel) event.getNewValue());
            mProgressContainer.setVisibility(View.GONE);
        }
        // Answer to the asyncGetCarmayor request sent when the chat popup opens. A null value
        // leaves mCarmayorModel null, which the chat options treat as failure.
        if("Get_Carmayor_success".equalsIgnoreCase(event.getPropertyName())){
        	mCarmayorModel = (CarmayorModel) event.getNewValue();
        	if (mCarmayorModel == null) {
				T.showLong(getActivity(), "请求车市长为空，请重新请求！");
			}else {
				mCarmayorReceived = true;
			}
        }
    }

    @Override
    public void onClick(View v) {
        // SlidePopWin was given this fragment as its listener, so popup button IDs also arrive
        // here and are handled by the second if-chain below.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.txtInfo) {
            jumpTo(DistributorInfoFragment.newInstance(mDistributorID));
        } else if(id == R.id.btnShoping){
        	// Buying and chatting both require a bound phone; without one the user is sent to
        	// BoundPhoneFragment instead.
        	if (!App.getInstance().getUserService().isbindwithphone()) {
				T.showShort(getActivity(), getActivity().getString(R.string.Bindwithphone));
				jumpTo(new BoundPhoneFragment());
			}else {
				new AlertDialog.Builder(getActivity())
                .setTitle("立即购物")
                .setMessage("确定是否支付")
                .setNegativeButton("关闭", null)
                .setPositiveButton("支付",  new  DialogInterface.OnClickListener() {  
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An order is created only when the positive button is pressed; "关闭" just
                        // closes the dialog.
                        asyncGenerateOrder();
                    }  
                })
                .show();
			}
        } else if(id == R.id.btnShopCar){
			 // 加入购物车
			 asyncAddShopCar();
        }else if (id == R.id.shopCart) {
			// 跳转到购物车
        	for (int j = 0; j < 4; j++) {
        		getFragmentManager().popBackStack();
			}
        	// The caller's callback takes precedence. The fallback assumes the activity holds
        	// orderSegmentRadioGroup and a MainFragment tagged "Tag_MainFragment", and switches it
        	// to page 3.
        	if (mCallBack != null) {
        		mCallBack.run();
        	} else {
        		// 没有回调（列表不给，或重建后）：自己到订单标签的待付款列表
        		((RadioGroup) getActivity().findViewById(R.id.orderSegmentRadioGroup)).check(R.id.btn_one);
        		((MainFragment) getFragmentManager().findFragmentByTag("Tag_MainFragment")).pagerChange(3);
        	}
		}else if(id == R.id.btnSendMessage){
			if (!App.getInstance().getUserService().isbindwithphone()) {
				T.showShort(getActivity(), getActivity().getString(R.string.Bindwithphone));
				jumpTo(new BoundPhoneFragment());
			}else {
				// Popup buttons map as follows: btnTop is group chat, btnCenter_one is the chat
				// contact alone, and btnBottom is the merchant from mData.
				messagePopupWindow = new SlidePopWin(getActivity(),this);
				messagePopupWindow.setTop(0, "发起群聊");
				messagePopupWindow.setCenter1(0, "联系车团长");
				messagePopupWindow.setBottom(0, "联系商户");
				messagePopupWindow.showAtLocation((View) getActivity().findViewById(R.id.container),
						Gravity.BOTTOM, 0, 0);
				
				// Requested as the popup opens, so a tap made before the reply arrives still sees
				// the earlier mCarmayorModel.
				App.getInstance().getService(
						"Product_Service", ProductService.class)
						.asyncGetCarmayor(mDistributorID);
			}
        }
        
		// A separate chain for the popup buttons, which can never match the IDs handled above.
		if (id == R.id.btnBottom) {
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// The merchant chat needs the loaded detail, because the username and nickname come
			// from mData.
			if (mData != null) {
				Intent intent = new Intent(App.getInstance()
						.getContext(), ChatActivity.class);
				intent.putExtra("userId",
						mData.mUsername);
				intent.putExtra("nickname", mData.mNickName);
				getActivity().startActivity(intent);
			} else {
				T.showShort(getActivity(), "发起聊天失败");
			}
		} else if (id == R.id.btnTop) {
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// Group chat needs both the chat contact's username and the merchant from mData;
			// either one missing shows a failure toast.
			if (mCarmayorModel == null || TextUtils.isEmpty(mCarmayorModel.carusername)) {
				T.showShort(getActivity(), "获取车团长失败");
			} else if (mData != null) {
				// Group creation is a network call, so it runs on a new thread. Members are the
				// chat contact, the current user and the merchant, and the same text serves as
				// group name and description. Only EaseMobException is reported, via
				// runOnUiThread.
				new Thread(new Runnable() {
				    public void run() {
				        try {
				            String carusername = mCarmayorModel.carusername;
				            String username = App.getInstance().getUserService().getCurrentUser().mUserName;
				            String[] member = {carusername, username, mData.mUsername};
				            EMGroup group = EMGroupManager.getInstance().createPrivateGroup("临时会话群", "临时会话群", member, false);
				            String groupId = group.getGroupId();
				            Intent intent = new Intent(App.getInstance(), ChatActivity.class);
				            intent.putExtra("chatType", 2);
				            intent.putExtra("groupId", groupId);
				            startActivityForResult(intent, 0);
				        } catch (EaseMobException e) {
				            e.printStackTrace();
				            getActivity().runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				                    T.showShort(getActivity(), "发起群聊失败，请重新登陆");
				                }
				            });
				        }
				    }
				}).start();
			} else {
				T.showShort(getActivity(), "发起群聊失败，请重新登陆");
			}
		} else if (id == R.id.btnCenter_one) {
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// One-to-one chat with the chat contact, passing username, nickname and avatar; the
			// activity is started from the application context.
			if (mCarmayorModel != null && !TextUtils.isEmpty(mCarmayorModel.carusername)) {
				Intent intent = new Intent(App.getInstance()
						.getContext(), ChatActivity.class);
				intent.putExtra("userId",
						mCarmayorModel.carusername);
				intent.putExtra("nickname", mCarmayorModel.carnickname);
				intent.putExtra("avator", mCarmayorModel.caravator);
				App.getInstance().getContext()
						.startActivity(intent);
			} else {
				T.showShort(getActivity(), "发起聊天失败");
			}
		}
    }

    // 加入购物车
	private void asyncAddShopCar() {
	    // Shows progress, sends the add-to-cart request with the raw price, and toasts the
	    // server's "msg".
	    new AsyncTask<Void, Void, String>(){
	        @Override
	        protected void onPreExecute() {
	            mProgressContainer.setVisibility(View.VISIBLE);
	        }
	        
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    
                    // generateRequestUrl takes alternating key and value entries.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Shopcar.hoyip?behavior=addtoshopcar",
                                  new String[]{"distributorid", mDistributorID,
                                               "productid", mProductID,
                                               "intention", mIntention,
                                               "userid", user.mUserID,
                                               "tokenid", user.mTokenID});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    // On failure result stays "", so onPostExecute gets a JSONException, logs it
                    // and still hides the progress in finally.
                    Log.e("error", e);
                }
                return result;
            }
            
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The message is shown whatever the status; the response is not checked
                    // further.
                    T.showLong(getActivity(), json.optString("msg"));
                } catch (JSONException e) {
                    Log.e("", e);
                } finally {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
	    }.execute();
	}

	// 生成订单
	public void asyncGenerateOrder() {
		// Builds a one-item order on the UI thread before the task starts: one distributor, one
		// product, amount "1". Product fields and the deparam list are copied into new objects.
		final List<DistributorOrderModel> models = new ArrayList<>();
		final DistributorOrderModel model = new DistributorOrderModel();
		model.mDistributorID = mDistributorModel.mDistributorID;
		model.mDistributorName = mDistributorModel.mDistributorName;
		model.mOrderModels = new ArrayList<>();
		OrderModel orderModel = new OrderModel();
		orderModel.mAmount = "1";
		orderModel.mProductModel = new ProductModel();
		orderModel.mProductModel.mProductID = mProductModel.mProductID;
		orderModel.mProductModel.mProductName = mProductModel.mProductName;
		orderModel.mProductModel.mImage = mProductModel.mImage;
		orderModel.mProductModel.mIntention = mProductModel.mIntention;
		orderModel.mProductModel.mProductID = mProductModel.mProductID;
		orderModel.mProductModel.mDeparam = new ArrayList<>();
		orderModel.mProductModel.mDeparam.addAll(mProductModel.mDeparam);
		model.mOrderModels.add(orderModel);
		models.add(model);
		new AsyncTask<Void, Void, String>(){
		    @Override
		    protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // Produces
                    // [{"distributorid","distributorname","product":[{"productid","productname","image","amount","intention","deparam":[{"deparamname","deparamvalue"}]}]}].
                    // Names pass through URLEncoder.encode (platform default charset), so a space
                    // becomes "+".
                    JSONArray distributorArray = new JSONArray();
                    for (DistributorOrderModel distributorOrderModel : models) {
                        JSONObject distributorObject = new JSONObject();
                        distributorObject.put("distributorid", distributorOrderModel.mDistributorID);
                        distributorObject.put("distributorname", URLEncoder.encode(distributorOrderModel.mDistributorName));
                        
                        JSONArray productArray = new JSONArray();
                        for (OrderModel orderModel : distributorOrderModel.mOrderModels) {
                            JSONObject productObject = new JSONObject();
                            productObject.put("productid", orderModel.mProductModel.mProductID);
                            productObject.put("productname", URLEncoder.encode(orderModel.mProductModel.mProductName));
                            productObject.put("image", orderModel.mProductModel.mImage);
                            productObject.put("amount", orderModel.mAmount);
                            productObject.put("intention", orderModel.mProductModel.mIntention);
                          
                            JSONArray deparamArray = new JSONArray();
                            for (com.selvirel.carmayor.model.ProductModel.Deparam deparam : orderModel.mProductModel.mDeparam) {
                                JSONObject deparamObject = new JSONObject();
                                deparamObject.put("deparamname", URLEncoder.encode(deparam.mDeparamName));
                                deparamObject.put("deparamvalue", deparam.mDeparamValue);
                                deparamArray.put(deparamObject);
                            }
                            
                            productObject.put("deparam", deparamArray);
                            
                            productArray.put(productObject);
                        }
                        distributorObject.put("product", productArray);
                        distributorArray.put(distributorObject);
                    }
                    System.err.println(distributorArray.toString());
                    String orderjson = distributorArray.toString();
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // The whole JSON text travels as the "orderjson" parameter, with type "1" and
                    // the user's ID and token.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Order.hoyip?behavior=generateorder",
                          new String[]{"orderjson", orderjson,
                                       "type",String.valueOf(1),
                                       "userid", user.mUserID,
                                       "tokenid", user.mTokenID});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
		    }

		    @Override
		    protected void onPostExecute(String result) {
		        try {
		            JSONObject json = new JSONObject(result);
		            // Only status 1 continues to payment. Status 0 and other values end silently,
		            // and a missing "status" throws and is logged.
		            int status = json.getInt("status");
		            switch (status) {
		            case 0:
		                break;
		            case 1:
		                T.showLong(getActivity(), json.optString("msg"));
		                JSONArray data = json.optJSONArray("data");
		                // "data" holds the created order IDs. If it is absent it is null, asyncPay
		                // fails inside its try, and its empty result is then logged as a parse
		                // error.
		                asyncPay(data);
		                break;

		            default:
		                break;
		            }
		        } catch (Exception e) {
		            Log.e("error", e);
		        }
		    }
		    
		}.execute();
	}

	// 支付宝支付
	public void asyncPay(final JSONArray ordersArray) {
	    new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // The order ID array is sent as its JSON text.
                    String ordersid = ordersArray.toString();
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/alipay/AlipayRequest.hoyip?behavior=alipayrequest",
                          new String[]{"type", "android",
                                       "ordersid", ordersid,
                                       "userid", user.mUserID,
                                       "tokenid", user.mTokenID});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    switch (status) {
                    case 0:
                        break;
                    case 1:
                        // The payment order string from the server, passed unchanged to
                        // PayTask.pay.
                        final String data = json.optString("data");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(getActivity());
                                // 调用支付接口
                                String result = alipay.pay(data);
                                final PayResult payResult = new PayResult(result);
                                // 结果交给主线程：已回到本页就马上报告，否则等 onResume
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // All three fields are written on the UI thread, the same
                                        // thread that showPayResult reads them on. mClose marks a
                                        // result that has not been reported yet.
                                        resultInfo = payResult.getResult();
                                        resultStatus = payResult.getResultStatus();
                                        mClose = true;
                                        // If the page is not resumed, onResume reports the result
                                        // instead, so it is shown exactly once.
                                        if (isResumed()) {
                                            showPayResult();
                                        }
                                    }
                                });
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        break;

                    default:
                        break;
                    }
                } catch (Exception e) {
                    Log.e("error", e);
                }
            }
	        
	    }.execute();
	}

	/**
	 * Status code taken from PayResult; compared against "9000" and "6001" in showPayResult.
	 */
	private CharSequence resultStatus;
	/**
	 * True while a payment result is waiting to be reported.
	 */
	private boolean mClose;
	/**
	 * Reports a completed payment to the server using the trade numbers found in resultInfo, then
	 * hands the trade number to the listener.
	 */
	public void asyncPaySuccess(){
	    new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // Each value is the text between its key's opening quote and the next "\"&".
                    // For `&out_trade_no="A1"&…&trade_no="B2"&` this gives "A1" and "B2".
                    // "&trade_no=\"" cannot match inside "&out_trade_no", because there the key
                    // follows "_", not "&".
                    String flag=resultInfo.substring(resultInfo.indexOf("&out_trade_no=\"")+"&out_trade_no=\"".length());
                    String out_trade_no = flag.substring(0, flag.indexOf("\"&"));
                    System.err.println(out_trade_no);
                    flag=resultInfo.substring(resultInfo.indexOf("&trade_no=\"")+"&trade_no=\"".length());
                    String trade_no = flag.substring(0, flag.indexOf("\"&"));
                    System.err.println(trade_no);
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/alipay/AlipayRequest.hoyip?behavior=paysuccess",
                          new String[]{"out_trade_no", out_trade_no,
                                       "trade_no", trade_no,
                                       "userid", user.mUserID,
                                       "tokenid", user.mTokenID});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    // Any parse or request error leaves result "", which onPostExecute ignores.
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
            	// Re-parses trade_no from resultInfo and ignores the server response, so the
            	// listener is called even when the report request failed.
            	String flag=resultInfo.substring(resultInfo.indexOf("&trade_no=\"")+"&trade_no=\"".length());
                String orderalipay = flag.substring(0, flag.indexOf("\"&"));

            	// 回调去保存支付宝订单号
            	if (mOrderAlipayListener != null) {
            		mOrderAlipayListener.onBackOrderAlipay(orderalipay);
            	}
            }
	        
	    }.execute();
	}
	
	@Override
    public void onResume() {
        // Coming back from the payment UI lands here, so a pending result is reported now.
        super.onResume();
        ((ScrollViewPager) mAdvViewPager).showAuto();
        // Restarts the ad auto-scroll stopped in onPause.
        showPayResult();
    }

    /** 报告支付结果一次（主线程） */
    private void showPayResult() {
        if (mClose) {
			// "9000" is treated as success and reported to the server, "6001" as cancelled, and
			// anything else, null included, as failure.
			if (TextUtils.equals(resultStatus, "9000")) {
                 T.showShort(this.getActivity(), "支付成功");
                 asyncPaySuccess();
             } else if (TextUtils.equals(resultStatus, "6001")) {
                 T.showShort(this.getActivity(), "取消支付");
             } else {
                 T.showShort(this.getActivity(), "支付失败");
             }
            
			// Cleared so the same result is not reported again on the next onResume.
			mClose = false;
		}
    }

    /**
     * Keeps the radio buttons in step with swiping. Checking a button also runs onCheckedChanged,
     * which sets the same page again.
     */
    private ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int index) {
                switch (index) {
                    case 0:
                        mDetailRadioGroup.check(R.id.button_one);
                        break;
                    case 1:
                        mDetailRadioGroup.check(R.id.button_two);
                        break;
                    case 2:
                        mDetailRadioGroup.check(R.id.button_three);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };
    }

    private RadioGroup.OnCheckedChangeListener getOnCheckedChangeListener() {
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switches pages without animation. The outer scroll view goes to the pager for
                // the params and comments pages; the price index page gets null.
                if (checkedId == R.id.button_one) {
                    mViewPager.setCurrentItem(0, false);
                    mViewPager.setViewParent(null);
                } else if (checkedId == R.id.button_two) {
                    mViewPager.setCurrentItem(1, false);
                    mViewPager.setViewParent(myScrollView);
                } else if (checkedId == R.id.button_three) {
                    mViewPager.setCurrentItem(2, false);
                    mViewPager.setViewParent(myScrollView);
                }
            }
        };
    }

}
