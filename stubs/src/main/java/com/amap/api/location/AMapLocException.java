/* Stand-in for the AMap location SDK: the outcome of a fix. */
package com.amap.api.location;

public class AMapLocException extends Exception {
	/** a fix with its address */
	public static final int ERROR_CODE_NONE = 0;
	/** the fix's address could not be found */
	public static final int ERROR_CODE_ADDRESS = 1;
	/** location is not allowed or the provider is missing */
	public static final int ERROR_CODE_PROVIDER = 2;

	private final int mErrorCode;

	public AMapLocException(int errorCode) {
		super("AMap location error " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
