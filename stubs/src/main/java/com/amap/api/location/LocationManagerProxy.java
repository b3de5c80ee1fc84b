/* Stand-in for the AMap location SDK: fixes from Android's LocationManager, their address from Android's Geocoder (the one GeocodeSearch.getGeocoder gives). */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each fix is looked up with the Geocoder off the UI thread and handed to the listener on the UI
 * thread as an AMapLocation: error code 0 when a city (or else a province) was found for it.
 */
public class LocationManagerProxy {
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	private final Context mContext;
	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Forwarder> mForwarders = new HashMap<AMapLocationListener, Forwarder>();

	private LocationManagerProxy(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * @param provider "lbs" is network location, other names go to LocationManager as they are
	 * @param minTime  ms between fixes, -1 for none
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		removeUpdates(listener);
		// The SDK's "lbs" means AMap's own network positioning, but here it is Android's network
		// provider.
		String name = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		Forwarder forwarder = new Forwarder(listener);
		mForwarders.put(listener, forwarder);
		try {
			// A minTime of -1 becomes 0 here, so fixes keep coming until removeUpdates, whereas
			// the SDK locates only once for -1.
			mLocationManager.requestLocationUpdates(name, Math.max(0, minTime), minDistance, forwarder,
					Looper.getMainLooper());
			Location last = mLocationManager.getLastKnownLocation(name);
			if (last != null) {
				forwarder.onLocationChanged(last);
			}
		} catch (RuntimeException e) {
			// not allowed (SecurityException) or no such provider (IllegalArgumentException)
			AMapLocation failed = new AMapLocation(name);
			failed.setAMapException(new AMapLocException(AMapLocException.ERROR_CODE_PROVIDER));
			forwarder.deliver(failed);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Forwarder forwarder = mForwarders.remove(listener);
		if (forwarder != null) {
			forwarder.mRemoved = true;
			mLocationManager.removeUpdates(forwarder);
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : mForwarders.keySet().toArray(new AMapLocationListener[0])) {
			removeUpdates(listener);
		}
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private class Forwarder implements LocationListener {
		private final AMapLocationListener mListener;
		private volatile boolean mRemoved;

		Forwarder(AMapLocationListener listener) {
			mListener = listener;
		}

		@Override
		public void onLocationChanged(final Location location) {
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					deliver(locate(location));
				}
			});
		}

		private AMapLocation locate(Location location) {
			AMapLocation fix = new AMapLocation(location);
			int code = AMapLocException.ERROR_CODE_ADDRESS;
			try {
				List<Address> list = GeocodeSearch.getGeocoder(mContext).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					Address a = list.get(0);
					fix.setCountry(orEmpty(a.getCountryName()));
					fix.setProvince(orEmpty(a.getAdminArea()));
					fix.setCity(orEmpty(a.getLocality()));
					if (fix.getCity().length() == 0) {
						fix.setCity(fix.getProvince());
					}
					fix.setRoad(orEmpty(a.getThoroughfare()));
					fix.setStreet(orEmpty(a.getSubThoroughfare()));
					fix.setAddress(orEmpty(a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null));
					if (fix.getCity().length() > 0) {
						code = AMapLocException.ERROR_CODE_NONE;
					}
				}
			} catch (Exception e) {
				// no geocoder service or no network
			}
			fix.setAMapException(new AMapLocException(code));
			return fix;
		}

		void deliver(final AMapLocation fix) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mRemoved) {
						mListener.onLocationChanged(fix);
					}
				}
			});
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mListener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mListener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			mListener.onProviderDisabled(provider);
		}
	}
}
