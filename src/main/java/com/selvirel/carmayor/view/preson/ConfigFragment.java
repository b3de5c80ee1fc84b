/*
 * Settings screen with a link to the safety screen, a cache size readout with a clear button, and
 * logout. newInstance wraps the caller's Runnable in a SerializedRunnable so it can travel in the
 * fragment arguments, and init reads it back. Logout first asks the user service to end the
 * session on the server. Whatever the reply, it then logs out of chat, clears the data cache and
 * the stored user, leaves the screen and runs that callback.
 */
package com.selvirel.carmayor.view.preson;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.SerializedRunnable;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.util.CacheUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;

public class ConfigFragment extends BaseFragment {

    private Runnable mCallBack;
    private View mProgressContainer;
    private View mClearCache;
    private LinearLayout mSafe;
    private TextView txtCache;
    private Button btnLogout;

    public static ConfigFragment newInstance(Runnable callBack) {
        ConfigFragment fragment = new ConfigFragment();
        // A Bundle stores only serializable or parcelable values, so the callback is wrapped
        // before it is stored.
        SerializedRunnable sr = new SerializedRunnable(callBack);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ConfigFragment_Data", sr);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_preson_config;
    }

    @Override
    protected void init() {
        super.init();

        Bundle bundle = getArguments();
        // Cast back to Runnable, so the stored SerializedRunnable is the object that gets run on
        // logout.
        mCallBack = (Runnable) bundle
                .getSerializable("ConfigFragment_Data");
        mProgressContainer = findViewById(R.id.progressContainer);
        mSafe=(LinearLayout)findViewById(R.id.mySafe);
        mSafe.setOnClickListener(this);
        mClearCache = findViewById(R.id.clearCache);
        mClearCache.setOnClickListener(this);
        txtCache=(TextView) findViewById(R.id.txtCache);
        // If reading the cache size fails, the label keeps its layout text and init carries on.
        try {
            txtCache.setText(CacheUtil.getCacheSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.mySafe:
                jumpTo(new SafeFragment());
                break;
            case R.id.clearCache:
                // Clears the external and internal cache folders and then the data cache service
                // before reading the size again.
                CacheUtil.cleanExternalCache(App.getInstance().getContext());
                CacheUtil.cleanInternalCache(App.getInstance().getContext());
                App.getInstance().getService("DataCache_Service", DataCacheService.class).clear();
                try {
                    txtCache.setText(CacheUtil.getCacheSize());
			    	// Inside the try, so the success toast is skipped when the new size cannot be
			    	// read.
			    	T.showShort(getActivity(),"清除缓存成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnLogout:
                logout();
                break;
        }
    }

    private void logout() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {

                String result = "";
                try {
                    User user = App.getInstance().getUserService()
                            .getCurrentUser();
                    // Needs the current user's id and token, which is why clearUser only runs
                    // later, in onPostExecute.
                    result = App
                            .getInstance()
                            .getUserService()
                            .logout(user.mUserID,
                                    user.mTokenID);
                    System.err.println(result);
                } catch (Exception e) {
                    Log.e("", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // The server reply is not checked. The local logout steps run even if the request
                // failed and result is empty.
                EMChatManager.getInstance().logout();
                T.showLong(getActivity(),
                        R.string.logout_success);
                getFragmentManager().popBackStack();
                App.getInstance().getService("DataCache_Service", DataCacheService.class).clear();
                App.getInstance().getUserService().clearUser();
                // Runs after the user is cleared, so the caller sees the signed-out state.
                mCallBack.run();
                mProgressContainer.setVisibility(View.GONE);
            }

        }.execute();
    }

}
