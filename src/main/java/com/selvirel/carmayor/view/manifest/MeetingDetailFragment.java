/*
 * Shows one meeting's details and lets the user act on it. init reads the ids and state from the
 * arguments and asks ManifestService for the detail. Results and errors come back as
 * property-change events to propertyChange, which fills the views through loadDetail. The state
 * value decides which action buttons show. Clicks send confirm, cancel or shopping requests to the
 * same service, and each outcome arrives as a further event. The chat menu first requests the
 * carmayor, and the later chat buttons read that record from mCarmayorModel.
 */
package com.selvirel.carmayor.view.manifest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.AdvModel;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ManifestService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.ShoppingSuccessPwdDialog;
import com.selvirel.carmayor.view.SlidePopWin;
import com.selvirel.carmayor.view.adapter.AdvPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayor.view.third.CirclePageIndicator;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class MeetingDetailFragment extends BaseFragment {
	private static final int IMAGE_COUNT = 5;// 获取广告图片的数量
	private static final int TIME_INTERVAL = 5; // 自动循环广告的时间间隔
	private static final boolean isAutoPlay = true;// 是否自动循环加载广告

	private ScrollViewPager mAdvViewPager;
	private int[] imagesResIds;
	
	private ScrollViewPager mViewPager;
	private View mProgressContainer;// 遮罩层
	private View mDetailContent;// 商品详情层
	private TextView productName;
	private TextView intention;
	private TextView buyerName;
	private TextView buyerTel;
	private TextView txtTime;
	private TextView secTime;
	/**
	 * Identifiers read from the arguments in init; orderid drives confirm and shopping, bookid
	 * drives the detail and cancel requests, distributorid the carmayor lookup.
	 */
	private String orderid;
	private String bookid;
	private String distributorid;
	/**
	 * Meeting state from the arguments; loadDetail maps 0 and 1 to no actions, 2 to confirm, 3 to
	 * success and failure, and any other value to no actions.
	 */
	private int state;
	private String mUserName;
	private String mNickName;
	private String mAvator;
	/**
	 * Replaced by the Get_Carmayor_success payload, which may be null; the chat branches in
	 * onClick therefore check both null and an empty carusername.
	 */
	private CarmayorModel mCarmayorModel = new CarmayorModel();
	private static boolean mBoolean=false;

	/**
	 * Built anew on each send-message click and set back to null once one of its rows is chosen.
	 */
	private SlidePopWin messagePopupWindow;
	private PopupWindow shoppingPopupWindow;

	private SwipeRefreshLayoutEx mSwipeLayout;

	private TextView btnShoppingSuccess;
	private TextView btnShoppingFailed;
	private TextView confirmmanifest;  // 确认会议
	private TextView cancelOrder;      // 取消会议
	private TextView sendMessage;      // 发起群聊

	/**
	 * Packs the four values into the arguments Bundle so the system can recreate the fragment;
	 * init reads them back under the same keys.
	 */
	public static MeetingDetailFragment newInstance(
			String bookid, String orderid , int state , String distributorid) {
		MeetingDetailFragment fragment = new MeetingDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("bookid", bookid);
		bundle.putString("orderid", orderid);
		bundle.putString("distributorid", distributorid);
		bundle.putInt("state", state);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_meeting_detail;
	}

	@Override
	protected void init() {
		super.init();
		// initView runs first so the views exist before any detail event can reach loadDetail.
		initView();
		bookid = getArguments().getString("bookid");
		orderid = getArguments().getString("orderid");
		state = getArguments().getInt("state");
		distributorid = getArguments().getString("distributorid");// 战队Id
		// Fires the detail request; the answer arrives later as a Meeting_Delite event or as one
		// of the Pro_ error events.
		App.getInstance().getService("Manifest_Service",ManifestService.class).asyncGetManifestDelite(bookid);
	}

	@Override
	protected void registerListener() {
		// Subscribes to the service's events; onDestroyView removes the listener again.
		App.getInstance().getService("Manifest_Service",
				ManifestService.class).addPropertyChangeListener(this);
		super.registerListener();
	}

	private void initView() {
		mProgressContainer = (View) findViewById(R.id.progressContainer);
		// The mask stays visible until a detail or error event hides it.
		mProgressContainer.setVisibility(View.VISIBLE);
		mDetailContent = (View) findViewById(R.id.detailContent);
		List<AdvModel> advModels = (List<AdvModel>) App.getInstance()
				.getService("DataCache_Service",
						DataCacheService.class).get("AdvList");
		// Empties the cached ad list in place when an entry exists; a missing entry is left alone.
		if (advModels != null) {
			advModels.clear();
		}

		// 滚动图
		mAdvViewPager = (ScrollViewPager) findViewById(R.id.adv_viewpager);
		mAdvViewPager.setCanScroll(true);
		mAdvViewPager.setAdapter(new AdvPagerAdapter(getFragmentManager()));
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.adv_indicator);
		indicator.setViewPager(mAdvViewPager);
		indicator.setFillColor(0xFFFE820E);
		indicator.setPageColor(0xFFFFFFFF);
		
		productName = (TextView) findViewById(R.id.txtProductName);
		intention = (TextView) findViewById(R.id.txtIntention);
		buyerName = (TextView) findViewById(R.id.buyerName);
		buyerTel = (TextView) findViewById(R.id.buyerTel);
		txtTime = (TextView) findViewById(R.id.txtTime);
		secTime = (TextView) findViewById(R.id.myTimer);
		
		sendMessage = (TextView) findViewById(R.id.btnSendMessage);
		confirmmanifest = (TextView) findViewById(R.id.btnShopCar);
		btnShoppingSuccess = (TextView) findViewById(R.id.btnShopingSuccess);
		btnShoppingFailed = (TextView) findViewById(R.id.btnShopingFailed);
		cancelOrder = (TextView) findViewById(R.id.btnCancelMeeting);
		// All five buttons go to onClick here; loadDetail later replaces the listeners of the
		// confirm, success and failure buttons with its own.
		sendMessage.setOnClickListener(this);
		confirmmanifest.setOnClickListener(this);
		btnShoppingSuccess.setOnClickListener(this);
		btnShoppingFailed.setOnClickListener(this);
		cancelOrder.setOnClickListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Event names are compared ignoring case.
		if ("Meeting_Delite".equalsIgnoreCase(event
				.getPropertyName())) {// 会议详情
			loadDetail((ManifestModel) event.getNewValue());
			// Hidden only after loadDetail, so the mask lifts once the views are filled.
			mProgressContainer.setVisibility(View.GONE);
		} else if ("Pro_Fail".equalsIgnoreCase(event
				.getPropertyName())) {
			closeLoading();
			T.showLong(getActivity(), R.string.pro_data_error);
			mProgressContainer.setVisibility(View.GONE);
		} else if ("Pro_Error".equalsIgnoreCase(event
				.getPropertyName())) {
			closeLoading();
			T.showLong(getActivity(), (String) event.getNewValue());
			mProgressContainer.setVisibility(View.GONE);
		} else if ("Pro_ParamsError"
				.equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			T.showLong(getActivity(), com.selvirel.carmayor.R.string.pro_deparam_error);
			mProgressContainer.setVisibility(View.GONE);
		} else if ("Pro_TokenTimeout"
				.equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			mProgressContainer.setVisibility(View.GONE);
			// App.isFirst makes the login jump happen once; it is cleared after the jump, so later
			// timeout events only hide the mask.
			if (App.isFirst) {
				jumpTo(new LoginFragment());
				App.isFirst = false;
			}
		} else if ("Manifest_Confirm_Meeting"
				.equalsIgnoreCase(event.getPropertyName())) {
			// Confirm, cancel and their failure events carry the message text as the new value and
			// show it as is.
			T.showLong(getActivity(), (String) event.getNewValue());
		} else if ("Manifest_Confirm_Fail"
				.equalsIgnoreCase(event.getPropertyName())) {
			T.showLong(getActivity(), (String) event.getNewValue());
		} else if ("Manifest_Shopping_Success"
				.equalsIgnoreCase(event.getPropertyName())) {
			T.showLong(getActivity(), "团购成功");
		} else if ("Manifest_Shopping_failed"
				.equalsIgnoreCase(event.getPropertyName())) {
				T.showLong(getActivity(), "团购失败");
		} else if ("Manifest_Shopping_Success_pwd"
			.equalsIgnoreCase(event.getPropertyName())) {
			T.showLong(getActivity(), "您输入的密码有误");
		} else if ("Manifest_Cancel_Meeting".equalsIgnoreCase(event.getPropertyName())
				|| "Manifest_Cancel_Meeting_fail".equalsIgnoreCase(event.getPropertyName())
				|| "Manifest_Cancel_Meeting_failofguest".equalsIgnoreCase(event.getPropertyName())) {
			T.showLong(getActivity(), (String) event.getNewValue());
		}
		
		// Checked apart from the chain above, so it is tested for every event; a null payload also
		// wipes out any carmayor received earlier.
		if("Get_Carmayor_success".equalsIgnoreCase(event.getPropertyName())){// 获取车队长
			mCarmayorModel = (CarmayorModel)(event.getNewValue());
			if(mCarmayorModel == null){
				T.showLong(getActivity(), "请求车市长为空，请重新请求！");
			}else{
				mBoolean = true;
			}
		}
		
	}

	/**
	 * Stops the refresh and load-more spinners; does nothing while mSwipeLayout is null.
	 */
	protected void closeLoading() {
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	/**
	 * Fills the views from the detail model and sets the action buttons for the state; expects the
	 * nested order, product and member models to be non-null.
	 */
	public void loadDetail(ManifestModel detailModel) {
		// 刷新滚动图
		mAdvViewPager.getAdapter().notifyDataSetChanged();
		productName.setText(detailModel.mDistributorOrderModel.mOrderModel.mProductModel.mProductName);	
		intention.setText(detailModel.mDistributorOrderModel.mOrderModel.mProductModel.mIntention);
		
		buyerName.setText(detailModel.memberModel.mNickName);
		buyerTel.setText(detailModel.memberModel.mUserName);
		
		// Kept for the contact-customer chat and as the customer member of the group chat in
		// onClick.
		mNickName = detailModel.memberModel.mNickName;
		mUserName = detailModel.memberModel.mUserName;
		mAvator = detailModel.memberModel.mAvatar;
		
		String meetingTime = detailModel.meetingTime;
		// Splits meetingTime at its last space: for "day 14:30" the date view gets "day" and the
		// timer view "14:30". The string must contain a space, or substring throws.
		String date = meetingTime.substring(0, meetingTime.lastIndexOf(" "));
		txtTime.setText(date);
		String time = meetingTime.substring(meetingTime.lastIndexOf(" ") + 1);
		secTime.setText(time);
		
		// 按状态显示操作按钮；待会见、待确认（2、3）时可取消会议
		cancelOrder.setVisibility(state == 2 || state == 3 ? View.VISIBLE : View.INVISIBLE);
		// States 0 and 1 and the final else leave every action hidden; only cancel can still show,
		// for state 2 or 3.
		if (state == 1 || state == 0 ) {
			confirmmanifest.setClickable(false);
			confirmmanifest.setVisibility(View.INVISIBLE);
			btnShoppingFailed.setVisibility(View.INVISIBLE);
			btnShoppingSuccess.setVisibility(View.INVISIBLE);
		}else if(state == 2){
			confirmmanifest.setClickable(true);
			confirmmanifest.setVisibility(View.VISIBLE);
			btnShoppingFailed.setVisibility(View.INVISIBLE);
			btnShoppingSuccess.setVisibility(View.INVISIBLE);
		}else if(state == 3){
			confirmmanifest.setClickable(false);
			confirmmanifest.setVisibility(View.INVISIBLE);
			btnShoppingFailed.setVisibility(View.VISIBLE);
			btnShoppingSuccess.setVisibility(View.VISIBLE);
		}else {
			confirmmanifest.setClickable(false);
			confirmmanifest.setVisibility(View.INVISIBLE);
			btnShoppingFailed.setVisibility(View.INVISIBLE);
			btnShoppingSuccess.setVisibility(View.INVISIBLE);
		}

		// 确认会议
		confirmmanifest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().getService("Manifest_Service",ManifestService.class).asyncConfirmMeeting(orderid);
			}
		});
		
		//团购成功
		btnShoppingSuccess.setOnClickListener(new View.OnClickListener() {
			String password = null;

			@Override
			public void onClick(View v) {
				// The shopping request goes out only when the dialog hands a password back through
				// back.
				ShoppingSuccessPwdDialog shoppingDialog = new ShoppingSuccessPwdDialog(getActivity(), "请输入您的密码",
						new ShoppingSuccessPwdDialog.OnCustomDialogListener() {
							
							@Override
							public void back(String str) {
								password = str;
								App.getInstance().getService("Manifest_Service",ManifestService.class).
								asyncShopping(orderid,"0",password);
							}
						});
				shoppingDialog.show();
			}
		});
		
		//团购失败
		btnShoppingFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().getService("Manifest_Service",ManifestService.class).
				asyncShopping(orderid,"1","111111");
				
			}
			
		});
	}

	@Override
	public void onResume() {
		// Automatic ad scrolling runs only while the fragment is resumed; onPause stops it.
		mAdvViewPager.showAuto();
		super.onResume();
	}

	@Override
	public void onPause() {
		mAdvViewPager.stopAuto();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Unsubscribing here keeps the service from calling propertyChange after the views are
		// gone.
		App.getInstance()
				.getService("Manifest_Service",
						ManifestService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {		
		// Also handles the popup's rows (btnTop, btnCenter_one, btnBottom), since the popup is
		// built with this fragment; super.onClick runs last for every id unless an early return is
		// taken.
		int id = v.getId();
		if (id == R.id.btnSendMessage) {// 发起群聊
			messagePopupWindow = new SlidePopWin(getActivity(), this);
			messagePopupWindow.setTop(0, "发起群聊");
			messagePopupWindow.setCenter1(0, "联系车团长");
			messagePopupWindow.setBottom(0, "联系客户");
			messagePopupWindow.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
			// Requests the carmayor as the menu opens; a chat row picked before
			// Get_Carmayor_success arrives uses whatever mCarmayorModel held before.
			App.getInstance().getService("Manifest_Service", ManifestService.class).asyncGetCarmayor(distributorid);
		}
		// A separate if, not else-if, from the branch above; the rest of the chain is exclusive.
		if (v.getId() == R.id.btnBottom) { // 联系客户
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			Intent intent = new Intent(
					App.getInstance().getContext() , ChatActivity.class);
			intent.putExtra("userId", mUserName);
			intent.putExtra("nickname", mNickName);
			intent.putExtra("avator", mAvator);
			App.getInstance().getContext().startActivity(intent);
			
		} else if (v.getId() == R.id.btnTop) { // 发起群聊
			if (messagePopupWindow != null && messagePopupWindow.isShowing()){
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// Checked before leaving the UI thread, so the worker reads carusername without a
			// further null check.
			if(mCarmayorModel == null || TextUtils.isEmpty(mCarmayorModel.carusername)){
				T.showShort(getActivity(), "获取车团长失败");
				return;
			}
			// Group creation runs on a new thread to keep it off the UI thread; failures are
			// posted back through runOnUiThread because toasts need the UI thread.
			new Thread(new Runnable() {
				
				public void run() {
					try {
						String carusername = mCarmayorModel.carusername;
						String username = App.getInstance().getUserService().getCurrentUser().mUserName;
						// Members are the carmayor, the signed-in user and the customer from the
						// loaded detail.
						String[] member = {carusername , username , mUserName};
						EMGroup group = EMGroupManager.getInstance().createPrivateGroup("临时会话群", "临时会话群", member, false);
						String groupId = group.getGroupId();
						Intent intent = new Intent(App.getInstance(), ChatActivity.class);
						intent.putExtra("chatType", 2);
						intent.putExtra("groupId", groupId);
						intent.putExtra("avator", "");
						startActivityForResult(intent, 0);
					} catch (EaseMobException e) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								T.showShort(getActivity(), "发起群聊失败，请重新登陆");
							}
						});
						
						e.printStackTrace();
					}
				}
			}).start();
		} else if (v.getId() == R.id.btnCenter_one) { // 联系车团长
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
				// Unlike the group branch, a null model and an empty username give different
				// messages here.
				if(mCarmayorModel != null ){
					if(TextUtils.isEmpty(mCarmayorModel.carusername)){
						T.showShort(getActivity(), "获取车团长失败");
						return;
					}
					Intent intent = new Intent(
							App.getInstance().getContext() , ChatActivity.class);
					intent.putExtra("userId", mCarmayorModel.carusername);
					intent.putExtra("nickname", mCarmayorModel.carnickname);
					intent.putExtra("avator", mCarmayorModel.caravator);
					App.getInstance().getContext().startActivity(intent);
				}else{
					T.showShort(getActivity(), "发起聊天失败");
				}
		} else if (v.getId() == R.id.btnCancelMeeting) {
			// Cancel sends bookid, while confirm and shopping send orderid.
			App.getInstance().getService("Manifest_Service",ManifestService.class)
			.asyncCancleMeeting(bookid); // 取消会议
		} else if (v.getId() == R.id.btnShopCar) {
			App.getInstance().getService("Manifest_Service",ManifestService.class)
			.asyncConfirmMeeting(orderid); // 确认会议
		} else if(v.getId() == R.id.btnShopingSuccess){
			// Same password dialog as the one loadDetail attaches; reached only before loadDetail
			// replaces this button's listener.
			ShoppingSuccessPwdDialog shoppingDialog = new ShoppingSuccessPwdDialog(getActivity(), "请输入您的密码",
					new ShoppingSuccessPwdDialog.OnCustomDialogListener() {
						String password = null;
							// 自定义对话框对应的接口
						@Override
						public void back(String str) {
							password = str;
							App.getInstance().getService("Manifest_Service",ManifestService.class).
							asyncShopping(orderid,"0",password);
						}
					});
			shoppingDialog.show();
		}
		else if(v.getId() == R.id.btnShopingFailed){
			App.getInstance().getService("Manifest_Service",ManifestService.class).
				asyncShopping(orderid,"1","000000");
			
		}
		
		super.onClick(v);
	}

}
