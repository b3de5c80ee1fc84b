/* Stand-in for the chat SDK (EaseMob): the callback of an asynchronous chat call such as login. */
package com.easemob;

/**
 * Reported from a worker thread; callers post to the UI thread themselves.
 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
