/*
 * Builds a title-less dialog from R.layout.view_alertdialog, with the caller's content in a frame
 * and one positive button. builder() must run first, because setView, setPositiveButton and show
 * use the views and the dialog it creates; the setters return this for chaining. The button runs
 * the caller's listener and then dismisses the dialog.
 */
package com.selvirel.carmayor.iosdialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.selvirel.carmayor.R;

/**
 * An iOS-style alert: custom content above one button that runs its listener and closes the dialog.
 */
public class MyAlertDialog {

	private Context mContext;
	private Dialog mDialog;
	private FrameLayout mContent;
	private Button mBtnPositive;

	public MyAlertDialog(Context context) {
		mContext = context;
	}

	/**
	 * Inflates the dialog layout and creates the dialog.
	 */
	public MyAlertDialog builder() {
		// inflated against a parent so that the layout's own width is kept
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_alertdialog, new FrameLayout(mContext), false);
		mContent = (FrameLayout) view.findViewById(R.id.alertContent);
		mBtnPositive = (Button) view.findViewById(R.id.alertPositive);
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Passing the inflated layout params makes the layout's own size the dialog content size.
		mDialog.setContentView(view, view.getLayoutParams());
		return this;
	}

	public MyAlertDialog setView(View view) {
		// Views are added, not replaced, so calling setView twice shows both in the frame.
		mContent.addView(view);
		return this;
	}

	public MyAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		mBtnPositive.setText(text);
		mBtnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller's listener runs before dismiss, so it can still read views inside the
				// dialog.
				listener.onClick(v);
				mDialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		mDialog.show();
	}
}
