/*
 * Collects a phone number, nickname, password and SMS code, asks the server to send the code,
 * registers the user and then logs them in right away. init reads the arguments set by newInstance
 * and wires the views, and onClick routes taps to getVerifyCode, register, the protocol page or
 * the requirement picker. register calls login only after the server answers status 1, and login
 * stores the session through the user service. Listeners of "Action_Register" hear the outcome
 * over LocalBroadcastManager: login sends the phone, password and flag 1, and onDestroyView sends
 * a bare intent when isOK was never set.
 */
package com.selvirel.carmayor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.util.AppUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.preson.BrandTypeFragment;


import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
	private EditText mEditPhone;
	private EditText mEditNickName;
	private EditText mEditPasswd;
	private EditText mEditVerifyCode;
	private Button btnRegister;
	private TextView btnSendCode;

	private CheckBox mReadServiceProtocol;
	private TextView mServiceProtocol;

	private View mSelectReq;
	private View mReqContainer;
	private TextView txtReqType;

	private View mProgressContainer;
	private String mPhone;
	private String mNickName;
	private String mPasswd;
	private String mValidateCode;
	private String mReqType;
	private String mReqBrand;

	private String mType;
	private boolean mShowRequirement;

	private BroadcastReceiver mReceiver;

	/**
	 * The arguments go in a Bundle so they survive the fragment being recreated; init reads them
	 * back with "" and false as defaults.
	 */
	public static RegisterFragment newInstance(String type,
			boolean showRequirement) {
		RegisterFragment fragment = new RegisterFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putBoolean("showRequirement", showRequirement);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_register;
	}

	@Override
	protected void init() {
		super.init();
		mType = getArguments().getString("type", "");
		mShowRequirement = getArguments().getBoolean("showRequirement", false);
		mProgressContainer = (View) findViewById(R.id.progressContainer);
		mEditPhone = (EditText) findViewById(R.id.editPhone);
		mEditNickName = (EditText) findViewById(R.id.editNickName);
		mEditPasswd = (EditText) findViewById(R.id.editPassword);
		mEditVerifyCode = (EditText) findViewById(R.id.editVerifycode);
		mSelectReq = (View) findViewById(R.id.selectReq);
		mReqContainer = (View) findViewById(R.id.reqContainer);
		// Without the picker the whole block is hidden and txtReqType stays null, so only the
		// listeners set here can reach the code that uses it.
		if (mShowRequirement) {
			mSelectReq.setOnClickListener(this);
			txtReqType = (TextView) findViewById(R.id.reqType);
			txtReqType.setOnClickListener(this);
		} else {
			mReqContainer.setVisibility(View.GONE);
		}
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		btnSendCode = (TextView) findViewById(R.id.btnSendCode);
		btnSendCode.setOnClickListener(this);
		mReadServiceProtocol = (CheckBox) findViewById(R.id.readServiceProtocol);
		mServiceProtocol = (TextView) findViewById(R.id.txtServiceProtocol);
		mServiceProtocol.setOnClickListener(this);
		// Each field gets exactly one filter, which replaces any filters the EditText already had.
		mEditPhone.setFilters(new InputFilter[] { getPhoneFilter() });
		mEditPasswd.setFilters(new InputFilter[] { getPasswdFilter() });
		mEditVerifyCode.setFilters(new InputFilter[] { getVerifyCodeFilter() });
	}
	 /**
	  * Set only by a successful login; it tells onDestroyView that the success broadcast has
	  * already gone out.
	  */
	 private boolean isOK = false;
	@Override
	public void onDestroyView() {
		// Drops any pending brand-picker receiver so it cannot fire after the view is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		// Leaving without a successful login still notifies "Action_Register" listeners, with no
		// extras and flags set to -1, unlike the intent from login, which carries extras and flag
		// 1.
		if (!isOK) {
			Intent intent = new Intent("Action_Register");
			intent.setFlags(-1);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					intent);
		}

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btnSendCode:
			getVerifyCode();
			break;
		case R.id.btnRegister:
			register();

			break;
		case R.id.txtServiceProtocol:
			jumpTo(new ServiceProtocolFragment());

			break;
		case R.id.selectReq:
		case R.id.reqType:
			// The picker opens first and the receiver is registered right after; the choice
			// arrives later as a "Select_Brand_Data" local broadcast.
			jumpTo(new BrandTypeFragment());

			// the receiver of an earlier tap that got no choice goes first
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("Select_Brand_Data".equalsIgnoreCase(action)) {
						// One answer per tap: the receiver removes itself before it reads the
						// extras.
						LocalBroadcastManager.getInstance(getActivity())
								.unregisterReceiver(mReceiver);
						// A missing Brand_Type reads as 0, so type is never empty and the label
						// falls back to the first case; for example, extra 2 gives "2" and the
						// buy_mantance label.
						String type = intent.getIntExtra(
								"Brand_Type", 0) + "";
						String brandName = intent
								.getStringExtra("Brand_Name");
						String brandId = intent
								.getStringExtra("Brand_ID");

						// 需求类型(0:购车，1：保险，2：保养)
						switch (Integer.parseInt(type)) {
						case 0:
							txtReqType.setText(R.string.buy_car);
							break;
						case 1:
							txtReqType.setText(R.string.buy_insurance);
							break;
						case 2:
							txtReqType.setText(R.string.buy_mantance);
							break;
						default:
							break;
						}

						// When a name or id is missing, the label shows only the type, and
						// mReqType and mReqBrand keep their earlier values.
						if (TextUtils.isEmpty(type)
								|| TextUtils.isEmpty(brandName)
								|| TextUtils.isEmpty(brandId)) {
							return;
						}

						// For example, type 1 with brand "X" shows the buy_insurance text, four
						// spaces, then X, and stores "1" and the brand id for register.
						txtReqType.setText(txtReqType.getText() + "    "
								+ brandName);
						mReqType = type + "";
						mReqBrand = brandId;
					}
				}
			};
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mReceiver, new IntentFilter("Select_Brand_Data"));

			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server to text a code to the phone, which it does only when the number is a 1
	 * followed by ten digits.
	 */
	private void getVerifyCode() {
		mPhone = mEditPhone.getText().toString();
		if (TextUtils.isEmpty(mPhone)) {
			mEditPhone.setError(getString(R.string.input_phone));
		} else if (!TextUtils.isEmpty(mPhone) && !mPhone.matches("^1\\d{10}")) {
			mEditPhone.setError(getString(R.string.pls_input_regular_phone));
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					mProgressContainer.setVisibility(View.VISIBLE);
				}

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					
					try {
						
						// The phone and code type 1 are passed as alternating name/value entries
						// together with the service address.
						String url = CarmayorSite
								.generateRequestUrl(
										CarmayorSite.Site + "common/login/ClientRegisterService.hoyip?behavior=getregistercode",
										new String[] { "username", mPhone,
												"valicodetype", "1" });

						result = CarmayorSite.getInstance().httpRequest(url);

					} catch (Exception e) {
						// Any failure leaves result empty, which onPostExecute treats as no reply.
						Log.e("", e);
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {

					// An empty reply hides the spinner and shows no message, whereas a malformed
					// reply shows server_error.
					if (result == null || "".equals(result)) {
						mProgressContainer.setVisibility(View.GONE);
						return;
					}

					try {
						JSONObject json = new JSONObject(result);
						// optInt gives 0 when status is absent, so such a reply takes the default
						// branch and shows the server's msg, which is empty if there is none.
						int status = json.optInt("status");
						switch (status) {
						case 1:
							T.showLong(getActivity(), R.string.get_verify_code_success);

							break;

						default:
							T.showLong(getActivity(), json.optString("msg"));

							break;
						}
					} catch (JSONException e) {
						Log.e("", e);
						T.showLong(getActivity(), R.string.server_error);
					} finally {
						mProgressContainer.setVisibility(View.GONE);
					}
				}

			}.execute();
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure, marking that field; only a fully
	 * valid form reaches the network.
	 */
	private void register() {
		mPhone = mEditPhone.getText().toString();
		mNickName = mEditNickName.getText().toString();
		mPasswd = mEditPasswd.getText().toString();
		mValidateCode = mEditVerifyCode.getText().toString();
		if (TextUtils.isEmpty(mPhone)) {
			mEditPhone.setError(getString(R.string.input_phone));
		} else if (!mPhone.matches("^\\d{11}$")) {
			mEditPhone.setError(getString(R.string.pls_input_regular_phone));
		} else if (TextUtils.isEmpty(mNickName)) {
			mEditNickName.setError(getString(R.string.input_nickname));
		} else if (TextUtils.isEmpty(mPasswd)) {
			mEditPasswd.setError(getString(R.string.input_passwd));
		} else if (mPasswd.length() < 6) {
			mEditPasswd.setError(getString(R.string.passwd_length_msg));
		} else if (TextUtils.isEmpty(mValidateCode)) {
			mEditVerifyCode.setError(getString(R.string.input_verify_code));
		} else if (!mReadServiceProtocol.isChecked()) {
			T.showLong(getActivity(), R.string.pls_read_ser_protocol);
		} else {
			// With the picker shown, the form is blocked only when both type and brand are unset;
			// either one alone lets registration go ahead.
			if (mShowRequirement) {
				if ((TextUtils.isEmpty(mReqType) && TextUtils
						.isEmpty(mReqBrand))) {
					T.showLong(getActivity(), R.string.select_requirement);
					return;
				}
			} else {
				// Without the picker the requirement type is sent as "3" with an empty brand.
				mReqType = "3";
				mReqBrand = "";
			}

			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					mProgressContainer.setVisibility(View.VISIBLE);
				}

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					try {
						result = App.getInstance().getUserService()
								.register(mPhone,
										mNickName,
										mPasswd, mValidateCode, mReqType,
										mReqBrand);
					} catch (Exception e) {
						Log.e("", e);
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {

					// An empty result from a failed request makes the JSONObject constructor
					// throw, so it ends in server_error; getInt also throws when status is
					// missing.
					try {
						JSONObject json = new JSONObject(result);
						int status = json.getInt("status");
						switch (status) {
						case 1:
							// Success chains straight into login; the finally below hides the
							// spinner, and login's onPreExecute shows it again.
							login();
							break;

						default:
							T.showLong(getActivity(), json.optString("msg"));
							break;
						}

					} catch (Exception e) {
						Log.e("", e);
						T.showLong(getActivity(), R.string.server_error);
					} finally {
						mProgressContainer.setVisibility(View.GONE);
					}
				}
			}.execute();
		}
	}

	/**
	 * Password captured for the login request and reused in the success broadcast.
	 */
	private String passwd;

	/**
	 * Re-reads phone and password from the fields rather than reusing the values register
	 * validated, and sends mType from newInstance as the login type.
	 */
	private void login() {
		mPhone = mEditPhone.getText().toString();
		passwd = mEditPasswd.getText().toString();

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					result = App.getInstance().getUserService().login(
							mPhone, passwd, mType);
				} catch (Exception e) {
					Log.e("Login", e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						// getJSONObject throws rather than returning null when data is missing, so
						// that case lands in the catch and shows login_fail; every key read below
						// is likewise required.
						json = json.getJSONObject("data");
						if (json != null) {
							String userid = json.getString("userid");
							String tokenid = json.getString("tokenid");
							// The keys are read exactly as written, including "avator" and
							// "caravator", and must match the reply.
							String avatar = json.getString("avator");
							String nickname = json.getString("nickname");
							int roleid = json.getInt("usertype");
							String caruserid = json.getString("caruserid");
							String caravator = json.getString("caravator");
							String carnickname = json.getString("carnickname");
							String carusername = json.getString("carusername");

							String deviceid = AppUtil.getImei(getActivity(),
									"");

							App.getInstance()
									.getUserService()
									.initUser(userid, mPhone, nickname,
											tokenid, avatar, deviceid, roleid,
											true, caruserid, caravator,
											carnickname, carusername);
							// 通知登录页面添加用户名和密码
							Intent intent = new Intent("Action_Register");
							intent.putExtra("username",mPhone);
							intent.putExtra("password",passwd);
							intent.putExtra("flag",1);
							// Set before sending so that onDestroyView, reached through the
							// popBackStack below, skips the bare broadcast.
							isOK = true;
							LocalBroadcastManager.getInstance(getActivity())
									.sendBroadcast(intent);

							getFragmentManager().popBackStack();
						}
						break;

					default:
						T.showLong(getActivity(), json.optString("msg"));
						// A refused login also leaves the screen after the msg toast; only an
						// exception keeps the user on the form.
						getFragmentManager().popBackStack();
						break;
					}
				} catch (Exception e) {
					Log.e("", e);
					T.showLong(getActivity(), R.string.login_fail);
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}
			}

		}.execute();
	}

	private InputFilter getPhoneFilter() {
		// Returns source unchanged, so it never alters what is typed; at most it sets an error on
		// the phone field.
		return new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if ("".equals(source) && "".equals(mEditPhone.getText())) {
					mEditPhone.setError(mEditPhone.getResources().getString(
							R.string.input_phone));
				}
				return source;
			}
		};
	}

	private InputFilter getPasswdFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if ("".equals(source) && "".equals(mEditPasswd.getText())) {
					mEditPasswd.setText(R.string.input_passwd);
				} else if (!"".equals(source) && source.toString().matches("\\d{11}")) {
					mEditPasswd.setText("");
				}
				// Returning null keeps the typed text as entered, per the InputFilter contract.
				return null;
			}

		};
	}

	private InputFilter getVerifyCodeFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if ("".equals(source) && "".equals(mEditVerifyCode.getText())) {
					mEditVerifyCode.setText(R.string.input_verify_code);
				}
				return null;
			}

		};
	}
}
