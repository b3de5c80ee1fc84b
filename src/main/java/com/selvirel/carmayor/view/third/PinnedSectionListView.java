/*
 * Draws a separate copy of the pinned row that heads the first visible row, placed over the list's
 * rows. dispatchDraw finds that row by walking back through the adapter, builds and caches its
 * view, and shifts the copy up when the next pinned row reaches it. mPinnedPosition records which
 * row the copy shows. A new adapter or any data change resets it to -1, so the copy is rebuilt on
 * the next draw.
 */
package com.selvirel.carmayor.view.third;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the row heading the visible part of the list stuck at its top, when that
 * row's view type is pinned by the adapter. The next pinned row pushes it up as it arrives.
 */
public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	/** The copy of the pinned row drawn over the list, and the position it shows (-1: rebuild). */
	private View mPinnedView;
	private int mPinnedPosition = -1;
	private PinnedSectionListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mPinnedPosition = -1;
		}

		@Override
		public void onInvalidated() {
			mPinnedPosition = -1;
		}
	};

	public PinnedSectionListView(Context context) {
		super(context);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Dropping the observer from the old adapter keeps that adapter's changes from
			// resetting this list's copy.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
		mAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mPinnedView = null;
		mPinnedPosition = -1;
	}

	private boolean isPinned(int position) {
		return mAdapter.isItemViewTypePinned(mAdapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Positions count adapter rows only, so the list's header views are subtracted.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
			return;
		}
		// The pinned row at or above the first visible row heads the section in view.
		int section = first;
		while (section >= 0 && !isPinned(section)) {
			section--;
		}
		// While the section's own row is fully in view at the top, nothing needs drawing.
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		if (section != mPinnedPosition || mPinnedView == null) {
			// Built without a convertView and measured here, because the copy is not a child of
			// the list: full width inside the padding, natural height.
			mPinnedView = mAdapter.getView(section, null, this);
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
			mPinnedPosition = section;
		}
		// The next pinned row in view pushes the stuck one up.
		int offset = 0;
		int height = mPinnedView.getHeight();
		// Child i shows position first + i, and the position check skips footer views.
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position < mAdapter.getCount() && isPinned(position)) {
				int top = getChildAt(i).getTop() - getPaddingTop();
				// A copy 48 px high and the next pinned row 30 px below the padding give an offset
				// of -18, so the copy is drawn 18 px higher; the loop stops at the first pinned
				// row either way.
				if (top < height) {
					offset = top - height;
				}
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		mPinnedView.draw(canvas);
		canvas.restore();
	}
}
