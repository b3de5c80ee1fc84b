/* Stand-in for the update service SDK (Umeng): the update found by a check. */
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
}
