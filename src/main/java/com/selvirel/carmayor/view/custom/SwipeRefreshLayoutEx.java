/*
 * Watches vertical drags in dispatchTouchEvent and list scrolling in onScroll, and sends both to
 * loadIfAtEnd. A load fires only when all of these hold: an upward pull in this gesture, no load
 * running, a listener set, no refresh running, and the last data row fully visible. setFooterView
 * must be called first, because isAtEnd needs the list. The owner ends each load with
 * setLoadingMore(false).
 */
package com.selvirel.carmayor.view.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh plus pull-up "load more": once the user drags the list up to its last row, the
 * footer is shown and {@link OnLoadListener#onLoad()} is called, once, until
 * {@link #setLoadingMore(boolean)} is called with false.
 */
public class SwipeRefreshLayoutEx extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private ListView mListView;
	/** The inflated footer layout; its holder stays in the list and has no height while it is gone. */
	private View mFooter;
	private OnLoadListener mOnLoadListener;
	private boolean mLoadingMore;
	/** Set when the current gesture moved the finger up past the touch slop. */
	private boolean mPulledUp;
	private float mDownY;
	private int mScrollState = SCROLL_STATE_IDLE;
	private final int mTouchSlop;

	public SwipeRefreshLayoutEx(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Adds footerLayout as the (hidden) footer of listView and watches the list's scrolling.
	 */
	public void setFooterView(Context context, ListView listView, int footerLayout) {
		mListView = listView;
		// The footer sits in a holder, so hiding it collapses the row while the list keeps the
		// same footer view.
		FrameLayout holder = new FrameLayout(context);
		mFooter = LayoutInflater.from(context).inflate(footerLayout, holder, false);
		mFooter.setVisibility(View.GONE);
		holder.addView(mFooter);
		// Not selectable, so a tap on the footer does not fire item clicks.
		listView.addFooterView(holder, null, false);
		// A list keeps one scroll listener, so this takes the place of any listener set earlier.
		listView.setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
	}

	/**
	 * Shows or hides the footer. After false, the next pull past the end loads again.
	 */
	public void setLoadingMore(boolean loadingMore) {
		mLoadingMore = loadingMore;
		if (mFooter != null) {
			mFooter.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				mPulledUp = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only upward movement counts; e.g. with a slop of 24, down at y 800 and a move to
				// 770 gives 30, which sets the flag.
				if (mDownY - event.getY() > mTouchSlop) {
					mPulledUp = true;
					loadIfAtEnd();
				}
				break;
		}
		// Every event still goes to super, so pull-to-refresh and list scrolling work as usual.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Kept so onScroll can tell a scroll the user started from one caused by layout.
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A fling that follows an upward drag also loads when it reaches the end; layout passes
		// (idle state) never do.
		if (mScrollState != SCROLL_STATE_IDLE) {
			loadIfAtEnd();
		}
	}

	private void loadIfAtEnd() {
		if (mPulledUp && !mLoadingMore && mOnLoadListener != null && !isRefreshing() && isAtEnd()) {
			// One load per gesture, and none again until setLoadingMore(false).
			mPulledUp = false;
			// The footer shows before onLoad, so a listener that ends the load at once with
			// setLoadingMore(false) hides it again.
			setLoadingMore(true);
			mOnLoadListener.onLoad();
		}
	}

	/** True when the last data row (before the footer) is fully in view. */
	private boolean isAtEnd() {
		if (mListView == null || mListView.getAdapter() == null) {
			return false;
		}
		// getCount includes footer rows; e.g. 20 data rows and 1 footer give 21, so last is 19.
		int last = mListView.getCount() - 1 - mListView.getFooterViewsCount();
		if (last < 0 || mListView.getLastVisiblePosition() < last) {
			return false;
		}
		// Child indexes count from the first visible row; e.g. first visible 12 and last 19 give
		// child 7.
		View row = mListView.getChildAt(last - mListView.getFirstVisiblePosition());
		// The row's bottom must lie inside the padded list area, so a partly cut-off last row does
		// not count.
		return row != null && row.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
	}
}
