/*
 * Lets ImageView measure first, then overrides the size when a ratio is set.
 */
package com.selvirel.carmayor.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width by a fixed width/height ratio, set with
 * {@link #setRatio(float)}. Without a ratio it measures as a plain ImageView.
 */
public class SmartImageView extends ImageView {

	private float mRatio;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Width divided by height, for example 2 for an image twice as wide as high. */
	public void setRatio(float ratio) {
		mRatio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A ratio of 0, the default, or below keeps the size ImageView measured.
		if (mRatio > 0) {
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			// The ratio view takes all the width it is offered.
			int width = mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST
					? MeasureSpec.getSize(widthMeasureSpec) : getMeasuredWidth();
			// E.g. width 600 and ratio 2 give height 300; the cast truncates, so 601 gives 300
			// too. The height spec is not consulted.
			setMeasuredDimension(width, (int) (width / mRatio));
		}
	}
}
