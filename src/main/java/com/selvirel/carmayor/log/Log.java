/*
 * Static wrappers that pass a message and a throwable to android.util.Log at debug, error, info or
 * warning level, always with an empty tag.
 */
package com.selvirel.carmayor.log;

public final class Log {

	public static void d(String msg, Throwable tr) {
		android.util.Log.d("", msg, tr);
	}

	public static void e(String msg, Throwable tr) {
		android.util.Log.e("", msg, tr);
	}

	public static void i(String msg, Throwable tr) {
		android.util.Log.i("", msg, tr);
	}

	public static void w(String msg, Throwable tr) {
		android.util.Log.w("", msg, tr);
	}

}
