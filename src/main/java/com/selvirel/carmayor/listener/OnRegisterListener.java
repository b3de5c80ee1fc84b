/*
 * Callback interface that receives an account string and a password string.
 */
package com.selvirel.carmayor.listener;

public interface OnRegisterListener {

	void onRegister(String userAccount, String userPw);
}
