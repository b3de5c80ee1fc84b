/*
 * Shows the signed-in user's account details and lets them bind a phone, change the password or
 * rename themselves. init shows the progress overlay, finds the views and sets the password row's
 * visibility. registerListener then uses those views to fill the city, nickname and phone labels
 * from saved preferences and the current user, and hides the overlay. onClick routes taps to the
 * binding or password screens, or opens a rename dialog whose result goes through
 * asyncModifyNickname. That method calls the user service off the main thread and applies a
 * successful rename to the label, the saved nickname and the in-memory user.
 */
package com.selvirel.carmayor.view.preson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeFragment extends BaseFragment
{
	private TextView txtNickName;
	private TextView txtPhone;
	private TextView txtCity;
	private View alterPwd;
	private View mProgressContainer;
	private LinearLayout layoutPhone;
	private TextView txtEdit;

	private BroadcastReceiver mReceiver;

	@Override
	protected int getLayoutID()
	{
		return R.layout.fragment_preson_config_safe;
	}

	@Override
	protected void init()
	{
		super.init();
		mProgressContainer = findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);

		txtNickName = (TextView) findViewById(R.id.txtNickName);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtCity = (TextView) findViewById(R.id.txtCity);
		layoutPhone = (LinearLayout) findViewById(R.id.layoutPhone);
		alterPwd = findViewById(R.id.alterPwd);
		alterPwd.setOnClickListener(this);
		// Password change is offered only to accounts bound to a phone.
		if (!App.getInstance().getUserService().isbindwithphone())
		{
			alterPwd.setVisibility(View.GONE);
		}
		else
		{
			alterPwd.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void registerListener()
	{
		super.registerListener();
		SharedPreferences settings = App.getInstance().getContext()
				.getSharedPreferences("user_info",
						Activity.MODE_PRIVATE);
		// Falls back to an empty string when no city was stored, leaving the label blank.
		String city = settings.getString("RegisterCity", "");
		txtCity.setText(city);
		User user = App.getInstance().getUserService().getCurrentUser();
		txtNickName.setText(user.mNickName);
		txtPhone.setText(user.mUserName);
		layoutPhone.setOnClickListener(this);
		// The nickname edit control is looked up, given a listener and shown only for the client
		// role; for other roles txtEdit stays null.
		if (User.Role_Client == user.mRole)
		{
			txtEdit = (TextView) findViewById(R.id.txtEdit);
			txtEdit.setOnClickListener(this);
			txtEdit.setVisibility(View.VISIBLE);
		}
		mProgressContainer.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// Three separate switches test the same id, and each handles one view, so only one of them
		// acts per click.
		switch (v.getId())
		{
			case R.id.layoutPhone:
				// Tapping the phone row does nothing once a phone is bound.
				if (!App.getInstance().getUserService().isbindwithphone())
				{
					T.showShort(getActivity(),
							getActivity().getString(R.string.Bindwithphone));
					// One-shot receiver: it unregisters itself on the first "Action_BoundPhone"
					// broadcast, so later ones are ignored; only flag 1 updates the shown phone
					// with the "username" extra, and any other flag just drops the receiver.
					mReceiver = new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							LocalBroadcastManager.getInstance(getActivity())
									.unregisterReceiver(mReceiver);
							int flag = intent.getIntExtra("flag", 0);
							switch (flag)
							{
								case 1:
									txtPhone.setText(intent
											.getStringExtra("username"));
									break;
							}
						}
					};
					// Registered before the jump, so the receiver is already listening when the
					// binding screen is shown.
					LocalBroadcastManager.getInstance(getActivity())
							.registerReceiver(
									mReceiver,
									new IntentFilter("Action_BoundPhone"));
					jumpTo(new BoundPhoneFragment());
				}
				break;
		}
		switch (v.getId())
		{
			case R.id.alterPwd:
				jumpTo(new AlterPwdFragment());
				break;
		}
		switch (v.getId())
		{
			case R.id.txtEdit:
				final LinearLayout layout = new LinearLayout(getActivity());

				final EditText et = new EditText(getActivity());
				et.setText(txtNickName.getText());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// These margins are raw pixels, not dp.
				layoutParams.setMargins(50, 20, 50, 20);
				et.setLayoutParams(layoutParams);
				et.setSingleLine(true);
				et.setFocusable(true);
				et.setSelectAllOnFocus(true);
				layout.addView(et);
				new AlertDialog.Builder(getActivity()).setView(layout)
						.setTitle("修改昵称").setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								// An empty nickname ends with a toast and no request;
								// whitespace-only names are still sent.
								if ("".equals(et.getText().toString()))
								{
									T.showShort(getActivity(), "昵称不能为空");
									return;
								}
								asyncModifyNickname(et.getText().toString());
							}
						}).show();
				break;
		}
	}

	/**
	 * Runs ModifyNickname on a background thread with the current user's id and token, then
	 * handles the JSON reply on the main thread.
	 */
	public void asyncModifyNickname(final String nickname)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPostExecute(String result)
			{

				try
				{
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					// Status -1 only shows the server message; status 1 shows it and applies the
					// rename in three places: the label, the stored nickname via saveNickName, and
					// the cached current user via setUser; any other status is ignored.
					switch (status)
					{
						case -1:
							T.showShort(getActivity(), json.optString("msg"));
							break;
						case 1:
							T.showShort(getActivity(), json.optString("msg"));
							txtNickName.setText(nickname);
							App.getInstance().getUserService()
									.saveNickName(nickname);
							User user = App.getInstance().getUserService().getCurrentUser();
							user.mNickName = nickname;
							App.getInstance().getUserService().setUser(user);
							break;
					}
				}
				catch (JSONException e)
				{
					Log.e("", e);
				}

			}

			@Override
			protected String doInBackground(Void... params)
			{
				// Stays empty on IOException, which makes the JSONObject parse in onPostExecute
				// throw and only log the error.
				String rs = "";
				try
				{
					User user = App.getInstance().getUserService()
							.getCurrentUser();

					rs = App.getInstance().getUserService()
							.ModifyNickname(nickname, user.mUserID, user.mTokenID);
				}
				catch (IOException e)
				{
					Log.e("error", e);
				}
				return rs;
			}
		}.execute();
	}
}
