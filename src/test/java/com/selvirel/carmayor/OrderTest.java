/*
 * Covers the Order tab: lists split by state (unpaid, in progress, completed), the order detail,
 * confirming a booking, contacting through chat, paging and a lost session. Most tests use orders
 * already held by the test server; the paging test registers a fresh account and creates its own
 * orders through the Order.hoyip API. row finds an order's adapter position with position, scrolls
 * it into view and returns the shown view; groups lists the distributor blocks the list holds.
 * contact listens to Order_Service and taps a popup item only after the carmayor has been fetched.
 */
package com.selvirel.carmayor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.chat.EMGroupManager;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.order.BaseOrderListFragment;
import com.selvirel.carmayor.view.order.OrderDetailFragment;
import com.selvirel.carmayor.view.order.OrderFragment;
import com.selvirel.carmayor.view.order.OrderListCompletedFragment;
import com.selvirel.carmayor.view.order.OrderListNotPayFragment;
import com.selvirel.carmayor.view.order.OrderListProgressFragment;
import com.selvirel.carmayorb.R;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppTestBase {

	@Test
	public void ordersByStateAndUnpaidDetail() {
		ordersTab("13900000006");
		// the first page loads when the tab is selected
		BaseOrderListFragment notPay = list(OrderListNotPayFragment.class);
		// row waits for order 3 in the list, which loads when the tab is opened.
		View unpaid = row(notPay, "3");
		// texts joins a view's lines: product name, price, quantity, then one line for each
		// parameter.
		assertEquals("奥迪Q5L 2024款 40 TFSI 时尚动感型\n￥396,800.00\nX1\n发动机:2.0T\n驱动方式:四驱\n", texts(unpaid));
		assertTrue(texts(notPay.getView()).contains("杭州奥迪4S店\n状态：待付款\n"));

		// In the segment bar btn_one is unpaid, btn_two in progress and btn_three completed.
		segment(R.id.btn_three).performClick();
		assertEquals("奥迪A4L 2024款 40 TFSI 时尚致雅型\n￥321,800.00\nX1\n发动机:2.0T\n变速箱:7挡双离合\n车身结构:4门5座三厢车\n综合油耗:6.5L/100km\n",
				texts(row(list(OrderListCompletedFragment.class), "4")));
		segment(R.id.btn_two).performClick();
		BaseOrderListFragment progress = list(OrderListProgressFragment.class);
		assertTrue(texts(row(progress, "5")).startsWith("宝马325Li 2024款 M运动套装\n￥349,900.00\nX2\n发动机:2.0T\n变速箱:8挡手自一体\n确认预约\n"));
		// The total for order 5 is 2 × ￥349,900.00 = ￥699,800.00.
		assertTrue(texts(progress.getView()).contains("合计：￥699,800.00"));

		segment(R.id.btn_one).performClick();
		row(notPay, "3").performClick();
		View d = detail();
		assertTrue(texts(d), texts(d).contains("未支付\n订单金额：\n￥396,800.00\n支付宝交易号：\n未生成\n买家：\n小李\n13900000006\n"
				+ "杭州奥迪4S店\n状态：待付款\n文三路100号\n张经理\n13800000003\n"));
		((ScrollView) d.findViewById(R.id.contentContainer)).scrollTo(0, 10000);
		idleFor(100);
		assertTrue(texts(d), texts(d).contains("奥迪Q5L 2024款 40 TFSI 时尚动感型\n￥396,800.00\nX1\n发动机:2.0T\n驱动方式:四驱\n合计：￥396,800.00\n马上联系\n"));
	}

	@Test
	public void loginFromTheTabShowsTheUnpaidOrders() {
		startApp(false);
		main().getView().findViewById(R.id.tab_order).performClick();
		// The tab opens the login screen while logged out; after logging in the unpaid list must
		// show.
		logInAt(waitForFragment(LoginFragment.class), "13900000006", "123456");
		row(list(OrderListNotPayFragment.class), "3");
	}

	@Test
	public void confirmBookingRecycledRowAndRefusal() {
		ordersTab("13900000006");
		segment(R.id.btn_two).performClick();
		BaseOrderListFragment progress = list(OrderListProgressFragment.class);
		// A row whose button has no state-list background is the grey kind that cannot be
		// confirmed, as for order 6.
		assertTrue(!(row(progress, "6").findViewById(R.id.for_btn).getBackground() instanceof StateListDrawable));
		ListView lv = progress.getView().findViewById(R.id.listView);
		// a grey row with four parameters, recycled for a confirmable item with two
		View recycled = progress.getAdapter().getView(position(progress, "6"), null, lv);
		progress.getAdapter().getView(position(progress, "5"), recycled, lv);
		assertEquals("", ((TextView) recycled.findViewById(R.id.deparam3)).getText().toString());
		assertTrue(recycled.findViewById(R.id.for_btn).getBackground() instanceof StateListDrawable);

		// a double tap: the first confirms, the second is refused with the server's msg
		View btn = row(progress, "5").findViewById(R.id.for_btn);
		btn.performClick();
		// Two clicks before any idling: the first confirms, the second gets the server's refusal.
		btn.performClick();
		waitForToast("该订单无法确认预约");
		assertTrue(ShadowToast.showedToast("预约已确认"));
		// The confirmed order's mState becomes 3, which greys its button again.
		waitFor(() -> ((OrderModel) progress.getAdapter().getItem(position(progress, "5"))).mState == 3);
		assertTrue(!(row(progress, "5").findViewById(R.id.for_btn).getBackground() instanceof StateListDrawable));
	}

	@Test
	public void paidDetailAndContact() throws Exception {
		ordersTab("13800000003");
		segment(R.id.btn_three).performClick();
		row(list(OrderListCompletedFragment.class), "4").performClick();
		View d = detail();
		assertTrue(texts(d), texts(d).contains("已支付\n订单金额：\n￥321,800.00\n支付宝交易号：\n2024050422004\n买家：\n小李\n13900000006\n"
				+ "杭州奥迪4S店\n状态：已完成\n"));

		// In the contact popup btnCenter_one chats with the carmayor, btnBottom with the buyer and
		// btnTop opens a group chat with all three.
		Intent chat = contact(d, R.id.btnCenter_one);
		assertEquals("13800000001", chat.getStringExtra("userId"));
		assertEquals("杭州车市长", chat.getStringExtra("nickname"));
		assertEquals("13900000006", contact(d, R.id.btnBottom).getStringExtra("userId"));
		chat = contact(d, R.id.btnTop);
		assertEquals(2, chat.getIntExtra("chatType", 0));
		// The group holds the carmayor, the distributor and the buyer.
		assertTrue(EMGroupManager.getInstance().getGroup(chat.getStringExtra("groupId")).getMembers()
				.containsAll(List.of("13800000001", "13800000003", "13900000006")));
	}

	@Test
	public void contactTheSecondDistributorOfAnOrder() throws Exception {
		ordersTab("13900000007");
		// Order 91 holds two distributor blocks, each with its own contact button.
		row(list(OrderListNotPayFragment.class), "91").performClick();
		LinearLayout blocks = detail().findViewById(R.id.orderContainer);
		assertEquals(2, blocks.getChildCount());
		assertEquals("13800000001", contact(blocks.getChildAt(0), R.id.btnCenter_one).getStringExtra("userId"));
		// 宁波奥迪4S店 (no carmayor in 宁波), picked before its answer: not the first block's carmayor
		assertEquals("宁波奥迪4S店", ((TextView) blocks.getChildAt(1).findViewById(R.id.txtDistributorName)).getText().toString());
		blocks.getChildAt(1).findViewById(R.id.btn2).performClick();
		// The popup item is tapped at once, before any carmayor answer has arrived for the second
		// block.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnCenter_one).performClick();
		// The toast is already shown without idling, so it is raised inside the click itself.
		assertEquals("获取车团长失败", ShadowToast.getTextOfLatestToast());
		settle();
		// After settle no chat has started, so the first block's carmayor is not reused.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pagingDetailFailureAndLostSession() throws Exception {
		// A fresh number on each run: 137 followed by the last eight digits of the clock, e.g.
		// 1715000123456 gives 13700123456.
		String phone = String.format("137%08d", System.currentTimeMillis() % 100000000);
		api("getregistercode", "username", phone, "valicodetype", "1");
		api("clientreg", "username", phone, "nickname", "订单人", "password", "123456", "verifycode", server.lastCode(phone));
		JSONObject me = api("loging", "username", phone, "password", "123456").getJSONObject("data");
		JSONArray blocks = new JSONArray();
		// Eleven blocks, each one product from distributor 3, one more than the ten groups the
		// first page shows.
		for (int i = 0; i < 11; i++) {
			blocks.put(new JSONObject().put("distributorid", "3").put("product",
					new JSONArray().put(new JSONObject().put("productid", "1").put("amount", "1"))));
		}
		api("generateorder", "orderjson", blocks.toString(), "userid", me.getString("userid"), "tokenid", me.getString("tokenid"));

		ordersTab(phone);
		BaseOrderListFragment notPay = list(OrderListNotPayFragment.class);
		waitFor(() -> groups(notPay).size() == 10);
		// pull up at the end: the next page starts after the last order shown
		for (int i = 0; i < 30 && groups(notPay).size() == 10; i++) {
			drag(notPay.getView(), 300, 50);
		}
		assertEquals(11, groups(notPay).size());
		// distinct proves that the second page repeats no order from the first.
		assertEquals(11, groups(notPay).stream().distinct().count());
		// pull down (the spinner's animation never ends here, so its listener is called): the first page again
		notPay.onRefresh();
		// A refresh replaces the list with the first page again rather than adding to it.
		waitFor(() -> groups(notPay).size() == 10);

		// A detail for an order id the server does not have.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, OrderDetailFragment.newInstance(0, 1, "999999"))
				.addToBackStack(null).commit();
		waitForToast("订单不存在");
		// After the failure the progress overlay must be hidden.
		assertEquals(View.GONE, visible(OrderDetailFragment.class).getView().findViewById(R.id.progressContainer).getVisibility());
		activity.getSupportFragmentManager().popBackStack();

		// the same account logs in elsewhere: the next refresh opens the login screen
		api("loging", "username", phone, "password", "123456");
		notPay.onRefresh();
		waitForToast("您的账号在另一终端登录，请重新登陆");
		waitForFragment(LoginFragment.class);
	}

	private void ordersTab(String phone) {
		startApp(false);
		login(phone, "123456");
		main().getView().findViewById(R.id.tab_order).performClick();
	}

	private View segment(int id) {
		return waitForFragment(OrderFragment.class).getView().findViewById(id);
	}

	private BaseOrderListFragment list(Class<? extends BaseOrderListFragment> type) {
		waitFor(() -> visible(type) != null);
		return visible(type);
	}

	private int position(BaseOrderListFragment f, String orderid) {
		for (int i = 0; i < f.getAdapter().getCount(); i++) {
			Object o = f.getAdapter().getItem(i);
			if (o instanceof OrderModel && orderid.equals(((OrderModel) o).mOrderModelId)) {
				return i;
			}
		}
		return -1;
	}

	/** The shown row of the order, scrolled into view (after the row above) once the list holds it. */
	private View row(BaseOrderListFragment f, String orderid) {
		// Waits until the adapter holds the order and the page is on screen.
		waitFor(() -> position(f, orderid) >= 0 && f.getView().isShown());
		ListView lv = f.getView().findViewById(R.id.listView);
		// Selecting the row above leaves the wanted row below it in view.
		lv.setSelection(position(f, orderid) - 1);
		idleFor(100);
		// Children count from the first visible position, so the adapter position is shifted by
		// it.
		return lv.getChildAt(position(f, orderid) - lv.getFirstVisiblePosition());
	}

	private List<String> groups(BaseOrderListFragment f) {
		// The list mixes kinds of items; only DistributorOrderModel entries are blocks, and their
		// ids are collected in list order.
		return f.getAdapter().getItems().stream().filter(DistributorOrderModel.class::isInstance)
				.map(o -> ((DistributorOrderModel) o).mDistributorOrderId).collect(Collectors.toList());
	}

	private View detail() {
		View d = waitForFragment(OrderDetailFragment.class).getView();
		// The content only becomes visible once the detail has loaded.
		waitFor(() -> d.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
		return d;
	}

	/** "马上联系", then the popup's item once the carmayor has come: the chat started. */
	private Intent contact(View detail, int item) throws Exception {
		List<String> events = new ArrayList<>();
		// Records the name of every event Order_Service fires, so the wait can see when the
		// carmayor has arrived.
		App.getInstance().getService("Order_Service").addPropertyChangeListener(e -> events.add(e.getPropertyName()));
		detail.findViewById(R.id.btn2).performClick();
		waitFor(() -> events.contains("Get_Carmayor_success"));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		// The popup item starts the chat; its intent is taken from the queue of started
		// activities.
		return nextStartedActivity();
	}


	/**
	 * Builds the Order.hoyip URL from key and value pairs, URL-encoding each value, so kv must
	 * hold an even count; the \A delimiter makes the Scanner read the whole body in one token.
	 */
	private static JSONObject api(String behavior, String... kv) throws Exception {
		StringBuilder url = new StringBuilder(server.getBaseUrl() + "common/Order.hoyip?behavior=" + behavior);
		for (int i = 0; i < kv.length; i += 2) {
			url.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		try (Scanner s = new Scanner(new URL(url.toString()).openStream(), "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}
}
