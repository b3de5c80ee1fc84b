/*
 * Restyles each child once inflation has finished, so children added later keep their own look.
 * Every child gets a two-state background built by segment. RadioButtons also lose their button
 * drawable and get centred text whose colour follows the checked state.
 */
package com.selvirel.carmayor.view.third.segmentbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvirel.carmayor.R;

/**
 * A RadioGroup drawn as an iOS-style segmented control: its buttons lose the radio circle and
 * share one outlined bar, rounded at the outer ends of the first and last button; the checked one
 * is filled.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int color = getResources().getColor(R.color.blue);
		float r = 5 * getResources().getDisplayMetrics().density;
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			float left = i == 0 ? r : 0;
			float right = i == n - 1 ? r : 0;
			// Corner radii come as x and y pairs for top-left, top-right, bottom-right and
			// bottom-left, so only the first child rounds its left side and only the last child
			// its right; a lone child rounds all four corners.
			float[] radii = { left, left, right, right, right, right, left, left };
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, segment(radii, color, color));
			// Added last because the empty state set matches every state and the first matching
			// entry wins.
			background.addState(new int[0], segment(radii, Color.WHITE, color));
			child.setBackground(background);
			if (child instanceof RadioButton) {
				RadioButton button = (RadioButton) child;
				button.setButtonDrawable(null);
				button.setGravity(Gravity.CENTER);
				button.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
						new int[] { Color.WHITE, color }));
			}
		}
	}

	private GradientDrawable segment(float[] radii, int fill, int stroke) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(radii);
		shape.setColor(fill);
		// A 1dp outline, truncated to whole pixels.
		shape.setStroke((int) getResources().getDisplayMetrics().density, stroke);
		return shape;
	}
}
