/* Stand-in for the chat SDK (EaseMob): the checked exception of the contact and group calls. */
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
