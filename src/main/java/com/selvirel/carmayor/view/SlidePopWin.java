/*
 * Full-screen popup with a dimmed backdrop, up to four option buttons and a cancel button. The
 * constructor inflates the layout, sets size, animation and touch behaviour, and gives all four
 * option buttons the caller's single listener, which must tell them apart by view id. Cancel and
 * releases outside the button box dismiss it. The set methods let the caller relabel or hide each
 * option after construction.
 */
package com.selvirel.carmayor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvirel.carmayor.R;

public class SlidePopWin extends PopupWindow {
	private View mView;
	private TextView mBtnTop, mBtnCenter1, mBtnCenter2, mBtnBottom, mBtnCancel;

	/**
	 * 控件各种item的点击监听
	 */
	@SuppressLint("ClickableViewAccessibility")
	public SlidePopWin(Context context, View.OnClickListener itemsOnClick) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.custom_fade_pop, null);
		// 设置SlidePopWin的View
		this.setContentView(mView);
		// 设置SlidePopWin弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置SlidePopWin弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		// 设置SlidePopWin弹出窗体的半透明背景
		this.setBackgroundDrawable(new ColorDrawable(0x50000000));
		this.setAnimationStyle(R.style.SlidePopAnimation);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		this.setFocusable(true);
		this.update();
		mBtnTop = (TextView) mView.findViewById(R.id.btnTop);
		mBtnCenter1 = (TextView) mView.findViewById(R.id.btnCenter_one);
		mBtnCenter2 = (TextView) mView.findViewById(R.id.btnCenter_two);
		mBtnBottom = (TextView) mView.findViewById(R.id.btnBottom);
		mBtnCancel = (TextView) mView.findViewById(R.id.btnCancel);
		// 设置SlidePopWin各个item监听器
		mBtnTop.setOnClickListener(itemsOnClick);
		mBtnCenter1.setOnClickListener(itemsOnClick);
		mBtnCenter2.setOnClickListener(itemsOnClick);
		mBtnBottom.setOnClickListener(itemsOnClick);

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// mView设置范围外触摸，弹窗消失
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The btnContainer bounds are relative to its parent and the event is relative to
				// mView, so the test matches the box when btnContainer sits directly in mView; for
				// example, top 600, bottom 1000 and a release at y 300 dismisses.
				int top = mView.findViewById(R.id.btnContainer).getTop();
				int left = mView.findViewById(R.id.btnContainer).getLeft();
				int right = mView.findViewById(R.id.btnContainer).getRight();
				int bottom = mView.findViewById(R.id.btnContainer).getBottom();
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom || x < left || x > right) {
						dismiss();
					}
				}
				// Returning true makes the backdrop claim the whole gesture, so it receives the
				// ACTION_UP that the check needs.
				return true;
			}
		});
	}

	/**
	 * visibility takes View.VISIBLE, INVISIBLE or GONE; the text is set even when the button is
	 * hidden.
	 */
	public void setTop(int visibility, String text) {
		mBtnTop.setVisibility(visibility);
		mBtnTop.setText(text);
	}

	public void setCenter1(int visibility, String text) {
		mBtnCenter1.setVisibility(visibility);
		mBtnCenter1.setText(text);
	}

	public void setCenter2(int visibility, String text) {
		mBtnCenter2.setVisibility(visibility);
		mBtnCenter2.setText(text);
	}

	public void setBottom(int visibility, String text) {
		mBtnBottom.setVisibility(visibility);
		mBtnBottom.setText(text);
	}

}
