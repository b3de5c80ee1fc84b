/*
 * Covers the Message tab: requirement and promotion lists, conversations, friends and friend
 * requests, group chat, and publishing a promotion with a photo. Other accounts are made through
 * the server's plain HTTP API (user) as other phones would make them, while the account under test
 * is driven through the app's views. page finds a tab page among the activity's fragments, row
 * waits for a row's text and may click it, menu and tapPopup drive the tab's popup menu, and
 * answer plays the camera, gallery or crop app. Chat traffic goes straight through the chat
 * managers to stand in for the peer.
 */
package com.selvirel.carmayor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.NewFriendsMsgActivity;
import com.selvirel.carmayor.service.GetPublicMesService;
import com.selvirel.carmayor.view.MainFragment;
import com.selvirel.carmayor.view.MessageFragment;
import com.selvirel.carmayor.view.message.ActivitiesListFragment;
import com.selvirel.carmayor.view.message.ActivitiesMentsDetail;
import com.selvirel.carmayor.view.message.DialoguesListFragment;
import com.selvirel.carmayor.view.message.FriendsListFragment;
import com.selvirel.carmayor.view.message.PublicRequirementsFragment;
import com.selvirel.carmayor.view.message.RequirementsListFragment;
import com.selvirel.carmayor.view.preson.BrandTypeFragment;
import com.selvirel.carmayor.view.preson.SelectReqBrandListFragment;
import com.selvirel.carmayorb.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageTest extends AppTestBase {

	/**
	 * The query is appended as given, so callers encode any value that needs it (the nickname is
	 * encoded; phone numbers need nothing); the body is read whole and parsed as UTF-8 JSON.
	 */
	private JSONObject api(String query) throws Exception {
		try (InputStream in = new URL(server.getBaseUrl() + "common/Api.hoyip?behavior=" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "utf-8"));
		}
	}

	/** Registers a fresh user (password 123456) with the given friends, as other phones would. */
	private void user(String phone, String nick, String... friends) throws Exception {
		// The steps must run in this order: ask for a code, register with the code the server
		// recorded, then log in to get the userid and tokenid that addfriend needs.
		api("getregistercode&valicodetype=1&username=" + phone);
		api("clientreg&password=123456&username=" + phone + "&verifycode=" + server.lastCode(phone)
				+ "&nickname=" + URLEncoder.encode(nick, "utf-8"));
		JSONObject d = api("loging&password=123456&username=" + phone).getJSONObject("data");
		for (String f : friends) {
			api("addfriend&userid=" + d.get("userid") + "&tokenid=" + d.get("tokenid") + "&friendname=" + f);
		}
	}

	/** Starts the app, logs in unless phone is null, and opens the Message tab. */
	private MessageFragment openMessage(String phone) {
		startApp(false);
		// With a null phone the tab opens logged out, which the group-chat test uses.
		if (phone != null) {
			login(phone, "123456");
		}
		((RadioGroup) main().getView().findViewById(R.id.mainRadioGroup)).check(R.id.tab_message);
		idleFor(100);
		return page(MessageFragment.class);
	}

	@SuppressWarnings("unchecked")
	private <F extends Fragment> F page(Class<F> type) {
		// Takes the first matching fragment the activity's manager holds right now; there is no
		// wait, and get() throws when none is present.
		return (F) activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
	}

	private void tap(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		idleFor(100);
	}

	private void menu(MessageFragment message, int item) {
		// This id comes from com.selvirel.carmayor.R, not from the imported R.
		tap(message, com.selvirel.carmayor.R.id.menu);
		tapPopup(item);
	}

	private void tapPopup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idleFor(100);
	}

	private ListView list(Fragment f) {
		return f.getView().findViewById(R.id.listView);
	}

	private View row(ListView list, String text, boolean click) {
		// The loop below has no end test: it stops only at a child holding the text, which this
		// wait has already seen in the list.
		waitFor(() -> texts(list).contains(text));
		for (int i = 0;; i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				if (click) {
					// The adapter position comes from the row view itself; the id argument is
					// unused here and passed as 0.
					list.performItemClick(row, list.getPositionForView(row), 0);
					idleFor(100);
				}
				return row;
			}
		}
	}

	@Test
	public void pagesLoadWhenShownAndAPostIsReadAndShared() {
		MessageFragment message = openMessage("13900000005");
		tap(message, R.id.btn_three);
		waitFor(() -> texts(list(page(RequirementsListFragment.class))).contains("求购奥迪A4L\n想买一台白色奥迪A4L，求优惠。\n2024-05-05"));
		// Showing the promotions page as well means both pages' refresh layouts exist for the
		// error checks below.
		tap(message, R.id.btn_four);
		// Pro_Error and Other_Error used to leave the spinner up
		SwipeRefreshLayout[] spinners = { page(RequirementsListFragment.class).getView().findViewById(R.id.swipe_refresh),
				page(ActivitiesListFragment.class).getView().findViewById(R.id.swipe_refresh) };
		for (String event : new String[] { "Pro_Error", "Other_Error" }) {
			// Both spinners are set again before each event, so each event alone must stop both.
			spinners[0].setRefreshing(true);
			spinners[1].setRefreshing(true);
			// The assertion follows with no idle step, so the listeners must react inside fire
			// itself.
			App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).fire(event, "网络异常");
			assertTrue(!spinners[0].isRefreshing() && !spinners[1].isRefreshing());
		}
		row(list(page(ActivitiesListFragment.class)), "奥迪五月购车节", true);
		ActivitiesMentsDetail detail = waitForFragment(ActivitiesMentsDetail.class);
		assertTrue(texts(detail.getView()).contains("奥迪五月购车节\n2024-05-07\n"));
		tap(detail, R.id.share);
		tapPopup(R.id.wxCircle);
		waitForToast("分享成功");
		// The started activity wraps the send intent in EXTRA_INTENT; the shared text is read from
		// that inner intent.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("type=1&id=3"));
	}

	@Test
	public void conversationShowsPeerLastMessageAndUnreadAndOpensChat() throws Exception {
		user("13615000001", "会话甲");
		openMessage("13615000001");
		// A message from 13900000006 to the account just logged in; its row should show the
		// sender's nickname.
		EMChatManager.getInstance().sendMessage(new EMMessage("13900000006", "13615000001", "在吗", false));
		ListView list = list(page(DialoguesListFragment.class));
		// The row reads exactly: nickname, last message, unread count 1.
		waitFor(() -> texts(list).equals("小李\n在吗\n1\n"));
		row(list, "小李", true);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		// The class name, userId and nickname are joined so one assertion checks all three.
		assertEquals(ChatActivity.class.getName() + "13900000006小李",
				chat.getComponent().getClassName() + chat.getStringExtra("userId") + chat.getStringExtra("nickname"));
	}

	@Test
	public void friendsLoadSearchChatAndDelete() throws Exception {
		user("13615000011", "友甲");
		user("13615000012", "友乙");
		// The main account is registered last, so both friends already exist when its addfriend
		// calls run.
		user("13615000010", "友主", "13615000011", "13615000012");
		tap(openMessage("13615000010"), R.id.btn_two);
		FriendsListFragment friends = page(FriendsListFragment.class);
		ListView list = list(friends);
		waitFor(() -> texts(list).contains("友甲") && texts(list).contains("友乙"));
		EditText search = friends.getView().findViewById(R.id.editSearch);
		// a space used to go into the URL as it was and crash the app
		search.setText("甲 ");
		// Waits until the filtered list no longer shows a name containing 友, which proves the
		// search with a trailing space ran.
		waitFor(() -> !texts(list).contains("友"));
		// Clearing the search brings back the full list.
		search.setText("");
		row(list, "友甲", true);
		assertEquals("13615000011", shadowOf(activity).getNextStartedActivity().getStringExtra("userId"));
		View row = row(list, "友乙", false);
		// The long press is sent through the list's own listener; the positive button of the
		// dialog it opens confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除好友成功");
		waitFor(() -> texts(list).contains("友甲") && !texts(list).contains("友乙"));
	}

	@Test
	public void friendRequestBadgeOpensRequestsAndClears() throws Exception {
		user("13615000021", "申请人");
		user("13615000020", "被申请");
		// mNotice is static and outlives a test, so it is reset before the request is counted.
		MainFragment.mNotice = 0;
		// The requester logs in to chat directly; the callback is ignored and the wait below
		// checks the current user instead.
		EMChatManager.getInstance().login("13615000021", "x", new EMCallBack() {
			public void onSuccess() {}
			public void onError(int code, String message) {}
			public void onProgress(int progress, String status) {}
		});
		waitFor(() -> "13615000021".equals(EMChatManager.getInstance().getCurrentUser()));
		// The request is sent before the target opens the app, so the badge must come from a
		// request that is already waiting.
		EMContactManager.getInstance().addContact("13615000020", "加个好友");
		tap(openMessage("13615000020"), R.id.btn_two);
		FriendsListFragment friends = page(FriendsListFragment.class);
		TextView badge = friends.getView().findViewById(R.id.unread_msg_number);
		waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		tap(friends, R.id.notice);
		assertEquals(NewFriendsMsgActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, badge.getVisibility());
		// Opening the requests clears both the badge and the static count.
		assertEquals(0, MainFragment.mNotice);

		// a count given before the page's view exists is shown once it does
		FriendsListFragment early = new FriendsListFragment();
		early.refreshNotice(2);
		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, early).commitNow();
		assertEquals("2", ((TextView) early.getView().findViewById(R.id.unread_msg_number)).getText().toString());
	}

	@Test
	public void groupChatWithTickedFriends() throws Exception {
		user("13615000031", "群友甲");
		user("13615000030", "群主", "13615000031");
		// Logged out, the friend list is empty when group-chat mode starts.
		MessageFragment message = openMessage(null);
		// with no friend list loaded, Cancel and Save used to crash
		menu(message, R.id.btnTop);
		tap(message, R.id.menu_cancel);
		menu(message, R.id.btnTop);
		tap(message, R.id.menu_save);
		waitForToast("没有选择任何好友");

		// Logging in on the already opened tab; the page switches below bring back the friends
		// page for this account.
		login("13615000030", "123456");
		tap(message, R.id.btn_one);
		tap(message, R.id.btn_two);
		menu(message, R.id.btnTop);
		// Group-chat mode, opened from the menu, shows a checkbox on each friend row; the row is
		// not clicked, only its box.
		row(list(page(FriendsListFragment.class)), "群友甲", false).findViewById(R.id.checkGroupChat).performClick();
		tap(message, R.id.menu_save);
		// The group is created in the background, so the test waits for the chat to be started for
		// a result.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent chat = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A chatType of 2 marks a group chat; the test then checks that the new group holds the
		// ticked friend.
		assertEquals(2, chat.getIntExtra("chatType", 0));
		assertTrue(EMGroupManager.getInstance().getGroup(chat.getStringExtra("groupId")).getMembers().contains("13615000031"));
	}

	/** Answers the camera, gallery or crop request last made; a picture is written where asked when one is given. */
	private Uri answer(boolean ok, Uri picked) throws Exception {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (ok && uri != null) {
			try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		shadowOf(activity).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				new Intent().setData(picked));
		return uri;
	}

	/** Native graphics decode the photo as a phone does. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void publishPromotionWithTypeBrandAndPhoto() throws Exception {
		MessageFragment message = openMessage("13800000004");
		tap(message, R.id.btn_four);
		ActivitiesListFragment promotions = page(ActivitiesListFragment.class);
		row(list(promotions), "奥迪五月购车节", false);
		// brand choices given up, then the screen left: their receivers used to stay and take later picks
		menu(message, R.id.btnBottom);
		PublicRequirementsFragment left = waitForFragment(PublicRequirementsFragment.class);
		TextView leftSelect = left.getView().findViewById(R.id.select);
		// The text before any pick; it is compared at the end to show that the abandoned screen
		// took none of the later picks.
		String unpicked = leftSelect.getText().toString();
		for (int i = 0; i < 2; i++) {
			tap(left, R.id.select);
			tap(waitForFragment(BrandTypeFragment.class), R.id.back);
		}
		tap(left, R.id.back);
		waitFor(() -> visible(PublicRequirementsFragment.class) == null);
		menu(message, R.id.btnBottom);
		PublicRequirementsFragment pub = waitForFragment(PublicRequirementsFragment.class);
		View progress = pub.getView().findViewById(R.id.progressContainer);
		tap(pub, R.id.btnRegister);
		waitForToast("标题或内容不能为空");
		EditText title = pub.getView().findViewById(R.id.mes_title);
		// A title of only spaces passes the app's own check (the next refusal is about the type),
		// but the server refuses it later.
		title.setText("   ");
		((EditText) pub.getView().findViewById(R.id.mes_content)).setText("到店有礼");
		tap(pub, R.id.btnRegister);
		waitForToast("请选择类型");

		// backing out of the brand list once used to lose the next pick
		tap(pub, R.id.select);
		tap(waitForFragment(BrandTypeFragment.class), R.id.carBrand);
		tap(waitForFragment(SelectReqBrandListFragment.class), R.id.back);
		tap(waitForFragment(BrandTypeFragment.class), R.id.carBrand);
		row(list(waitForFragment(SelectReqBrandListFragment.class)), "宝马", true);
		// The select field shows the type and the brand separated by four spaces.
		waitFor(() -> "购车    宝马".equals(((TextView) pub.getView().findViewById(R.id.select)).getText().toString()));
		assertEquals(unpicked, leftSelect.getText().toString());
		tap(pub, R.id.btnRegister);
		waitForToast("请选择图片");

		// a cancelled camera, then a cancelled crop, leave no photo chosen
		tap(pub, R.id.public_img);
		tapPopup(R.id.btnTop);
		// The camera is cancelled, so no crop request follows.
		answer(false, null);
		tap(pub, R.id.public_img);
		tapPopup(R.id.btnTop);
		// The camera succeeds and writes its shot, which starts a crop request that is then
		// cancelled.
		Uri shot = answer(true, null);
		answer(false, null);
		tap(pub, R.id.btnRegister);
		// With no photo chosen, the submit stops before the progress overlay is ever shown.
		assertEquals(View.GONE, progress.getVisibility());

		tap(pub, R.id.public_img);
		// The gallery returns the earlier camera file, then the crop succeeds and writes its
		// output.
		tapPopup(R.id.btnBottom);
		answer(true, shot);
		answer(true, null);
		// the server refuses a blank title: the overlay used to stay up
		tap(pub, R.id.btnRegister);
		// The overlay is up while the request runs and must come down when the server refuses.
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitForToast("发布需求失败");
		assertEquals(View.GONE, progress.getVisibility());

		title.setText("五月促销");
		tap(pub, R.id.btnRegister);
		waitForToast("发布成功");
		// The published promotion appears in the list held since the start of the test.
		row(list(promotions), "五月促销", false);
	}
}
