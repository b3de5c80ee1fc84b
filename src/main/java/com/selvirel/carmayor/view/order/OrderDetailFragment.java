/*
 * Shows one order's details. init reads the order id and type codes from the arguments, subscribes
 * to the order service and requests the detail asynchronously, while a progress view covers the
 * hidden content. propertyChange receives the service's events and hands a detail result to
 * loadOrderDetail, which builds one card per distributor, with a row per product and a per-card
 * total. Each card's contact button asks the service for that distributor's captain and opens a
 * popup; the popup handlers later read the captain model that propertyChange stored in the shared
 * field. The listener is removed in onDestroyView, so service events stop once the view is torn
 * down.
 */
package com.selvirel.carmayor.view.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.OrderDeliteModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductList;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.ProductModel.Deparam;
import com.selvirel.carmayor.service.OrderService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.SlidePopWin;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 订单详情界面
 *
 */
public class OrderDetailFragment extends BaseFragment {

	/**
	 * Content and progress views are toggled together: the progress view shows until the detail
	 * event or a failure event arrives.
	 */
	private View mContentContainer;
	private View mProgressContainer;

	private LinearLayout mOrderContainer;
	private LinearLayout mProductContainer;

	private String mOrderID;//订单id
	private int mOrderType; //0待付款 ，1进行中 ，2已完成
	private TextView mPayState;//是否付款
	private TextView mAmounts;
	private TextView mOrderAlipay;
	
	private TextView txtNickName;
	private TextView txtPhone;
	private TextView txtDistributorName;
	private TextView txtAddress; 
	private TextView txtType;//状态
	private static boolean  mBoolean = false;
	private TextView txtDisNickName;
	private TextView txtDisPhone;
	
	private ImageView imgProduct;
	private TextView txtProductName;
	private TextView txtPrice;
	private TextView txtNum;
	private TextView txtParam1;
	private TextView txtParam2;
	private TextView txtParam3;
	private TextView txtParam4;
	private TextView txtTotal;
	private TextView btn;
	private TextView btnSendMessage;
	
	/**
	 * Second type code from the arguments, sent unchanged with the order id in the detail request.
	 */
	private int mType;
	
	/**
	 * Overwritten for each card in loadOrderDetail, so it ends up holding the last card's
	 * distributor id.
	 */
	private String  distributor;
	/**
	 * Only one popup reference is kept; a new tap replaces it, and each of the three popup actions
	 * dismisses and clears it.
	 */
	private SlidePopWin messagePopupWindow;
	
	//分销商的车队长信息
	private CarmayorModel mCarmayorModel = new CarmayorModel();

	/**
	 * Read from a "back" argument that newInstance does not put, so it takes Bundle's default of 0
	 * unless the caller adds that key.
	 */
	private int mBack = 1;
	
	/**
	 * Packs the order type, the second type code and the order id under the keys that init reads
	 * back; arguments survive fragment recreation, unlike constructor parameters.
	 */
	public static OrderDetailFragment newInstance(int ordertype,int type,String orderid){
		
		OrderDetailFragment fragment = new OrderDetailFragment();
		
		Bundle args = new Bundle();
		args.putString("orderid",orderid);
		args.putInt("ordertype",ordertype);
		args.putInt("type",type);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_order_detail;
	}

	@Override
	protected void init() {
		super.init();
		
		// INVISIBLE keeps the content laid out but hidden until the detail arrives.
		mContentContainer = (View) findViewById(com.selvirel.carmayorb.R.id.contentContainer);
		mContentContainer.setVisibility(View.INVISIBLE);
		
		mProgressContainer = (View) findViewById(com.selvirel.carmayorb.R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);
		
		mOrderContainer = (LinearLayout) findViewById(R.id.orderContainer);
		
		mPayState = (TextView) findViewById(R.id.payState);
		mAmounts = (TextView) findViewById(R.id.amounts);
		mOrderAlipay = (TextView) findViewById(R.id.orderalipay);
		
		txtNickName = (TextView) findViewById(com.selvirel.carmayorb.R.id.txtNickName);
		txtPhone = (TextView) findViewById(com.selvirel.carmayorb.R.id.txtPhone);
		// These card fields are first found in the page layout, but loadOrderDetail rebinds them
		// to views inside each inflated card.
		txtDistributorName = (TextView) findViewById(R.id.txtDistributorName);
		txtType = (TextView) findViewById(R.id.txtType);
		txtAddress = (TextView) findViewById(com.selvirel.carmayorb.R.id.txtAddress);
		txtDisNickName = (TextView) findViewById(R.id.txtDisNickName);
		txtDisPhone = (TextView) findViewById(R.id.txtDisPhone);
		
		findViewById(R.id.tabBar).setVisibility(View.GONE);
		
		mBack = getArguments().getInt("back");
		mOrderType = getArguments().getInt("ordertype");
		mOrderID= getArguments().getString("orderid");
		mType = getArguments().getInt("type");

		// The listener is registered before the request is sent, so the reply event is not missed.
		App.getInstance().getService("Order_Service", OrderService.class).addPropertyChangeListener(this);
		
		App.getInstance().getService("Order_Service", OrderService.class).asyncGetOrderDetail(mOrderID,mType);
		
	}
	
	@Override
	public void onDestroyView() {
		App.getInstance().getService("Order_Service", OrderService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		
		// Only the detail result reveals the content. The failure events below take the progress
		// view down and show the message.
		if ("Order_Delite".equalsIgnoreCase(event.getPropertyName())) {
			
			// Cast without a check; loadOrderDetail ignores a null model, but the content is still
			// revealed, empty.
			OrderDeliteModel model = (OrderDeliteModel) event.getNewValue();

			loadOrderDetail(model);
			
			mContentContainer.setVisibility(View.VISIBLE);
			mProgressContainer.setVisibility(View.GONE);
		}
		else if ("Pro_Fail".equalsIgnoreCase(event.getPropertyName())
				|| "Pro_Error".equalsIgnoreCase(event.getPropertyName())
				|| "Pro_ParamsError".equalsIgnoreCase(event.getPropertyName())) {
			mProgressContainer.setVisibility(View.GONE);
			// Each failure event carries its message string as the new value.
			T.showLong(getActivity(), (String) event.getNewValue());
		}  else if ("Pro_TokenTimeout".equalsIgnoreCase(event.getPropertyName())) {
			
			// App.isFirst makes the token-timeout jump happen once: the first timeout opens login
			// and clears the flag, and later timeouts do nothing until the flag is set again.
			if(App.isFirst){
				
				jumpTo(new LoginFragment());
				
				App.isFirst = false;
			}
		}
		// This is a plain if, not part of the chain above. It stores the captain data requested by
		// the contact button (which empties it when it asks), and the popup handlers read it at tap time.
		if ("Get_Carmayor_success".equalsIgnoreCase(event.getPropertyName())) {
			mCarmayorModel = (CarmayorModel) event.getNewValue();
		}
	}
	
	/**
	 * Rebuilds the whole order container from the model. Earlier cards are removed first, so a
	 * second call does not duplicate cards. A null model leaves the screen untouched.
	 */
	public void loadOrderDetail(OrderDeliteModel detail){
		
		if(detail != null){
			
			mPayState.setText(detail.paystate);
			
			// amounts is a decimal string, and parseDouble throws on null or non-numeric text. The
			// pattern groups thousands and keeps two decimals, so "1234567.5" shows as
			// ￥1,234,567.50 and "0.5" as ￥0.50.
			mAmounts.setText("￥"+new DecimalFormat("###,###,##0.00").format(Double.parseDouble(detail.amounts)));
			mOrderAlipay.setText(detail.orderalipay);
			
			txtNickName.setText(detail.mNickName);
			txtPhone.setText(detail.mUserName);
			 // Copied into finals so the click handlers built below can capture them; they are the
			 // customer side used for the group chat and the direct chat.
			 final String customerNickName = detail.mNickName;
			final String customerUserName = detail.mUserName;//非车队长的一方(客户的usename)
			
			mOrderContainer.removeAllViews();
			List<ProductList> productLists = detail.productLists;

			
			for (int i = 0; i < productLists.size(); i++) {
				
				final ProductList productList = productLists.get(i); 
				
				View parentView = getActivity().getLayoutInflater().inflate(R.layout.shopcar_order_all, null);
		
				// The card fields are rebound to this card's views, so after the loop they refer
				// to the last card.
				txtDistributorName = (TextView) parentView.findViewById(R.id.txtDistributorName);
				txtAddress = (TextView) parentView.findViewById(com.selvirel.carmayorb.R.id.txtAddress);
				txtDisNickName = (TextView) parentView.findViewById(R.id.txtDisNickName);
				txtDisPhone = (TextView) parentView.findViewById(R.id.txtDisPhone);
				txtType = (TextView) parentView.findViewById(R.id.txtType);
				
				txtDistributorName.setText(productList.mDistributorName);
				distributor = productList.mDistributorID;
				txtAddress.setText(productList.mAddress);
				txtDisNickName.setText(productList.mDisNickName);
				txtDisPhone.setText(productList.mDistriUserName);
				txtType.setVisibility(View.VISIBLE);
				
				// Status comes from the screen's order type, not from the model, so every card
				// shows the same status. An unpaid order also overwrites the payment-number text
				// with a placeholder. Any other value leaves the layout's text.
				switch (mOrderType) {
				case 0:
					txtType.setText("状态：待付款");
					mOrderAlipay.setText("未生成");
					break;
				case 1:
					txtType.setText("状态：已付款");
					break;	
				case 2:
					txtType.setText("状态：已完成");
					break;	
				}
				
				
				mProductContainer = (LinearLayout) parentView.findViewById(R.id.productContainer);
				mProductContainer.removeAllViews();
				
				List<OrderModel>  orderModels = productLists.get(i).mOrderModels;
				// Per-card total, reset for each distributor.
				double  total = 0;
				
				for (int j = 0; j < orderModels.size(); j++) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.shopcar_order_item, null);
					
					imgProduct = (ImageView) view.findViewById(com.selvirel.carmayorb.R.id.image);
					txtNum = (TextView) view.findViewById(R.id.txtNum);
					txtProductName = (TextView) view.findViewById(com.selvirel.carmayorb.R.id.txtProductName);
					txtPrice = (TextView) view.findViewById(R.id.txtPrice);
					txtParam1 = (TextView) view.findViewById(R.id.deparam1);
					txtParam2 = (TextView) view.findViewById(R.id.deparam2);
					txtParam3 = (TextView) view.findViewById(R.id.deparam3);
					txtParam4 = (TextView) view.findViewById(R.id.deparam4);
					btn = (TextView) view.findViewById(R.id.for_btn);
				
					//商品显示
					OrderModel orderModel = orderModels.get(j);
					ProductModel productModel = orderModel.mProductModel;
					
					txtProductName.setText(productModel.mProductName);
					App.getInstance().getImageLoaderService().load(imgProduct, productModel.mImage);
					txtNum.setText("X"+orderModel.mAmount);// 购买数量
					txtPrice.setText("￥"+new DecimalFormat("###,###,##0.00").format(Double.parseDouble(productModel.mIntention)));// 产品单价   	
					
					List<Deparam> deparams = productModel.mDeparam;
					// Only four slots exist, so a fifth and later parameters are ignored; with
					// fewer, the unused slots keep their layout text.
					for (int k = 0; k < deparams.size(); k++) {
						
						Deparam deparam = deparams.get(k);
						
						switch (k) {
						case 0:
							txtParam1.setText(deparam.mDeparamName+":"+deparam.mDeparamValue);
							break;
						case 1:
							txtParam2.setText(deparam.mDeparamName+":"+deparam.mDeparamValue);
							break;
						case 2:
							txtParam3.setText(deparam.mDeparamName+":"+deparam.mDeparamValue);
							break;
						case 3:
							txtParam4.setText(deparam.mDeparamName+":"+deparam.mDeparamValue);
							break;
						}
					}
				
					// Quantity times unit price, both parsed from strings: amount "2" at price
					// "150" adds 300, so a one-item card shows 合计：￥300.00.
					total += Double.parseDouble(orderModel.mAmount)*Double.parseDouble(productModel.mIntention);
							
					mProductContainer.addView(view);
				}
				
				txtTotal = (TextView) parentView.findViewById(R.id.txtTotal);
				txtTotal.setText("合计：￥"+new DecimalFormat("###,###,##0.00").format(total));
			     
				
				// This local btn shadows the field of the same name; it is the card's own contact
				// button.
				TextView btn = (TextView) parentView.findViewById(R.id.btn2);
				btn.setVisibility(View.VISIBLE);
				btn.setText("马上联系");
				btn.setBackgroundResource(R.drawable.btn_rectangle);
				
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						//联系车队长：先丢掉上一个经销商的车队长，等这一个的回复
						mCarmayorModel = new CarmayorModel();
						// The captain arrives later as a Get_Carmayor_success event; until then
						// the handlers see the freshly created model.
						App.getInstance().getService("Order_Service", OrderService.class).asyncGetCarmayor(productList.mDistributorID);
						
						messagePopupWindow = new SlidePopWin(getActivity(), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case com.selvirel.carmayorb.R.id.btnTop:
									
									if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
										messagePopupWindow.dismiss();
										messagePopupWindow = null;
									}	
									if(mCarmayorModel == null){
										T.showLong(getActivity(), "请求车市长为空，请重新请求！");
										return ;
									}
									// Without a captain username no group is created.
									if (TextUtils.isEmpty(mCarmayorModel.carusername)) {
										
										T.showShort(getActivity(), "获取车团长失败");
										return ;
									}
										// 临时群聊成员：车团长、当前用户、客户
										new Thread(new Runnable() {
										
											@Override
											public void run() {
												// Group creation runs on a separate thread; the
												// error toast is posted back to the UI thread
												// because toasts must be shown from it.
												try {
			                                		String carusername = mCarmayorModel.carusername;
			                                		String username = App.getInstance().getUserService().getCurrentUser().mUserName;	
			                                		String[] members = {carusername ,username,customerUserName};
			                                		
			                                		// A new private group is created on every tap; none
			                                		// is reused.
			                                		EMGroup group = EMGroupManager.getInstance().createPrivateGroup("临时会话群", "临时会话群", members, false);
			                                		String groupId = group.getGroupId();
			
			                                		Intent intent = new Intent(App.getInstance(), ChatActivity.class);
			                                		// 新建群组，聊天类型为群聊
			                                		intent.putExtra("chatType", 2);
			                                		// 点击群组聊天时，群组的id
			                                		intent.putExtra("groupId", groupId);
			                                		startActivityForResult(intent, 0);
												} catch (EaseMobException e) {
			                                		e.printStackTrace();
			                                		getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														T.showShort(getActivity(), "发起群聊失败，请重新登陆");
													}});
			                                	}
											
											}
										}).start();
									break;
								case com.selvirel.carmayorb.R.id.btnCenter_one:
									if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
										messagePopupWindow.dismiss();
										messagePopupWindow = null;
									}
									
									//联系车团长
									if(mCarmayorModel != null){
										// The null check guards the cast event value; an empty
										// username still stops the direct chat.
										if (TextUtils.isEmpty(mCarmayorModel.carusername)) {
											T.showShort(getActivity(), "获取车团长失败");
											return ;
										}
										Intent intent = new Intent(App.getInstance().getContext(), ChatActivity.class);
										intent.putExtra("userId", mCarmayorModel.carusername);
										intent.putExtra("nickname", mCarmayorModel.carnickname);
										intent.putExtra("avator", mCarmayorModel.caravator);
										App.getInstance().getContext().startActivity(intent);
									} else{
										T.showShort(getActivity(), "发起聊天失败");
										return ;
									}
									break;						
								case com.selvirel.carmayorb.R.id.btnBottom:
									if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
										messagePopupWindow.dismiss();
										messagePopupWindow = null;
									}
									
									//联系客户(非车队长一方)
									Intent intent = new Intent(App.getInstance().getContext(), ChatActivity.class);
									// Uses the customer values captured when the card was built,
									// so this action needs no captain reply.
									intent.putExtra("userId", customerUserName);
									intent.putExtra("nickname", customerNickName);
									App.getInstance().getContext().startActivity(intent);
									break;
								}
							}
						});
						messagePopupWindow.setTop(0, "发起群聊");
						messagePopupWindow.setCenter1(0, "联系车团长");
						messagePopupWindow.setBottom(0, "联系客户");
						messagePopupWindow.showAtLocation((View) getActivity().findViewById(com.selvirel.carmayorb.R.id.container), Gravity.BOTTOM, 0, 0);
					}});
				
				mOrderContainer.addView(parentView);
			}
		}
	}

}
