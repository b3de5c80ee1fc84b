/*
 * Exercises the Manifest tab's booking lists and booking detail for a seeded distributor account:
 * listing by state across the segment pages, pull to refresh and paging, confirming, cancelling,
 * reporting group-buy results, contacting through the chat popup, and error events. Helpers
 * identify a booking only by its meetingTime in the adapter of whichever page is visible. pos
 * finds its index, row scrolls it into view and returns the laid-out child, and open taps it and
 * waits for the detail to finish loading. listen attaches to the Manifest_Service so tests can
 * wait for its named events.
 */
package com.selvirel.carmayor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.chat.EMGroupManager;
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayor.view.manifest.MeetingAffirmFragment;
import com.selvirel.carmayor.view.manifest.MeetingDetailFragment;
import com.selvirel.carmayor.view.manifest.MeetingFragment;
import com.selvirel.carmayor.view.manifest.MeetingSuccessFragment;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Meetings (bookings) of the seeded distributor 赵经理 (13800000081, 宁波, no carmayor there); each
 * test works on its own booking, told apart by its time.
 */
public class MeetingTest extends AppTestBase {

	/**
	 * The distributor account used by most tests; every login here uses password 123456.
	 */
	static final String DIST = "13800000081";

	/** Logs in and opens the Manifest tab. */
	private void openManifest(String phone) {
		startApp(false);
		login(phone, "123456");
		tab(main().getView(), R.id.mainRadioGroup, R.id.tab_manifest);
	}

	private void tab(View root, int group, int id) {
		((RadioGroup) root.findViewById(group)).check(id);
		// A short idle lets the checked tab swap in its page before anything reads it.
		idleFor(100);
	}

	private void page(int id) {
		tab(main().getView(), R.id.manifestSegmentRadioGroup, id);
	}

	private ListView list(Class<? extends Fragment> page) {
		return visible(page).getView().findViewById(R.id.listView);
	}

	/** Position of the booking at that time in the visible page's list, or -1. */
	private int pos(Class<? extends Fragment> page, String time) {
		ListView l = list(page);
		// Searches the adapter rather than the child views, so bookings scrolled off screen are
		// found; items of other types are skipped.
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object m = l.getAdapter().getItem(i);
			if (m instanceof ManifestModel && time.equals(((ManifestModel) m).meetingTime)) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the booking at that time to be listed and scrolls its row into view. */
	private View row(Class<? extends Fragment> page, String time) {
		waitFor(() -> visible(page) != null && pos(page, time) >= 0);
		ListView l = list(page);
		// setSelection scrolls the booking into view, and the child index is the position minus
		// the first visible one, e.g. position 7 with 5 first gives child 2.
		l.setSelection(pos(page, time));
		idleFor(100);
		return l.getChildAt(pos(page, time) - l.getFirstVisiblePosition());
	}

	/** Taps the row of the booking at that time and waits for its detail. */
	private View open(Class<? extends Fragment> page, String time) {
		View row = row(page, time);
		// Passes 0 as the item id.
		list(page).performItemClick(row, pos(page, time), 0);
		View v = waitForFragment(MeetingDetailFragment.class).getView();
		// Loading is done once the progress container is GONE.
		waitFor(() -> v.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
		return v;
	}

	private void back(View detail) {
		detail.findViewById(R.id.back).performClick();
		waitFor(() -> visible(MeetingDetailFragment.class) == null);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private boolean shown(View detail, int id) {
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View popupItem(View detail, int id) {
		// Each call reopens the popup, so the returned item belongs to the newest popup window.
		detail.findViewById(R.id.btnSendMessage).performClick();
		PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
		return pop.getContentView().findViewById(id);
	}

	@Test
	public void meetingsByStateLoadOnTabAndPull() {
		openManifest(DIST);
		String t = texts(row(MeetingFragment.class, "2024-07-06 15:00:00"));
		// The whole row text is compared, fixing field order and price formatting.
		assertEquals("奥迪Q5L 2024款 40 TFSI 时尚动感型\n￥396,800.00\n2024-07-06 15:00:00\n发动机:2.0T\n驱动方式:四驱\n", t);
		page(R.id.btn_three);
		t = texts(row(MeetingSuccessFragment.class, "2024-06-20 16:00:00"));
		assertTrue(t, t.startsWith("奥迪A4L 2024款 40 TFSI 时尚致雅型\n￥321,800.00\n2024-06-20 16:00:00\n发动机:2.0T"));
		// A pending booking must not appear on the success page.
		assertEquals(-1, pos(MeetingSuccessFragment.class, "2024-07-06 15:00:00"));
		// pulled down, the spinner turns; the widget calls onRefresh when its animation has been
		// drawn, which Robolectric does not do, so the call is made here
		SwipeRefreshLayoutEx swipe = visible(MeetingSuccessFragment.class).getView().findViewById(R.id.swipe_refresh);
		List<String> events = listen();
		drag(swipe, 20, 400);
		assertTrue(swipe.isRefreshing());
		((OnRefreshListener) visible(MeetingSuccessFragment.class)).onRefresh();
		waitFor(() -> events.contains("Manifest_Meeting_Success") && !swipe.isRefreshing());
		// pulled up at the end: the next page (none more) is asked for after the last booking
		int count = list(MeetingSuccessFragment.class).getAdapter().getCount();
		events.clear();
		drag(swipe, 300, 100);
		waitFor(() -> events.contains("Manifest_Meeting_Success"));
		assertEquals(count, list(MeetingSuccessFragment.class).getAdapter().getCount());
	}

	@Test
	public void meetingDetailShowsBookingAndNoActionsWhenDone() {
		openManifest(DIST);
		page(R.id.btn_three);
		View d = open(MeetingSuccessFragment.class, "2024-06-20 16:00:00");
		String t = texts(d);
		assertTrue(t, t.contains("奥迪A4L 2024款 40 TFSI 时尚致雅型\n321800\n小陈\n13900000082\n"));
		// Date and time are shown in two separate views.
		assertEquals("2024-06-20 16:00:00", text(d, R.id.txtTime) + " " + text(d, R.id.myTimer));
		assertEquals(2, ((ViewPager) d.findViewById(R.id.adv_viewpager)).getAdapter().getCount());
		// A finished booking shows none of the action buttons.
		assertFalse(shown(d, R.id.btnShopCar) || shown(d, R.id.btnShopingSuccess) || shown(d, R.id.btnCancelMeeting));

		// the detail hides the main screen and takes its taps: a tap on the empty bar, over 订单, changes no tab
		assertEquals(PixelFormat.OPAQUE, d.getBackground().getOpacity());
		int[] at = new int[2];
		main().getView().findViewById(R.id.tab_order).getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The tap goes through the decor view at the 订单 tab's position, so it reaches whatever
			// lies on top there.
			activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0));
		}
		idleFor(100);
		assertEquals(R.id.tab_manifest, ((RadioGroup) main().getView().findViewById(R.id.mainRadioGroup)).getCheckedRadioButtonId());
	}

	@Test
	public void confirmMeetingThenItCannotBeCancelled() {
		openManifest(DIST);
		View d = open(MeetingFragment.class, "2024-07-01 09:00:00");
		// A new booking offers confirmation but not the result buttons.
		assertTrue(shown(d, R.id.btnShopCar) && !shown(d, R.id.btnShopingSuccess));
		d.findViewById(R.id.btnShopCar).performClick();
		waitForToast("预约已确认");
		d.findViewById(R.id.btnCancelMeeting).performClick();
		waitForToast("预约已确认，无法取消");
		back(d);
		page(R.id.btn_two);
		row(MeetingAffirmFragment.class, "2024-07-01 09:00:00");
	}

	@Test
	public void groupBuyResultAsksPasswordThenReportsSuccessOrFailure() {
		openManifest(DIST);
		page(R.id.btn_two);
		View d = open(MeetingAffirmFragment.class, "2024-07-03 11:00:00");
		assertTrue(shown(d, R.id.btnShopingSuccess) && shown(d, R.id.btnShopingFailed) && !shown(d, R.id.btnShopCar));
		// A wrong password comes first and must be refused before the right one reports success.
		for (String pwd : new String[] { "654321", "123456" }) {
			d.findViewById(R.id.btnShopingSuccess).performClick();
			idleFor(100);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPwd)).setText(pwd);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
			waitForToast(pwd.equals("123456") ? "团购成功" : "您输入的密码有误");
		}
		back(d);
		d = open(MeetingAffirmFragment.class, "2024-07-04 14:00:00");
		d.findViewById(R.id.btnShopingFailed).performClick();
		waitForToast("团购失败");
		back(d);
		page(R.id.btn_three);
		// After success the booking moves to the success page.
		row(MeetingSuccessFragment.class, "2024-07-03 11:00:00");
	}

	@Test
	public void cancelMeetingAndRecycledRowLosesOldParams() {
		openManifest(DIST);
		assertTrue(texts(row(MeetingFragment.class, "2024-07-02 10:30:00")).contains("车身结构:4门5座三厢车"));
		View d = open(MeetingFragment.class, "2024-07-02 10:30:00");
		d.findViewById(R.id.btnCancelMeeting).performClick();
		waitForToast("预约已取消");
		d.findViewById(R.id.btnCancelMeeting).performClick();
		waitForToast("该预约无法取消");
		back(d);
		// Switching away and back makes the first page load again.
		page(R.id.btn_two);
		page(R.id.btn_one);
		waitFor(() -> pos(MeetingFragment.class, "2024-07-02 10:30:00") < 0);
		String first = texts(row(MeetingFragment.class, "2024-07-06 15:00:00"));
		// A recycled row must not keep the parameters of the booking it showed before.
		assertFalse(first, first.contains("车身结构"));
	}

	@Test
	public void contactGroupWithCarmayorAndCustomer() throws Exception {
		openManifest("13800000003");
		page(R.id.btn_three);
		View d = open(MeetingSuccessFragment.class, "2024-05-20 09:00:00");
		List<String> events = listen();
		View top = popupItem(d, R.id.btnTop);
		waitFor(() -> events.contains("Get_Carmayor_success"));
		top.performClick();
		Intent chat = nextStartedActivity();
		// The chat is started with chatType 2.
		assertEquals(2, chat.getIntExtra("chatType", 0));
		assertEquals(List.of("13800000001", "13800000003", "13900000006"),
				EMGroupManager.getInstance().getGroup(chat.getStringExtra("groupId")).getMembers());
		popupItem(d, R.id.btnBottom).performClick();
		assertEquals("13900000006", nextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void contactWithoutCarmayorStopsAtTheFailure() throws Exception {
		openManifest(DIST);
		View d = open(MeetingFragment.class, "2024-07-06 15:00:00");
		List<String> events = listen();
		// Both popup items need the carmayor, so each one must fail and start nothing.
		for (int id : new int[] { R.id.btnTop, R.id.btnCenter_one }) {
			events.clear();
			View item = popupItem(d, id);
			waitFor(() -> events.contains("Get_Carmayor_failed"));
			item.performClick();
			waitForToast("获取车团长失败");
			// Real sleep plus idle give a late startActivity time to happen before the check.
			Thread.sleep(300);
			idleFor(100);
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		popupItem(d, R.id.btnBottom).performClick();
		assertEquals("13900000082", nextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void staleTokenOpensLoginAndParamsErrorIsToasted() throws Exception {
		openManifest(DIST);
		row(MeetingFragment.class, "2024-07-06 15:00:00");
		// no Manifest answer of the stand-in is -997, so the service's event is fired as it would
		App.getInstance().getService("Manifest_Service").fire("Pro_ParamsError", "参数错误");
		waitForToast("参数错误");
		// the same account logs in elsewhere: the app's token goes stale
		new URL(System.getProperty("carmayor.site") + "common/user/User.hoyip?behavior=loging&username=" + DIST + "&password=123456")
				.openStream().close();
		// Switching page sends a request that is answered with the stale-token error.
		page(R.id.btn_two);
		waitForToast("您的账号在另一终端登录，请重新登陆");
		waitForFragment(LoginFragment.class);
	}

	/** Names of the Manifest service's events from now on (heard after the screens'). */
	private List<String> listen() {
		List<String> names = new ArrayList<>();
		PropertyChangeListener l = e -> names.add(e.getPropertyName());
		// Added after the screens' listeners, so the names are recorded after the screens have
		// handled each event.
		App.getInstance().getService("Manifest_Service").addPropertyChangeListener(l);
		return names;
	}

}
