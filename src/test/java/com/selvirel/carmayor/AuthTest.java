/*
 * Drives the login, registration, password-reset, social sign-in and stale-token flows through the
 * app's real fragments under Robolectric, against a test server whose base URL comes from the
 * carmayor.site system property. Each test opens login as a logged-out user with openLogin, which
 * also starts recording every flag of the Action_Login local broadcast into mFlags. loggedIn then
 * waits until the login screen has closed and a flag has arrived, and asserts that exactly one
 * success flag was sent. Server state is prepared or checked directly over HTTP with get, and real
 * verification codes are read back with server().lastCode.
 */
package com.selvirel.carmayor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.webkit.WebView;

import com.easemob.chat.EMChatManager;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.view.CityFragment;
import com.selvirel.carmayor.view.FindMobilepwdFragment;
import com.selvirel.carmayor.view.HomeFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.PresonFragment;
import com.selvirel.carmayor.view.RegisterFragment;
import com.selvirel.carmayor.view.ServiceProtocolFragment;
import com.selvirel.carmayorb.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthTest extends AppTestBase {

	/** the "flag" of every Action_Login broadcast */
	private final List<Integer> mFlags = new ArrayList<>();

	/** Starts the app and opens login as a logged-out user does: the 我的 tab. */
	private LoginFragment openLogin() {
		// Set before startApp so every test begins with the same value of this static flag,
		// whatever an earlier test left in it.
		App.isFirst = true;
		startApp(false);
		// The receiver is registered before the tab is switched, so no broadcast sent while login
		// opens can be missed.
		listenForLogin();
		((RadioGroup) main().getView().findViewById(R.id.mainRadioGroup)).check(R.id.tab_preson);
		return waitForFragment(LoginFragment.class);
	}

	private void listenForLogin() {
		// Each call adds another receiver and none is ever removed, so a test should call this
		// once per started activity.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a flag extra is recorded as 0, which then fails the check in
				// loggedIn that the list equals [1].
				mFlags.add(intent.getIntExtra("flag", 0));
			}
		}, new IntentFilter("Action_Login"));
	}

	private void type(Fragment f, int id, String text) {
		((EditText) f.getView().findViewById(id)).setText(text);
	}

	private void click(Fragment f, int id) {
		// performClick runs the listener synchronously, but any network work it starts still has
		// to be waited for.
		f.getView().findViewById(id).performClick();
	}

	/** Waits until the login has closed its screen and reported, then checks it reported success once. */
	private User loggedIn() {
		// Both conditions are needed: the screen can close before the broadcast is delivered, and
		// the broadcast alone does not prove the screen closed.
		waitFor(() -> visible(LoginFragment.class) == null && !mFlags.isEmpty());
		// The extra idle gives a late second broadcast time to arrive, so a duplicate success or a
		// failure after success makes the next assertion fail.
		idleFor(500);
		assertEquals(Arrays.asList(1), mFlags);
		assertTrue(App.getInstance().getUserService().isLogin());
		return App.getInstance().getUserService().getCurrentUser();
	}

	private static String get(String query) throws Exception {
		// The query is appended to the site URL as given, and try-with-resources closes the stream
		// even if reading fails.
		try (InputStream in = new URL(System.getProperty("carmayor.site") + query).openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	public void leavingDuringTheWelcomeScreenOpensNothingAfterIt() {
		// The activity is built directly rather than through startApp, so the test begins on the
		// welcome screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idleFor(500);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
		// Idles well after destruction so that any delayed task queued by the welcome screen gets
		// its chance to run before main() is checked.
		idleFor(2100);
		assertNull(main());
	}

	@Test
	public void passwordLoginClosesAfterChatLoginAndSetsPushAlias() {
		LoginFragment login = openLogin();
		// The checks run in order: empty account first, then empty password, then a wrong password
		// that the server rejects.
		click(login, R.id.btnLogin);
		waitForToast("请输入账号");
		type(login, R.id.editText1, "13900000006");
		click(login, R.id.btnLogin);
		waitForToast("请输入密码");
		type(login, R.id.editText2, "654321");
		click(login, R.id.btnLogin);
		waitForToast("用户名或密码错误");
		type(login, R.id.editText2, "123456");
		click(login, R.id.btnLogin);
		User user = loggedIn();
		assertEquals("小李", user.mNickName);
		// The chat SDK must already report this phone as its user, because the login screen closes
		// only after the chat login.
		assertEquals("13900000006", EMChatManager.getInstance().getCurrentUser());
		// The push alias saved in preferences must equal the server user id.
		assertEquals(user.mUserID, activity.getSharedPreferences("jpush", 0).getString("alias", null));
	}

	@Test
	public void backWhileTheChatLogsInStillReportsTheLoginToTheTab() throws Exception {
		LoginFragment login = openLogin();
		type(login, R.id.editText1, "13800000003");
		type(login, R.id.editText2, "123456");
		click(login, R.id.btnLogin);
		// the server has answered and the chat login is under way when the user goes back
		runTasksUntil(() -> App.getInstance().getUserService().isLogin());
		activity.onBackPressed();
		loggedIn();
		PresonFragment preson = waitForFragment(PresonFragment.class);
		// The person tab must still receive the login and load this account's data.
		waitFor(() -> texts(preson.getView()).contains("杭州奥迪4S店"));
	}

	@Test
	public void registerChecksProtocolAndCodeThenLogsIn() throws Exception {
		click(openLogin(), R.id.txtRegister);
		RegisterFragment reg = waitForFragment(RegisterFragment.class);
		type(reg, R.id.editPhone, "13700000001");
		click(reg, R.id.btnSendCode);
		waitForToast("验证码已发送");
		type(reg, R.id.editNickName, "新用户甲");
		// The password holds a space, '&' and '=' so that it must be URL-encoded to survive the
		// request; the direct login at the end proves the server stored it unchanged.
		type(reg, R.id.editPassword, "my pw&=1");
		type(reg, R.id.editVerifycode, "0");
		click(reg, R.id.btnRegister);
		waitForToast("请阅读并同意服务协议");
		((CheckBox) reg.getView().findViewById(R.id.readServiceProtocol)).setChecked(true);
		click(reg, R.id.btnRegister);
		waitForToast("验证码错误");
		// Only the code the server actually issued for this phone is accepted.
		type(reg, R.id.editVerifycode, server().lastCode("13700000001"));
		click(reg, R.id.btnRegister);
		User user = loggedIn();
		assertTrue(visible(RegisterFragment.class) == null);
		assertEquals("新用户甲", user.mNickName);
		assertEquals("13700000001", EMChatManager.getInstance().getCurrentUser());
		assertTrue(get("common/unvalidate/UnvalidateService.hoyip?behavior=loging&type=1&username=13700000001&password="
				+ URLEncoder.encode("my pw&=1", "utf-8")).contains("\"status\":1"));
	}

	@Test
	public void protocolPageLoadsTheServedAgreement() throws Exception {
		click(openLogin(), R.id.txtRegister);
		click(waitForFragment(RegisterFragment.class), R.id.txtServiceProtocol);
		ServiceProtocolFragment page = waitForFragment(ServiceProtocolFragment.class);
		assertTrue(texts(page.getView()).contains("服务协议"));
		String url = shadowOf((WebView) page.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
		// Strips the site prefix from the loaded URL so get can fetch the same page again; this
		// only works when the WebView loaded a URL under the site.
		assertTrue(get(url.substring(System.getProperty("carmayor.site").length())).contains("车市长服务协议"));
	}

	@Test
	public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
		String phone = "13700000002";
		get("common/login/ClientRegisterService.hoyip?behavior=getregistercode&valicodetype=1&username=" + phone);
		get("common/login/ClientRegisterService.hoyip?behavior=clientreg&nickname=abc&password=123456&requirementtype=3&brandid=&username="
				+ phone + "&verifycode=" + server().lastCode(phone));
		LoginFragment login = openLogin();
		click(login, R.id.forgetpsw);
		FindMobilepwdFragment find = waitForFragment(FindMobilepwdFragment.class);
		type(find, R.id.editPhone, phone);
		click(find, R.id.btnSendCode);
		waitForToast("验证码已发送，请注意查收");
		type(find, R.id.editValidateCode, "0");
		type(find, R.id.editNewpwd, "abcdef12");
		type(find, R.id.editConfirmNewpwd, "abcdef12");
		click(find, R.id.btnResetPwd);
		waitForToast("验证码错误");
		type(find, R.id.editValidateCode, server().lastCode(phone));
		click(find, R.id.btnResetPwd);
		waitForToast("密码已重置，请重新登录");
		// The reset screen must be popped back to the very same login instance, which the
		// following steps reuse.
		waitFor(() -> visible(FindMobilepwdFragment.class) == null && visible(LoginFragment.class) == login);
		type(login, R.id.editText1, phone);
		type(login, R.id.editText2, "123456");
		click(login, R.id.btnLogin);
		waitForToast("用户名或密码错误");
		type(login, R.id.editText2, "abcdef12");
		click(login, R.id.btnLogin);
		assertEquals(phone, loggedIn().mUserName);
	}

	@Test
	public void qqSignInRegistersTheOpenidAndWeiboLogsItInAgain() {
		// The first social sign-in button creates a new account on the server.
		click(openLogin(), R.id.imageView3);
		User first = loggedIn();
		assertTrue(first.mNickName.startsWith("本机用户"));
		// the new account has no city yet: the picker opens, and the user backs out of it
		waitForFragment(CityFragment.class);
		activity.onBackPressed();
		// Cleared so the second loggedIn sees only the broadcast from the second sign-in.
		mFlags.clear();
		// A fresh login screen is pushed on the back stack by hand, as the app's own navigation
		// would do.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, new LoginFragment())
				.addToBackStack(null).commit();
		click(waitForFragment(LoginFragment.class), R.id.imageView4);
		User second = loggedIn();
		assertEquals(first.mUserID, second.mUserID);
		// The second sign-in reaches the same account but must be issued a new token.
		assertTrue(!first.mTokenID.equals(second.mTokenID));
	}

	@Test
	public void staleTokenOpensLoginOnceAndTheReloginReachesTheCaller() throws Exception {
		App.isFirst = true;
		startApp(false);
		login("13900000007", "123456");
		get("common/unvalidate/UnvalidateService.hoyip?behavior=loging&username=13900000007&password=123456&type=1");
		controller.pause().stop().destroy();
		startApp(false);
		listenForLogin();
		int[] cities = { 0 };
		// A one-element array lets the lambda count Pro_City events.
		App.getInstance().getUplocalInfoService().addPropertyChangeListener(e -> cities[0] += "Pro_City".equals(e.getPropertyName()) ? 1 : 0);
		LoginFragment login = waitForFragment(LoginFragment.class);
		assertTrue(activity.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof HomeFragment && f.isHidden()));
		// Waits two seconds of real time so that every stale-token answer can arrive before the
		// login screens are counted.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		// Several requests may fail with the stale token, yet only one login screen may open.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof LoginFragment).count());
		// The login field is prefilled with the saved account name.
		assertEquals("13900000007", ((EditText) login.getView().findViewById(R.id.editText1)).getText().toString());
		type(login, R.id.editText2, "123456");
		click(login, R.id.btnLogin);
		loggedIn();
		// Home opened the login: its receiver hears the success and downloads the city again
		waitFor(() -> cities[0] == 2 && visible(HomeFragment.class) != null);
	}
}
