/*
 * Shows one requirement's time, title, content and image from the arguments bundle, and lets the
 * user share a link to it to SHARE_MEDIA.WEIXIN friends or SHARE_MEDIA.WEIXIN_CIRCLE. init fills
 * the views and keeps the text and image URL in fields. Tapping the share icon calls share(),
 * which registers two UMWXHandler objects and shows a bottom popup whose two buttons route back
 * into onClick. Each share branch builds its share content with a target URL made from the "id"
 * argument and posts it through a UMSocialService. PostListener then reports the outcome with a
 * toast.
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

/**
 * 需求详情
 *
 * @see com.selvirel.carmayor.view.BaseFragment
 */
public class RequireMentsDetail extends BaseFragment {
    private ImageView mShare;
    private TextView mTitle;
    private TextView mTime;
    private TextView mContent;
    private ImageView mImage;
    /**
     * Copies of the "title", "content" and "url" arguments; mTxtContent supplies the share text in
     * both share branches.
     */
    private String mTxtTitle;
    private String mTxtContent;
    private String mTxtImg;
    //popwindow
    private PopupWindow popwin;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments are attached through newInstance instead.
     */
    public RequireMentsDetail() {
        // empty;
    }

    /**
     * The bundle is expected to carry the String keys "time", "title", "content", "url" and "id",
     * as read by init and onClick.
     */
    public static BaseFragment newInstance(Bundle bundle) {
        final RequireMentsDetail fragment = new RequireMentsDetail();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_detail_requirement;
    }

    @Override
    protected int getTitleResID() {
        return R.string.req_detail;
    }

    @Override
    protected void init() {
        mShare = (ImageView) findViewById(R.id.share);
        // The fragment itself is the click listener, so onClick dispatches on the view id.
        mShare.setOnClickListener(this);
        mTime = (TextView) findViewById(R.id.detail_time);
        mTitle = (TextView) findViewById(R.id.detail_title);
        mContent = (TextView) findViewById(R.id.detail_content);
        mImage = (ImageView) findViewById(R.id.detail_img);
        // getArguments() is non-null only when the fragment was made through newInstance; the same
        // bundle values fill both the views and the fields below.
        mTime.setText(getArguments().getString("time"));
        mTitle.setText(getArguments().getString("title"));
        mContent.setText(getArguments().getString("content"));
        mTxtTitle = getArguments().getString("title");
        mTxtContent = getArguments().getString("content");
        mTxtImg = getArguments().getString("url");
        App.getInstance().getImageLoaderService().load(mImage, getArguments().getString("url"));
        // The base init runs last, after the views and fields are set.
        super.init();
    }

    @Override
    public void onClick(View v) {
        // One handler serves the share icon and the two popup buttons, because share() registers
        // this fragment as their listener.
        switch (v.getId()) {
            case R.id.share:
                share();
                break;

            case R.id.wxFriend:
                //微信好友
                String idfri = getArguments().getString("id", "");
                // The array holds alternating key/value pairs: "type" to "0", then "id" to the
                // requirement id.
                final String urlfri = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/html/Requirement.hoyip", new String[]{"type", "0", "id", idfri});
                WeiXinShareContent wxContent = new WeiXinShareContent();
                // The shared title is the app name, not the requirement title, and the image is
                // the launcher icon rather than mTxtImg.
                wxContent.setTitle(getResources().getString(R.string.app_name));
                wxContent.setShareContent(mTxtContent);
                wxContent.setTargetUrl(urlfri);
                wxContent.setShareImage(new UMImage(getActivity(), R.drawable.ic_launcher));
                UMSocialService friendController = UMServiceFactory.getUMSocialService("com.umeng.share");// 创建UMSocialService对象
                friendController.setShareMedia(wxContent);
                // The result arrives asynchronously in PostListener.onComplete.
                friendController.postShare(getActivity(), SHARE_MEDIA.WEIXIN, new PostListener());
                break;

            case R.id.wxCircle:
                //微信朋友圈
                String id = getArguments().getString("id", "");
                final String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/html/Requirement.hoyip", new String[]{"type", "0", "id", id});
                CircleShareContent circleShareContent = new CircleShareContent();
                circleShareContent.setTitle(getResources().getString(R.string.app_name));
                circleShareContent.setShareContent(mTxtContent);
                circleShareContent.setTargetUrl(url);
                circleShareContent.setShareImage(new UMImage(getActivity(), R.drawable.ic_launcher));
                UMSocialService circleController = UMServiceFactory.getUMSocialService("com.umeng.share");// 创建UMSocialService对象
                circleController.setShareMedia(circleShareContent);
                circleController.postShare(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, new PostListener());
                break;

            default:
                break;
        }
        // The base handler runs for every click, including the ids handled above.
        super.onClick(v);
    }

    /**
     * Reads the app id and secret by key name through AppUtil. It registers one plain handler and
     * one circle handler on every call, then shows the popup anchored to the bottom of mRootView.
     */
    private void share() {
        String appID = AppUtil.getAppKey(getActivity(), "WEIXIN_APPID");
        String appSecret = AppUtil.getAppKey(getActivity(), "WEIXIN_APPSECRET");
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(getActivity(), appID, appSecret);
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appID, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        if (popwin == null) {
            popwin = new PopupWindow();
            // Inflated with a null parent, so the layout's root parameters are not applied; the
            // size comes from setWidth and setHeight below.
            View v = getActivity().getLayoutInflater().inflate(R.layout.wx_share, null);
            v.findViewById(R.id.wxFriend).setOnClickListener(this);
            v.findViewById(R.id.wxCircle).setOnClickListener(this);
            popwin.setContentView(v);
            // Half-transparent black, given as ARGB, dims the area behind the share buttons.
            popwin.setBackgroundDrawable(new ColorDrawable(0x80000000));
            // MATCH_PARENT makes the popup cover the whole screen.
            popwin.setHeight(LayoutParams.MATCH_PARENT);
            popwin.setWidth(LayoutParams.MATCH_PARENT);
            // Focusable together with outside-touchable lets the popup take key events and close
            // when touched outside its content.
            popwin.setFocusable(true);
            popwin.setOutsideTouchable(true);
            popwin.setAnimationStyle(com.selvirel.carmayorb.R.style.SlidePopAnimation);
            popwin.update();
        }
        popwin.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
    }
    public class PostListener implements SocializeListeners.SnsPostListener {
        @Override
        public void onStart() {

        }
        @Override
        public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
            // A status of 200 shows a success toast and 40000 shows nothing. Any other code is
            // shown in the failure text; for example, 500 shows "分享失败[500]".
            if (stCode == 200) {
                T.showLong(getActivity(), "分享成功");
            } else if(stCode != 40000){
                T.showLong(getActivity(), "分享失败[" + stCode + "]");
            }
        }
    }
}
