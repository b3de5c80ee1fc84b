/*
 * Builds its two children in code: the text, and the toggle below it. setText loads the stored
 * state for a list position, onClick flips the state and writes it back, and each onMeasure pass
 * decides whether the text runs past three lines, then shows or hides the toggle and caps the
 * lines to match. Callers share one SparseBooleanArray across the rows of a list.
 */
package com.selvirel.carmayor.view.custom;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text collapsed to a few lines, with a 展开/收起 toggle shown only when the text is longer. For
 * list rows, the collapsed state of each position is kept in a shared SparseBooleanArray, so it
 * survives row recycling.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	private static final int MAX_COLLAPSED_LINES = 3;

	private final TextView mText;
	private final TextView mToggle;
	private boolean mCollapsed = true;
	private SparseBooleanArray mCollapsedStatus;
	private int mPosition;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mText = new TextView(context);
		addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mToggle = new TextView(context);
		mToggle.setTextColor(getResources().getColor(com.selvirel.carmayor.R.color.blue));
		mToggle.setPadding(0, 4, 0, 4);
		mToggle.setOnClickListener(this);
		addView(mToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows text in the state stored for position (collapsed if none is stored yet).
	 */
	public void setText(CharSequence text, SparseBooleanArray collapsedStatus, int position) {
		mCollapsedStatus = collapsedStatus;
		mPosition = position;
		// Missing positions default to true, so a row shown for the first time starts collapsed.
		mCollapsed = collapsedStatus.get(position, true);
		mToggle.setText(mCollapsed ? "展开" : "收起");
		mText.setText(text);
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		mCollapsed = !mCollapsed;
		// Before any setText there is no shared array, and the state lives only in this view.
		if (mCollapsedStatus != null) {
			mCollapsedStatus.put(mPosition, mCollapsed);
		}
		mToggle.setText(mCollapsed ? "展开" : "收起");
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The full line count is taken from a layout of its own, so that only a change of state
		// touches the children and the next measure finds them as they are.
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
				- mText.getPaddingLeft() - mText.getPaddingRight();
		// Lines are counted at the width the text view gets; e.g. 720 offered minus 16 and 16 of
		// padding leaves 688. With no width bound (UNSPECIFIED) or a width of zero or less, the
		// text counts as short.
		boolean longText = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0
				&& new StaticLayout(mText.getText(), mText.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
						mText.getLineSpacingMultiplier(), mText.getLineSpacingExtra(), mText.getIncludeFontPadding())
						.getLineCount() > MAX_COLLAPSED_LINES;
		int visibility = longText ? VISIBLE : GONE;
		// Setting visibility or max lines requests a new layout, so each is changed only when it
		// differs.
		if (mToggle.getVisibility() != visibility) {
			mToggle.setVisibility(visibility);
		}
		// Integer.MAX_VALUE lifts the cap, so expanded or short text shows every line.
		int lines = longText && mCollapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE;
		if (mText.getMaxLines() != lines) {
			mText.setMaxLines(lines);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
