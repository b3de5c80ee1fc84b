/*
 * Callback interface that receives an order amount passed as a string.
 */
package com.selvirel.carmayor.listener;

public interface OnOrderAlipayListener {

	void onBackOrderAlipay(String orderMoney);

}
