/* Stand-in for the social sign-in and share SDK (Umeng): an image of the app's resources to share. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public final int mResId;

	public UMImage(Context context, int resId) {
		// The context is ignored and only the resource id is kept; Umeng's UMImage uses the
		// context to load the image from the resources.
		mResId = resId;
	}
}
