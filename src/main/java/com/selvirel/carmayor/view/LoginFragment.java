/*
 * Runs the login screen and reports how each attempt ends. A password login posts the typed
 * credentials on a background thread; on status 1 it stores the returned profile through the user
 * service and starts a chat-server login with the upper-case MD5 of the password. A chat success
 * runs mLoginDone, which records the user, broadcasts flag 1 and closes the screen through
 * mLoginCallBack. Registration and Weibo or QQ authorization feed the same chain: a register
 * broadcast, or ThirdLoginService events in propertyChange, set mUserName and mHxPasswd before
 * hxLogin runs. The flags isOK and mHxLogin decide whether onDestroyView or a callback sends the
 * -1 report.
 */
package com.selvirel.carmayor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.JPushControl;
import com.selvirel.carmayor.service.ThirdLoginService;
import com.selvirel.carmayor.service.UplocalInfoService;
import com.selvirel.carmayor.util.AppUtil;
import com.selvirel.carmayor.util.MD5Util;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayorb.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;

import java.beans.PropertyChangeEvent;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen offering account and password login, registration, password recovery, and Weibo or
 * QQ authorization. Login results go out as local "Action_Login" broadcasts with extra "flag": 1
 * for success, -1 when the view closes without one (a chat login under way reports when it ends).
 */
public class LoginFragment extends BaseFragment implements
		View.OnClickListener {

	private TextView mBtnRegister;
	private Button mBtnLogin;
	private EditText mEditUserName, mEditPasswd;
	private View mProgressContainer;
	private TextView mTxtFindpwd;
	private ImageView mWBLogin,mQqLogin;
	private UMSocialService mController;
	private BroadcastReceiver receiver;
	/**
	 * mHxPasswd is the upper-case MD5 of a password and is what hxLogin sends to the chat server;
	 * mUserName is the account name for both logins and becomes the app's user name in mLoginDone.
	 */
	private String mHxPasswd, mPasswd, mUserName;
	/** 第三方登录的 openid、昵称，以及是否已为它注册过 */
	private String mOpenid, mThirdNickName;
	/**
	 * Lets a failed third-party login trigger registration only once per thirdLogin call; a second
	 * failure is shown to the user instead.
	 */
	private boolean mThirdReg;
	/**
	 * Set only once the login completes (the chat-server login succeeded, or a third-party account
	 * without a chat account logged in), so a password login alone does not count as a completed
	 * login.
	 */
	private boolean isOK=false;
	/**
	 * Set while a chat login runs: closing the view then leaves the report to that login, which
	 * ends in success (1) or failure (-1).
	 */
	private boolean mHxLogin=false;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_login;
	}

	@Override
	protected void init() {
		super.init();
		mProgressContainer = findViewById(R.id.progressContainer);
		mEditUserName = (EditText) findViewById(R.id.editText1);
		mEditPasswd = (EditText) findViewById(R.id.editText2);
		SharedPreferences pref = getActivity().getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		mEditUserName.setText(pref.getString("username", ""));
		// The saved name from the "user_info" preferences fills the account field, so focus goes
		// straight to the password when a name was saved.
		if (!"".equals(mEditUserName.getText().toString())
				&& mEditUserName.getText().length() > 0) {
			mEditPasswd.requestFocus();
		} else {
			mEditUserName.requestFocus();
		}
		mBtnRegister = (TextView) findViewById(R.id.txtRegister);
		mBtnRegister.setOnClickListener(this);
		mBtnLogin = (Button) findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(this);
		mTxtFindpwd = (TextView) findViewById(R.id.forgetpsw);
		mTxtFindpwd.setOnClickListener(this);
		
		mWBLogin  = (ImageView) findViewById(R.id.imageView4);
		mWBLogin.setOnClickListener(this);
		
		mQqLogin = (ImageView) findViewById(R.id.imageView3);
		mQqLogin.setOnClickListener(this);
		// This one controller serves both the Weibo and the QQ authorization flows.
		mController = UMServiceFactory.getUMSocialService("com.selvirel.carmayor");
	}

	@Override
	protected void registerListener() {
		// Subscribes to ThirdLoginService so propertyChange sees third-party results;
		// onDestroyView removes the same subscription.
		App.getInstance().getService("ThirdLogin_Service", ThirdLoginService.class).addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getService("ThirdLogin_Service", ThirdLoginService.class).removePropertyChangeListener(this);
		App.isFirst = true;
		// Leaving without a chat-server login, and none under way, tells listeners the attempt was
		// abandoned.
		if(!isOK && !mHxLogin){
			reportLogin(-1);
		}
		super.onDestroyView();
	}

	/**
	 * Tells the "Action_Login" listeners how the login ended: 1 for success, -1 for none.
	 */
	private void reportLogin(int flag) {
		Intent i = new Intent("Action_Login");
		i.putExtra("flag", flag);
		// The broadcast goes through the app context's LocalBroadcastManager, so it can still be
		// sent after this fragment has detached.
		LocalBroadcastManager.getInstance(App.getInstance().getContext())
				.sendBroadcast(i);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.forgetpsw:
			jumpTo(new FindMobilepwdFragment());
			break;
		case R.id.txtRegister:
			// The receiver is registered before the register screen opens, so the result reaches
			// this fragment while it waits underneath.
			receiver = new BroadcastReceiver() {
				public void onReceive(android.content.Context context,
						android.content.Intent intent) {
					if ("Action_Register".equals(intent.getAction())) {
						// Flag 1 carries the new account's name and password, hashed here the same
						// way as in login() and used at once for the chat login; mLoginDone
						// unregisters the receiver after that login succeeds.
						if (intent.getIntExtra("flag", 0) == 1) {
							mUserName = intent.getStringExtra("username");
							mHxPasswd = MD5Util.getMD5String(intent
									.getStringExtra("password")).toUpperCase();
							hxLogin();
						} else {
							LocalBroadcastManager.getInstance(getActivity())
									.unregisterReceiver(this);
						}
					}
				};
			};
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					receiver, new IntentFilter("Action_Register"));
			jumpTo(RegisterFragment.newInstance("1", false));
			break;
		case R.id.btnLogin:
			// Only an exactly empty field is rejected, and the account is checked first, so with
			// both empty only the account message shows and no request is made.
			if ("".equals(mEditUserName.getText().toString())) {
				T.showLong(getActivity(), com.selvirel.carmayor.R.string.pls_input_account);
				return;
			} else if ("".equals(mEditPasswd.getText().toString())) {
				T.showLong(getActivity(), R.string.input_passwd);
				return;
			} else {
				login();
			}
			break;
		case R.id.imageView3:
			QqLogin();
			break;
		case R.id.imageView4:
			WbLogin();
			break;
		default:
			break;
		}
	}

	private void login() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				// The fields are read on the background thread; mUserName and mHxPasswd are kept
				// for hxLogin, which onPostExecute calls.
				mUserName = mEditUserName.getText().toString();
				mPasswd = mEditPasswd.getText().toString();
				mHxPasswd = MD5Util.getMD5String(mPasswd).toUpperCase();
				try {
					return App.getInstance().getUserService()
							.login(mUserName, mPasswd, "1");
				} catch (Exception e) {
					Log.e("Login", e);
					// An exception becomes an empty string, which the JSONObject constructor
					// cannot parse, so onPostExecute ends in the generic failure toast.
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// Only status 1 counts as success; any other status shows the server's "msg"
					// field, and optString gives an empty toast when it is absent.
					switch (json.getInt("status")) {
					case 1:
						// The chat login starts at once and finishes on its own callback, which
						// closes the screen once the profile below is stored.
						hxLogin();
						// getJSONObject throws JSONException when "data" is absent or not an
						// object, so that case also ends in the failure toast, with the chat login
						// already started.
						json = json.getJSONObject("data");
						if (json != null) {
							String userid = json.getString("userid");
							String tokenid = json.getString("tokenid");
							String avatar = json.getString("avator");
							String nickname = json.getString("nickname");
							int roleid = json.getInt("usertype");
							String caruserid = json.getString("caruserid");
							String caravator = json.getString("caravator");
							String carnickname = json.getString("carnickname");
							String carusername = json.getString("carusername");

							String deviceid = AppUtil.getImei(getActivity(),
									"");

							// initUser builds the current user from the server profile; the typed
							// password is then kept on it, the same field propertyChange hashes
							// for a third-party chat login.
							User user = App.getInstance().getUserService()
									.initUser(userid, mUserName, nickname,
											tokenid, avatar, deviceid, roleid,
											true,caruserid,caravator,carnickname,carusername);
							user.mPasswd = mPasswd;
							// The main screen, when present under this tag, is asked to run
							// verifyMerchant for the newly logged-in user.
							MainFragment main = (MainFragment) getFragmentManager().findFragmentByTag("Tag_MainFragment");
							if (main != null) {
								main.verifyMerchant();
							}
							App.getInstance()
									.getService(
											UplocalInfoService.class.getSimpleName(),
											UplocalInfoService.class)
									.asyncDownloadCity();
						}
						break;
					default:
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
				} catch (JSONException e) {
					Log.e("", e);
					T.showLong(getActivity(), "登陆失败");
				} finally {
					// In the finally block, the spinner is hidden on success, on a server error
					// status and on a parse failure alike.
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/**
	 * Closes this screen by popping the fragment back stack, or, when the view was closed while the
	 * chat login ran, reports a failed one. Cleared after its first run.
	 */
	private Runnable mLoginCallBack = new Runnable() {
		@Override
		public void run() {
			mHxLogin = false;
			// A fragment no longer added is not popped; it only reports -1, and only when no
			// successful login has been recorded.
			if (isAdded()) {
				getFragmentManager().popBackStack();
			} else if (!isOK) {
				reportLogin(-1);
			}
		}
	};

	/**
	 * The end of a login: tells listeners of the success, gives the user's id to push as its alias
	 * and closes this screen if it is still open. Runs on the UI thread.
	 */
	private Runnable mLoginDone = new Runnable() {

		@Override
		public void run() {
			App.getInstance().getUserName();
			App.getInstance().setUserName(mUserName);
			
			// Loads the account's chat groups and conversations so chat screens have them right
			// after login.
			EMGroupManager.getInstance().loadAllGroups();
			EMChatManager.getInstance().loadAllConversations();
			isOK=true;
			reportLogin(1);
			// Removes the register receiver; when no registration ran, receiver is still null at
			// this point.
			LocalBroadcastManager.getInstance(App.getInstance().getContext())
					.unregisterReceiver(receiver);
			JPushControl.create().setAlias(App.getInstance().getUserService().getCurrentUser().mUserID);
			// Running the close step and then nulling it lets mLoginDone close the screen at most
			// once.
			if (mLoginCallBack != null) {
				mLoginCallBack.run();
				mLoginCallBack = null;
			}
		}
	};

	private void hxLogin() {

		// 调用sdk登陆方法登陆聊天服务器
		mHxLogin = true;
		// Each callback hands its work to runOnUiThread, so mLoginDone and mLoginCallBack touch
		// views and fragment state on the UI thread.
		EMChatManager.getInstance().login(mUserName, mHxPasswd,
				new EMCallBack() {

					@Override
					public void onSuccess() {
						App.getInstance().getContext().runOnUiThread(mLoginDone);
					}
					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {

						// A chat login failure is only logged; the screen still closes, and as
						// isOK stays false, leaving it reports -1.
						android.util.Log.i("info", "登陆聊天服务器失败！");
						App.getInstance().getContext().runOnUiThread(mLoginCallBack);
					}
				});

	}

	/**
	 * 第三方登录：服务器不认识的 openid 先注册再登录
	 */
	private void thirdLogin(String openid, String nickname) {
		// The openid and nickname are kept so propertyChange can register and retry with them, and
		// resetting mThirdReg allows one registration for this attempt.
		mOpenid = openid;
		mThirdNickName = nickname;
		mThirdReg = false;
		App.getInstance().getService("ThirdLogin_Service", ThirdLoginService.class).asyncThirdLogin(openid);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		ThirdLoginService tls = App.getInstance().getService("ThirdLogin_Service", ThirdLoginService.class);
		if ("ThirdLoginSucess".equals(evt.getPropertyName())) {
			// The service has already set the current user; an empty name completes the login at
			// once, otherwise the stored password is hashed like a typed one for the chat login.
			User user = App.getInstance().getUserService().getCurrentUser();
			mUserName = user.mUserName;
			App.getInstance().getService(UplocalInfoService.class.getSimpleName(), UplocalInfoService.class)
					.asyncDownloadCity();
			// 未绑定手机号的账号没有聊天账号
			if ("".equals(mUserName)) {
				mLoginDone.run();
			} else {
				mHxPasswd = MD5Util.getMD5String(user.mPasswd).toUpperCase();
				hxLogin();
			}
		} else if ("ThirdLoginFailure".equals(evt.getPropertyName()) && !mThirdReg) {
			mThirdReg = true;
			tls.asyncThirdReg(mOpenid, mThirdNickName, "3", "");
		} else if ("ThirdRegSucess".equals(evt.getPropertyName())) {
			tls.asyncThirdLogin(mOpenid);
		} else if ("ThirdLoginFailure".equals(evt.getPropertyName())
				|| "ThirdRegFailure".equals(evt.getPropertyName())) {
			// The event's new value is cast to String and shown as the error message.
			T.showLong(getActivity(), (String) evt.getNewValue());
		}
	}

	// 微博登录
	private void WbLogin() {
		// onStart, onError and onCancel are empty here, so those outcomes show nothing on the
		// Weibo path.
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// uid不为空，则授权成功
				if (value != null
						&& !TextUtils.isEmpty(value.getString("uid"))) {

					Toast.makeText(getActivity(), "授权成功.",
							Toast.LENGTH_SHORT).show();
					mController.getPlatformInfo(getActivity(), SHARE_MEDIA.SINA,
							new SocializeListeners.UMDataListener() {
								@Override
								public void onStart() {
									
									Toast.makeText(getActivity(), "获取平台数据开始...",
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onComplete(int status,
										Map<String, Object> info) {
									
									// Status 200 with a map means the profile arrived: the uid
									// logs in as the openid.
									if (status == 200 && info != null) {
										// value is the outer onComplete's final parameter, so this
										// nested listener can read its uid; String.valueOf turns a
										// missing screen_name into the text "null".
										thirdLogin(value.getString("uid"), String.valueOf(info.get("screen_name")));
									} else {
										android.util.Log.i("message", "发生错误：" + status);
									}
								}
							});
				} else {
					Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
			}
		});
	}

	// qq登錄
	private void QqLogin() {
		// 设置支持QQ登陆扩展功能, 参数是腾讯开发平台的第三方应用id和appkey
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(),
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

		// 添加到友盟的列表中
		qqSsoHandler.addToSocialSDK();

		// Here the profile fetch follows any completed authorization; the uid is read only once
		// the fetch returns status 200.
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.QQ,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
						Toast.makeText(getActivity(), "授权开始", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Toast.makeText(getActivity(), "授权错误", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						Toast.makeText(getActivity(), "授权完成", Toast.LENGTH_SHORT)
								.show();
						// 获取相关授权信息
						mController.getPlatformInfo(getActivity(),
								SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
									@Override
									public void onStart() {
										Toast.makeText(getActivity(),
												"获取平台数据开始...",
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onComplete(int status,
											Map<String, Object> info) {
										if (status == 200 && info != null) {
											// Same hand-off as the Weibo path: the QQ uid becomes
											// the openid and the screen name the nickname for
											// thirdLogin.
											thirdLogin(value.getString("uid"), String.valueOf(info.get("screen_name")));
										} else {
											android.util.Log.i("message", "发生错误：" + status);
										}
									}
								});
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(getActivity(), "授权取消", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
}
