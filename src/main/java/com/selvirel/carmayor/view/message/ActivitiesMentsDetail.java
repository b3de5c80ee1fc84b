/*
 * Shows one activity record from its arguments bundle ("id", "title", "time", "content", "url")
 * and shares it to a friend or to the circle. Tapping the share icon registers both handlers with
 * the share SDK and shows a full-screen popup at the bottom. The popup's two buttons send their
 * clicks back to onClick. onClick dismisses the popup, builds a target URL from the site base plus
 * type 1 and the record id, and posts the share. PostListener reports the result in a toast. The
 * popup is built on the first tap and reused after that.
 */
package com.selvirel.carmayor.view.message;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.util.AppUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ActivitiesMentsDetail extends BaseFragment {

	private ImageView mImage;
	private ImageView mShare;
	private TextView mTime;
	private TextView mTitle;
	private TextView mContent;

	/**
	 * Attaches the bundle as fragment arguments, which init and onClick read later.
	 */
	public static BaseFragment newInstance(Bundle bundle) {
		BaseFragment fragment = new ActivitiesMentsDetail();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_detail_requirement;
	}

	@Override
	protected int getTitleResID() {
		return R.string.activity_detail;
	}

	@Override
	protected void init() {
		mShare = (ImageView) findViewById(R.id.share);
		mShare.setOnClickListener(this);
		mTime = (TextView) findViewById(R.id.detail_time);
		mTitle = (TextView) findViewById(R.id.detail_title);
		mContent = (TextView) findViewById(R.id.detail_content);
		mImage = (ImageView) findViewById(R.id.detail_img);
		mTime.setText(getArguments().getString("time"));
		mTitle.setText(getArguments().getString("title"));
		mContent.setText(getArguments().getString("content"));

		// Cached for the share step; only mTxtContent feeds the share content.
		mTxtTitle = getArguments().getString("title");
		mTxtContent = getArguments().getString("content");
		mTxtImg = getArguments().getString("url");

		// The header image is loaded from the same "url" argument.
		App.getInstance().getImageLoaderService()
				.load(mImage, getArguments().getString("url"));
		super.init();
	}

	private String mTxtTitle;
	private String mTxtContent;
	private String mTxtImg;
	private PopupWindow popwin;

	@Override
	public void onClick(View v) {
		// One handler serves both the share icon and the popup buttons, because share() sets this
		// fragment as their listener.
		switch (v.getId()) {
		case R.id.share:
			share();
			break;
		case R.id.wxFriend:
			// The popup is closed first so it does not stay on screen behind the share UI.
			if (popwin != null && popwin.isShowing()) {
				popwin.dismiss();
			}

			// Defaults to "" when the bundle has no id.
			String id = getArguments().getString("id", "");
			// 配置分享信息
			String url = CarmayorSite
					.generateRequestUrl(
							CarmayorSite.Site + "common/html/Requirement.hoyip",
							new String[] { "type", "1", "id", id });
			WeiXinShareContent wxContent = new WeiXinShareContent();
			// The share title is the app name, not the activity title.
			wxContent.setTitle(getResources().getString(R.string.app_name));
			wxContent.setShareContent(mTxtContent);
			wxContent.setTargetUrl(url);
			wxContent.setShareImage(new UMImage(getActivity(),
					R.drawable.ic_launcher));
			// Both branches get the controller with the same descriptor string.
			UMSocialService friendController = UMServiceFactory
					.getUMSocialService("com.umeng.share");
			friendController.setShareMedia(wxContent);
			// The result arrives in a new PostListener.
			friendController.postShare(getActivity(), SHARE_MEDIA.WEIXIN,
					new PostListener());

			break;
		case R.id.wxCircle:
			if (popwin != null && popwin.isShowing()) {
				popwin.dismiss();
			}

			// Same URL as the friend branch; only the content class and the SHARE_MEDIA target
			// differ.
			String circleId = getArguments().getString("id", "");
			// 配置分享信息
			String circleUrl = CarmayorSite
					.generateRequestUrl(
							CarmayorSite.Site + "common/html/Requirement.hoyip",
							new String[] { "type", "1", "id", circleId });

			CircleShareContent circleShareContent = new CircleShareContent();
			circleShareContent.setTitle(getResources().getString(
					R.string.app_name));
			circleShareContent.setShareContent(mTxtContent);
			circleShareContent.setTargetUrl(circleUrl);
			circleShareContent.setShareImage(new UMImage(getActivity(),
					R.drawable.ic_launcher));

			UMSocialService circleController = UMServiceFactory
					.getUMSocialService("com.umeng.share");
			circleController.setShareMedia(circleShareContent);
			circleController.postShare(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE,
					new PostListener());
			break;
		default:
			break;
		}
		// The base class also sees every click, after local handling.
		super.onClick(v);
	}

	/**
	 * 初始化分享参数
	 */
	private void share() {
		// App ID and secret are read through AppUtil by the keys WEIXIN_APPID and
		// WEIXIN_APPSECRET.
		String appID = AppUtil.getAppKey(getActivity(), "WEIXIN_APPID");
		String appSecret = AppUtil
				.getAppKey(getActivity(), "WEIXIN_APPSECRET");
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(getActivity(), appID, appSecret);
		wxHandler.addToSocialSDK();
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appID,
				appSecret);
		// setToCircle(true) is what makes this second handler serve the circle target rather than
		// friends.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 创建popLayout
		if (popwin == null) {
			popwin = new PopupWindow();
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.wx_share, null);
			v.findViewById(R.id.wxFriend).setOnClickListener(this);
			v.findViewById(R.id.wxCircle).setOnClickListener(this);
			popwin.setContentView(v);
			popwin.setBackgroundDrawable(new ColorDrawable(0x80000000));
			popwin.setHeight(LayoutParams.MATCH_PARENT);
			popwin.setWidth(LayoutParams.MATCH_PARENT);
			// With a background drawable set, being focusable and outside-touchable lets a tap
			// outside or Back close the popup.
			popwin.setFocusable(true);
			popwin.setOutsideTouchable(true);
			popwin.setAnimationStyle(com.selvirel.carmayorb.R.style.SlidePopAnimation);
			popwin.update();
		}

		// Anchored to the bottom of the fragment's root view.
		popwin.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);

	}

	public class PostListener implements SocializeListeners.SnsPostListener {
		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			// Code 200 shows success. Code 40000 shows nothing. Any other code is shown in
			// brackets, so 5027 gives "分享失败[5027]".
			if (stCode == 200) {
				T.showLong(getActivity(), "分享成功");
			} else if (stCode != 40000) {
				T.showLong(getActivity(), "分享失败[" + stCode + "]");
			}
		}
	}

}
