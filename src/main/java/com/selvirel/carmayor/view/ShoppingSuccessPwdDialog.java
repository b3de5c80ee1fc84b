/*
 * Dialog that asks for a password, hands the text to the caller through
 * OnCustomDialogListener.back when the confirm button is tapped, and then closes itself. The
 * constructor stores the title and listener; onCreate applies the title and finds the password
 * field.
 */
package com.selvirel.carmayor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvirel.carmayorb.R;

public class ShoppingSuccessPwdDialog extends Dialog {

	/**
	 * Must be non-null, because the confirm click calls it without a check.
	 */
	private OnCustomDialogListener customDialogListener;
	private String title;

	private EditText etPwd;

	public ShoppingSuccessPwdDialog(Context context, String title,
			OnCustomDialogListener customDialogListener) {
		super(context);
		this.title = title;
		this.customDialogListener = customDialogListener;

	}

	/** 回调提醒 */
	public interface OnCustomDialogListener {
		public void back(String password);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopping_success_pwdr);
		setTitle(title);

		/*** 取得控件得到实例 **/
		etPwd = (EditText) findViewById(R.id.etPwd);
		Button clickBtn = (Button) findViewById(R.id.btnConfirm);
		/***
		 * 处理Button点击事件，通过回调接口把EditText的值交给调用方
		 */
		clickBtn.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// String.valueOf turns the Editable into its text, so an empty field gives an empty
			// string.
			customDialogListener.back(String.valueOf(etPwd.getText()));
			ShoppingSuccessPwdDialog.this.dismiss();
		}
	};
}
