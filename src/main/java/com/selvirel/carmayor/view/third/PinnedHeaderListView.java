/*
 * Draws one extra header view over a ListView's rows, moving and fading it as the rows scroll. The
 * header is measured and laid out alongside the list and drawn last in dispatchDraw, so it sits on
 * top of the rows. configureHeaderView asks the adapter whether to hide, show or push up the
 * header, and lets the adapter fill it in. It runs after every layout as well as when called from
 * outside.
 */
package com.selvirel.carmayor.view.third;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the current section's header view pinned at its top. The adapter, which
 * must be a {@link PinnedHeaderAdapter}, tells the header's state for the first visible row; the
 * adapter's scroll listener calls {@link #configureHeaderView(int)}.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		/** The last row of a section: the next section's first row pushes the header up. */
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	/**
	 * Set by configureHeaderView; dispatchDraw draws the header only while it is true.
	 */
	private boolean mHeaderVisible;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (view != null) {
			// A fading edge would show through the pinned header.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter makes configureHeaderView do nothing.
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// Measured with the list's own specs, so the header can be as wide as the list.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Shows, hides or pushes up the header for the given first visible position.
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		int state = mAdapter.getPinnedHeaderState(position);
		int y = 0;
		int alpha = MAX_ALPHA;
		if (state == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
			mHeaderVisible = false;
			invalidate();
			return;
		}
		if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && getChildCount() > 0) {
			int bottom = getChildAt(0).getBottom();
			int height = mHeaderView.getHeight();
			// This applies only once the first row's bottom rises above the header's height:
			// height 40 and bottom 25 give y = -15 and alpha = 255 * 25 / 40 = 159, so the header
			// slides up and fades.
			if (bottom < height) {
				y = bottom - height;
				alpha = MAX_ALPHA * (height + y) / height;
			}
		}
		mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		// Laid out again only when its position changes, which avoids a layout on every scroll
		// step.
		if (mHeaderView.getTop() != y) {
			mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight() + y);
		}
		mHeaderVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			// Drawn after the rows, so the header covers them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
