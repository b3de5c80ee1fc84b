/* Stand-in for the image loading library (afinal FinalBitmap): shows pictures from an http URL or a file path in views. */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.SimpleDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * display is called on the UI thread: the view shows the loading image at once, the picture is read
 * and decoded on a small thread pool, kept in a memory cache, and shown (or the fail image) back on
 * the UI thread through the displayer, unless the view has since been given another picture.
 */
public class FinalBitmap {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig mConfig = new BitmapDisplayConfig();
	private final Map<View, String> mWanted = new WeakHashMap<View, String>();
	/**
	 * Only this memory cache is kept; afinal's FinalBitmap also caches loaded pictures on disk.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private SimpleDisplayer mDisplayer = new SimpleDisplayer();
	private int mThreadSize = 3;
	private ExecutorService mExecutor;

	private FinalBitmap(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	/** takes effect before the first display */
	public FinalBitmap configBitmapLoadThreadSize(int size) {
		mThreadSize = size;
		return this;
	}

	public FinalBitmap configLoadingImage(int resId) {
		mConfig.setLoadingBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId));
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		mConfig.setLoadfailBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId));
		return this;
	}

	public FinalBitmap configDisplayer(SimpleDisplayer displayer) {
		mDisplayer = displayer;
		return this;
	}

	public void display(View view, String uri) {
		display(view, uri, mConfig);
	}

	public void display(View view, String uri, int width, int height) {
		BitmapDisplayConfig config = mConfig.copy();
		config.setBitmapSize(width, height);
		display(view, uri, config);
	}

	public void display(View view, String uri, Bitmap loadingBitmap, Bitmap loadfailBitmap) {
		BitmapDisplayConfig config = mConfig.copy();
		config.setLoadingBitmap(loadingBitmap);
		config.setLoadfailBitmap(loadfailBitmap);
		display(view, uri, config);
	}

	private void display(final View view, final String uri, final BitmapDisplayConfig config) {
		if (view == null) {
			return;
		}
		mWanted.remove(view);
		if (uri == null || uri.length() == 0) {
			mDisplayer.loadFailDisplay(view, config.getLoadfailBitmap());
			return;
		}
		final String key = uri + "@" + config.getBitmapWidth() + "x" + config.getBitmapHeight();
		Bitmap cached = mCache.get(key);
		if (cached != null) {
			mDisplayer.loadCompletedisplay(view, cached, config);
			return;
		}
		mWanted.put(view, key);
		mDisplayer.loadingDisplay(view, config.getLoadingBitmap());
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(Math.max(1, mThreadSize));
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(uri, config);
				if (bitmap != null) {
					mCache.put(key, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(mWanted.get(view))) {
							return;
						}
						mWanted.remove(view);
						if (bitmap != null) {
							mDisplayer.loadCompletedisplay(view, bitmap, config);
						} else {
							mDisplayer.loadFailDisplay(view, config.getLoadfailBitmap());
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the picture and decodes it scaled down by powers of two to about the wanted size.
	 */
	private Bitmap decode(String uri, BitmapDisplayConfig config) {
		try {
			byte[] data = read(uri);
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int width = config.getBitmapWidth() > 0 ? config.getBitmapWidth() : dm.widthPixels;
			int height = config.getBitmapHeight() > 0 ? config.getBitmapHeight() : dm.heightPixels;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static byte[] read(String uri) throws Exception {
		InputStream in;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			URLConnection connection = new URL(uri).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			in = connection.getInputStream();
		} else {
			in = new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
