/*
 * Collects feedback text and posts it, with the current user's id and token, to the feedback
 * service in an AsyncTask, then shows the message the server sends back. Tapping anywhere in the
 * content container focuses the text box and opens the keyboard. A progress overlay covers the
 * screen while the request runs.
 */
package com.selvirel.carmayor.view.preson;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;


import org.json.JSONObject;

public class NoteFragment extends BaseFragment {

	private String mContent;
	private EditText mEditContent;
	private View mContentContainer;
	private View mProgressContainer;
	private Button btnSubmit;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_preson_note;
	}

	@Override
	protected void init() {
		super.init();

		mProgressContainer = findViewById(R.id.progressContainer);
		mContentContainer = findViewById(R.id.contentContainer);
		mContentContainer.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		mEditContent = (EditText) findViewById(R.id.feedbackContent);
	}

	private void asyncUpFeedBack() {
		mContent = mEditContent.getText().toString();
		// Only a completely empty box is refused with a toast. Text made only of spaces is sent.
		if ("".equals(mContent)) {
			T.showLong(getActivity(),"请输入你宝贵的意见或者建议");
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					mProgressContainer.setVisibility(View.VISIBLE);
				}

				@Override
				protected String doInBackground(Void... params) {
					// Left empty if the request throws. Parsing "" then fails below, and the
					// server error toast is shown.
					String result = "";
					try {
						User user = App.getInstance().getUserService()
								.getCurrentUser();
						String url = CarmayorSite
								.generateRequestUrl(
										CarmayorSite.Site + "common/other/FeedbackService.hoyip?behavior=upfeedback",
										new String[] {
												"feedbackcontent",
												mContent, "userid",
												user.mUserID, "tokenid",
												user.mTokenID });
						result = CarmayorSite.getInstance().httpRequest(url);
					} catch (Exception e) {
						Log.e("", e);
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						System.err.println(result);
						JSONObject json = new JSONObject(result);
						// The message is shown whatever the status, and the screen stays open with
						// the text in place.
						T.showLong(getActivity(),json.optString("msg"));
					} catch (Exception e) {
						Log.e("", e);
                        T.showLong(getActivity(),R.string.server_error);
					} finally {
						mProgressContainer.setVisibility(View.GONE);
					}
				}

			}.execute();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.contentContainer:
			// Focusing the field first lets showSoftInput attach the keyboard to it.
			mEditContent.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getSystemService can return null, in which case the keyboard request is skipped and
			// no error occurs.
			if (imm != null) {
				imm.showSoftInput(mEditContent, 0);
			}
			break;
		case R.id.btnSubmit:
			asyncUpFeedBack();
			break;
		}

	}

}
