/* Stand-in for the chat SDK's demo app (EaseMob chatuidemo): shows a user's avatar. */
package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.service.ImageLoaderService;

public class UserUtils {

	/**
	 * Loads the avatar URL through the app's image loader; the default avatar when there is none.
	 */
	public static void setUserAvatar(Context context, String avatarUrl, ImageView imageView) {
		App app = App.getInstance();
		if (TextUtils.isEmpty(avatarUrl)) {
			imageView.setImageBitmap(app.mAvatarLoadingBitmap);
		} else {
			app.getService("ImageLoader_Service", ImageLoaderService.class).load(imageView, avatarUrl,
					app.mAvatarLoadingBitmap, app.mAvatarLoadFailBitmap);
		}
	}
}
