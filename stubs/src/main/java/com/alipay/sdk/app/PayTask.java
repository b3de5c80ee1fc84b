/* Stand-in for the payment SDK (Alipay): with no payment service, every payment comes back unpaid. */
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * pay answers a user cancel (resultStatus 6001) unless a test has called setPaidForTest(true).
 */
public class PayTask {
	private static volatile boolean sPaidForTest;

	/**
	 * The activity is ignored here, while the SDK uses it to show its payment screen.
	 */
	public PayTask(Activity activity) {
	}

	/**
	 * For tests only: makes pay answer paid (resultStatus 9000), its result the order info
	 * followed by a made-up trade_no.
	 */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	/** blocks like the payment flow; call it off the UI thread */
	public String pay(String orderInfo) {
		if (sPaidForTest) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&trade_no=\"T"
					+ System.currentTimeMillis() + "\"&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
