/*
 * Callback interface that receives a selected Location value from its caller.
 */
package com.selvirel.carmayor.listener;

import com.selvirel.carmayor.city.Location;

public interface OnSelectedCityListener {

	void onSelectedCity(Location loc);

}
