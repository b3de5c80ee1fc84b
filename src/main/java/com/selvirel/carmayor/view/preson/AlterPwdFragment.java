/*
 * Lets a signed-in user change the password. The two fields are checked on the UI thread, then an
 * AsyncTask sends the old and new password, with the current user's id and token, to the site and
 * reads back a JSON status. A button click goes through onClick to asyncChangePasswd. The fields
 * mOldpwd and mNewpwd carry the typed text from the UI thread into the background request. A
 * progress overlay covers the screen from the start of the task until the reply is handled.
 */
package com.selvirel.carmayor.view.preson;

import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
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

public class AlterPwdFragment extends BaseFragment {
    private EditText mEditOldpwd;
    private EditText mEditNewpwd;
    private Button mChangePwd;
    /**
     * Copied from the fields before the task starts, so the background thread reads these strings
     * instead of touching the EditText views.
     */
    private String mOldpwd;
    private String mNewpwd;
    private View mProgressContainer;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_alterpwd;
    }

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);
        mChangePwd = (Button) findViewById(R.id.btnAlterPwd);
        mChangePwd.setOnClickListener(this);

        mEditOldpwd = (EditText) findViewById(R.id.editOldpwd);
        mEditNewpwd = (EditText) findViewById(R.id.editNewpwd);
        mEditOldpwd.setFilters(new InputFilter[]{getOldPasswdFilter()});
        mEditNewpwd.setFilters(new InputFilter[]{getNewPasswdFilter()});
    }

    private InputFilter getOldPasswdFilter() {
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if ("".equals(source) && "".equals(mEditOldpwd.getText())) {
                    mEditOldpwd.setText(R.string.input_passwd);
                }
                // Returning null keeps the typed characters as they are, so this filter never
                // alters the input itself.
                return null;
            }
        };
    }

    private InputFilter getNewPasswdFilter() {
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if ("".equals(source) && "".equals(mEditNewpwd.getText())) {
                    mEditNewpwd.setText(R.string.input_passwd);
                }
                return null;
            }

        };
    }

    /**
     * Checks run in order and stop at the first failure: empty old password, empty new password,
     * then identical passwords. The last case shows a toast and sends nothing, so an old and new
     * password both "abc123" never reach the server.
     */
    private void asyncChangePasswd() {
        mOldpwd = mEditOldpwd.getText().toString();
        mNewpwd = mEditNewpwd.getText().toString();
        if ("".equals(mOldpwd)) {
            mEditOldpwd.setError(getString(R.string.input_oldpwd));
        } else if ("".equals(mNewpwd)) {
            mEditNewpwd.setError(getString(R.string.input_newpwd));
        } else if (mOldpwd.equals(mNewpwd)) {
            T.showLong(getActivity(),R.string.samepwd_error);
        } else {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {
                    mProgressContainer.setVisibility(View.VISIBLE);
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Stays empty if building the URL or the request throws. The empty string then
                    // fails JSON parsing in onPostExecute, which shows the server error toast.
                    String result = "";
                    try {
                        User user = App.getInstance().getUserService()
                                .getCurrentUser();
                        // The array holds key and value in turn, here four parameters appended to
                        // the service URL after the behavior parameter.
                        String url = CarmayorSite
                                .generateRequestUrl(
                                        CarmayorSite.Site + "common/login/AlterPwdService.hoyip?behavior=alterpwd",
                                        new String[]{
                                                "oldpassword", mOldpwd,
                                                "newpassword", mNewpwd,
                                                "userid", user.mUserID,
                                                "tokenid", user.mTokenID});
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
                        int status = json.getInt("status");
                        // Status 1 shows the server message and closes this screen. Any other
                        // status shows the message and keeps the form open for another try.
                        switch (status) {
                            case 1:
                                T.showLong(getActivity(),json.optString("msg"));
                                getFragmentManager().popBackStack();
                                break;
                            default:
                                T.showLong(getActivity(),json.optString("msg"));
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("", e);
                        T.showLong(getActivity(),R.string.server_error);
                    } finally {
                        // Runs after a handled reply and after a parse failure alike, so the
                        // overlay never stays up once onPostExecute has run.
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
            case R.id.btnAlterPwd:
                asyncChangePasswd();
                break;
        }
    }
}
