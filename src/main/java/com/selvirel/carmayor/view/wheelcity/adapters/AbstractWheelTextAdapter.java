/*
 * Builds text item views for a WheelView. getItem makes a view when none is passed in and sets the
 * text that the subclass returns from getItemText. Subclasses supply the count and the text, while
 * the layout ids passed in decide how the view is built and where its text goes.
 */
package com.selvirel.carmayor.view.wheelcity.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter whose items show text: an inflated item layout holding a TextView, or, with layout 0, a plain
 * centred TextView.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private Context context;
	private int itemResourceId;
	private int itemTextResourceId;
	private int textSize = 16;

	/**
	 * @param itemResource layout of an item, 0 for a plain TextView
	 * @param itemTextResource id of the TextView in that layout, 0 when the item itself is the TextView
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * Text size in sp of the plain TextView items.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (itemResourceId != 0) {
				// Inflated without attaching it to the parent.
				view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
			} else {
				TextView text = new TextView(context);
				text.setGravity(Gravity.CENTER);
				// The size reaches only views made after setTextSize; reused views keep the size
				// they were made with.
				text.setTextSize(textSize);
				view = text;
			}
		}
		// With no text id, the item view itself must be the TextView.
		TextView text = (TextView) (itemTextResourceId != 0 ? view.findViewById(itemTextResourceId) : view);
		text.setText(getItemText(index));
		return view;
	}
}
