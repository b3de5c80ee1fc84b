/*
 * Drives a merchant's application end to end through the app's views against the test server
 * `server`, then reads back what the server stored with server.shopOf. Each test starts from
 * openForm, which starts the app, logs the merchant in and waits for the data form. fill types the
 * shop fields and confirms the area dialog, photo answers the camera or gallery request the form
 * starts, and pick ticks one entry in a catalog list reached from BusinessContent. Every UI step
 * is followed by idleFor(100) so the main looper runs the posted work before the next check. The
 * last two tests share the account 13800000023.
 */
package com.selvirel.carmayor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selvirel.carmayor.manageproduct.BrandFragment;
import com.selvirel.carmayor.manageproduct.BusinessContent;
import com.selvirel.carmayor.manageproduct.InsuranceFragment;
import com.selvirel.carmayor.manageproduct.MaintenanceFragment;
import com.selvirel.carmayor.model.BrandModel;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.PerfectDataFragment;
import com.selvirel.carmayorb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 32-33: a merchant applies (shop data, photos, region, business scope) and sees the review state.
 */
public class MerchantTest extends AppTestBase {

	/**
	 * Bytes written into every photo file handed to the form, whether it is a camera shot or a
	 * gallery pick.
	 */
	private static final byte[] PNG = Base64.getDecoder()
			.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

	@Test
	public void merchantAppliesThenSeesReviewState() throws Exception {
		PerfectDataFragment form = openForm("13800000021");
		fill(form);
		// The shop photo comes from the camera and the license from the gallery, so both result
		// paths reach the upload; the server then holds exactly one shop image.
		photo(form, R.id.imgAddress1, true);
		photo(form, R.id.imgLicense, false);
		click(form, R.id.btnSubmit);
		waitForToast("已提交，正在等待审核···");
		// The form closing after the toast shows the submit finished without an error.
		waitFor(() -> visible(PerfectDataFragment.class) == null);
		JSONObject shop = server.shopOf("13800000021");
		assertEquals("西湖汽车城", shop.getString("distributorname"));
		assertEquals("13612345678", shop.getString("phone"));
		// fill only presses the dialog's positive button, so the three joined region levels are
		// whatever the area dialog selects by default.
		assertEquals("北京市北京市东城区", shop.getString("shopdistrict"));
		assertEquals(1, shop.getJSONArray("images").length());
		assertTrue(shop.getString("license").endsWith(".png"));

		// entering the app again (session kept): under review, the message and no form
		stopApp();
		// No login follows, so the review message has to come from the saved session alone.
		startApp(false);
		waitForToast("资料正在审核中");
		assertNull(visible(PerfectDataFragment.class));
	}

	@Test
	public void businessScopeComesFromTheThreeCatalogs() throws Exception {
		PerfectDataFragment form = openForm("13800000022");
		click(form, R.id.editContent);
		BusinessContent content = waitForFragment(BusinessContent.class);
		pick(content, R.id.carBrand, BrandFragment.class, "宝马");
		// opened again with the catalog already cached: the choice is still ticked
		click(content, R.id.carBrand);
		// listOf waits until the entry's text is in the list, because a reopened catalog may fill
		// after the fragment is shown.
		ListView list = listOf(waitForFragment(BrandFragment.class), "宝马");
		// indexOf gives the adapter position, and isItemChecked reads the ListView's own check
		// state at that position.
		assertTrue(list.isItemChecked(indexOf(list, "宝马")));
		click(visible(BrandFragment.class), R.id.back);
		waitForFragment(BusinessContent.class);

		pick(content, R.id.insuranceBrand, InsuranceFragment.class, "交强险");
		// Ticking an insurance entry also ticks the section's checkbox on the business-content
		// screen.
		assertTrue(((CheckBox) content.getView().findViewById(R.id.cbInsurance)).isChecked());
		// the maintenance catalog holds "-其他": its dash goes under "#"
		pick(content, R.id.mantanceBrand, MaintenanceFragment.class, "轮胎更换");
		click(content, R.id.back);
		waitForFragment(PerfectDataFragment.class);
		// The summary joins the category names of the three ticked sections with commas.
		assertEquals("汽车,保险,保养", ((TextView) form.getView().findViewById(R.id.txtContent)).getText().toString());

		fill(form);
		photo(form, R.id.imgAddress2, false);
		photo(form, R.id.imgLicense, true);
		click(form, R.id.btnSubmit);
		waitForToast("已提交，正在等待审核···");
		JSONObject range = server.shopOf("13800000022").getJSONObject("range");
		// Each range array holds the picked entries' ids as strings, taken from the server's
		// catalogs.
		assertEquals("[\"2\"]", range.getJSONArray("batch").toString());
		assertEquals("[\"1\"]", range.getJSONArray("insurancetype").toString());
		assertEquals("[\"2\"]", range.getJSONArray("mantancetype").toString());
	}

	@Test
	public void refusedMerchantFormChecksDeletedPhotoAndSessionLoss() throws Exception {
		PerfectDataFragment form = openForm("13800000023");
		// On an empty form the name field is checked first and gets the error text.
		click(form, R.id.btnSubmit);
		assertEquals("不能为空", String.valueOf(((EditText) form.getView().findViewById(R.id.editDistributorName)).getError()));
		fill(form);
		// skipped, then the app entered again: the form comes back with what was typed
		click(form, R.id.jump);
		// After the skip no login is done: the restarted app opens the form again, with the typed
		// values restored.
		stopApp();
		startApp(false);
		form = waitForFragment(PerfectDataFragment.class);
		assertEquals("13612345678", ((EditText) form.getView().findViewById(R.id.editPhone)).getText().toString());

		photo(form, R.id.imgAddress2, false);
		// Tapping a slot that already holds a photo opens the popup again, where btnBottom removes
		// it; with the only shop photo gone the submit is refused.
		click(form, R.id.imgAddress2);
		popupClick(R.id.btnBottom);
		click(form, R.id.btnSubmit);
		waitForToast("最少要添加一张商铺图片");
		// A camera photo in another slot meets the shop-image rule, so the next refusal is the
		// missing license.
		photo(form, R.id.imgAddress3, true);
		click(form, R.id.btnSubmit);
		waitForToast("请添加营业执照图片");
		photo(form, R.id.imgLicense, true);

		// the account logs in on another device: the submit sends the user back to log in
		new URL(server.getBaseUrl() + "common/unvalidate/UnvalidateService.hoyip?behavior=loging&username=13800000023"
				+ "&password=123456&type=1").openStream().close();
		click(form, R.id.btnSubmit);
		waitForToast("您的账号在另一终端登录，请重新登陆");
		waitForFragment(LoginFragment.class);
		// The rejected submit leaves the shop's review field at -1.
		assertEquals(-1, server.shopOf("13800000023").getInt("review"));
	}

	@Test
	public void formLogoutSignsOutOfTheChatToo() {
		click(openForm("13800000023"), R.id.btnLogout);
		waitForToast("已退出登录");
		// Logging out from the form clears both the app's login and the chat user.
		assertFalse(App.getInstance().getUserService().isLogin());
		assertNull(EMChatManager.getInstance().getCurrentUser());
		// settle lets pending work run, so the check below also covers a login screen that would
		// appear late.
		settle();
		assertNull(visible(LoginFragment.class));
	}

	/** A merchant whose data is missing or refused logs in: the form opens. */
	private PerfectDataFragment openForm(String phone) {
		startApp(false);
		login(phone, "123456");
		PerfectDataFragment form = waitForFragment(PerfectDataFragment.class);
		// The "完善资料" title separates the data form from any other screen of the same type.
		assertTrue(texts(form.getView()).contains("完善资料"));
		return form;
	}

	/**
	 * Types the same values the tests later compare with the server and the restored form; the
	 * area picker is opened and confirmed with its default choice.
	 */
	private void fill(PerfectDataFragment form) {
		View v = form.getView();
		((EditText) v.findViewById(R.id.editDistributorName)).setText("西湖汽车城");
		((EditText) v.findViewById(R.id.editNames)).setText("赵老板");
		((EditText) v.findViewById(R.id.editPhone)).setText("13612345678");
		((EditText) v.findViewById(R.id.editDescripts)).setText("新车销售");
		((EditText) v.findViewById(R.id.editAddress)).setText("文三路8号");
		click(form, R.id.areaContainer);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertPositive).performClick();
		// Lets the dialog close and the area field take the picked region before the caller goes
		// on.
		idleFor(100);
	}

	/** Camera (the camera app writes the photo where asked) or gallery (a picked file) for one slot. */
	private void photo(PerfectDataFragment form, int slot, boolean camera) throws Exception {
		click(form, slot);
		// In the photo popup btnTop starts the camera and btnCenter_one the gallery.
		popupClick(camera ? R.id.btnTop : R.id.btnCenter_one);
		ShadowActivity sa = shadowOf(activity);
		// Taking the request off the shadow's queue means each call answers exactly the one
		// request this click started.
		Intent asked = sa.getNextStartedActivityForResult().intent;
		Intent result = new Intent();
		// A camera writes to the path the app passed in EXTRA_OUTPUT; a gallery pick is a cache
		// file whose URI goes back in the result.
		File file = camera ? new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(PNG);
		}
		// A camera result carries no data, because the picture is already where the app asked.
		if (!camera) {
			result.setData(Uri.fromFile(file));
		}
		// Hands the result back to the activity for the same request the app made.
		sa.receiveResult(asked, Activity.RESULT_OK, result);
		idleFor(100);
	}

	private void popupClick(int id) {
		// The application's latest popup window is the one the previous click just opened.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idleFor(100);
	}

	/** Opens a catalog from the business-content screen, ticks one entry and goes back. */
	private void pick(BusinessContent content, int row, Class<? extends Fragment> type, String name) {
		click(content, row);
		Fragment f = waitForFragment(type);
		ListView list = listOf(f, name);
		int i = indexOf(list, name);
		// performItemClick needs the row's child view, and children are numbered from the first
		// visible position: item 12 with item 10 at the top is child 2.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		click(f, R.id.back);
		waitForFragment(BusinessContent.class);
	}

	private ListView listOf(Fragment f, String name) {
		ListView list = f.getView().findViewById(R.id.listView);
		waitFor(() -> texts(list).contains(name));
		return list;
	}

	/**
	 * Linear search on mBrandName; -1 means absent, but callers only search after listOf has seen
	 * the name.
	 */
	private static int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((BrandModel) list.getItemAtPosition(i)).mBrandName)) {
				return i;
			}
		}
		return -1;
	}

	private void click(Fragment f, int id) {
		// The follow-up idleFor lets the click's posted work, such as a fragment transaction,
		// finish.
		f.getView().findViewById(id).performClick();
		idleFor(100);
	}
}
