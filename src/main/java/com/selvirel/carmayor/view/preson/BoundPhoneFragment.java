/*
 * Binds a phone number through ThirdLoginService, then signs the user in to the chat server with
 * that number. Button clicks call the service, which answers later through property change events;
 * this fragment subscribes in registerListener and unsubscribes in onDestroyView. A successful
 * bind derives the chat password from the typed password and logs in to EMChatManager. A
 * successful chat login broadcasts Action_BoundPhone with flag 1 and the username, then leaves the
 * screen. Tearing down the view always broadcasts flag -1.
 */
package com.selvirel.carmayor.view.preson;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.service.ThirdLoginService;
import com.selvirel.carmayor.util.MD5Util;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;

import java.beans.PropertyChangeEvent;

public class BoundPhoneFragment extends BaseFragment {

    private View mProgressContainer;
    private EditText mEditPhone;
    private EditText mEditPassword;
    private EditText mEditVerifycode;
    private TextView mBtnSendCode;
    private TextView mBtnRegister;
    private String mPhone = "";
    private String mPassword = "";
    private String mVerifyCode = "";
    /**
     * Chat server password, set only after a bind succeeds: the uppercase MD5 of mPassword.
     */
    private String mHxPasswd = "";
    private String mUserName = "";

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_bound_phone;
    }

    @Override
    protected void init() {
        super.init();

        mProgressContainer = findViewById(R.id.progressContainer);
        mEditPhone = (EditText) findViewById(R.id.editPhone);
        mEditPassword = (EditText) findViewById(R.id.editPassword);
        mEditVerifycode = (EditText) findViewById(R.id.editVerifycode);
        mBtnSendCode = (TextView) findViewById(R.id.btnSendCode);
        mBtnRegister = (TextView) findViewById(R.id.btnRegister);
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        mBtnSendCode.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);

        // Adding this fragment as a listener is what delivers the verify code and bind results to
        // propertyChange.
        App app = App.getInstance();
        ThirdLoginService tls = app.getService("ThirdLogin_Service",
                ThirdLoginService.class);
        tls.addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        App app = App.getInstance();
        ThirdLoginService tls = app.getService("ThirdLogin_Service",
                ThirdLoginService.class);
        // Removed before the view goes away, so later service events no longer reach a fragment
        // whose views are gone.
        tls.removePropertyChangeListener(this);
        // Broadcast on every teardown. After a successful bind, receivers have already seen flag 1
        // from the chat login and then see this -1 when the screen closes.
        Intent intent = new Intent("Action_BoundPhone");
        intent.putExtra("flag", -1);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnSendCode:
                mPhone = mEditPhone.getText().toString();
                // Rejects a non-empty number unless it is 1 followed by ten digits, so 12345678901
                // passes and 22345678901 gets the field error.
                if (!TextUtils.isEmpty(mPhone) && !mPhone.matches("^1\\d{10}")) {
                    mEditPhone.setError(getString(R.string.pls_input_regular_phone));
                    return;
                }
                App app = App.getInstance();
                ThirdLoginService tls = app.getService("ThirdLogin_Service",
                        ThirdLoginService.class);
                tls.asyncGetBindCode(mPhone);
                break;
            case R.id.btnRegister:
                boundPhone();
                break;
            default:
                break;
        }
        // Called after the switch, and skipped when the phone check returns early.
        super.onClick(v);
    }

    private void boundPhone() {
        mPhone = mEditPhone.getText().toString();
        mVerifyCode = mEditVerifycode.getText().toString();
        mPassword = mEditPassword.getText().toString();
        // Stops at the first failing check: empty phone, not exactly eleven digits, empty
        // password, password under six characters (so 12345 fails), then empty verify code. Only
        // when all of these pass is the bind request sent.
        if (TextUtils.isEmpty(mPhone)) {
            mEditPhone.setError(getString(R.string.input_phone));
        } else if (!mPhone.matches("^\\d{11}$")) {
            mEditPhone.setError(getString(R.string.pls_input_regular_phone));
        } else if (TextUtils.isEmpty(mPassword)) {
            mEditPassword.setError(getString(R.string.input_passwd));
        } else if (mPassword.length() < 6) {
            mEditPassword.setError(getString(R.string.passwd_length_msg));
        } else if (TextUtils.isEmpty(mVerifyCode)) {
            mEditVerifycode.setError(getString(R.string.input_verify_code));
        } else {
            App app = App.getInstance();
            ThirdLoginService tls = app.getService("ThirdLogin_Service",
                    ThirdLoginService.class);
            tls.asyncBindWithPhone(mPhone, mPassword, mVerifyCode);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Event names are matched ignoring case. Events whose new value is a String show that text
        // as it arrives.
        if ("GetBindCodeSucess"
                .equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), R.string.get_verify_code_success);
        } else if ("GetBindCodeFailure"
                .equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), (String) event.getNewValue());
        } else if ("TindWithPhoneSucess"
                .equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), (String) event.getNewValue());
            // Uses mPassword and mPhone as last read in boundPhone, so they must still hold the
            // submitted values when this event arrives.
            mHxPasswd = MD5Util.getMD5String(mPassword).toUpperCase();
            mUserName = mPhone;
            hxLogin();
        } else if ("TindWithPhoneFailure"
                .equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), (String) event.getNewValue());
        } else if ("Pro_Fail".equalsIgnoreCase(event
                .getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
        } else if ("Pro_DataError".equalsIgnoreCase(event
                .getPropertyName())) {
            T.showLong(getActivity(), R.string.pro_data_error);
        } else if ("Pro_Error".equalsIgnoreCase(event
                .getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
        } else if ("Pro_ParamsError".equalsIgnoreCase(event
                .getPropertyName())) {
            T.showLong(getActivity(), (String) event.getNewValue());
        }
        // Passed on to BaseFragment after handling, for every event, including unmatched ones.
        super.propertyChange(event);
    }

    private void hxLogin() {
        // Each callback posts its work through runOnUiThread on the app's context before touching
        // views or showing toasts.
        EMChatManager.getInstance().login(mUserName, mHxPasswd,
                new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        App.getInstance().getContext().runOnUiThread(new Runnable() {
                            public void run() {
                                App.getInstance().getUserName();
                                // Stores the phone number as the app's user name before the chat
                                // groups and conversations are loaded.
                                App.getInstance().setUserName(mUserName);
                                EMGroupManager.getInstance().loadAllGroups();
                                EMChatManager.getInstance().loadAllConversations();
                                mProgressContainer.setVisibility(View.GONE);

                                Intent intent = new Intent("Action_BoundPhone");
                                intent.putExtra("flag", 1);
                                intent.putExtra("username", mUserName);
                                // Sent with the app's context instead of getActivity(), so the
                                // broadcast does not depend on the fragment still being attached.
                                LocalBroadcastManager.getInstance(App.getInstance().getContext()).sendBroadcast(intent);
                                // the user may have gone back already while the chat logged in
                                if (isAdded()) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                        App.getInstance().getContext().runOnUiThread(new Runnable() {
                            public void run() {
                                // Progress reports from the chat login are the only place in this
                                // screen that shows the overlay.
                                mProgressContainer.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        App.getInstance().getContext().runOnUiThread(new Runnable() {
                            public void run() {
                                T.showShort(App.getInstance().getContext(),"登陆聊天服务器失败,请重新登陆");
                                // At this point the bind itself has already succeeded. Only the
                                // chat login is reported as failed, and the screen stays open.
                                mProgressContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }
}
