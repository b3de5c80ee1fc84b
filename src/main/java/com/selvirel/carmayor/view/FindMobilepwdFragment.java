/*
 * Resets an account password by phone in two steps: the send-code button requests a verification
 * code for the entered number, and the reset button submits the number, code and new password.
 * Each step validates fields on the UI thread. It then runs an AsyncTask whose background half
 * calls a CarmayorSite endpoint and whose post-execute half parses the JSON reply and shows its
 * "msg". The progress overlay is shown before each request and hidden in a finally block whatever
 * the reply.
 */
package com.selvirel.carmayor.view;

import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvirel.carmayor.R;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.util.T;

import org.json.JSONException;
import org.json.JSONObject;

public class FindMobilepwdFragment extends BaseFragment {

	private View mProgressContainer;

	private Button mSendCode;

	private Button mBtnResetPwd;

	private EditText mEditPhone;

	private EditText mEditValidateCode;

	private EditText mEditNewpwd;

	private EditText mEditConfirmNewpwd;

	private String mPhone;

	private String mValidateCode;

	private String mNewpwd;

	private String mConfirmNewPwd;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_findpwd_mobile;
	}

	@Override
	protected int getTitleResID() {
		return R.string.findpwd_mobile;
	}

	protected void init() {
		super.init();

		mProgressContainer = (View) findViewById(R.id.progressContainer);

		mSendCode = (Button) findViewById(R.id.btnSendCode);
		// The fragment itself is the click listener, and onClick routes by view id.
		mSendCode.setOnClickListener(this);

		mBtnResetPwd = (Button) findViewById(R.id.btnResetPwd);
		mBtnResetPwd.setOnClickListener(this);

		mEditPhone = (EditText) findViewById(R.id.editPhone);
		mEditValidateCode = (EditText) findViewById(R.id.editValidateCode);
		mEditNewpwd = (EditText) findViewById(R.id.editNewpwd);
		mEditConfirmNewpwd = (EditText) findViewById(R.id.editConfirmNewpwd);

		// setFilters replaces each field's whole filter array, so any input limit set in the
		// layout no longer applies to these three fields; the confirm field keeps its own.
		mEditPhone.setFilters(new InputFilter[] { getPhoneFilter() });
		mEditValidateCode.setFilters(new InputFilter[] { getValidateCodeFilter() });
		mEditNewpwd.setFilters(new InputFilter[] { getPasswdFilter() });
	}

	@Override
	public void refresh() {
	}

	public void onClick(View v) {
		// Base handling runs first; ids other than the two buttons pass through the switch with no
		// action.
		super.onClick(v);

		int viewId = v.getId();
		switch (viewId) {
			case R.id.btnSendCode:
				getVerifyCode();
				break;
			case R.id.btnResetPwd:
				asyncFindpwd();
				break;
		}
	}

	private InputFilter getPhoneFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {

				if ("".equals(source) && "".equals(mEditPhone.getText())) {
					mEditPhone.setError(mEditPhone.getResources().getString(R.string.input_passwd));
				}

				return source;
			}
		};
	}

	private InputFilter getPasswdFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {

				if ("".equals(source) && "".equals(mEditNewpwd.getText())) {
					mEditNewpwd.setText(R.string.input_passwd);
				}

				// Returning null tells Android to accept the typed text unchanged.
				return null;
			}
		};
	}

	private InputFilter getValidateCodeFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {

				if ("".equals(source) && "".equals(mEditValidateCode.getText())) {
					mEditValidateCode.setText(R.string.input_verify_code);
				}

				return null;
			}
		};
	}

	private void getVerifyCode() {
		mPhone = mEditPhone.getText().toString();
		mNewpwd = mEditNewpwd.getText().toString();

		if ("".equals(mPhone)) {
			mEditPhone.setError(getString(R.string.input_phone));
		} else if (!mPhone.matches("^1\\d{10}")) {
			mEditPhone.setError(getString(R.string.pls_input_regular_phone));
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					mProgressContainer.setVisibility(View.VISIBLE);
				}

				@Override
				protected String doInBackground(Void... params) {
					// Stays empty if the request throws. An empty reply fails JSON parsing in
					// onPostExecute, which then shows the server error toast.
					String result = "";
					try {
						String url = CarmayorSite
								.generateRequestUrl(
										CarmayorSite.Site + "common/login/ClientRegisterService.hoyip?behavior=getregistercode",
										new String[] {
											"username", mPhone,
											"valicodetype", "2"
										});

						result = CarmayorSite.getInstance().httpRequest(url);
					} catch (Exception e) {
						Log.e("", e);
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						JSONObject json = new JSONObject(result);

						// Any parsed reply has its "msg" shown; no status is checked for this
						// request.
						T.showLong(getActivity(), json.optString("msg"));

					} catch (JSONException e) {
						Log.e("", e);
						T.showLong(getActivity(), R.string.server_error);
						return;
					} finally {
						// Runs even after the early return in the catch, so the overlay is always
						// hidden.
						mProgressContainer.setVisibility(View.GONE);
					}
				}
			}.execute();

		}
	}

	private void asyncFindpwd() {
		mPhone = mEditPhone.getText().toString();
		mValidateCode = mEditValidateCode.getText().toString();
		mNewpwd = mEditNewpwd.getText().toString();
		mConfirmNewPwd = mEditConfirmNewpwd.getText().toString();

		// Checks run in order and stop at the first failure, marking only that field. For example,
		// a valid phone with an empty code flags only the code field.
		if ("".equals(mPhone)) {
			mEditPhone.setError(getString(R.string.input_phone));
		} else if (!"".equals(mPhone) && !mPhone.matches("^1\\d{10}")) {
			mEditPhone.setError(getString(R.string.pls_input_regular_phone));
		} else if ("".equals(mValidateCode)) {
			mEditValidateCode.setError(getString(R.string.input_verify_code));
		} else if ("".equals(mNewpwd)) {
			mEditNewpwd.setError(getString(R.string.input_newpwd));
		} else if (mNewpwd.length() < 6) {
			mEditNewpwd.setError(getString(R.string.passwd_length_msg));
		} else if (!mNewpwd.equals(mConfirmNewPwd)) {
			mEditConfirmNewpwd.setError(getString(R.string.confirm_passwd_error_msg));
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
						String url = CarmayorSite
								.generateRequestUrl(
										CarmayorSite.Site + "common/unvalidate/UnvalidateService.hoyip?behavior=retrievepwd",
										new String[] {
												"username", mPhone,
												"verifycode", mValidateCode,
												"password", mNewpwd });

						result = CarmayorSite.getInstance().httpRequest(url);
					} catch (Exception e) {
						Log.e("", e);
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						JSONObject json = new JSONObject(result);
						int status = json.getInt("status");
						// Status 1 counts as success and closes the screen. Any other status shows
						// the server message and keeps the form open for another try.
						switch (status) {
							case 1:
								T.showLong(getActivity(), json.optString("msg"));
								getFragmentManager().popBackStack();
								break;

							default:
								T.showLong(getActivity(), json.optString("msg"));
								break;
						}
					} catch (Exception e) {
						Log.e("", e);
						T.showLong(getActivity(), R.string.server_error);
						return;
					} finally {
						mProgressContainer.setVisibility(View.GONE);
					}
				}
			}.execute();
		}
	}
}
