/*
 * Callback that receives an untyped selected object, which implementers must cast themselves.
 */
package com.selvirel.carmayor.listener;

public interface OnSelectedListener {

	void onSelected(Object selected);

}
