/*
 * Loads images from URLs into views through one shared FinalBitmap instance. The constructor sets
 * the library's thread count, placeholders and display behaviour once; each load method then
 * passes a view and URL to display().
 */
package com.selvirel.carmayor.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.SimpleDisplayer;

public class ImageLoaderService extends BaseService {
	private App mApp = App.getInstance();
	private FinalBitmap mFinalBitmap;

	public ImageLoaderService() {
		mFinalBitmap = FinalBitmap.create(mApp.getContext());
		// 设置线程池中同时执行的线程数量
		mFinalBitmap.configBitmapLoadThreadSize(3);
		// The same drawable is used both while loading and after a failure.
		mFinalBitmap.configLoadingImage(R.drawable.empty_photo);
		mFinalBitmap.configLoadfailImage(R.drawable.empty_photo);
		mFinalBitmap.configDisplayer(new SimpleDisplayer() {
			@Override
			public void loadCompletedisplay(View imageView, Bitmap bitmap,
					BitmapDisplayConfig config) {
				// ImageView targets get the bitmap as their content, and any other View gets it as
				// its background.
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageBitmap(bitmap);
				} else {
					imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
		});
	}

	public void load(final View view, final String url) {
		// new Handler() binds to the calling thread's Looper. That thread must have one, and
		// display() runs on that thread's next loop pass instead of immediately.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mFinalBitmap.display(view, url);

			}
		});// end post Ui

	}

	public void load(final View view, final String url, final int defaultWidth,
			final int defaultHeight) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mFinalBitmap.display(view, url, defaultWidth, defaultHeight);

			}
		});// end post Ui

	}

	/**
	 * Calls display() at once, without posting, and uses the given bitmaps for the loading and
	 * failed states in place of the configured drawable.
	 */
	public void load(View view, String url, Bitmap loadingBitmap,
			Bitmap loadfailBitmap) {
		mFinalBitmap.display(view, url, loadingBitmap, loadfailBitmap);
	}
}
