/*
 * Shows one merchant's profile for the id passed to newInstance. init() hides the content behind a
 * progress view and sends two DistributorService requests, for base info and for brand images. The
 * replies come back as property change events: base info fills the header, and the images are
 * sorted by mType into three containers. The send-message button requires a bound phone. It opens
 * a three-choice popup and requests the merchant's car-group leader. The choices open a one-to-one
 * chat with the merchant or the leader, or create a private three-member EaseMob group and open
 * that chat.
 */
package com.selvirel.carmayor.view.near;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.model.BrandModel;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.service.DistributorService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.util.CaculateUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.SlidePopWin;
import com.selvirel.carmayor.view.custom.SmartImageView;
import com.selvirel.carmayor.view.preson.BoundPhoneFragment;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 商户（经销商）信息界面
 */

public class DistributorInfoFragment extends BaseFragment {

	private View mProgressContainer;// 进度控件容器
	private ScrollView mScrollView;// 滚动列表
	private SmartImageView mImgBG;// 商户背景图
	private  LinearLayout batchContainer, insuranceContainer,
			mantanceContainer;
	private String mDistributorID;// 商户id
	private DistributorModel mData;// 商户数据模型
	/**
	 * Starts as an empty model, so before the leader reply the chat choices find an empty
	 * carusername rather than null. A null reply replaces it with null.
	 */
	private CarmayorModel mCarmayorModel=new CarmayorModel();
	/**
	 * Static, so the value is shared by every instance of this fragment and survives it.
	 */
	private static boolean mCarmayorLoaded = false;
	private SlidePopWin messagePopupWindow;

	private TextView mSendMessage;// 发送消息按钮
	private TextView mDistributorName, txtAddress, txtNickName, txtPhone,
			txtDistance;// 商户标题

	/**
	 * The id is stored under "distributorid", which init() reads back, so the fragment should be
	 * created here.
	 */
	public static DistributorInfoFragment newInstance(String distributorid) {
		DistributorInfoFragment fragment = new DistributorInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putString("distributorid", distributorid);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getTitleResID() {
		return R.string.distributor_info;
	}

	@Override
	protected int getLayoutID() {

		return R.layout.fragment_distributor_info;
	}

	@Override
	protected void init() {
		super.init();
		mDistributorID = getArguments().getString("distributorid");
		mSendMessage = (TextView) findViewById(R.id.btnSendMessage);
		mSendMessage.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		// The content stays hidden until "Pro_DistributorInfo" arrives; the error branches hide
		// only the progress view.
		mScrollView.setVisibility(View.GONE);
		mProgressContainer = (View) findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);
		mImgBG = (SmartImageView) findViewById(R.id.imgBackground);
		mImgBG.setRatio(2);
		mDistributorName = (TextView) findViewById(R.id.distributorName);
		txtAddress = (TextView) findViewById(R.id.txtAddress);
		txtNickName = (TextView) findViewById(R.id.txtNickName);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtDistance = (TextView) findViewById(R.id.txtDistance);
		batchContainer = (LinearLayout) findViewById(R.id.batchContainer);
		insuranceContainer = (LinearLayout) findViewById(R.id.insuranceContainer);
		mantanceContainer = (LinearLayout) findViewById(R.id.mantanceContainer);
		// The two requests are independent and each reply is handled on its own, in whatever order
		// it arrives.
		App.getInstance()
				.getService("Distributor_Service",
						DistributorService.class)
				.asyncGetMerchantBaseInfo("0", mDistributorID);
		App.getInstance()
				.getService("Distributor_Service",
						DistributorService.class)
				.asyncGetMerImgRange(mDistributorID);
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		App.getInstance()
				.getService("Distributor_Service",
						DistributorService.class)
				.addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.getInstance()
				.getService("Distributor_Service",
						DistributorService.class)
				.removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("Pro_DistributorInfo".equalsIgnoreCase(evt
				.getPropertyName())) {
			loadInfo((DistributorModel) evt.getNewValue());
			// mData is set only here, so the merchant and group chat choices refuse until base
			// info has loaded.
			mData = (DistributorModel) evt.getNewValue();
			mScrollView.setVisibility(View.VISIBLE);
			mProgressContainer.setVisibility(View.GONE);
		} else if ("Pro_DistributorImg".equalsIgnoreCase(evt
				.getPropertyName())) {
			loadMerImg((List<BrandModel>) evt.getNewValue());
		} else if ("Pro_ParamsError"
				.equalsIgnoreCase(evt.getPropertyName())
				|| "Pro_DataError"
						.equalsIgnoreCase(evt.getPropertyName())
				|| "Other_Error".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), (String) evt.getNewValue());
			mProgressContainer.setVisibility(View.GONE);
		} else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), "服务器错误");
			mProgressContainer.setVisibility(View.GONE);
		}
		// A separate if, not part of the chain above, so it is tested for every event. A null
		// value shows a toast and leaves mCarmayorModel null.
		if ("Get_Carmayor_success".equalsIgnoreCase(evt.getPropertyName())) {
			mCarmayorModel = (CarmayorModel) evt.getNewValue();
			if (mCarmayorModel==null) {
				T.showShort(getActivity(), "获取车团长失败");
			} else {
				mCarmayorLoaded=true;
			}
		
		}
		// The base class handles each event after the branches here.
		super.propertyChange(evt);
		
	}
	
	/**
	 * 加载经销商数据
	 */
	private void loadInfo(DistributorModel model) {
		App.getInstance()
				.getService("ImageLoader_Service",
						ImageLoaderService.class)
				.load(mImgBG, model.mShopImageUrl);
		mDistributorName.setText(model.mDistributorName);
		txtAddress.setText(model.mShopDistrict);
		txtNickName.setText(model.mNickName);
		txtPhone.setText(model.mPhone);
		txtDistance
				.setText(CaculateUtil.calculateDistance(model.mLongtitude, model.mLatitude));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btnSendMessage) {
			// Without a bound phone no popup is shown and the user is sent to BoundPhoneFragment.
			if (!App.getInstance().getUserService().isbindwithphone()) {
				T.showShort(getActivity(),
						getActivity().getString(R.string.Bindwithphone));
				jumpTo(new BoundPhoneFragment());
				return;
			} else {
				messagePopupWindow = new SlidePopWin(getActivity(), this);
				messagePopupWindow.setTop(0, "发起群聊");
				messagePopupWindow.setCenter1(0, "联系车团长");
				messagePopupWindow.setBottom(0, "联系商户");
				messagePopupWindow.showAtLocation((View) getActivity().findViewById(
						R.id.container), Gravity.BOTTOM, 0, 0);
				// The leader is requested again each time the popup opens. A choice tapped before
				// the reply uses whatever mCarmayorModel holds at that moment.
				App.getInstance()
						.getService("Distributor_Service",
								DistributorService.class)
						.asyncGetCarmayor(mDistributorID);
			}
		}
		// mData stays null until base info has loaded; the merchant and group choices refuse then.
		if (id == R.id.btnBottom) {
			// Every popup choice dismisses and drops the popup before acting.
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			if (mData!= null) {
				Intent intent = new Intent(App.getInstance().getContext(),
						ChatActivity.class);
				// One-to-one chat is opened with the peer's user name, nickname and avatar under
				// "userId", "nickname" and "avator".
				intent.putExtra("userId", mData.mUserName);
				intent.putExtra("nickname", mData.mNickName);
				intent.putExtra("avator", mData.mAvatar);
				App.getInstance().getContext().startActivity(intent);
			} else {
				T.showShort(getActivity(), "发起聊天失败");
				
			}
		}
		if (id == R.id.btnTop) {
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// The leader is checked first, then the merchant; the group needs both.
			if (mCarmayorModel == null || TextUtils.isEmpty(mCarmayorModel.carusername)) {
				T.showShort(getActivity(), "获取车团长失败");
				return;
			} else if (mData == null) {
				// 商户信息未加载
				T.showShort(getActivity(), "发起群聊失败");
				return;
			} else {
				// Creating the group is a blocking EaseMob call, so it runs on a new worker
				// thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							String carUsername = mCarmayorModel.carusername;
							String currentUsername = App.getInstance()
									.getUserService().getCurrentUser().mUserName;
							String dismerUsername = mData.mUserName;
							// The group has three members: the leader, the current user and the
							// merchant.
							String[] members = {carUsername, currentUsername,
									dismerUsername };
							EMGroup group = EMGroupManager.getInstance()
									.createPrivateGroup("临时会话群",
											"临时会话群", members, false);
							String groupId = group.getGroupId();
							
							Intent intent = new Intent(App.getInstance(),
									ChatActivity.class);
							intent.putExtra("nickname", "临时会话群");
							// A group chat is opened with chatType 2 and the new groupId instead
							// of a userId.
							intent.putExtra("chatType", 2);
						intent.putExtra("groupId", groupId);
							intent.putExtra("avator", "");
							startActivityForResult(intent, 0);

						} catch (EaseMobException e) {
							// The catch runs on the worker thread, so the toast is posted back to
							// the UI thread.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									T.showShort(getActivity(),
											"发起群聊失败，请重新登陆");
								}
							});
							e.printStackTrace();
						}
					}
				}).start();

			}
		} else if (id == R.id.btnCenter_one) {
			if (messagePopupWindow != null && messagePopupWindow.isShowing()) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// This choice needs only the leader, not the merchant data.
			if (mCarmayorModel != null) {
				if (TextUtils.isEmpty(mCarmayorModel.carusername)) {
					T.showShort(getActivity(), "获取车团长失败");
					return;
				}
				Intent intent = new Intent(App
						.getInstance().getContext(), ChatActivity.class);
				intent.putExtra("userId", mCarmayorModel.carusername);
				intent.putExtra("nickname", mCarmayorModel.carnickname);
				intent.putExtra("avator", mCarmayorModel.caravator);
				App.getInstance().getContext().startActivity(intent);

			} else {
				T.showShort(getActivity(), "发起聊天失败");
				
			}
		}
		// The base class also receives every click after the checks here.
		super.onClick(v);
	}

	/**
	 * 加载商家图片
	 */
	private void loadMerImg(List<BrandModel> imgRanges) {
		// A null list leaves the containers as they are.
		if (imgRanges == null)
			return;

		// All three containers are cleared first, so a repeated image event replaces the items
		// instead of adding duplicates.
		batchContainer.removeAllViews();
		insuranceContainer.removeAllViews();
		mantanceContainer.removeAllViews();
		for (int i = 0; i < imgRanges.size(); i++) {
			BrandModel m = imgRanges.get(i);
			// An entry whose mType matches none of the three strings is not shown.
			if ("汽车产品".equals(m.mType)) {
				addView(m, batchContainer);
			} else if ("保险产品".equals(m.mType)) {
				addView(m, insuranceContainer);
			} else if ("保养产品".equals(m.mType)) {
				addView(m, mantanceContainer);
			}
		}
	}

	private void addView(BrandModel model, LinearLayout container) {
		LinearLayout itemView = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.common_item, null);
		itemView.setClickable(true);
		// Each item is a square whose side comes from the photo_size dimension; the margin and
		// padding are raw pixels.
		int size = (int) getResources().getDimension(R.dimen.photo_size);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,
				size);
		params.gravity = Gravity.CENTER;
		params.leftMargin = 30;
		itemView.setLayoutParams(params);
		itemView.setPadding(10, 10, 10, 10);
		itemView.setGravity(Gravity.CENTER);
		ImageView img = (ImageView) itemView.findViewById(R.id.icon);
		TextView info = (TextView) itemView.findViewById(R.id.text);
		App.getInstance().getImageLoaderService()
				.load(img, model.mBrandUrl);
		info.setText(model.mBrandName);
		// The model is stored as the tag so the click listener can read it back.
		itemView.setTag(model);
		itemView.setOnClickListener(getProjImageClickListener());
		container.addView(itemView);
	}

	/**
	 * On a tap, reads the item's BrandModel tag and the item's index among its container's
	 * children.
	 */
	private OnClickListener getProjImageClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null && v.getTag() instanceof BrandModel) {
					BrandModel img = (BrandModel) v.getTag();
					ViewGroup vg = (ViewGroup) v.getParent();
					int index = vg.indexOfChild(v);
				}
			}
		};
	}

}
