/*
 * Shows one member's profile. init passes the member id from the arguments to the member service's
 * asynchronous load and shows a progress container in place of the content. The answer arrives
 * later as a property change event from that service; this fragment registers for those events and
 * stops receiving them in onDestroyView. A "Member_Info" event fills the views from a MemberModel,
 * and the three error events show a toast. Every handled event swaps the progress for the content.
 * The filled view may offer an add-friend button that passes phone-binding and role checks before
 * sending a contact request with text typed into a dialog.
 */
package com.selvirel.carmayor.view.near;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.MemberService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.preson.BoundPhoneFragment;

import java.beans.PropertyChangeEvent;

/**
 * 会员信息
 */
public class MemberInfoFragment extends BaseFragment {
	private ImageView imgBackground;
	private ImageView imgAvatar;
	private TextView txtNickName;
	private TextView txtPhone;
	private TextView txtRequirement;
	private TextView txtBatch;
	private TextView txtCity;
	private Button btnAddFriend;

	/**
	 * These two containers are swapped: init shows progress and hides content, and propertyChange
	 * reverses that once any handled event arrives.
	 */
	private LinearLayout progressContainer;
	private LinearLayout contentContainer;

	private String mMemberID;

	/**
	 * Stores the id under "memberid", the key init reads back. Create the fragment through this
	 * factory, because without arguments getArguments returns null in init.
	 */
	public static MemberInfoFragment newInstance(String memberid) {
		MemberInfoFragment fragment = new MemberInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putString("memberid", memberid);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getTitleResID() {
		return R.string.member_info;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_member_info;
	}

	@Override
	protected void init() {
		super.init();
		mMemberID = getArguments().getString("memberid");

		imgBackground = (ImageView) findViewById(R.id.imgBackground);
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		txtNickName = (TextView) findViewById(R.id.txtNickName);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtRequirement = (TextView) findViewById(R.id.txtRequirement);
		txtBatch = (TextView) findViewById(R.id.txtBatch);
		txtCity = (TextView) findViewById(R.id.txtCity);
		btnAddFriend = (Button) findViewById(R.id.btnAddFriend);

		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
		contentContainer = (LinearLayout) findViewById(R.id.contentContainer);
		// Content stays hidden until the service answers. An event whose name propertyChange does
		// not handle leaves the progress showing.
		contentContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.VISIBLE);

		// Nothing is returned here. The result comes back as a property change event on the same
		// service, so the listener added in registerListener must be in place to receive it.
		App.getInstance().getService("Member_Service",MemberService.class)
				.asyncLoadMemberInfo(mMemberID);
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		App.getInstance().getService("Member_Service",MemberService.class)
				.addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.getInstance().getService("Member_Service",MemberService.class)
				.removePropertyChangeListener(this);
	}

	/**
	 * Fills the views from a loaded member and decides whether to offer the add-friend button. The
	 * click listener captures this model, so its checks use the values from this load.
	 */
	public void loadMemberInfo(final MemberModel model) {
		App.getInstance()
				.getImageLoaderService()
				.load(imgBackground, model.mBGurl,
						App.getInstance().mLoadingBitmap,
						App.getInstance().mLoadFailBitmap);
		App.getInstance()
				.getImageLoaderService()
				.load(imgAvatar, model.mAvatar,
						App.getInstance().mAvatarLoadingBitmap,
						App.getInstance().mAvatarLoadFailBitmap);
		txtNickName.setText(model.mNickName);
		// An empty user name leaves the phone text as it is. A name with no space is masked to its
		// first two characters plus nine asterisks, so "13912345678" becomes "13*********". A name
		// containing a space shows "无" instead.
		if (!TextUtils.isEmpty(model.mUserName)) {
			if (!model.mUserName.contains(" ")) {
				txtPhone.setText(model.mUserName.substring(0, 2) + "*********");
			}else{
				txtPhone.setText("无");
			}
		}
		// Requirement types 0, 1 and 2 map to the car, insurance and maintenance strings. Any
		// other value leaves the text unchanged.
		switch (model.mRequirementType) {
		case 0:
			txtRequirement.setText(getResources().getString(R.string.buy_car));
			break;
		case 1:
			txtRequirement.setText(getResources().getString(
					R.string.buy_insurance));
			break;
		case 2:
			txtRequirement.setText(getResources().getString(
					R.string.buy_mantance));
			break;
		}
		txtBatch.setText(model.mRequirementBatch);
		txtCity.setText(model.mCity);

		// Only the exact string "1" counts as already a friend and hides the button. Any other
		// value, including null, shows it and attaches the click handler.
		if ("1".equals(model.mIsFriend)) {
			btnAddFriend.setVisibility(View.GONE);
		} else {
			btnAddFriend.setVisibility(View.VISIBLE);
			btnAddFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The checks run in order. An account not bound to a phone is sent to the
					// binding screen first. Next, a user name that is empty or contains a space,
					// the same case masked as "无" above, is refused. Only after both checks is the
					// role tested.
					if(!App.getInstance().getUserService().isbindwithphone()){
						T.showShort(getActivity(), getActivity().getString(R.string.Bindwithphone));
						jumpTo(new BoundPhoneFragment());
					}else if(TextUtils.isEmpty(model.mUserName) || model.mUserName.contains(" ")){
						T.showShort(getActivity(), getActivity().getString(R.string.AddFriendFailure));
					}else{
						if(isMember()){
							// Builds the dialog body by hand: a single-line field with 30 px side
							// margins and 15 px vertical margins. It sits inside a wrapper
							// LinearLayout so those layout params take effect.
							final LinearLayout layout = new LinearLayout(getActivity());
							final EditText et = new EditText(getActivity());
							et.setText("");
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,  
				                    LinearLayout.LayoutParams.WRAP_CONTENT);  
							params.setMargins(30, 15, 30, 15);
							et.setLayoutParams(params);                        
							et.setSingleLine(true);
							et.setFocusable(true);
							et.setSelectAllOnFocus(true);
							layout.addView(et);
							new AlertDialog.Builder(getActivity()).setTitle("对方需要你填写验证信息")
						    .setView(layout)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Sends a contact request through the Easemob chat SDK
											// with the typed text as the reason. An
											// EaseMobException is logged and reported with a
											// failure toast rather than propagated.
											EMContactManager.getInstance().addContact(model.mUserName,et.getText().toString());
											T.showShort(getActivity(), "申请发送成功");
										} catch (EaseMobException e) {
											Log.e("err", e);
											e.printStackTrace();
											T.showShort(getActivity(), "申请发送失败");
										}
									}
							}).show();
						} else {
							T.showShort(getActivity(), "你当前为普通商户，不能添加好友");
						}
					}
				}
			});
		}
	}

	/**
	 * Names are compared ignoring case. "Member_Info" carries a MemberModel as its new value.
	 * "Pro_ParamsError" and "Pro_DataError" carry a message string, which is shown as is, while
	 * "Pro_Error" shows a fixed server-error text. Each branch ends with the content shown, so
	 * after an error the views keep their layout defaults.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		if ("Member_Info".equalsIgnoreCase(event.getPropertyName())) {
			loadMemberInfo((MemberModel) event.getNewValue());
			progressContainer.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		} else if ("Pro_ParamsError".equalsIgnoreCase(event.getPropertyName())
				|| "Pro_DataError".equalsIgnoreCase(event.getPropertyName())) {
			T.showShort(getActivity(),
					(String) event.getNewValue());
			progressContainer.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		} else if ("Pro_Error".equalsIgnoreCase(event.getPropertyName())) {
			T.showShort(getActivity(), "服务器错误");
			progressContainer.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only when the current user's mRole is 4 or 1. Every other role gets a refusal toast in
	 * the add-friend click handler.
	 */
	public boolean isMember(){
		User user = App.getInstance().getUserService().getCurrentUser();
		if(4 == user.mRole || 1 == user.mRole){
			return true;
		}
		return false;
	}
}
