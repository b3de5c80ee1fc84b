/*
 * Picks one item from a WheelViewAdapter by moving rows past a fixed middle band. mCurrent is the
 * chosen index and mOffset is the pixel shift of the rows during a drag. onDraw paints the band,
 * then the current item and its neighbours, using views it caches and hands back to the adapter.
 * onTouchEvent steps mCurrent row by row while dragging and picks the final item on release. Every
 * change to mCurrent goes through change, which tells the listeners.
 */
package com.selvirel.carmayor.view.wheelcity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.selvirel.carmayor.view.wheelcity.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertical picker: the current item sits in the highlighted middle row with its neighbours above and below.
 * Dragging or flinging moves through the items; tapping a neighbour selects it.
 */
public class WheelView extends View {

	private WheelViewAdapter mAdapter;
	private int mCurrent;
	/** A new adapter counts as a change of the current item, even at the same index. */
	private boolean mAdapterChanged;
	private int mVisibleItems = 5;
	private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
	/**
	 * Item views kept for reuse, indexed by each row's place around the current item.
	 */
	private final View[] mItemViews = new View[16];

	private final int mRowHeight;
	private final int mTouchSlop;
	private final Paint mBandPaint = new Paint();
	private VelocityTracker mVelocityTracker;
	private float mLastY;
	private float mDownY;
	/**
	 * Pixel shift of all rows, kept within half a row either way.
	 */
	private float mOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRowHeight = (int) (40 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBandPaint.setColor(0x303F8EFC);
	}

	/**
	 * Rows shown when the height is not fixed by the layout.
	 */
	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		mAdapterChanged = true;
		// Views from the old adapter are dropped; a current index past the new items falls back to
		// 0 without telling the listeners.
		Arrays.fill(mItemViews, null);
		if (mCurrent >= adapter.getItemsCount()) {
			mCurrent = 0;
		}
		mOffset = 0;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrent;
	}

	/**
	 * Selects item index, telling the listeners; an index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount()) {
			return;
		}
		mOffset = 0;
		change(index);
		invalidate();
	}

	private void change(int index) {
		if (index == mCurrent && !mAdapterChanged) {
			return;
		}
		int old = mCurrent;
		mCurrent = index;
		mAdapterChanged = false;
		// Iterates over a copy, so a listener may add listeners while it is being told.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(mRowHeight * mVisibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int middle = getHeight() / 2;
		canvas.drawRect(0, middle - mRowHeight / 2, getWidth(), middle + mRowHeight / 2, mBandPaint);
		if (mAdapter == null) {
			return;
		}
		// Rows needed on each side: a 200 px view with 40 px rows has middle 100 and half 3, so
		// items current-3 to current+3 are drawn, fewer near either end.
		int half = middle / mRowHeight + 1;
		int count = mAdapter.getItemsCount();
		for (int i = Math.max(0, mCurrent - half); i <= Math.min(count - 1, mCurrent + half); i++) {
			int slot = (i - mCurrent + half) % mItemViews.length;
			View view = mAdapter.getItem(i, mItemViews[slot], null);
			mItemViews[slot] = view;
			view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, getWidth(), mRowHeight);
			canvas.save();
			canvas.translate(0, middle - mRowHeight / 2 + (i - mCurrent) * mRowHeight + mOffset);
			view.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int last = mAdapter.getItemsCount() - 1;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				mDownY = mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mOffset += event.getY() - mLastY;
				mLastY = event.getY();
				// Each half row dragged down steps to the previous item and takes one row off the
				// offset: with 80 px rows, an offset of 50 becomes -30 and the index drops by one.
				// Dragging up steps forward in the same way.
				while (mOffset > mRowHeight / 2 && mCurrent > 0) {
					mOffset -= mRowHeight;
					change(mCurrent - 1);
				}
				while (mOffset < -mRowHeight / 2 && mCurrent < last) {
					mOffset += mRowHeight;
					change(mCurrent + 1);
				}
				// At the first or last item, the rows can be pulled at most half a row past the
				// band.
				mOffset = Math.max(-mRowHeight / 2, Math.min(mRowHeight / 2, mOffset));
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int target = mCurrent;
				// A cancel keeps the current item. A release within the touch slop of where the
				// touch began counts as a tap: in a 400 px view with 80 px rows, a tap at y 300
				// moves round(1.25) = 1 item on. Anything else is a fling.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// stays on the current item
				} else if (Math.abs(event.getY() - mDownY) < mTouchSlop) {
					// a tap: the row under the finger
					target += Math.round((event.getY() - getHeight() / 2f) / mRowHeight);
				} else {
					mVelocityTracker.computeCurrentVelocity(1000);
					// Velocity is in pixels per second: 1600 downward with 80 px rows moves 1600 /
					// 80 / 4 = 5 items back, the same direction as a drag.
					target -= (int) (mVelocityTracker.getYVelocity() / mRowHeight / 4);
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				// Clamped to the items; setCurrentItem also clears the offset, so the wheel ends
				// squarely on a row.
				setCurrentItem(Math.max(0, Math.min(last, target)));
				break;
		}
		return true;
	}
}
