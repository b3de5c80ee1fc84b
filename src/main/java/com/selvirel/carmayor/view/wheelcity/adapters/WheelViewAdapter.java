/*
 * Supplies the item count and the per-item views that WheelView draws and passes back for reuse.
 */
package com.selvirel.carmayor.view.wheelcity.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * The view of item index, reusing convertView when it is not null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);
}
