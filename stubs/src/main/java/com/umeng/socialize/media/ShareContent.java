/* Stand-in for the social sign-in and share SDK (Umeng): what a share posts (title, text, link, image). */
package com.umeng.socialize.media;

public class ShareContent {
	public String mTitle;
	public String mShareContent;
	public String mTargetUrl;
	public UMImage mShareImage;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setTargetUrl(String url) {
		mTargetUrl = url;
	}

	public void setShareImage(UMImage image) {
		mShareImage = image;
	}
}
