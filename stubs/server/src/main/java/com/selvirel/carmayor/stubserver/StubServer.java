/*
 * Stand-in for the app's backend (the "carmayor" servlets): a small HTTP server on the JDK's
 * com.sun.net.httpserver, answering the requests the services and views send with the
 * {status, msg, data} replies they parse. State lives in memory, seeded from stubserver/seed.json
 * (catalog, distributors, products, members, orders, bookings...). Verification codes are not sent
 * by SMS: they are logged and can be read with lastCode(phone).
 */
package com.selvirel.carmayor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 车市长后台的替身服务器
 */
public class StubServer {
	private static final String[] TYPES = {"batch", "insurancetype", "mantancetype"};
	private static final String[] TYPE_TEXT = {"汽车产品", "保险产品", "保养产品"};
	private final SimpleDateFormat mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Random mRandom = new Random();
	private HttpServer mServer;
	private String mBase;
	private JSONObject mCatalog;
	private List<JSONObject> mUsers, mCarTypes, mProducts, mParams, mPrices, mComments, mOrders, mBooks, mFriends, mReqpros;
	private final List<JSONObject> mCarts = new ArrayList<>(), mFeedbacks = new ArrayList<>();
	private final Map<String, String> mTokens = new HashMap<>(), mCodes = new HashMap<>();
	private final Map<String, JSONArray> mPays = new HashMap<>();
	private final Map<String, byte[]> mImages = new HashMap<>();
	/** ids of everything created at run time */
	private int mSeq = 1000;
	/** the request being handled (requests are handled one at a time) */
	private Map<String, String> mQ;
	private HttpExchange mEx;
	private JSONObject mMe;

	/**
	 * 启动服务器
	 *
	 * @param port 端口，0 为任一空闲端口；只绑定 127.0.0.1
	 */
	public static StubServer start(int port) {
		try {
			StubServer s = new StubServer();
			s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.mBase = "http://127.0.0.1:" + s.getPort() + "/carmayor/";
			s.load();
			s.mServer.createContext("/", s::handle);
			s.mServer.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return mBase;
	}

	/**
	 * 最后一次发给该手机号的验证码
	 */
	public synchronized String lastCode(String phone) {
		return mCodes.get(phone);
	}

	/**
	 * 收到的意见反馈
	 */
	public synchronized List<JSONObject> feedbacks() {
		return new ArrayList<>(mFeedbacks);
	}

	/**
	 * 该手机号用户提交的商家资料，没有则为 null
	 */
	public synchronized JSONObject shopOf(String phone) {
		JSONObject u = find(mUsers, "username", phone);
		return u == null ? null : u.optJSONObject("shop");
	}

	/**
	 * 某类产品（batch、insurancetype、mantancetype）的品牌目录，运行中可增删
	 */
	public synchronized JSONArray catalog(String type) {
		return mCatalog.optJSONArray(type);
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * 单独运行：--port N（默认 8080）
	 */
	public static void main(String[] args) {
		int port = 8080;
		for (int i = 0; i + 1 < args.length; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		System.out.println("Carmayor stub server at " + start(port).getBaseUrl());
	}

	private void load() throws IOException, JSONException {
		String text;
		try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json")) {
			text = new String(in.readAllBytes(), UTF_8);
		}
		text = text.replace("{site}", mBase).replace("{ym}", new SimpleDateFormat("yyyy-MM").format(new Date()));
		JSONObject seed = new JSONObject(text);
		mCatalog = seed.getJSONObject("catalog");
		mUsers = list(seed.optJSONArray("users"));
		mCarTypes = list(seed.optJSONArray("cartypes"));
		mProducts = list(seed.optJSONArray("products"));
		mParams = list(seed.optJSONArray("params"));
		mPrices = list(seed.optJSONArray("prices"));
		mComments = list(seed.optJSONArray("comments"));
		mOrders = list(seed.optJSONArray("orders"));
		mBooks = list(seed.optJSONArray("books"));
		mFriends = list(seed.optJSONArray("friends"));
		mReqpros = list(seed.optJSONArray("reqpros"));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "application/json;charset=utf-8";
		int code = 200;
		try {
			mEx = ex;
			mQ = query(ex.getRequestURI().getRawQuery());
			mMe = null;
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/carmayor/img/")) {
				body = png(name.hashCode() | 0x404040);
				type = "image/png";
			} else if (path.startsWith("/carmayor/upload/") && mImages.containsKey(name.replace(".png", ""))) {
				body = mImages.get(name.replace(".png", ""));
				type = "image/png";
			} else if (path.equals("/carmayor/aboutus/carmayor.html")) {
				body = html("车市长服务协议", "<h1>车市长服务协议</h1><p>欢迎使用车市长。注册即表示您同意遵守本协议。</p>"
						+ "<p>用户应提供真实的手机号码及资料，并妥善保管账号和密码。</p>"
						+ "<p>经销商发布的商品价格以到店为准，交易双方应诚信交易。</p>");
				type = "text/html;charset=utf-8";
			} else if (path.endsWith("/common/html/Requirement.hoyip")) {
				JSONObject r = find(mReqpros, "id", p("id"));
				body = r == null ? html("车市长", "<p>内容不存在</p>") : html(r.optString("title"), "<h1>" + esc(r.optString("title"))
						+ "</h1><p>" + esc(user(r.opt("userid")).optString("nickname")) + " " + r.optString("createtime") + "</p><img src=\""
						+ r.optString("iurl") + "\"/><p>" + esc(r.optString("content")) + "</p>");
				type = "text/html;charset=utf-8";
			} else if (path.startsWith("/carmayor/") && path.endsWith(".hoyip")) {
				body = api(path, p("behavior")).toString().getBytes(UTF_8);
			} else {
				code = 404;
				body = res(-997, "接口不存在", null).toString().getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = ("{\"status\":0,\"msg\":\"服务器错误\",\"data\":\"\"}").getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * 接口：按 behavior 分发
	 */
	private JSONObject api(String path, String behavior) throws Exception {
		switch (behavior) {
		case "loging": {
			JSONObject u = find(mUsers, "username", p("username"));
			if (u == null || p("username").isEmpty() || !u.optString("password").equals(p("password"))) {
				return res(-1, "用户名或密码错误", null);
			}
			return res(1, "登录成功", session(u));
		}
		case "thirdLogin": {
			JSONObject u = p("openid").isEmpty() ? null : find(mUsers, "openid", p("openid"));
			if (u == null) {
				return res(-1, "该账号尚未注册", null);
			}
			JSONObject d = session(u);
			d.put("usertype", String.valueOf(u.optInt("usertype")));
			d.put("isbindwithphone", u.optString("username").isEmpty() ? "0" : "1");
			d.put("username", u.optString("username"));
			d.put("password", u.optString("password"));
			return res(1, "登录成功", d);
		}
		case "thirdReg": {
			if (p("openid").isEmpty() || find(mUsers, "openid", p("openid")) != null) {
				return res(-4, "该账号已注册", null);
			}
			addUser(o("openid", p("openid"), "username", "", "password", "", "nickname", p("nickname"),
					"requirementtype", pi("requirementtype", 3), "brandid", p("reqbrandid")));
			return res(1, "注册成功", null);
		}
		case "getregistercode": {
			String phone = p("username");
			boolean registered = find(mUsers, "username", phone) != null;
			if (!phone.matches("1\\d{10}")) {
				return res(-1, "手机号码格式不正确", null);
			} else if ("1".equals(p("valicodetype")) && registered) {
				return res(-1, "该手机号已注册", null);
			} else if ("2".equals(p("valicodetype")) && !registered) {
				return res(-1, "该手机号尚未注册", null);
			}
			issueCode(phone);
			return res(1, "验证码已发送，请注意查收", null);
		}
		case "clientreg": {
			String phone = p("username");
			if (!phone.matches("1\\d{10}")) {
				return res(-1, "手机号码格式不正确", null);
			} else if (find(mUsers, "username", phone) != null) {
				return res(-1, "该手机号已注册", null);
			} else if (!p("verifycode").equals(mCodes.get(phone))) {
				return res(-1, "验证码错误", null);
			} else if (p("nickname").isEmpty() || p("password").length() < 6) {
				return res(-1, "昵称不能为空，密码至少6位", null);
			}
			addUser(o("username", phone, "password", p("password"), "nickname", p("nickname"),
					"requirementtype", pi("requirementtype", 3), "brandid", p("brandid")));
			return res(1, "注册成功", null);
		}
		case "retrievepwd": {
			JSONObject u = find(mUsers, "username", p("username"));
			if (u == null || p("username").isEmpty()) {
				return res(-1, "该手机号尚未注册", null);
			} else if (!p("verifycode").equals(mCodes.get(p("username")))) {
				return res(-1, "验证码错误", null);
			} else if (p("password").length() < 6) {
				return res(-1, "密码至少6位", null);
			}
			u.put("password", p("password"));
			return res(1, "密码已重置，请重新登录", null);
		}
		case "getmerchantlist": {
			int t = pi("producttype", -1);
			if (t < 0 || t > 2) {
				return res(-997, "参数错误", null);
			}
			JSONArray a = new JSONArray();
			for (JSONObject r : page(list(mCatalog.optJSONArray(TYPES[t])), "id")) {
				a.put(o(TYPES[t] + "id", r.opt("id"), TYPES[t] + "name", r.opt("name"), t == 0 ? "iurl" : TYPES[t] + "iurl", r.opt("iurl")));
			}
			return res(1, "", a);
		}
		case "nearmerfrilist":
			if (path.endsWith("/other/Home.hoyip")) {
				return near(pd("latitude"), pd("longtitude"));
			}
			break;
		default:
			break;
		}
		String token = mTokens.get(p("userid"));
		if (token == null || !token.equals(p("tokenid"))) {
			return res(-991, token == null ? "请先登录" : "您的账号在另一终端登录，请重新登陆", null);
		}
		mMe = user(p("userid"));
		String me = mMe.optString("id");
		switch (behavior) {
		case "logout":
			mTokens.remove(me);
			return res(1, "已退出登录", null);
		case "alterpwd":
			if (!mMe.optString("password").equals(p("oldpassword"))) {
				return res(-1, "原密码错误", null);
			} else if (p("newpassword").length() < 6) {
				return res(-1, "新密码至少6位", null);
			}
			mMe.put("password", p("newpassword"));
			return res(1, "密码修改成功", null);
		case "upfeedback":
			if (p("feedbackcontent").trim().isEmpty()) {
				return res(-1, "反馈内容不能为空", null);
			}
			mFeedbacks.add(o("userid", me, "content", p("feedbackcontent"), "createtime", now()));
			return res(1, "感谢您的反馈", null);
		case "modifynickname":
			if (p("nickname").trim().isEmpty()) {
				return res(-1, "昵称不能为空", null);
			}
			mMe.put("nickname", p("nickname"));
			return res(1, "昵称修改成功", null);
		case "getinfo": {
			JSONObject u = find(mUsers, "username", p("username"));
			return u == null ? res(-1, "用户不存在", null) : res(1, "", o("avator", u.optString("avator"), "nickname", u.optString("nickname")));
		}
		case "getCarmayor": {
			JSONObject d = user(p("distributorid"));
			JSONObject c = d == null ? null : carmayor(d.optString("city"));
			if (c == null) {
				return res(-1, "该地区暂无车市长", null);
			}
			return res(1, "", o("caruserid", c.optString("id"), "caravator", c.optString("avator"),
					"carusername", c.optString("username"), "carnickname", c.optString("nickname")));
		}
		case "ischat": {
			JSONObject u = user(p("memberid"));
			if (u == null || u == mMe || u.optString("username").isEmpty()) {
				return res(-1, "暂时无法与该会员聊天", null);
			}
			return res(1, "", null);
		}
		case "uploadimage": {
			JSONArray a = new JSONArray();
			for (byte[] file : files()) {
				String id = String.valueOf(++mSeq);
				mImages.put(id, file);
				a.put(o("id", Integer.parseInt(id), "url", mBase + "upload/" + id + ".png"));
			}
			return a.length() == 0 ? res(-1, "没有收到图片", null) : res(1, "上传成功", a);
		}
		case "nearmerfrilist":
			return near(mMe.optDouble("lat", 0), mMe.optDouble("lon", 0));
		case "nearmeminfo": {
			JSONObject u = user(p("memberid"));
			if (u == null) {
				return res(-1, "该会员不存在", null);
			}
			JSONObject brand = catalogItem(u);
			return res(1, "", o("username", u.optString("username"), "avator", u.optString("avator"),
					"requirementtype", u.optInt("requirementtype", 3), "requirementbatch", brand == null ? "" : brand.optString("name"),
					"nickname", u.optString("nickname"), "isfriend", friend(me, u.optString("id")) == null ? "0" : "1",
					"bgurl", u.optString("bgurl", mBase + "img/bg.png"), "city", u.optString("city")));
		}
		case "getfriendlist": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject f : where(mFriends, "userid", me)) {
				JSONObject u = user(f.opt("friendid"));
				if (u != null && (u.optString("nickname").contains(p("keyword")) || u.optString("username").contains(p("keyword")))) {
					l.add(o("maillistid", f.opt("id"), "friendid", u.optString("id"), "nickname",
							u.optString("nickname"), "avator", u.optString("avator"), "username", u.optString("username")));
				}
			}
			return res(1, "", new JSONArray(page(l, "maillistid")));
		}
		case "addfriend": {
			JSONObject u = find(mUsers, "username", p("friendname"));
			if (u == null || p("friendname").isEmpty() || u == mMe) {
				return res(-1, "用户不存在", null);
			} else if (friend(me, u.optString("id")) != null) {
				return res(-1, "你们已经是好友了", null);
			}
			mFriends.add(o("id", ++mSeq, "userid", me, "friendid", u.optString("id")));
			mFriends.add(o("id", ++mSeq, "userid", u.optString("id"), "friendid", me));
			return res(1, "添加好友成功", null);
		}
		case "delfriend": {
			JSONObject f = friend(me, p("friendid"));
			if (f == null) {
				return res(-1, "该用户不是您的好友", null);
			}
			mFriends.remove(f);
			mFriends.remove(friend(p("friendid"), me));
			return res(1, "删除好友成功", null);
		}
		case "showreqpro": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject r : where(mReqpros, "listtype", p("listtype"))) {
				JSONObject u = user(r.opt("userid"));
				l.add(0, o("reqproid", r.opt("id"), "createtime", r.opt("createtime"), "sharetimes", r.opt("sharetimes"),
						"iurl", r.opt("iurl"), "title", r.opt("title"), "content", r.opt("content"), "userid", u.optString("id"),
						"nickname", u.optString("nickname"), "avator", u.optString("avator"), "username", u.optString("username")));
			}
			return res(1, "", new JSONArray(page(l, "reqproid")));
		}
		case "textreqpro":
			if (p("title").trim().isEmpty()) {
				return res(-1, "标题不能为空", null);
			}
			mReqpros.add(o("id", ++mSeq, "userid", me, "title", p("title"), "content", p("content"), "iurl", p("iurl"),
					"brandid", p("brandid"), "requirementtype", pi("requirementtype", 0),
					"listtype", mMe.optInt("usertype") == 1 ? 0 : 1, "createtime", now(), "sharetimes", 0));
			return res(1, "发布成功", null);
		case "prolist": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject r : where(mProducts, "distributorid", p("distributorid"))) {
				if ("0".equals(p("cartypeid")) || r.optString("cartypeid").equals(p("cartypeid"))) {
					l.add(r);
				}
			}
			JSONArray a = new JSONArray();
			for (JSONObject r : page(l, "id")) {
				a.put(o("productid", r.opt("id"), "productname", r.opt("name"), "intention", r.opt("intention"),
						"image", firstImage(r), "deparam", deparams(r.opt("id"))));
			}
			return res(1, "", a);
		}
		case "getCarType": {
			JSONArray a = new JSONArray();
			for (JSONObject r : where(mCarTypes, "distributorid", p("distributorid"))) {
				a.put(o("cartypeid", r.opt("id"), "cartypename", r.opt("name")));
			}
			return res(1, "", a);
		}
		case "productdetail": {
			JSONObject r = find(mProducts, "id", p("productid"));
			if (r == null) {
				return res(-1, "商品不存在", null);
			}
			JSONObject d = user(r.opt("distributorid"));
			return res(1, "", o("image", r.optJSONArray("images"), "username", d.optString("username"), "nickname",
					d.optString("nickname"), "productname", r.opt("name"), "intention", r.opt("intention")));
		}
		case "productprice": {
			String month = String.format("%s-%02d-", p("year"), pi("month", 0));
			JSONArray a = new JSONArray();
			for (JSONObject r : where(mPrices, "productid", p("productid"))) {
				if (r.optString("date").startsWith(month)) {
					a.put(o("date", r.opt("date"), "price", r.opt("price")));
				}
			}
			return res(1, "", a);
		}
		case "productparams": {
			JSONArray a = new JSONArray();
			for (JSONObject r : page(where(mParams, "productid", p("productid")), "id")) {
				a.put(o("deparamid", r.opt("id"), "deparamname", r.opt("name"), "deparamvalue", r.opt("value")));
			}
			return res(1, "", a);
		}
		case "productcomment": {
			JSONArray a = new JSONArray();
			for (JSONObject r : page(where(mComments, "productid", p("productid")), "id")) {
				JSONObject u = user(r.opt("userid"));
				a.put(o("productcommentid", r.opt("id"), "createtime", r.opt("createtime"), "content", r.opt("content"),
						"nickname", u.optString("nickname"), "avator", u.optString("avator")));
			}
			return res(1, "", a);
		}
		case "addtoshopcar": {
			JSONObject r = find(mProducts, "id", p("productid"));
			if (r == null) {
				return res(-1, "商品不存在", null);
			}
			for (JSONObject c : where(mCarts, "userid", me)) {
				if (c.optString("productid").equals(r.optString("id"))) {
					c.put("amount", c.optInt("amount") + 1);
					return res(1, "已加入购物车", null);
				}
			}
			mCarts.add(o("userid", me, "distributorid", r.optString("distributorid"), "productid", r.optString("id"),
					"intention", p("intention").isEmpty() ? r.opt("intention") : p("intention"), "amount", 1));
			return res(1, "已加入购物车", null);
		}
		case "turntoshopcar": {
			Map<String, JSONArray> groups = new LinkedHashMap<>();
			for (JSONObject c : where(mCarts, "userid", me)) {
				JSONObject r = find(mProducts, "id", c.opt("productid"));
				groups.computeIfAbsent(c.optString("distributorid"), k -> new JSONArray()).put(o("productid", r.opt("id"),
						"productname", r.opt("name"), "intention", c.opt("intention"), "image", firstImage(r),
						"deparam", deparams(r.opt("id")), "amount", c.opt("amount")));
			}
			JSONArray a = new JSONArray();
			for (Map.Entry<String, JSONArray> g : groups.entrySet()) {
				a.put(o("distributorid", g.getKey(), "distributorname", shop(user(g.getKey())).optString("distributorname"),
						"product", g.getValue()));
			}
			return res(1, "", a);
		}
		case "generateorder": {
			JSONArray blocks = new JSONArray(p("orderjson"));
			JSONArray ids = new JSONArray();
			for (int i = 0; i < blocks.length(); i++) {
				JSONObject b = blocks.getJSONObject(i);
				String num = new SimpleDateFormat("yyyyMMdd").format(new Date()) + (++mSeq);
				JSONArray items = b.getJSONArray("product");
				for (int j = 0; j < items.length(); j++) {
					JSONObject r = find(mProducts, "id", items.getJSONObject(j).optString("productid"));
					if (r == null || !r.optString("distributorid").equals(b.optString("distributorid"))) {
						return res(-1, "商品不存在", null);
					}
					JSONObject item = o("id", ++mSeq, "ordernum", num, "userid", me, "distributorid", r.optString("distributorid"),
							"productid", r.optString("id"), "amount", items.getJSONObject(j).optString("amount", "1"),
							"intention", items.getJSONObject(j).optString("intention", r.optString("intention")),
							"state", 0, "alipay", "", "createtime", now());
					mOrders.add(item);
					ids.put(item.optString("id"));
				}
			}
			return ids.length() == 0 ? res(-1, "订单为空", null) : res(1, "订单已生成", ids);
		}
		case "alipayrequest": {
			JSONArray ids = new JSONArray(p("ordersid"));
			JSONArray pay = new JSONArray();
			double total = 0;
			for (int i = 0; i < ids.length(); i++) {
				JSONObject item = find(mOrders, "id", ids.optString(i));
				if (item != null && item.optString("userid").equals(me) && item.optInt("state") == 0) {
					pay.put(item.optString("id"));
					total += price(item);
				}
			}
			if (pay.length() == 0) {
				return res(-1, "没有待支付的订单", null);
			}
			String trade = "CM" + (++mSeq);
			mPays.put(trade, pay);
			return res(1, "", String.format("partner=\"carmayor\"&seller_id=\"carmayor\"&out_trade_no=\"%s\"&subject=\"车市长订单\""
					+ "&body=\"车市长订单\"&total_fee=\"%.2f\"&notify_url=\"%s\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
					+ "&_input_charset=\"utf-8\"", trade, total, mBase + "common/alipay/AlipayRequest.hoyip"));
		}
		case "paysuccess": {
			JSONArray pay = mPays.remove(p("out_trade_no"));
			if (pay == null) {
				return res(-1, "订单不存在", null);
			}
			for (int i = 0; i < pay.length(); i++) {
				JSONObject item = find(mOrders, "id", pay.optString(i));
				item.put("state", 1);
				item.put("alipay", p("trade_no"));
			}
			return res(1, "支付成功", null);
		}
		case "getorderlist": {
			int s = pi("statetype", 0);
			Map<String, JSONArray> groups = new LinkedHashMap<>();
			for (int i = mOrders.size() - 1; i >= 0; i--) {
				JSONObject item = mOrders.get(i);
				int state = item.optInt("state");
				if (visible(item) && (s == 0 ? state == 0 : s == 1 ? state >= 1 && state <= 3 : state >= 4)) {
					groups.computeIfAbsent(item.optString("ordernum"), k -> new JSONArray()).put(orderProduct(item));
				}
			}
			List<JSONObject> l = new ArrayList<>();
			for (Map.Entry<String, JSONArray> g : groups.entrySet()) {
				JSONObject item = find(mOrders, "ordernum", g.getKey());
				l.add(o("ordernum", g.getKey(), "distributorid", item.optString("distributorid"),
						"distributorname", shop(user(item.opt("distributorid"))).optString("distributorname"), "product", g.getValue()));
			}
			return res(1, "", new JSONArray(page(l, "ordernum")));
		}
		case "getorderdetail": {
			JSONObject item = find(mOrders, "id", p("orderid"));
			if (item == null || !visible(item)) {
				return res(-1, "订单不存在", null);
			}
			JSONObject c = user(item.opt("userid"));
			// one block per distributor of the order number
			Map<String, JSONArray> products = new LinkedHashMap<>();
			double total = 0;
			for (JSONObject r : where(mOrders, "ordernum", item.optString("ordernum"))) {
				products.computeIfAbsent(r.optString("distributorid"), k -> new JSONArray()).put(orderProduct(r));
				total += price(r);
			}
			JSONArray blocks = new JSONArray();
			for (Map.Entry<String, JSONArray> g : products.entrySet()) {
				JSONObject d = user(g.getKey());
				blocks.put(o("distributorname", shop(d).optString("distributorname"), "distributorid", d.optString("id"),
						"distriusername", d.optString("username"), "address", shop(d).optString("address"),
						"disnickname", d.optString("nickname"), "product", g.getValue()));
			}
			return res(1, "", o("amounts", String.format("%.2f", total), "orderalipay", item.optString("alipay"),
					"paystate", item.optInt("state") == 0 ? "未支付" : "已支付", "nickname", c.optString("nickname"),
					"username", c.optString("username"), "avator", c.optString("avator"), "productlist", blocks));
		}
		case "confirmbook": {
			JSONObject item = find(mOrders, "id", p("orderid"));
			if (item == null || !visible(item) || item.optInt("state") != 2) {
				return res(-1, "该订单无法确认预约", null);
			}
			item.put("state", 3);
			return res(1, "预约已确认", null);
		}
		case "cancelbook": {
			JSONObject b = find(mBooks, "id", p("bookid"));
			JSONObject item = b == null ? null : find(mOrders, "id", b.opt("orderid"));
			if (item == null || !visible(item) || item.optInt("state") < 2 || item.optInt("state") > 3) {
				return res(-1, "该预约无法取消", null);
			} else if (item.optInt("state") == 3) {
				return res(-2, "预约已确认，无法取消", null);
			}
			mBooks.remove(b);
			item.put("state", 1);
			return res(1, "预约已取消", null);
		}
		case "tradestate": {
			JSONObject item = find(mOrders, "id", p("orderid"));
			if (item == null || !visible(item) || item.optInt("state") != 3) {
				return res(-1, "该订单无法完成交易", null);
			} else if ("1".equals(p("type"))) {
				// the failure is recorded; the app shows -1 as "团购失败"
				item.put("state", 5);
				return res(-1, "团购失败", null);
			} else if (!mMe.optString("password").equals(p("password"))) {
				return res(-2, "密码错误", null);
			}
			item.put("state", 4);
			return res(1, "交易成功", null);
		}
		case "getbooklist": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject b : mBooks) {
				JSONObject item = find(mOrders, "id", b.opt("orderid"));
				int state = item.optInt("state");
				int tab = state == 2 ? 0 : state == 3 ? 1 : state == 4 ? 2 : state >= 5 ? 3 : -1;
				if (visible(item) && tab == pi("statetype", 0)) {
					JSONObject r = find(mProducts, "id", item.opt("productid"));
					l.add(0, o("bookid", b.opt("id"), "booktime", b.opt("booktime"), "distributorid", item.optString("distributorid"),
							"distributorname", shop(user(item.opt("distributorid"))).optString("distributorname"),
							"orderid", item.optString("id"), "state", state, "image", firstImage(r), "intention", item.opt("intention"),
							"productid", r.optString("id"), "productname", r.opt("name"), "deparam", deparams(r.opt("id"))));
				}
			}
			return res(1, "", new JSONArray(page(l, "bookid")));
		}
		case "getbookdetail": {
			JSONObject b = find(mBooks, "id", p("bookid"));
			JSONObject item = b == null ? null : find(mOrders, "id", b.opt("orderid"));
			if (item == null || !visible(item)) {
				return res(-1, "预约不存在", null);
			}
			JSONObject c = user(item.opt("userid")), d = user(item.opt("distributorid"));
			JSONObject r = find(mProducts, "id", item.opt("productid"));
			return res(1, "", o("username", c.optString("username"), "nickname", c.optString("nickname"),
					"avator", c.optString("avator"), "distriusername", d.optString("username"), "address", shop(d).optString("address"),
					"disnickname", d.optString("nickname"), "intention", item.opt("intention"), "productname", r.opt("name"),
					"imageurl", r.optJSONArray("images"), "booktime", b.opt("booktime")));
		}
		case "uplocainfo":
			mMe.put("lat", Double.parseDouble(p("latitude")));
			mMe.put("lon", Double.parseDouble(p("longtitude")));
			mMe.put("address", p("address"));
			return res(1, "", null);
		case "upcity":
			if (p("city").isEmpty()) {
				return res(-997, "参数错误", null);
			} else if (carmayor(p("city")) == null) {
				return res(-2, "该城市暂无车市长", null);
			}
			mMe.put("city", p("city"));
			return res(1, "城市设置成功", null);
		case "downcity":
			return mMe.optString("city").isEmpty() ? res(-1, "请选择您所在的城市", null) : res(1, "", mMe.optString("city"));
		case "merchantbaseinfo": {
			JSONObject d = user(p("distributorid"));
			JSONObject shop = d == null ? null : d.optJSONObject("shop");
			if (shop == null) {
				return res(-1, "商家信息不存在", null);
			}
			return res(1, "", o("username", d.optString("username"), "nickname", d.optString("nickname"), "phone", shop.opt("phone"),
					"distributorname", shop.opt("distributorname"), "shopdistrict", shop.opt("shopdistrict"),
					"address", shop.opt("address"), "latitude", d.optDouble("lat", 0), "longtitude", d.optDouble("lon", 0),
					"shopimageurl", shop.optJSONArray("images").optString(0)));
		}
		case "merimgrange": {
			JSONObject shop = shop(user(p("distributorid")));
			JSONArray a = new JSONArray();
			for (int t = 0; t < 3; t++) {
				JSONArray ids = shop.optJSONObject("range") == null ? null : shop.optJSONObject("range").optJSONArray(TYPES[t]);
				JSONArray range = new JSONArray();
				for (int i = 0; ids != null && i < ids.length(); i++) {
					JSONObject r = find(list(mCatalog.optJSONArray(TYPES[t])), "id", ids.opt(i));
					if (r != null) {
						range.put(o("brandname", r.opt("name"), "iurl", r.opt("iurl")));
					}
				}
				if (range.length() > 0) {
					a.put(o("type", TYPE_TEXT[t], "operaterange", range));
				}
			}
			return res(1, "", a);
		}
		case "finishmerreg": {
			JSONArray ids = array(mQ.containsKey("shopimageurl") ? p("shopimageurl") : p("shopidageurl"));
			JSONArray images = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				if (mImages.containsKey(ids.optString(i))) {
					images.put(mBase + "upload/" + ids.optString(i) + ".png");
				}
			}
			if (p("distributorname").isEmpty() || images.length() == 0) {
				return res(-1, "请填写店铺名称并上传店铺图片", null);
			}
			JSONObject range;
			try {
				range = new JSONObject(p("operatrange"));
			} catch (JSONException e) {
				range = new JSONObject();
			}
			mMe.put("shop", o("distributorname", p("distributorname"), "names", p("names"), "phone", p("phone"),
					"shopdistrict", p("shopdistrict"), "address", p("address"), "descripts", p("descripts"), "range", range,
					"images", images, "logo", images.optString(0), "review", 0, "license",
					mImages.containsKey(p("licenseiurl")) ? mBase + "upload/" + p("licenseiurl") + ".png" : ""));
			return res(1, "已提交，正在等待审核", null);
		}
		case "verifymerreg": {
			JSONObject shop = mMe.optJSONObject("shop");
			if (shop == null) {
				return res(-2, "您还未提交商家资料", null);
			}
			int review = shop.optInt("review");
			return review == 1 ? res(1, "审核已通过", null) : review == 0 ? res(-1, "资料正在审核中", null) : res(-3, "审核未通过", null);
		}
		case "getBindCode": {
			JSONObject u = find(mUsers, "username", p("username"));
			if (!p("username").matches("1\\d{10}")) {
				return res(-1, "手机号码格式不正确", null);
			} else if (u != null && u != mMe) {
				return res(-4, "该手机号已被绑定", null);
			}
			issueCode(p("username"));
			return res(1, "验证码已发送", null);
		}
		case "bindWithPhone": {
			JSONObject u = find(mUsers, "username", p("username"));
			if (p("username").isEmpty() || !p("valicode").equals(mCodes.get(p("username")))) {
				return res(-1, "验证码错误", null);
			} else if (u != null && u != mMe) {
				return res(-2, "该手机号已被绑定", null);
			} else if (p("password").length() < 6) {
				return res(-3, "密码至少6位", null);
			}
			mMe.put("username", p("username"));
			mMe.put("password", p("password"));
			return res(1, "绑定成功", null);
		}
		default:
			return res(-997, "接口不存在", null);
		}
	}

	/**
	 * 附近的经销商(listtype 0)或会员(listtype 1)，按与 (lat, lon) 的距离排序
	 */
	private JSONObject near(double lat, double lon) throws JSONException {
		int listtype = pi("listtype", -1), reqtype = pi("reqtype", 0);
		if (listtype != 0 && listtype != 1) {
			return res(-1, "参数错误", null);
		}
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : mUsers) {
			int t = u.optInt("usertype");
			if (u.has("lat") && u != mMe && (listtype == 0 ? (t == 2 || t == 4) && shop(u).optInt("review") == 1
					: t == 1 && (reqtype == 0 || u.optInt("requirementtype", 3) == reqtype - 1))) {
				l.add(u);
			}
		}
		double cos = Math.cos(Math.toRadians(lat));
		l.sort(Comparator.comparingDouble(u -> Math.pow((u.optDouble("lon") - lon) * cos, 2) + Math.pow(u.optDouble("lat") - lat, 2)));
		JSONArray a = new JSONArray();
		for (JSONObject u : page(l, "id")) {
			if (listtype == 0) {
				JSONObject shop = shop(u);
				StringBuilder brands = new StringBuilder();
				JSONArray ids = shop.optJSONObject("range") == null ? null : shop.optJSONObject("range").optJSONArray("batch");
				for (int i = 0; ids != null && i < ids.length(); i++) {
					JSONObject b = find(list(mCatalog.optJSONArray("batch")), "id", ids.opt(i));
					brands.append(brands.length() > 0 ? "/" : "").append(b == null ? "" : b.optString("name"));
				}
				String role = u.optInt("usertype") == 4 ? "1" : "0";
				a.put(o("distributorid", u.optString("id"), "distributorurl", shop.opt("logo"), "distributorname",
						shop.opt("distributorname"), "longtitude", u.opt("lon"), "latitude", u.opt("lat"),
						"distributorlocurl", mBase + "img/pin" + role + ".png", "brandname", brands.toString(), "disrole", role));
			} else {
				JSONObject brand = catalogItem(u);
				a.put(o("memberid", u.optString("id"), "avator", u.optString("avator"), "nickname", u.optString("nickname"),
						"reqbatch", brand == null ? "" : brand.opt("name"), "brandname", brand == null ? "" : brand.opt("name"),
						"longtitude", u.opt("lon"), "latitude", u.opt("lat"), "brandurl", brand == null ? "" : brand.opt("iurl")));
			}
		}
		return res(1, "", a);
	}

	/**
	 * 登录：发新令牌（旧令牌随即失效），返回登录数据
	 */
	private JSONObject session(JSONObject u) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(u.optString("id"), token);
		JSONObject c = carmayor(u.optString("city"));
		return o("userid", u.optString("id"), "tokenid", token, "avator", u.optString("avator"), "nickname", u.optString("nickname"),
				"usertype", u.optInt("usertype"), "caruserid", c == null ? "" : c.optString("id"),
				"caravator", c == null ? "" : c.optString("avator"), "carnickname", c == null ? "" : c.optString("nickname"),
				"carusername", c == null ? "" : c.optString("username"));
	}

	private void addUser(JSONObject u) throws JSONException {
		u.put("id", ++mSeq);
		u.put("usertype", 1);
		u.put("city", "");
		u.put("avator", mBase + "img/avatar.png");
		mUsers.add(u);
	}

	private void issueCode(String phone) {
		String code = String.format("%06d", mRandom.nextInt(1000000));
		mCodes.put(phone, code);
		System.out.println("[StubServer] verification code for " + phone + ": " + code);
	}

	private JSONObject carmayor(String city) {
		for (JSONObject u : mUsers) {
			if (u.optInt("usertype") == 3 && !city.isEmpty() && city.equals(u.optString("city"))) {
				return u;
			}
		}
		return null;
	}

	/** 会员需求对应的品牌/险种/保养项目 */
	private JSONObject catalogItem(JSONObject u) {
		int t = u.optInt("requirementtype", 3);
		return t < 0 || t > 2 ? null : find(list(mCatalog.optJSONArray(TYPES[t])), "id", u.opt("brandid"));
	}

	private JSONObject friend(String userid, String friendid) {
		for (JSONObject f : where(mFriends, "userid", userid)) {
			if (f.optString("friendid").equals(friendid)) {
				return f;
			}
		}
		return null;
	}

	/** 下单人、经销商及其城市的车市长可以查看订单 */
	private boolean visible(JSONObject item) {
		String me = mMe.optString("id");
		JSONObject c = carmayor(user(item.opt("distributorid")).optString("city"));
		return me.equals(item.optString("userid")) || me.equals(item.optString("distributorid")) || c == mMe;
	}

	private JSONObject orderProduct(JSONObject item) throws JSONException {
		JSONObject r = find(mProducts, "id", item.opt("productid"));
		JSONObject b = find(mBooks, "orderid", item.opt("id"));
		return o("productid", r.optString("id"), "productname", r.opt("name"), "intention", item.opt("intention"),
				"image", firstImage(r), "deparam", deparams(r.opt("id")), "amount", item.opt("amount"), "state", item.optInt("state"),
				"orderid", item.optString("id"), "producttype", 0, "booktime", b == null ? "" : b.opt("booktime"));
	}

	private static double price(JSONObject item) {
		return Double.parseDouble(item.optString("amount", "1")) * Double.parseDouble(item.optString("intention", "0"));
	}

	private JSONArray deparams(Object productid) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject r : where(mParams, "productid", productid)) {
			a.put(o("deparamname", r.opt("name"), "deparamvalue", r.opt("value")));
		}
		return a;
	}

	private static String firstImage(JSONObject product) {
		JSONArray a = product.optJSONArray("images");
		return a == null ? "" : a.optString(0);
	}

	private static JSONObject shop(JSONObject u) {
		JSONObject s = u == null ? null : u.optJSONObject("shop");
		return s == null ? new JSONObject() : s;
	}

	private JSONObject user(Object id) {
		return find(mUsers, "id", id);
	}

	/**
	 * 分页：startid 为 0 时从头取；否则取 startid 那一项之后的 |offset| 项
	 */
	private List<JSONObject> page(List<JSONObject> l, String key) {
		String start = p("startid");
		int n = Math.abs(pi("offset", 10)), from = 0;
		if (!start.isEmpty() && !"0".equals(start)) {
			from = l.size();
			for (int i = 0; i < l.size(); i++) {
				if (l.get(i).optString(key).equals(start)) {
					from = i + 1;
					break;
				}
			}
		}
		return l.subList(Math.min(from, l.size()), Math.min(from + n, l.size()));
	}

	private static JSONObject find(List<JSONObject> l, String key, Object value) {
		for (JSONObject r : l) {
			if (r.optString(key).equals(String.valueOf(value))) {
				return r;
			}
		}
		return null;
	}

	private static List<JSONObject> where(List<JSONObject> l, String key, Object value) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject r : l) {
			if (r.optString(key).equals(String.valueOf(value))) {
				out.add(r);
			}
		}
		return out;
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	private static JSONArray array(String text) {
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static JSONObject res(int status, String msg, Object data) throws JSONException {
		return o("status", status, "msg", msg, "data", data == null ? "" : data);
	}

	private String p(String key) {
		String v = mQ.get(key);
		return v == null ? "" : v;
	}

	private int pi(String key, int def) {
		try {
			return Integer.parseInt(p(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private double pd(String key) {
		try {
			return Double.parseDouble(p(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String now() {
		return mTime.format(new Date());
	}

	/**
	 * 解析查询串；非 ASCII 的原始字节按 UTF-8 读，%xx 与 + 解码
	 */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : new String(raw.getBytes(ISO_8859_1), UTF_8).split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			try {
				v = URLDecoder.decode(v, UTF_8);
			} catch (IllegalArgumentException e) {
				// not encoded: keep it as sent
			}
			q.put(k, v);
		}
		return q;
	}

	/**
	 * multipart/form-data 请求体中带文件名的各部分，按顺序
	 */
	private List<byte[]> files() throws IOException {
		List<byte[]> l = new ArrayList<>();
		String type = mEx.getRequestHeaders().getFirst("Content-Type");
		String body = new String(mEx.getRequestBody().readAllBytes(), ISO_8859_1);
		if (type == null || !type.contains("boundary=")) {
			return l;
		}
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h > 0 && part.substring(0, h).contains("filename=")) {
				String content = part.substring(h + 4);
				l.add((content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content).getBytes(ISO_8859_1));
			}
		}
		return l;
	}

	private static byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>").getBytes(UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 一张纯色的 48x48 PNG
	 */
	private static byte[] png(int rgb) throws IOException {
		int w = 48;
		byte[] raw = new byte[w * (1 + w * 3)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + w * 3);
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(ISO_8859_1));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
