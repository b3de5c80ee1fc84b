/*
 * Robolectric tests for the product flow: a distributor's product list with its car-type drawer,
 * the detail tabs, the cart, buying with payment, the contact popup and its chats, distributor
 * info, and the error paths. Each test calls start, which registers a fresh phone user with a city
 * by calling the server directly and then logs in through the UI. Screens are opened over the home
 * fragment by open, the way the map markers open them, and are then driven by clicks and waits.
 * api calls the authenticated endpoint and adds the current user's id and token when someone is
 * logged in. await listens for the product and distributor services' property-change events to
 * learn that an asynchronous answer arrived. PayTask.setPaidForTest is a static switch that is
 * always reset in finally.
 */
package com.selvirel.carmayor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.DistributorService;
import com.selvirel.carmayor.service.ProductService;
import com.selvirel.carmayor.view.HomeFragment;
import com.selvirel.carmayor.view.near.DistributorInfoFragment;
import com.selvirel.carmayor.view.near.ProductListFragment;
import com.selvirel.carmayor.view.order.OrderListNotPayFragment;
import com.selvirel.carmayor.view.preson.BoundPhoneFragment;
import com.selvirel.carmayor.view.product.ProductDetailFragment;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProductTest extends AppTestBase {
	/**
	 * Incremented on every start, so phone numbers made in the same millisecond still differ.
	 */
	private static int sSeq;

	/**
	 * Distributor "3" has two car types, and picking the second leaves a single product shown in a
	 * reused row; distributor "1" has neither products nor types, so both its empty toast and its
	 * empty drawer are checked.
	 */
	@Test
	public void productsAndCarTypeFilter() throws Exception {
		start();
		ProductListFragment list = openProducts("3");
		ListView rows = list.getView().findViewById(R.id.listView);
		waitFor(() -> texts(rows).contains("奥迪Q5L 2024款 40 TFSI 时尚动感型"));
		assertTrue(texts(rows).contains("奥迪A4L 2024款 40 TFSI 时尚致雅型\n￥321,800.00\n发动机:2.0T\n变速箱:7挡双离合\n车身结构:4门5座三厢车"));
		// one product of this type: it reuses the first row, which had more parameters
		pick(list, 1, "奥迪Q5L");
		waitFor(() -> !texts(rows).contains("奥迪A4L"));
		assertTrue(texts(rows).contains("￥396,800.00\n发动机:2.0T\n驱动方式:四驱") && !texts(rows).contains("车身结构"));

		// no products nor car types here; the previous distributor's types must not stay
		list.getView().findViewById(R.id.back).performClick();
		list = openProducts("1");
		waitForToast("该经销商暂无相关车型出售");
		// Clears the earlier toast so that the menu's own message is read alone.
		ShadowToast.reset();
		list.getView().findViewById(R.id.menu).performClick();
		assertEquals("该经销商暂无可筛选的车型", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) list.getView().findViewById(R.id.drawerListView)).getCount());
	}

	@Test
	public void detailTabsCartAndShopCartIcon() throws Exception {
		start();
		// Opening the first row leads to the detail screen of the first product of distributor
		// "3".
		ProductDetailFragment detail = openDetail(0);
		View v = detail.getView();
		waitFor(() -> texts(v).contains("奥迪A4L 2024款 40 TFSI 时尚致雅型\n价格：￥\n321,800.00"));
		// Scrolling brings the tab bar into view, and the next wait then expects the price text
		// that appears below it.
		v.findViewById(R.id.myScrollView).scrollTo(0, v.findViewById(R.id.segment_text).getTop());
		waitFor(() -> texts(v).contains("￥315800"));
		assertEquals(2, ((ViewPager) v.findViewById(R.id.adv_viewpager)).getAdapter().getCount()); // adverts

		((RadioGroup) v.findViewById(R.id.segment_text)).check(R.id.button_two);
		waitFor(() -> texts(v).contains("颜色\n冰川白"));
		// a later parameter answer (here another product's) replaces the rows
		App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductParams("2", "0");
		waitFor(() -> texts(v).contains("驱动方式\n四驱") && !texts(v).contains("冰川白"));
		// an answer with no parameters empties the rows, and the next one fills them again
		App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductParams("99", "0");
		waitFor(() -> !texts(v).contains("驱动方式"));
		App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductParams("1", "0");
		waitFor(() -> texts(v).contains("颜色\n冰川白"));
		((RadioGroup) v.findViewById(R.id.segment_text)).check(R.id.button_three);
		waitFor(() -> texts(v).contains("试驾体验很好，销售服务热情。"));

		v.findViewById(R.id.btnShopCar).performClick();
		waitForToast("已加入购物车");
		// api sends the logged-in user's id and token, so this cart is the test user's own cart.
		assertTrue(api("turntoshopcar").toString().contains("奥迪A4L"));

		openCart(v);
	}

	/**
	 * The first purchase is cancelled while the activity keeps being paused and resumed; the
	 * second is paid with the screen left resumed.
	 */
	@Test
	public void buyNowCancelledThenPaid() throws Exception {
		start();
		View detail = openDetail(1).getView();
		waitFor(() -> texts(detail).contains("396,800.00"));
		try {
			buy(detail, "取消支付", true);
			// Makes the next payment succeed; the finally block sets it back so that later tests
			// get the cancelled outcome again.
			PayTask.setPaidForTest(true);
			// the screen stays resumed while paying: the outcome is still reported, and the server told
			buy(detail, "支付成功", false);
			waitFor(() -> api("getorderlist", "statetype", "1").toString().contains("奥迪Q5L"));
			// the order listener refreshed the unpaid list, which now holds the cancelled order
			ListView unpaid = activity.getSupportFragmentManager().getFragments().stream()
					.filter(OrderListNotPayFragment.class::isInstance).findFirst().get().getView().findViewById(R.id.listView);
			waitFor(() -> rowTexts(unpaid).contains("奥迪Q5L"));
		} finally {
			PayTask.setPaidForTest(false);
		}
	}

	/**
	 * recreate stands for a rotation; the restored detail screen must still load its product,
	 * complete a paid purchase and open the cart.
	 */
	@Test
	public void rotatedDetailBuysAndOpensTheCart() throws Exception {
		start();
		openDetail(1);
		controller.recreate();
		activity = controller.get();
		View detail = waitForFragment(ProductDetailFragment.class).getView();
		waitFor(() -> texts(detail).contains("奥迪Q5L 2024款 40 TFSI 时尚动感型\n价格：￥\n396,800.00"));
		try {
			PayTask.setPaidForTest(true);
			buy(detail, "支付成功", false);
			// Checks the exact JSON pair of product name and price, so that the order carries the
			// restored screen's product.
			waitFor(() -> api("getorderlist", "statetype", "1").toString().contains("\"productname\":\"奥迪Q5L 2024款 40 TFSI 时尚动感型\",\"intention\":\"396800\""));
		} finally {
			PayTask.setPaidForTest(false);
		}
		openCart(detail);
	}

	@Test
	public void contactAndDistributorInfo() throws Exception {
		// Keeps the buyer's phone for the group member check.
		String me = start();
		View detail = openDetail(0).getView();
		waitFor(() -> texts(detail).contains("321,800.00"));
		// picked before the carmayor has come: no chat opens without him
		detail.findViewById(R.id.btnSendMessage).performClick();
		popup(R.id.btnCenter_one).performClick();
		assertEquals("发起聊天失败", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.btnSendMessage).performClick();
		popup(R.id.btnTop).performClick();
		assertEquals("获取车团长失败", ShadowToast.getTextOfLatestToast());
		settle();
		// Neither failed choice may have started an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Direct chats go to the merchant account 13800000003 and the carmayor 13800000001.
		assertEquals("13800000003", chat(detail, R.id.btnBottom).getStringExtra("userId"));
		assertEquals("13800000001", chat(detail, R.id.btnCenter_one).getStringExtra("userId"));
		assertGroup(chat(detail, R.id.btnTop), me);

		detail.findViewById(R.id.txtInfo).performClick();
		View info = waitForFragment(DistributorInfoFragment.class).getView();
		waitFor(() -> texts(info).contains("杭州奥迪4S店"));
		assertTrue(texts(info).contains("浙江省杭州市西湖区\n联系人：\n张经理\n电话：\n0571-88880003"));
		// brand images by category: 1 car, 2 insurance, 1 maintenance
		waitFor(() -> ((LinearLayout) info.findViewById(R.id.insuranceContainer)).getChildCount() == 2);
		// The counts cannot be negative, so the product equals 1 only when both containers hold
		// exactly one image.
		assertEquals(1, ((LinearLayout) info.findViewById(R.id.batchContainer)).getChildCount()
				* ((LinearLayout) info.findViewById(R.id.mantanceContainer)).getChildCount());
		assertGroup(chat(info, R.id.btnTop), me);
	}

	@Test
	public void errorsStopLoadingAndUnboundUserIsSentToBind() throws Exception {
		// Distributor "1" has no merchant info, which drives the failure cases below.
		String phone = start();
		// merchant info fails: progress goes, and a group chat without the info refuses
		View info = open(DistributorInfoFragment.newInstance("1")).getView();
		waitForToast("商家信息不存在");
		assertEquals(View.GONE, info.findViewById(R.id.progressContainer).getVisibility());
		contact(info);
		popup(R.id.btnTop).performClick();
		waitForToast("发起群聊失败");
		info.findViewById(R.id.back).performClick();

		// Empty the stored username; the next purchase must then ask for a bound phone and open
		// the bind screen.
		activity.getSharedPreferences("user_info", 0).edit().putString("username", "").commit();
		openDetail(0).getView().findViewById(R.id.btnShoping).performClick();
		waitForToast("请先绑定手机号");
		waitForFragment(BoundPhoneFragment.class);
		// Two pops remove the bind screen and the detail screen, which leaves the product list on
		// top.
		activity.getSupportFragmentManager().popBackStack();
		activity.getSupportFragmentManager().popBackStack();
		ProductListFragment list = waitForFragment(ProductListFragment.class);
		// logged in elsewhere: the list's next answer is an error, and the spinner must stop
		api("loging", "username", phone, "password", "123456");
		// The car-type pick makes the list reload, and the reload must report a token timeout.
		await("Pro_TokenTimeout", () -> pick(list, 0, "奥迪A4L"));
		assertFalse(((SwipeRefreshLayout) list.getView().findViewById(R.id.swipe_refresh)).isRefreshing());
	}

	/** Starts the app and logs in a fresh phone user (role 1); returns the phone. */
	private String start() throws Exception {
		startApp(false);
		// The "136" prefix keeps these numbers apart from the "137" numbers that PresonTest
		// generates.
		String phone = String.format("136%08d", (System.currentTimeMillis() * 10 + sSeq++) % 100000000);
		api("getregistercode", "username", phone, "valicodetype", "1");
		api("clientreg", "username", phone, "nickname", "买车人", "password", "123456", "verifycode", server.lastCode(phone),
				"requirementtype", "0", "brandid", "1");
		JSONObject s = api("loging", "username", phone, "password", "123456").getJSONObject("data");
		// userid and tokenid are passed explicitly from the server login answer, before the app
		// itself logs in.
		api("upcity", "userid", s.getString("userid"), "tokenid", s.getString("tokenid"), "city", "杭州");
		login(phone, "123456");
		return phone;
	}

	/** Opens a screen over the home tab the way its map markers do. */
	private <F extends Fragment> F open(F f) {
		activity.getSupportFragmentManager().beginTransaction().hide(waitForFragment(HomeFragment.class))
				.add(R.id.container, f).addToBackStack(null).commit();
		waitFor(() -> f.isVisible());
		return f;
	}

	private ProductListFragment openProducts(String id) {
		return open(ProductListFragment.newInstance(id));
	}

	private ProductDetailFragment openDetail(int row) {
		ListView rows = openProducts("3").getView().findViewById(R.id.listView);
		// A row counts as bound only when its tag is a ProductModel, which rules out clicking a
		// placeholder row.
		waitFor(() -> rows.getChildCount() > row && rows.getChildAt(row).getTag() instanceof ProductModel);
		rows.performItemClick(rows.getChildAt(row), row, row);
		return waitForFragment(ProductDetailFragment.class);
	}

	/** Picks a car type in the drawer opened by "menu". */
	private void pick(ProductListFragment list, int row, String name) {
		ListView types = list.getView().findViewById(R.id.drawerListView);
		// Waits for both car types, so that the drawer has content before it opens.
		waitFor(() -> types.getCount() == 2);
		list.getView().findViewById(R.id.menu).performClick();
		// the drawer slides in as frames are drawn
		DrawerLayout drawer = list.getView().findViewById(R.id.drawer_layout);
		waitFor(() -> {
			// Calling computeScroll inside the wait advances the drawer's slide, which nothing
			// else steps in a test.
			drawer.computeScroll();
			return drawer.isDrawerOpen(types);
		});
		assertTrue(texts(types).contains(name));
		types.performItemClick(types.getChildAt(row), row, row);
	}

	/** Buys now; with resume, the payment screen comes and goes over ours meanwhile. */
	/** The cart icon: the detail and the list close, and the orders tab shows its unpaid list. */
	private void openCart(View detail) {
		// The orders tab is pager page 3, and btn_one is the unpaid segment that must be checked.
		detail.findViewById(R.id.shopCart).performClick();
		waitFor(() -> visible(ProductDetailFragment.class) == null && visible(ProductListFragment.class) == null);
		assertEquals(3, ((ViewPager) main().getView().findViewById(R.id.mainViewPager)).getCurrentItem());
		assertEquals(R.id.btn_one, ((RadioGroup) activity.findViewById(R.id.orderSegmentRadioGroup)).getCheckedRadioButtonId());
	}

	private void buy(View detail, String outcome, boolean resume) {
		// Clears old toasts so that a previous outcome cannot satisfy this wait.
		ShadowToast.reset();
		detail.findViewById(R.id.btnShoping).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(d.getWindow().getDecorView()).contains("确定是否支付"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("订单已生成");
		// When resume is set, each poll pauses and resumes the activity, as a payment screen shown
		// over it would.
		waitFor(() -> {
			if (resume) {
				controller.pause().resume();
			}
			return outcome.equals(ShadowToast.getTextOfLatestToast());
		});
	}

	/** Runs the action and waits until the product or distributor service has told the screens the event. */
	private void await(String event, Runnable action) {
		// The array lets the lambda set a flag, and |= keeps it true once the event has been seen.
		boolean[] got = { false };
		PropertyChangeListener l = e -> got[0] |= event.equals(e.getPropertyName());
		ProductService ps = App.getInstance().getService("Product_Service", ProductService.class);
		DistributorService ds = App.getInstance().getService("Distributor_Service", DistributorService.class);
		// Listeners are attached before the action runs, so even an immediate answer is caught;
		// they are detached after the wait.
		ps.addPropertyChangeListener(l);
		ds.addPropertyChangeListener(l);
		action.run();
		waitFor(() -> got[0]);
		ps.removePropertyChangeListener(l);
		ds.removePropertyChangeListener(l);
	}

	/** Opens the contact popup and waits for the city's carmayor. */
	private void contact(View screen) {
		// Opening the popup starts the carmayor lookup, and the wait ends on its success event.
		await("Get_Carmayor_success", () -> {
			screen.findViewById(R.id.btnSendMessage).performClick();
			assertTrue(texts(popup(R.id.btnContainer)).contains("发起群聊\n联系车团长\n联系商户"));
		});
	}

	private View popup(int id) {
		// Reads the latest popup window shown anywhere in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Picks a choice of the contact popup; returns the chat it starts. */
	private Intent chat(View screen, int choice) {
		contact(screen);
		popup(choice).performClick();
		// getNextStartedActivity consumes the intent, so each later call sees only newer chats.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertGroup(Intent intent, String me) {
		// chatType 2 marks a group chat; its members must be the carmayor, the buyer and the
		// merchant, in that order.
		assertEquals(2, intent.getIntExtra("chatType", 0));
		assertEquals("[13800000001, " + me + ", 13800000003]",
				EMGroupManager.getInstance().getGroup(intent.getStringExtra("groupId")).getMembers().toString());
	}

	/**
	 * Builds every row through the adapter, including rows that are not laid out on screen.
	 */
	private static String rowTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	/** Calls the server as the logged-in user (or nobody). */
	private JSONObject api(String behavior, String... kv) throws Exception {
		User u = App.getInstance().getUserService().getCurrentUser();
		StringBuilder s = new StringBuilder(server.getBaseUrl() + "common/api.hoyip?behavior=" + behavior);
		// A token is added only while someone is logged in; otherwise the call goes out
		// anonymously.
		if (App.getInstance().getUserService().isLogin()) {
			s.append("&userid=" + u.mUserID + "&tokenid=" + u.mTokenID);
		}
		for (int i = 0; i < kv.length; i += 2) {
			s.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "utf-8"));
		}
		try (InputStream in = new URL(s.toString()).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
	}
}
