/* Stand-in for the image loading library (afinal FinalBitmap): how one picture is shown. */
package net.tsz.afinal.bitmap.core;

import android.graphics.Bitmap;

/**
 * The size the picture is decoded for (0 = the screen's) and the images shown while it loads and
 * when it fails.
 */
public class BitmapDisplayConfig {
	private int mBitmapWidth;
	private int mBitmapHeight;
	private Bitmap mLoadingBitmap;
	private Bitmap mLoadfailBitmap;

	public BitmapDisplayConfig copy() {
		BitmapDisplayConfig c = new BitmapDisplayConfig();
		c.mBitmapWidth = mBitmapWidth;
		c.mBitmapHeight = mBitmapHeight;
		c.mLoadingBitmap = mLoadingBitmap;
		c.mLoadfailBitmap = mLoadfailBitmap;
		return c;
	}

	public int getBitmapWidth() {
		return mBitmapWidth;
	}

	public int getBitmapHeight() {
		return mBitmapHeight;
	}

	public void setBitmapSize(int width, int height) {
		mBitmapWidth = width;
		mBitmapHeight = height;
	}

	public Bitmap getLoadingBitmap() {
		return mLoadingBitmap;
	}

	public void setLoadingBitmap(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public Bitmap getLoadfailBitmap() {
		return mLoadfailBitmap;
	}

	public void setLoadfailBitmap(Bitmap bitmap) {
		mLoadfailBitmap = bitmap;
	}
}
