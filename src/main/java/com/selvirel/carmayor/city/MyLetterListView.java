/*
 * Draws 27 index labels in equal horizontal bands and maps touches back to a band. onTouchEvent
 * turns the finger's y into an index, stores it in mChoose and notifies the listener only when the
 * index changes, then invalidates so onDraw highlights that letter and darkens the background.
 * Lifting or cancelling resets mChoose to -1, which restores the plain look.
 */
package com.selvirel.carmayor.city;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical "#A…Z" index bar. Touching or dragging over it reports the letter under the finger,
 * each time it changes, to the {@link OnItemClickListener}.
 */
public class MyLetterListView extends View {

	public interface OnItemClickListener {
		void onItemClick(String letter);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnItemClickListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Index of the letter under the finger, -1 while untouched. */
	private int mChoose = -1;

	public MyLetterListView(Context context) {
		this(context, null);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose != -1) {
			canvas.drawColor(0x40000000);
		}
		// Each letter gets an equal band; e.g. a 540px-high view gives 20px bands, and the text
		// size is 80% of the smaller of band height and view width.
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.WHITE : Color.GRAY);
			mPaint.setFakeBoldText(i == mChoose);
			// drawText takes a baseline, so subtracting half of ascent plus descent puts the
			// glyph's middle on the band's centre line.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// y over height, scaled by 27: e.g. y=100 on a 540px view gives 5, "E". A y slightly above
		// the top still truncates to 0; values further out fall outside 0..26 and the range check
		// below ignores them.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (index != mChoose && index >= 0 && index < LETTERS.length) {
					mChoose = index;
					if (mListener != null) {
						mListener.onItemClick(LETTERS[index]);
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mChoose = -1;
				invalidate();
				break;
		}
		// Always consumes the event so the view keeps getting the move and up events of the same
		// gesture.
		return true;
	}
}
