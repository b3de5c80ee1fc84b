/*
 * Tests the home map and the nearby lists under Robolectric. Location fixes and geocoder answers
 * are injected through shadows, map markers are found on the map and tapped by touch events at
 * their screen position, and list rows are picked by their visible text. start must run first: it
 * waits for the HomeFragment into home, which every other helper reads, and logs in unless the
 * phone is null. Tests then wait on the city title, toasts, fragments or service property-change
 * events to know that asynchronous loads have finished.
 */
package com.selvirel.carmayor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.selvirel.carmayor.view.CityFragment;
import com.selvirel.carmayor.view.HomeFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.near.MemberInfoFragment;
import com.selvirel.carmayor.view.near.NearAllFragment;
import com.selvirel.carmayor.view.near.NearBuyCarFragment;
import com.selvirel.carmayor.view.near.NearDistributorFragment;
import com.selvirel.carmayor.view.near.NearInsuranceFragment;
import com.selvirel.carmayor.view.near.ProductListFragment;
import com.selvirel.carmayorb.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {

	private HomeFragment home;

	/** The geocoder names every place the given city. */
	private void geocode(String city, double lat, double lon) {
		// One address answers every geocode query, with the given city as both locality and admin
		// area and the city plus 中心 as its first line.
		Address a = new Address(Locale.SIMPLIFIED_CHINESE);
		a.setLocality(city);
		a.setAdminArea(city);
		a.setAddressLine(0, city + "中心");
		a.setLatitude(lat);
		a.setLongitude(lon);
		shadowOf(GeocodeSearch.getGeocoder(activity)).setFromLocation(Arrays.asList(a));
	}

	/** The device reports a network fix in the given city. */
	private void fix(String city, double lat, double lon) {
		geocode(city, lat, lon);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Stamped with the current time, so the fix carries a real timestamp.
		l.setTime(System.currentTimeMillis());
		// The shadow delivers this fix to the location listeners already registered with the
		// manager.
		shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	private void start(String phone) {
		App.isFirst = true;
		startApp(false);
		home = waitForFragment(HomeFragment.class);
		// A null phone leaves the app logged out.
		if (phone != null) {
			login(phone, "123456");
		}
	}

	private String title() {
		return ((TextView) home.getView().findViewById(R.id.txtCity)).getText().toString();
	}

	private void tap(View v, float x, float y) {
		// Down and up at the same point, 50 ms apart, make a single short tap; the idle afterwards
		// lets the map react to it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(500);
	}

	/** Taps the marker with this title (zoomed out so it is on screen), then its info window. */
	private void openMarker(String title) {
		MapView mv = home.getView().findViewById(R.id.map);
		AMap map = mv.getMap();
		Marker[] found = new Marker[1];
		// Zooming is repeated on every poll and markers are searched again, since they appear only
		// after the map data loads; the last marker with a matching title wins.
		waitFor(() -> {
			map.moveCamera(CameraUpdateFactory.zoomTo(12));
			for (Marker m : map.getMapScreenMarkers()) {
				if (title.equals(m.getTitle())) {
					found[0] = m;
				}
			}
			return found[0] != null;
		});
		Point p = map.getProjection().toScreenLocation(found[0].getPosition());
		// Taps 10 px above the marker's projected anchor point.
		tap(mv, p.x, p.y - 10);
		View name = mv.findViewById(R.id.name);
		assertEquals(title, ((TextView) name).getText().toString());
		// The info window root is taken to be two levels above its name view.
		View win = (View) name.getParent().getParent();
		int[] w = new int[2], m = new int[2];
		win.getLocationInWindow(w);
		mv.getLocationInWindow(m);
		// Converts window coordinates into MapView-local ones and taps the centre: with the window
		// at (300,500), size 200x80, and the map at (0,100), the tap lands at (400,440).
		tap(mv, w[0] - m[0] + win.getWidth() / 2, w[1] - m[1] + win.getHeight() / 2);
	}

	private ListView list(Class<? extends android.support.v4.app.Fragment> page, String text) {
		// Waits for both the page and the text, because the rows load asynchronously after the
		// page appears.
		waitFor(() -> visible(page) != null && texts(visible(page).getView()).contains(text));
		return visible(page).getView().findViewById(R.id.listView);
	}

	private void clickRow(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(text)) {
				// Only laid-out child rows are searched, so the adapter position is the child
				// index plus the first visible position; a row off screen ends in the
				// AssertionError.
				int pos = lv.getFirstVisiblePosition() + i;
				lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private void back() {
		activity.onBackPressed();
		// Waits until home is visible again, so the next step acts on the map screen.
		waitFor(() -> home.isVisible());
	}

	@Test
	public void loggedOutMapListsByMyFixAndAsksToLogIn() {
		start(null);
		// A logged-out start must not open login on its own; only the marker tap later does.
		assertNull(visible(LoginFragment.class));
		fix("杭州市", 30.2741, 120.1551);
		// The title shows the geocoded city without 市, so 杭州市 becomes 杭州.
		waitFor(() -> "杭州".equals(title()));
		openMarker("杭州奥迪4S店");
		waitForToast("登录后才能查看产品列表");
		waitForFragment(LoginFragment.class);
	}

	@Test
	public void mapMarkersOpenProductsAndMemberProfileAndSendFriendRequest() {
		start("13900000007");
		fix("杭州市", 30.2741, 120.1551);
		waitFor(() -> "杭州".equals(title()));
		openMarker("杭州奥迪4S店");
		waitForFragment(ProductListFragment.class);
		back();

		home.getView().findViewById(R.id.button_two).performClick();
		openMarker("小王");
		MemberInfoFragment info = waitForFragment(MemberInfoFragment.class);
		// The member profile has loaded once the masked phone appears.
		waitFor(() -> texts(info.getView()).contains("13*********"));
		String shown = texts(info.getView());
		assertTrue(shown, shown.contains("小王") && shown.contains("购车") && shown.contains("奥迪"));
		assertEquals("杭州", ((TextView) info.getView().findViewById(R.id.txtCity)).getText().toString());
		info.getView().findViewById(R.id.btnAddFriend).performClick();
		// Confirms the friend request in the dialog that the add button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("申请发送成功");
	}

	@Test
	public void nearListsLoadEachTabPageAndOpenMembers() {
		start("13800000004");
		fix("上海市", 31.2304, 121.4737);
		waitFor(() -> "上海".equals(title()));
		home.getView().findViewById(R.id.btnView).performClick();
		list(NearDistributorFragment.class, "杭州奥迪4S店");

		// members come nearest first from the position the fix uploaded
		home.getView().findViewById(R.id.button_two).performClick();
		String all = texts(list(NearAllFragment.class, "小王"));
		// Members are listed nearest first, so the nearer member's name must appear before the
		// farther one's.
		assertTrue(all, all.indexOf("小张") >= 0 && all.indexOf("小张") < all.indexOf("小王"));
		waitFor(() -> activity.findViewById(R.id.btn_two) != null);
		activity.findViewById(R.id.btn_two).performClick();
		ListView buyCar = list(NearBuyCarFragment.class, "小王");
		assertTrue(!texts(buyCar).contains("小李"));

		List<String> events = new ArrayList<>();
		App.getInstance().getMemberService().addPropertyChangeListener(e -> events.add(e.getPropertyName()));
		View swipe = visible(NearBuyCarFragment.class).getView().findViewById(R.id.swipe_refresh);
		long t = SystemClock.uptimeMillis();
		// A drag of 100 px downward, then release, triggers the swipe refresh.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
		waitFor(() -> events.contains("Pro_Near_Member_By_Car"));

		clickRow(buyCar, "小王");
		MemberInfoFragment info = waitForFragment(MemberInfoFragment.class);
		waitFor(() -> texts(info.getView()).contains("小王"));
		info.getView().findViewById(R.id.btnAddFriend).performClick();
		waitForToast("你当前为普通商户，不能添加好友");

		// leaving the profile keeps the other lists listening
		back();
		activity.findViewById(R.id.btn_three).performClick();
		list(NearInsuranceFragment.class, "小李");

		// the screen turns: a tab then refreshes the page the pager restored, where it used to crash
		Bundle saved = new Bundle();
		// Saving state and rebuilding the activity from the bundle recreates it the way a rotation
		// does.
		controller.saveInstanceState(saved).pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
		activity = controller.get();
		// The listener is still attached because it is on the App's member service, which outlives
		// the activity.
		events.clear();
		activity.findViewById(R.id.btn_two).performClick();
		waitFor(() -> events.contains("Pro_Near_Member_By_Car"));
	}

	@Test
	public void serverAsksForCityGeocodeFailureKeepsPickerThenCityIsUploaded() throws Exception {
		// Builds a fresh 11-digit phone from the last eight digits of nanoTime, e.g. 12345678
		// gives 13712345678, and %08d pads 42 to 00000042.
		String phone = String.format("137%08d", System.nanoTime() % 100000000);
		String api = server().getBaseUrl() + "common/unvalidate/UnvalidateService.hoyip?username=" + phone + "&behavior=";
		// The stream is opened only to send the request; its body is never read.
		new Scanner(new URL(api + "getregistercode&valicodetype=1").openStream()).close();
		// The account is registered without a city, so its login triggers the city prompt.
		new Scanner(new URL(api + "clientreg&nickname=city&password=123456&verifycode=" + server().lastCode(phone))
				.openStream()).close();
		start(null);
		fix("杭州市", 30.2741, 120.1551);
		waitFor(() -> "杭州".equals(title()));
		login(phone, "123456");
		waitForToast("请选择您所在的城市");
		CityFragment city = waitForFragment(CityFragment.class);
		// The picker shows the city of the current fix.
		waitFor(() -> texts(city.getView()).contains("当前城市：\n杭州市"));
		ListView cities = city.getView().findViewById(R.id.listView1);
		assertTrue(texts(cities).contains("热门城市"));

		// With a geocoder error set, choosing a city cannot be resolved.
		shadowOf(GeocodeSearch.getGeocoder(activity)).setErrorMessage("offline");
		clickRow(cities, "上海");
		waitForToast("网络异常, 定位失败");
		idleFor(500);
		// After the failure the picker stays open and the home title keeps the old city.
		assertTrue(city.isVisible());
		assertEquals("杭州", title());

		shadowOf(GeocodeSearch.getGeocoder(activity)).setErrorMessage(null);
		geocode("上海市", 31.2304, 121.4737);
		clickRow(cities, "上海");
		waitForToast("上传城市成功");
		assertEquals("上海", title());
		assertNull(visible(CityFragment.class));
		// the city is stored with the user, but not the password
		assertEquals("上海", activity.getSharedPreferences("user_info", 0).getString("City", null));
		assertNull(activity.getSharedPreferences("user_info", 0).getString("password", null));
	}

	@Test
	@Config(qualifiers = "de")
	public void distancesShowWhereTheDecimalSeparatorIsAComma() {
		start("13800000004");
		fix("上海市", 31.2304, 121.4737);
		waitFor(() -> "上海".equals(title()));
		home.getView().findViewById(R.id.btnView).performClick();
		String rows = texts(list(NearDistributorFragment.class, "杭州奥迪4S店"));
		// (?s) lets the pattern span lines; it needs a row line such as 12,35km, with a comma as
		// the decimal separator and two decimals.
		assertTrue(rows, rows.matches("(?s).*\\n\\d+,\\d\\dkm\\n.*"));
	}
}
