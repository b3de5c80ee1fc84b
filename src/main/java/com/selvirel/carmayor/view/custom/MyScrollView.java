/*
 * Records where each gesture starts and, on every move, compares the horizontal and vertical
 * distances, yielding the gesture to children when the drag is mostly sideways.
 */
package com.selvirel.carmayor.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that takes over only mostly vertical drags, leaving horizontal swipes to the pagers
 * inside it.
 */
public class MyScrollView extends ScrollView {

	private float mDownX;
	private float mDownY;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Distances run from the down point: e.g. dx 30 and dy 10 returns false so the
				// pager keeps the gesture; otherwise ScrollView's own logic decides.
				if (Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY)) {
					return false;
				}
				break;
		}
		// Down events also reach super, which ScrollView needs to start tracking the gesture.
		return super.onInterceptTouchEvent(event);
	}
}
