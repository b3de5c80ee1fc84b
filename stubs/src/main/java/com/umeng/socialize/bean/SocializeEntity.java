/* Stand-in for the social sign-in and share SDK (Umeng): the service entity handed to a share listener. */
package com.umeng.socialize.bean;

/**
 * Names the service (the descriptor given to UMServiceFactory) that posted a share.
 */
public class SocializeEntity {
	public final String mDescriptor;

	public SocializeEntity(String descriptor) {
		mDescriptor = descriptor;
	}
}
