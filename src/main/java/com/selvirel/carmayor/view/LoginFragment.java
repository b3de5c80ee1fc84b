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

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen offering account and password login, registration, password recovery, and Weibo or
 * QQ authorization. Login results go out as local "Action_Login" broadcasts with extra "flag": 1
 * for success, -1 when the view closes without one.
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
	private String mHxPasswd, mPasswd, mUserName;
	/**
	 * Set only once the chat-server login succeeds, so a password login alone still counts as not
	 * logged in when the view closes.
	 */
	private boolean isOK=false;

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
		// Prefills the last saved username; with nothing stored it defaults to "", and focus goes
		// to the username field instead of the password.
		mEditUserName.setText(pref.getString("username", ""));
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
		mController = UMServiceFactory.getUMSocialService("com.selvirel.carmayor");
	}

	@Override
	public void onDestroyView() {
		App.isFirst = true;
		// Leaving without a chat-server login tells listeners the attempt was abandoned.
		if(!isOK){
			Intent i = new Intent("Action_Login");
			i.putExtra("flag", -1);
			LocalBroadcastManager.getInstance(getActivity())
					.sendBroadcast(i);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.forgetpsw:
			jumpTo(new FindMobilepwdFragment());
			break;
		case R.id.txtRegister:
			// A new receiver is registered on every register click. It waits for the registration
			// result so a newly registered user is logged into chat without typing the credentials
			// again.
			receiver = new BroadcastReceiver() {
				public void onReceive(android.content.Context context,
						android.content.Intent intent) {
					if ("Action_Register".equals(intent.getAction())) {
						// Any flag other than 1 drops the receiver. On success it is dropped
						// later, in the chat login callback.
						if (intent.getIntExtra("flag", 0) == 1) {
							mUserName = intent.getStringExtra("username");
							// The chat password is the uppercase MD5 hex of the plaintext
							// password, the same derivation login() uses.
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
			// Only exactly empty input is rejected; a whitespace-only value goes on to the server.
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
				mUserName = mEditUserName.getText().toString();
				mPasswd = mEditPasswd.getText().toString();
				mHxPasswd = MD5Util.getMD5String(mPasswd).toUpperCase();
				try {
					String result = App.getInstance().getUserService()
							.login(mUserName, mPasswd, "1");
					return result;
				} catch (Exception e) {
					Log.e("Login", e);
					// Returning "" makes new JSONObject("") throw in onPostExecute, which lands in
					// the generic login-failure toast.
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					switch (json.getInt("status")) {
					// Status 1 is success; any other status shows the server's "msg", or an empty
					// toast if it is absent.
					case 1:
						// The chat login starts at once and finishes on its own callback,
						// independent of the profile parsing below.
						hxLogin();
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

							User user = App.getInstance().getUserService()
									.initUser(userid, mUserName, nickname,
											tokenid, avatar, deviceid, roleid,
											true,caruserid,caravator,carnickname,carusername);
							// Keeps the plaintext password on the user object returned by
							// initUser.
							user.mPasswd = mPasswd;
							// Running and then nulling the callback means the back stack is popped
							// once, whichever of this path and the chat login finishes first.
							if (mLoginCallBack != null) {
								mLoginCallBack.run();
								mLoginCallBack = null;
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
					// Hides the progress overlay on every outcome, including a JSON parse failure.
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/**
	 * Closes this screen by popping the fragment back stack. Cleared after its first run.
	 */
	private Runnable mLoginCallBack = new Runnable() {
		@Override
		public void run() {
			getFragmentManager().popBackStack();
		}
	};

	private void hxLogin() {

		// 调用sdk登陆方法登陆聊天服务器

		EMChatManager.getInstance().login(mUserName, mHxPasswd,
				new EMCallBack() {

					@Override
					public void onSuccess() {
						// Posted to the UI thread because this block sends broadcasts, updates
						// fragment state and pops the back stack.
						App.getInstance().getContext().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								App.getInstance().getUserName();
								App.getInstance().setUserName(mUserName);
								
								EMGroupManager.getInstance().loadAllGroups();
								EMChatManager.getInstance().loadAllConversations();
								Intent i = new Intent("Action_Login");
								i.putExtra("flag", 1);
								// Must be set before the fragment can be destroyed, so that
								// onDestroyView does not also report a failure.
								isOK=true;
								LocalBroadcastManager.getInstance(getActivity())
										.sendBroadcast(i);
								// Dropping the register receiver here stops a later registration
								// result from starting a second chat login.
								LocalBroadcastManager.getInstance(getActivity())
										.unregisterReceiver(receiver);
								if (mLoginCallBack != null) {
									mLoginCallBack.run();
									mLoginCallBack = null;
								}
							}
						});
					}
					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {

						// A chat login failure is only logged. isOK stays false, so leaving the
						// screen reports -1.
						android.util.Log.i("info", "登陆聊天服务器失败！");

					}
				});

	}

	// 微博登录
	private void WbLogin() {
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
									
									// Status 200 with a map means the profile arrived. It is only
									// logged as key=value lines, one per entry.
									if (status == 200 && info != null) {
										StringBuilder sb = new StringBuilder();
										Set<String> keys = info.keySet();
										for (String key : keys) {
											sb.append(key
													+ "="
													+ info.get(key).toString()
													+ "\r\n");
										}
										android.util.Log.i("message", sb.toString());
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
											StringBuilder sb = new StringBuilder();
											Set<String> keys = info.keySet();
											for (String key : keys) {
												sb.append(key
														+ "="
														+ info.get(key)
																.toString()
														+ "\r\n");
											}
											android.util.Log.i("message", sb.toString());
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
