package com.selvirel.carmayor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvirel.carmayorb.R;

public class ShoppingSuccessPwdDialog extends Dialog {

	private OnCustomDialogListener customDialogListener;
	private String name;

	private EditText etName;

	public ShoppingSuccessPwdDialog(Context context, String name,
			OnCustomDialogListener customDialogListener) {
		super(context);
		this.name = name;
		this.customDialogListener = customDialogListener;

	}

	/** 回调提醒 */
	public interface OnCustomDialogListener {
		public void back(String name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopping_success_pwdr);
		setTitle(name);

		/*** 取得控件得到实例 **/
		etName = (EditText) findViewById(R.id.etPwd);
		Button clickBtn = (Button) findViewById(R.id.btnConfirm);
		/***
		 * 处理Button点击事件，通过回调接口把EditText的值交给调用方
		 */
		clickBtn.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			customDialogListener.back(String.valueOf(etName.getText()));
			ShoppingSuccessPwdDialog.this.dismiss();
		}
	};
}
