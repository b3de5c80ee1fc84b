/* Stand-in for the AMap location SDK: hears fixes with their address. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	/** on the UI thread; getAMapException().getErrorCode() 0 means a fix with its address */
	void onLocationChanged(AMapLocation location);
}
