/* Stand-in for the update service SDK (Umeng): hears the result of an update check. */
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus: 0 = an update exists, 1 = no update, 3 = timed out */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
