/*
 * Robolectric UI tests for the personal tab and the screens under it: the profile, about and help,
 * the update check, feedback, cache clearing, logout after a state restore, nickname and password
 * changes, phone binding, and a brand list sorted under "#". Each test starts the app through
 * AppTestBase and logs in, either through the UI or through a third-party login. It then drives
 * the screens by clicking views and waiting on fragments, toasts and conditions served by the test
 * server. Fresh accounts are created by calling the server's unvalidated service directly through
 * api, with phone numbers made unique by phone() and the shared sSeq counter. The navigation
 * helpers chain openPreson, then openConfig, then openSafe, and each one clicks and waits for the
 * next fragment.
 */
package com.selvirel.carmayor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ThirdLoginService;
import com.selvirel.carmayor.view.HelpFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.MessageFragment;
import com.selvirel.carmayor.view.PresonFragment;
import com.selvirel.carmayor.view.message.PublicRequirementsFragment;
import com.selvirel.carmayor.view.near.DistributorInfoFragment;
import com.selvirel.carmayor.view.preson.AboutUsFragment;
import com.selvirel.carmayor.view.preson.AlterPwdFragment;
import com.selvirel.carmayor.view.preson.BoundPhoneFragment;
import com.selvirel.carmayor.view.preson.BrandTypeFragment;
import com.selvirel.carmayor.view.preson.ConfigFragment;
import com.selvirel.carmayor.view.preson.NoteFragment;
import com.selvirel.carmayor.view.preson.SafeFragment;
import com.selvirel.carmayor.view.preson.SelectReqBrandListFragment;
import com.selvirel.carmayorb.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PresonTest extends AppTestBase {

	/**
	 * Shared by every test and only ever incremented; it is mixed into generated phone numbers and
	 * feedback text so that two values made in the same millisecond still differ.
	 */
	private static int sSeq;

	/**
	 * Checks that opening another distributor's info screen (id "4") does not overwrite the
	 * profile, although both screens use the id distributorName; the profile's copy is then
	 * cleared and refreshed, proving that the profile reloads its own shop while the other screen
	 * keeps its name.
	 */
	@Test
	public void profileShowsOwnShopAndOtherShopDoesNotOverwriteIt() {
		startApp(false);
		login("13800000003", "123456");
		PresonFragment preson = openPreson();
		// The content container turning visible marks the end of the profile load, so texts are
		// read only after it.
		waitFor(() -> preson.getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
		String mine = texts(preson.getView());
		assertTrue(mine, mine.contains("杭州奥迪4S店\n地址：\n浙江省杭州市西湖区\n联系人：\n张经理"));
		assertEquals("0571-88880003", ((TextView) preson.getView().findViewById(R.id.phone)).getText().toString());
		assertNotNull(((ImageView) preson.getView().findViewById(R.id.imgShopImage)).getDrawable());

		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, DistributorInfoFragment.newInstance("4"))
				.addToBackStack(null).commit();
		DistributorInfoFragment other = waitForFragment(DistributorInfoFragment.class);
		TextView otherName = other.getView().findViewById(R.id.distributorName);
		waitFor(() -> "杭州宝马4S店".equals(otherName.getText().toString()));
		TextView myName = preson.getView().findViewById(R.id.distributorName);
		assertEquals("杭州奥迪4S店", myName.getText().toString());
		// Clearing first makes the next wait meaningful: without it, the wait would pass on the
		// old text even if refresh did nothing.
		myName.setText("");
		preson.refresh();
		waitFor(() -> "杭州奥迪4S店".equals(myName.getText().toString()));
		assertEquals("杭州宝马4S店", otherName.getText().toString());
	}

	/**
	 * A logged-out tap on the personal tab leads to the login screen; logging in there must land
	 * on a loaded profile with the progress view gone.
	 */
	@Test
	public void loginFromTheTabShowsTheProfile() {
		startApp(false);
		main().getView().findViewById(R.id.tab_preson).performClick();
		logInAt(waitForFragment(LoginFragment.class), "13800000003", "123456");
		PresonFragment preson = waitForFragment(PresonFragment.class);
		waitFor(() -> preson.getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
		assertTrue(texts(preson.getView()).contains("杭州奥迪4S店\n地址：\n浙江省杭州市西湖区\n联系人：\n张经理"));
		assertEquals("0571-88880003", ((TextView) preson.getView().findViewById(R.id.phone)).getText().toString());
		assertEquals(View.GONE, preson.getView().findViewById(R.id.progressContainer).getVisibility());
	}

	/**
	 * Each sub-screen is left with back before the next one is opened, so waitForFragment finds
	 * the profile again each time.
	 */
	@Test
	public void aboutHelpAndUpdateCheck() {
		startApp(false);
		login("13800000003", "123456");
		PresonFragment preson = openPreson();
		click(preson, R.id.myInfo);
		ImageView about = waitForFragment(AboutUsFragment.class).getView().findViewById(R.id.imageView);
		// A short idle lets the image load and the layout pass run, so that both a drawable and a
		// non-zero height can exist.
		idleFor(100);
		assertTrue(about.getDrawable() != null && about.getHeight() > 0);
		activity.onBackPressed();
		click(waitForFragment(PresonFragment.class), R.id.myHelp);
		HelpFragment help = waitForFragment(HelpFragment.class);
		ImageView image = help.getView().findViewById(R.id.imageView);
		idleFor(100);
		assertTrue(texts(help.getView()).contains("玩转车市长"));
		assertTrue(image.getDrawable() != null && image.getHeight() > 0);
		activity.onBackPressed();
		click(waitForFragment(PresonFragment.class), R.id.myUpdate);
		waitForToast("已是最新版本");
	}

	/**
	 * An empty submit is rejected with a toast; the text with spaces, "&" and "#" then checks that
	 * the content survives encoding, since the server's last stored feedback must equal it
	 * exactly.
	 */
	@Test
	public void feedbackIsCheckedAndStored() {
		startApp(false);
		login("13800000004", "123456");
		click(openPreson(), R.id.myNote);
		NoteFragment note = waitForFragment(NoteFragment.class);
		click(note, R.id.btnSubmit);
		waitForToast("请输入你宝贵的意见或者建议");
		// The sSeq suffix makes the text unique, so the last stored feedback can only match this
		// submission.
		String text = "希望 增加车型对比 & 评分#" + (sSeq++);
		((EditText) note.getView().findViewById(R.id.feedbackContent)).setText(text);
		click(note, R.id.btnSubmit);
		waitForToast("感谢您的反馈");
		assertEquals(text, server.feedbacks().get(server.feedbacks().size() - 1).optString("content"));
	}

	@Test
	public void clearCacheShowsSizeAndClears() throws Exception {
		startApp(false);
		login("13800000004", "123456");
		// Writes exactly 2048 bytes into the cache directory so the screen has a known size to
		// report, here "2.00KB".
		File junk = new File(activity.getCacheDir(), "junk.bin");
		java.nio.file.Files.write(junk.toPath(), new byte[2048]);
		DataCacheService cache = App.getInstance().getService("DataCache_Service", DataCacheService.class);
		cache.put("PresonTestKey", "x");
		ConfigFragment config = openConfig();
		TextView size = config.getView().findViewById(R.id.txtCache);
		assertEquals("2.00KB", size.getText().toString());
		// After clearing, the label must read "0B", the file must be gone, and the
		// DataCacheService entry must read back as null.
		click(config, R.id.clearCache);
		waitForToast("清除缓存成功");
		assertEquals("0B", size.getText().toString());
		assertFalse(junk.exists());
		assertNull(cache.get("PresonTestKey"));
	}

	/**
	 * The logout listener must still work on a ConfigFragment rebuilt from saved state, not only
	 * on the one that openConfig created.
	 */
	@Test
	public void logoutCallbackSurvivesSavedStateAndLogsOut() {
		startApp(false);
		login("13900000005", "123456");
		openConfig();

		Bundle saved = new Bundle();
		controller.saveInstanceState(saved).pause().stop().destroy();
		// Round-tripping through a Parcel forces every value in the bundle to be parcelable, which
		// an in-memory Bundle would never check.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		// controller and activity are AppTestBase fields used by every helper, so both must point
		// at the rebuilt activity before any further clicks.
		controller = Robolectric.buildActivity(MainActivity.class).setup(restored);
		activity = controller.get();

		click(waitForFragment(ConfigFragment.class), R.id.btnLogout);
		waitFor(() -> ShadowToast.showedToast("已退出登录"));
		// Logout must close the config screen, return the pager to page 0, and leave neither the
		// user service nor the chat client with a current user.
		waitFor(() -> visible(ConfigFragment.class) == null);
		assertEquals(0, ((ViewPager) main().getView().findViewById(R.id.mainViewPager)).getCurrentItem());
		assertFalse(App.getInstance().getUserService().isLogin());
		assertNull(EMChatManager.getInstance().getCurrentUser());
		// the login screen opens only when asked for
		settle();
		assertNull(visible(LoginFragment.class));
		assertFalse(ShadowToast.showedToast("请先登录"));
		// Only this explicit tap on the personal tab may bring up the login screen.
		main().getView().findViewById(R.id.tab_preson).performClick();
		assertNotNull(waitForFragment(LoginFragment.class));
	}

	/**
	 * newUser gives an account of its own, so the rename never touches the shared fixture users;
	 * the saved nickname is checked both on screen and in the server's login answer.
	 */
	@Test
	public void nicknameIsCheckedAndSavedWithSpaces() throws Exception {
		startApp(false);
		String phone = newUser();
		login(phone, "123456");
		SafeFragment safe = openSafe();
		click(safe, R.id.txtEdit);
		// An empty nickname goes through the same dialog and must be refused with a toast before
		// any request is made.
		setDialogText("");
		waitForToast("昵称不能为空");
		click(safe, R.id.txtEdit);
		setDialogText("老 王 & 车");
		waitForToast("昵称修改成功");
		assertEquals("老 王 & 车", ((TextView) safe.getView().findViewById(R.id.txtNickName)).getText().toString());
		assertEquals("老 王 & 车", api("loging", "username", phone, "password", "123456").getJSONObject("data").getString("nickname"));
	}

	/**
	 * The checks come in a fixed order: missing old password (field error), missing new password
	 * (field error), then identical passwords (toast); only a different new password is sent, and
	 * logging in with it must return status 1.
	 */
	@Test
	public void passwordIsCheckedAndChanged() throws Exception {
		startApp(false);
		String phone = newUser();
		login(phone, "123456");
		click(openSafe(), R.id.alterPwd);
		AlterPwdFragment alter = waitForFragment(AlterPwdFragment.class);
		EditText oldPwd = alter.getView().findViewById(R.id.editOldpwd);
		EditText newPwd = alter.getView().findViewById(R.id.editNewpwd);
		click(alter, R.id.btnAlterPwd);
		// String.valueOf turns a missing error into "null", so the assertion fails with a readable
		// message instead of throwing.
		assertEquals("请输入原密码", String.valueOf(oldPwd.getError()));
		oldPwd.setText("123456");
		click(alter, R.id.btnAlterPwd);
		assertEquals("请输入新密码", String.valueOf(newPwd.getError()));
		newPwd.setText("123456");
		click(alter, R.id.btnAlterPwd);
		waitForToast("新密码不能与原密码相同");
		newPwd.setText("654321");
		click(alter, R.id.btnAlterPwd);
		waitForToast("密码修改成功");
		waitFor(() -> visible(AlterPwdFragment.class) == null);
		assertEquals(1, api("loging", "username", phone, "password", "654321").getInt("status"));
	}

	/**
	 * Tapping the phone row of an account without a phone shows a toast and opens the bind screen;
	 * the code "1" must be refused, and the server's real code must bind the phone and log the
	 * chat client in as that phone.
	 */
	@Test
	public void bindPhoneFromSafeScreen() throws Exception {
		SafeFragment safe = openSafeWithoutPhone();
		click(safe, R.id.layoutPhone);
		waitForToast("请先绑定手机号");
		BoundPhoneFragment bind = waitForFragment(BoundPhoneFragment.class);
		String phone = fillBindForm(bind);
		((EditText) bind.getView().findViewById(R.id.editVerifycode)).setText("1");
		click(bind, R.id.btnRegister);
		waitForToast("验证码错误");
		((EditText) bind.getView().findViewById(R.id.editVerifycode)).setText(server.lastCode(phone));
		click(bind, R.id.btnRegister);
		waitForToast("绑定成功");
		waitFor(() -> visible(SafeFragment.class) != null);
		assertEquals(phone, ((TextView) safe.getView().findViewById(R.id.txtPhone)).getText().toString());
		assertTrue(App.getInstance().getUserService().isbindwithphone());
		assertEquals(phone, EMChatManager.getInstance().getCurrentUser());
	}

	/**
	 * Going back while the chat login that follows binding is still running must not close the
	 * safe screen as well, and the chat login must still complete.
	 */
	@Test
	public void backWhileTheChatLogsInAfterBindingLeavesTheSafeScreenOpen() throws Exception {
		click(openSafeWithoutPhone(), R.id.layoutPhone);
		BoundPhoneFragment bind = waitForFragment(BoundPhoneFragment.class);
		String phone = fillBindForm(bind);
		((EditText) bind.getView().findViewById(R.id.editVerifycode)).setText(server.lastCode(phone));
		click(bind, R.id.btnRegister);
		// bound, and the chat login is under way when the user goes back
		runTasksUntil(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		activity.onBackPressed();
		settle();
		assertNotNull(visible(SafeFragment.class));
		assertEquals(phone, EMChatManager.getInstance().getCurrentUser());
	}

	/**
	 * A brand whose name starts with no letter must be listed first under "#", and picking it must
	 * put it after four spaces at the end of the select field; the server catalog is shared, so
	 * the added entry is removed in finally.
	 */
	@Test
	public void brandNamedByADashIsListedUnderHash() throws Exception {
		JSONArray insurances = server.catalog("insurancetype");
		insurances.put(new JSONObject().put("id", 99).put("name", "-").put("iurl", server.getBaseUrl() + "img/ins-1.png"));
		try {
			startApp(false);
			login("13800000004", "123456");
			((RadioGroup) main().getView().findViewById(R.id.mainRadioGroup)).check(R.id.tab_message);
			idleFor(100);
			MessageFragment message = waitForFragment(MessageFragment.class);
			// The menu id is taken from com.selvirel.carmayor.R, not from the imported R.
			click(message, com.selvirel.carmayor.R.id.menu);
			// The menu opens a popup window, and its bottom button leads to the public
			// requirements screen.
			shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnBottom).performClick();
			PublicRequirementsFragment pub = waitForFragment(PublicRequirementsFragment.class);
			click(pub, R.id.select);
			click(waitForFragment(BrandTypeFragment.class), R.id.insuranceBrand);
			ListView list = waitForFragment(SelectReqBrandListFragment.class).getView().findViewById(R.id.listView);
			waitFor(() -> texts(list).contains("-"));
			// startsWith proves that the "#" section comes before every other section, not merely
			// that it exists.
			assertTrue(texts(list), texts(list).startsWith("#\n-\n"));
			View row = list.getChildAt(0);
			list.performItemClick(row, list.getPositionForView(row), 0);
			TextView select = pub.getView().findViewById(R.id.select);
			waitFor(() -> select.getText().toString().endsWith("    -"));
		} finally {
			// Removes the element appended above, which was the last one in the array.
			insurances.remove(insurances.length() - 1);
		}
	}

	/** Signs in a third-party account that has no phone yet and opens 账号与安全. */
	private SafeFragment openSafeWithoutPhone() throws Exception {
		startApp(false);
		// nanoTime makes the openid new on every run, so the account has never had a phone bound.
		String openid = "presontest" + System.nanoTime();
		api("thirdReg", "openid", openid, "nickname", "本机用户", "requirementtype", "0", "reqbrandid", "1");
		// The login runs asynchronously through ThirdLoginService, so the next line waits on the
		// user service.
		App.getInstance().getService("ThirdLogin_Service", ThirdLoginService.class).asyncThirdLogin(openid);
		waitFor(() -> App.getInstance().getUserService().isLogin());
		assertFalse(App.getInstance().getUserService().isbindwithphone());
		return openSafe();
	}

	/** Types a new phone, asks for its code and types the password; returns the phone. */
	private String fillBindForm(BoundPhoneFragment bind) {
		String phone = phone();
		((EditText) bind.getView().findViewById(R.id.editPhone)).setText(phone);
		// The server must send a code before lastCode(phone) can return one for this number.
		click(bind, R.id.btnSendCode);
		waitForToast("验证码已发送");
		((EditText) bind.getView().findViewById(R.id.editPassword)).setText("123456");
		return phone;
	}

	private PresonFragment openPreson() {
		main().getView().findViewById(R.id.tab_preson).performClick();
		return waitForFragment(PresonFragment.class);
	}

	private ConfigFragment openConfig() {
		click(openPreson(), R.id.myConfig);
		return waitForFragment(ConfigFragment.class);
	}

	private SafeFragment openSafe() {
		click(openConfig(), R.id.mySafe);
		return waitForFragment(SafeFragment.class);
	}

	/**
	 * The 50 ms idle lets posted work and fragment transactions run before the caller looks at the
	 * screen.
	 */
	private void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		idleFor(50);
	}

	/**
	 * Expects the latest dialog's custom view to hold the text field as its first child, then
	 * confirms with the positive button.
	 */
	private void setDialogText(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(50);
	}

	/**
	 * Builds "137" plus eight digits from (millis * 10 + sSeq) mod 10^8, zero-padded; for example,
	 * millis 1000 with sSeq 3 gives 10003 and so "13700010003".
	 */
	private static String phone() {
		return String.format("137%08d", (System.currentTimeMillis() * 10 + sSeq++) % 100000000);
	}

	/** Registers a fresh phone user (usertype 1, password 123456, in 杭州) on the server. */
	private String newUser() throws Exception {
		String phone = phone();
		// Requesting a registration code first makes lastCode(phone) available to the clientreg
		// call below.
		api("getregistercode", "username", phone, "valicodetype", "1");
		api("clientreg", "username", phone, "nickname", "新用户", "password", "123456", "verifycode", server.lastCode(phone),
				"requirementtype", "0", "brandid", "1");
		// the city is chosen already, so no city picker opens over the screens under test by itself
		JSONObject me = api("loging", "username", phone, "password", "123456").getJSONObject("data");
		// The stream is opened only to send the request and is closed at once; the answer is
		// ignored.
		new URL(server.getBaseUrl() + "common/location/LocationInfoService.hoyip?behavior=upcity&city=" + URLEncoder.encode("杭州", "utf-8")
				+ "&userid=" + me.get("userid") + "&tokenid=" + me.get("tokenid")).openStream().close();
		return phone;
	}

	/**
	 * kv alternates names and values; only the values are URL-encoded, and an odd count throws
	 * ArrayIndexOutOfBoundsException. The body is read whole and parsed as UTF-8 JSON.
	 */
	private JSONObject api(String behavior, String... kv) throws Exception {
		StringBuilder u = new StringBuilder(server.getBaseUrl() + "common/unvalidate/UnvalidateService.hoyip?behavior=" + behavior);
		for (int i = 0; i < kv.length; i += 2) {
			u.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "utf-8"));
		}
		try (InputStream in = new URL(u.toString()).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
	}
}
