/* Stand-in for the social sign-in and share SDK (Umeng): the error reported to a sign-in listener. */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
	public SocializeException(String message) {
		super(message);
	}
}
