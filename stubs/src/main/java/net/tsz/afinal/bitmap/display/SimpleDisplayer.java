/* Stand-in for the image loading library (afinal FinalBitmap): puts a picture into a view. */
package net.tsz.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * Into an ImageView's image, into any other view's background. Subclasses may override each step.
 */
public class SimpleDisplayer {
	public void loadingDisplay(View view, Bitmap bitmap) {
		show(view, bitmap);
	}

	/**
	 * Ignores config and shows the picture at once; FinalBitmap may fade it in per config.
	 */
	public void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig config) {
		show(view, bitmap);
	}

	public void loadFailDisplay(View view, Bitmap bitmap) {
		show(view, bitmap);
	}

	private static void show(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap));
		}
	}
}
