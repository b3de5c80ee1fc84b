/*
 * Callback that receives a chosen BrandModel together with a request-type string.
 */
package com.selvirel.carmayor.listener;

import com.selvirel.carmayor.model.BrandModel;

public interface OnSelectBrandListener {

	void onSelectedBrand(String requestType,BrandModel brandModel);

}
