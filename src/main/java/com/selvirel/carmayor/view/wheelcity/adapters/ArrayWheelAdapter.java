/*
 * Wheel adapter over a fixed array, built with plain centred TextView items; a null element fails
 * in toString.
 */
package com.selvirel.carmayor.view.wheelcity.adapters;

import android.content.Context;

/**
 * Wheel items from an array, shown through toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, 0, 0);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items[index].toString();
	}
}
