/*
 * Shows toast messages while keeping at most one on screen: each show call cancels the toast held
 * in the shared static field before it creates a new one. A null context returns without doing
 * anything. The showShort and showLong helpers fix the gravity to the centre.
 */
package com.selvirel.carmayor.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public final class T {
	/**
	 * Holds the most recent toast so that the next call can cancel it.
	 */
	private static Toast mToast = null;

	public static void cancel() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * long = 1;
	 * 
	 * short = 0
	 */
	public static void show(Context context, int resID, int duration,
			int gravity) {
		if (context == null)
			return;
		// Cancelling first makes rapid calls replace the visible toast instead of queueing behind
		// it.
		T.cancel();
		mToast = Toast.makeText(context, resID, duration);
		mToast.setGravity(gravity, 0, 0);
		mToast.show();
	}

	public static void show(Context context, String cs, int duration,
			int gravity) {
		if (context == null)
			return;
		T.cancel();
		mToast = Toast.makeText(context, cs, duration);
		mToast.setGravity(gravity, 0, 0);
		mToast.show();
	}

	public static void showShort(Context context, int resID) {
		show(context, resID, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	public static void showShort(Context context, String cs) {
		show(context, cs, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	public static void showLong(Context context, int resID) {
		show(context, resID, Toast.LENGTH_LONG, Gravity.CENTER);
	}

	public static void showLong(Context context, String cs) {
		show(context, cs, Toast.LENGTH_LONG, Gravity.CENTER);
	}
}
