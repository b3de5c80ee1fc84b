/*
 * Draws one dot per page of a ViewPager in a centred row, with the selected page's dot in the fill
 * colour. setViewPager records the pager, tracks the selected page through a page change listener
 * and redraws when the adapter's data changes. onDraw asks the adapter for the page count on every
 * draw, so nothing is drawn until a pager with a non-empty adapter is set.
 */
package com.selvirel.carmayor.view.third;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots under a ViewPager: the current page's dot in the fill colour, the others in
 * the page colour. It follows the pager's page changes and its adapter's count.
 */
public class CirclePageIndicator extends View {

	private ViewPager mViewPager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mFillColor = 0xFFFFFFFF;
	private int mPageColor = 0x80FFFFFF;
	private int mCurrentPage;
	/**
	 * Dot radius of 3dp in pixels; the dots' centres are three radii apart.
	 */
	private final float mRadius;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 3 * getResources().getDisplayMetrics().density;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mCurrentPage = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
				invalidate();
			}
		});
		if (viewPager.getAdapter() != null) {
			viewPager.getAdapter().registerDataSetObserver(mObserver);
		}
		invalidate();
	}

	public void setFillColor(int fillColor) {
		mFillColor = fillColor;
		invalidate();
	}

	public void setPageColor(int pageColor) {
		mPageColor = pageColor;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One dot's diameter plus vertical padding and one pixel; the width is whatever the layout
		// gives.
		int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float gap = mRadius * 3;
		// Left-most centre, chosen so the row is centred: with 4 pages, radius 6 px (gap 18) and
		// width 200, x = (200 - 54) / 2 = 73, giving centres at 73, 91, 109 and 127.
		float x = (getWidth() - gap * (count - 1)) / 2f;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mCurrentPage ? mFillColor : mPageColor);
			canvas.drawCircle(x + gap * i, y, mRadius, mPaint);
		}
	}
}
