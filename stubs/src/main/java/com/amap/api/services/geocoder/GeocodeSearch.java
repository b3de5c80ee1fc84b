/* Stand-in for the AMap search SDK: place names looked up with Android's Geocoder. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers on the UI thread: code 0 with the places found, 1 when none was found or the lookup failed.
 */
public class GeocodeSearch {
	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int errorCode);

		void onGeocodeSearched(GeocodeResult result, int errorCode);
	}

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	private static Geocoder sGeocoder;
	private static Context sGeocoderContext;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
		mContext = context;
	}

	/**
	 * The one Geocoder (per application) that this and the location stand-in ask, so a test can set
	 * its answers.
	 */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sGeocoder == null || sGeocoderContext != app) {
			sGeocoder = new Geocoder(app, Locale.SIMPLIFIED_CHINESE);
			sGeocoderContext = app;
		}
		return sGeocoder;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	/**
	 * Looks up the first of the query's "|"-separated names, or the query's city when there is none.
	 */
	public void getFromLocationNameAsyn(GeocodeQuery query) {
		// Here the query's city is used only when no name is given and never narrows the search,
		// unlike the SDK, which searches within that city.
		String name = query.getCity();
		for (String part : query.getLocationName().split("\\|")) {
			if (part.trim().length() > 0) {
				name = part.trim();
				break;
			}
		}
		final String place = name;
		final Geocoder geocoder = getGeocoder(mContext);
		if (Build.VERSION.SDK_INT >= 33) {
			geocoder.getFromLocationName(place, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					answer(addresses);
				}

				@Override
				public void onError(String message) {
					answer(null);
				}
			});
		} else {
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					List<Address> addresses = null;
					try {
						addresses = geocoder.getFromLocationName(place, 1);
					} catch (IOException e) {
					}
					answer(addresses);
				}
			});
		}
	}

	private void answer(List<Address> addresses) {
		final List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
		if (addresses != null) {
			for (Address a : addresses) {
				if (a.hasLatitude() && a.hasLongitude()) {
					list.add(new GeocodeAddress(a.getAdminArea(), a.getLocality(),
							a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null,
							new LatLonPoint(a.getLatitude(), a.getLongitude())));
				}
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGeocodeSearched(new GeocodeResult(list), list.isEmpty() ? 1 : 0);
				}
			}
		});
	}
}
