/*
 * On each down event, checks whether the outer scroll view named through setViewParent has reached
 * its bottom and, if so, tells it to leave the gesture to the pager and its page. Without a named
 * parent it behaves as a plain ScrollViewPager.
 */
package com.selvirel.carmayor.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The product detail's tab pager, placed inside a scroll view. A page that scrolls by itself names the
 * outer scroll view with {@link #setViewParent(ViewGroup)}: once the outer view is scrolled to its end
 * (the pager fully in view), drags inside the pager go to the page instead of the outer view.
 */
public class MyViewPager extends ScrollViewPager {

	private ViewGroup mViewParent;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The outer scroller to hold off while the current page scrolls, or null for none. */
	public void setViewParent(ViewGroup viewParent) {
		mViewParent = viewParent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// canScrollVertically(1) is false when the outer view cannot scroll further down. The
		// check runs only on down, and the disallow request lasts until that gesture ends.
		if (mViewParent != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
				&& !mViewParent.canScrollVertically(1)) {
			mViewParent.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(event);
	}
}
