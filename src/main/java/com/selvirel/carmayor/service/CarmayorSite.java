/*
 * Holds the server base address, every endpoint URL built from it, and one shared HTTP client used
 * to call those endpoints. Callers reach the single instance through getInstance, which builds a
 * client with a thread-safe connection manager for http and https and with connect and read
 * timeouts taken from TimeOut. generateRequestUrl appends URL-encoded key/value pairs to an
 * endpoint for GET calls. httpRequest and httpPost send text requests and return the body decoded
 * as UTF-8, while httpRequestToByte fetches binary content of an expected type. dispose shuts the
 * connection manager down and clears the instance, so the next getInstance call builds a fresh
 * client.
 */
package com.selvirel.carmayor.service;

import android.net.Uri;

import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 服务端接口地址及HTTP访问
 * 
 */
public class CarmayorSite {
	/**
	 * Created lazily by getInstance and set back to null by dispose, which lets a later
	 * getInstance call start over with a new client.
	 */
	private static CarmayorSite instance;
	/**
	 * Owned by this instance and set to null by dispose; a new client only comes from a new
	 * instance that getInstance builds.
	 */
	private DefaultHttpClient mHttpClient;
	/**
	 * Base for every endpoint below: the system property carmayor.site is used when set, otherwise
	 * the default shown. It must end with "/" because each path is appended directly. The endpoint
	 * constants are computed when the class initializes, so setting the property afterwards does
	 * not change them.
	 */
	public static final String  Site = System.getProperty("carmayor.site", "http://203.0.113.1:8080/carmayor/");
	
	//关于我们
	public static final String AboutUs = Site+"aboutus/carmayor.html";
	//网站规则
	public static final String Requirement = Site+"common/html/Requirement.hoyip";
	//发送的合法请求的超时时间
	public static int TimeOut = 6*1000;
	//客户的登录连接
	public static final String Login = Site+"common/unvalidate/UnvalidateService.hoyip?behavior=loging";
	//第三方登录地址
	public static final String ThirdLogin = Site+"common/unvalidate/UnvalidateService.hoyip?behavior=thirdLogin";
	//第三方登录第一次
	public static final String ThirdReg = Site+"common/unvalidate/UnvalidateService.hoyip?behavior=thirdReg";
	//客户的登出连接
	public static final String Logout = Site+"common/login/LoginService.hoyip?behavior=logout";
	//客户注册分两步：1.获取注册验证码2.验证验证码后，进行注册
	//请求注册验证码
	public static final String GetVerifyCode = Site+"common/login/ClientRegisterService.hoyip?behavior=getregistercode";
	//客户注册提交地址
	public static final String Register = Site+"common/login/ClientRegisterService.hoyip?behavior=clientreg";
	//忘记密码
	public static final String Forgetpwd = Site+"common/unvalidate/UnvalidateService.hoyip?behavior=retrievepwd";
	//修改密码
	public static final String AlterPwd = Site+"common/login/AlterPwdService.hoyip?behavior=alterpwd";
	//发送意见反馈
	public static final String UpFeedBack = Site+"common/other/FeedbackService.hoyip?behavior=upfeedback";
	//获取分享消息
	public static final String GetPublicMesService = Site+"common/message/PublicMesService.hoyip?behavior=showreqpro";
	//发送分享消息
	public static final String PublicMesService = Site+"common/message/PublicMesService.hoyip?behavior=textreqpro";
	//获取商家列表
	public static final String GetMerchantList = Site+"common/unvalidate/UnvalidateService.hoyip?behavior=getmerchantlist";
		
	//显示个人资料
	public static final String Getinfo = Site + "common/other/Other.hoyip?behavior=getinfo";
	//修改昵称
	public static final String ModifyNickname = Site + "common/other/Other.hoyip?behavior=modifynickname";
	//修改需求
	public static final String ModifyRequirement = Site +"common/other/Setting.hoyip?behavior=modifyrequirement";
	//修改头像
	public static final String ModifyAvatar = Site +"common/other/Setting.hoyip?behavior=modifyavator";
	//搜索品牌
	public static final String SearchBrand = Site +"common/other/Other.hoyip?behavior=searchbrandlist";
	//添加好友
	public static final String AddFriend = Site +"common/userlist/ContactService.hoyip?behavior=addfriend";
	//删除好友
	public static final String DeleteFriend = Site +"common/userlist/ContactService.hoyip?behavior=delfriend";
	//好友列表
	public static final String GetFriendList = Site +"common/userlist/ContactService.hoyip?behavior=getfriendlist";
	
	// 获取订单页面
	public static final String Shopping = Site+"common/shopping/Order.hoyip?behavior=tradestate";
	//获取产品列表
	public static final String ProductList = Site+"common/productlist/ProductListService.hoyip?behavior=productlist";
	//获取产品详情
	public static final String ProductDetail = Site+"common/productlist/ProductListService.hoyip?behavior=productdetail";
	//产品评论
	public static final String ProductComment = Site+"common/productlist/ProductListService.hoyip?behavior=productcomment";
	//产品价格
	public static final String ProductPrice = Site+"common/productlist/ProductListService.hoyip?behavior=productprice";
	//产品参数
	public static final String ProductParams = Site+"common/productlist/ProductListService.hoyip?behavior=productparams";
	//所有产品
	public static final String ProductListShow = Site+"common/productlist/ProductListService.hoyip?behavior=prolist";
	//查询车型
	public static final String GetCarType = Site+"common/productlist/ProductListService.hoyip?behavior=getCarType";
    
	//附近会员
	public static final String NearMemberList = Site +"common/userlist/UserListService.hoyip?behavior=nearfrilist";
	//附近商家
	public static final String NearMerchantList = Site+"common/userlist/UserListService.hoyip?behavior=nearmerchantlist";
	//附近品牌管家
	public static final String NearBrandList = Site+"common/userlist/UserListService.hoyip?behavior=nearbrandlist";
	//附近请求
	public static final String NearUserReqList = Site+"common/userlist/UserListService.hoyip?behavior=getuserreqlist";
	//附近会员和商家
	public static final String GetMerandfriList = Site+"common/userlist/UserListService.hoyip?behavior=nearmerfrilist";
	//获取个人简介
	public static final String GetMemberInfo = Site+"common/userinfo/MemberInfoService.hoyip?behavior=nearmeminfo";
	
	
	// 获取附近品牌信息
	public static final String NearbrandList = Site + "common/other/Home.hoyip?behavior=nearbrandlist";
	// 获取附近商家信息
	public static final String NearmerchantList = Site + "common/other/Home.hoyip?behavior=getmerchantlist";
	// 获取附近会员信息
	public static final String NearmemberList = Site + "common/other/Home.hoyip?behavior=nearfrilist";
	// 获取附近请求外援信息
	public static final String NearuserReqList = Site + "common/other/Home.hoyip?behavior=getuserreqlist";
	
	// 获取平台信息
	public static final String getCarmayor = Site + "common/other/Other.hoyip?behavior=getCarmayor";
	//获取附近好友和商家列表
	public static final String NearmerfriList = Site + "common/other/Home.hoyip?behavior=nearmerfrilist";
	//上传图片
	public static final String UploadImage = Site + "common/other/UploadImage.hoyip?behavior=uploadimage";
	//更新地区信息
	public static final String UpCity = Site + "common/location/LocationInfoService.hoyip?behavior=upcity";
	// 更新获取到的地址
	public static final String UpLocalInfo = Site + "common/location/LocationInfoService.hoyip?behavior=uplocainfo";
	//获取行政区域列表
	public static final String DownCity = Site + "common/location/LocationInfoService.hoyip?behavior=downcity";
	// 获取商家图片
	public static final String GetMerImgRange = Site + "common/merchant/Merchant.hoyip?behavior=merimgrange";
	//删除订单
	public static final String DelOrder = Site + "common/shopping/Order.hoyip?behavior=delorder";
	//提交评价
	public static final String Commenting = Site + "common/shopping/Order.hoyip?behavior=commenting";
	//判断是否为会员
	public static final String Ismember = Site + "common/other/Other.hoyip?behavior=ismember";
	//判断是否可以聊天
	public static final String IsChat = Site + "common/other/Other.hoyip?behavior=ischat";
	//获取订单信息
	public static final String GetOrderDelite = Site + "common/shopping/Order.hoyip?behavior=getorderdetail";
	//获取订单列表
	public static final String GetOrderList = Site + "common/shopping/Order.hoyip?behavior=getorderlist";
	//获取支付宝密钥
	public static final String GetAlipay = Site + "common/shopping/Order.hoyip?behavior=getAlipayCode";
	//生成订单
	public static final String GenerateOrder = Site + "common/shopping/Order.hoyip?behavior=generateorder";
	//商家注册
	//点击正式提交信息
	public static final String FinishMerReg = Site +"common/merchant/Merchant.hoyip?behavior=finishmerreg";
	//发送信息进行验证
	public static final String VerifyMerReg = Site+ "common/merchant/Merchant.hoyip?behavior=verifymerreg";
	//进入购物车
	public static final String TurnToShopCar = Site + "common/shopping/Shopcar.hoyip?behavior=turntoshopcar";
	//购物车中添加购物项
	public static final String AddToShopCar = Site + "common/shopping/Shopcar.hoyip?behavior=addtoshopcar";
	//购物车中删除购物项
	public static final String DelGoodsShopCar = Site + "common/shopping/Shopcar.hoyip?behavior=delgoodshopcar";
	//获取预定列表
	public static final String GetBookList = Site + "common/shopping/Book.hoyip?behavior=getbooklist";
	//确认预定
	public static final String Confirm_Meeting = Site + "common/shopping/Book.hoyip?behavior=confirmbook";
	//取消预定
	public static final String Cancle_Meeting = Site + "common/shopping/Book.hoyip?behavior=cancelbook";
	//查看预定详情
	public static final String Meeting_Delite = Site + "common/shopping/Book.hoyip?behavior=getbookdetail";
	//生成预定
	public static final String GenerateBook = Site + "common/shopping/Book.hoyip?behavior=generatebook";
	//确认预定
	public static final String CONFIRMORDER_STRING = Site + "common/shopping/Book.hoyip?behavior=confirmbook";
	//通知后台支付宝支付成功
	public static final String PaySuccess = Site + "common/alipay/AlipayRequest.hoyip?behavior=paysuccess";
	//支付后请求返回字段
	public static final String AlipayRequest = Site + "common/alipay/AlipayRequest.hoyip?behavior=alipayrequest";
	//获取第三方绑定手机时需要的验证码地址
	public static final String GetBindCode = Site + "common/thirdlogin/Third.hoyip?behavior=getBindCode";
	//第三方用户绑定手机提交地址
	public static final String BindWithPhone = Site + "common/thirdlogin/Third.hoyip?behavior=bindWithPhone";
	
	
	
	
	/**
	 * Returns the shared instance, creating it on the first call or on the first call after
	 * dispose has cleared it.
	 */
	public static CarmayorSite getInstance(){
		if (instance == null) {
			instance = new CarmayorSite();
		}
		return instance;
	}
	
	
	private CarmayorSite(){
		// Client-wide defaults use TimeOut for both the connect and the socket read timeout, 6000
		// ms unless changed. The value is read once, when this constructor runs.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TimeOut);
		HttpConnectionParams.setSoTimeout(params, TimeOut);
		// Registers plain sockets on port 80 and SSL sockets on port 443, so both http and https
		// URLs map to a socket factory.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
		        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager pools connections, which lets the single client be used by
		// several threads at once.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
		
		mHttpClient = new DefaultHttpClient(cm, params);
	}
	/**
	 * @return the mHttpClient
	 */
	public HttpClient getHttpClient() {
		return mHttpClient;
	}
	/**
	 * 关闭连接并释放客户端
	 */
	public void dispose(){
		// The null check makes a second dispose call do nothing.
		if (mHttpClient!=null) {
			// Shutting down the manager closes its pooled connections. Clearing both fields then
			// makes getInstance build a new client next time.
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient = null;
			instance = null;
		}
	}
	
	/**
	 * 生成请求url，对数据进行组合
	 * 
	 * @param url
	 * @param autoPosQuery
	 *            未使用
	 * @param params
	 *            参数，键值对依次存放；值在这里按 UTF-8 编码，调用方传原文
	 * @return
	 */
	public synchronized static String generateRequestUrl(String url,
			boolean autoPosQuery, String... params) {
		// A null url is treated as an empty string.
		String u = url == null ? "" : url;
		// With fewer than two entries there is no complete key/value pair, so the url is returned
		// unchanged.
		if (params == null || params.length < 2) {
			return u;
		}

		// 按照参数顺序把数据加进去
		if (u.contains("?") == false) {
			u += "?";
		}

		// Entries are read in the order key, value, key, value. Only values go through Uri.encode;
		// keys are used as given.
		for (int i = 0; i < params.length; i += 2) {
			// The separator is skipped right after "?" or "&". For example, "x" with
			// ("a","1","b","c d") gives "x?a=1&b=c%20d", and Login with ("name","li") gives Login
			// plus "&name=li".
			if (!u.endsWith("?") && !u.endsWith("&")) {
				u += "&";
			}
			u += params[i] + "=" + Uri.encode(params[i + 1]);
		}

		return u;
	}

	/**
	 * 生成请求url，对数据进行组合
	 * 
	 * @param url
	 * @param params
	 *            参数，键值对依次存放
	 * @return
	 */
	public synchronized static String generateRequestUrl(String url,
			String... params) {
		// Forwards with autoPosQuery set to true; the flag does not affect the result.
		return generateRequestUrl(url, true, params);
	}

	/**
	 * 以GET方式请求
	 * 
	 * @param url
	 */
	public String httpRequest(String url) throws ClientProtocolException,
			IOException {
		BufferedReader br = null;
		HttpGet request = new HttpGet(url);
		// Per-request params apply TimeOut again, so a changed TimeOut takes effect on later
		// requests even though the client defaults were fixed at construction.
		final HttpParams params = request.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TimeOut);
		HttpConnectionParams.setSoTimeout(params, TimeOut);
		// execute runs outside the try block, so a connection or protocol failure reaches the
		// caller directly, without being logged here.
		HttpResponse httpResponse = mHttpClient.execute(request);
		String data;
		StringBuffer resultBuffer = new StringBuffer();
		try {
			// The body is read as UTF-8 text. The status code is not checked, so an error page is
			// returned as text just like a normal reply.
			br = new BufferedReader(new InputStreamReader(httpResponse
					.getEntity().getContent(), Charset.forName("utf-8")));
			// readLine drops line terminators, so a body of "a\nb" is returned as "ab".
			while ((data = br.readLine()) != null) {
				resultBuffer.append(data);
			}
		} catch (Exception e) {
			Log.e("httpRequest", e);
			// Non-IO failures are wrapped, so callers only ever handle IOException from this
			// method.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		} finally {
			// Aborting in finally releases this request's connection even when reading failed.
			// Closing the reader afterwards closes the content stream.
			request.abort();
			if (br != null) {
				br.close();
			}
		}
		return resultBuffer.toString();
	}

	/**
	 * 以POST方式请求
	 * 
	 * @param url
	 * @param params
	 *            键值对，参数
	 */
	public String httpPost(String url, String... params)
			throws ClientProtocolException, IOException {
		BufferedReader br = null;
		HttpPost request = new HttpPost(url);
		final HttpParams requestParam = request.getParams();
		HttpConnectionParams.setConnectionTimeout(requestParam, TimeOut);
		HttpConnectionParams.setSoTimeout(requestParam, TimeOut);
		// A body is attached only when there is at least one full pair; otherwise the POST is sent
		// without an entity.
		if (params != null && params.length >= 2) {
			// Each pair becomes a multipart form field whose text is encoded as UTF-8.
			MultipartEntity m = new MultipartEntity();
			for (int i = 0; i < params.length; i += 2) {
				m.addPart(params[i],
						new StringBody(params[i + 1],Charset.forName("utf-8")));
			}
			request.setEntity(m);
		}

		// Sends through the client of the shared instance, which getInstance recreates if dispose
		// has run.
		HttpResponse httpResponse = CarmayorSite.getInstance()
				.getHttpClient().execute(request);
		String data;
		StringBuffer resultBuffer = new StringBuffer();
		try {
			br = new BufferedReader(new InputStreamReader(httpResponse
					.getEntity().getContent(), Charset.forName("utf-8")));
			while ((data = br.readLine()) != null) {
				resultBuffer.append(data);
			}
		} catch (Exception e) {
			// Reading, logging, wrapping and abort follow the same steps as in httpRequest,
			// including the "httpRequest" log tag.
			Log.e("httpRequest", e);
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		} finally {
			request.abort();
			if (br != null) {
				br.close();
			}
		}
		return resultBuffer.toString();
	}

	/**
	 * 以GET方式请求，返回字节数据
	 * 
	 * @param url
	 * @param containContentType
	 *            响应的Content-Type需要包含的内容
	 */
	public byte[] httpRequestToByte(String url, String containContentType) {
		// Declared outside the try block so that finally can abort it. It stays null only if the
		// HttpGet constructor throws, for example on a malformed url.
		HttpGet request = null;
		try {
			request = new HttpGet(url);
			// TimeOut is applied per request here as well, overriding the client defaults with the
			// current value.
			final HttpParams params = request.getParams();
			HttpConnectionParams.setConnectionTimeout(params, TimeOut);
			HttpConnectionParams.setSoTimeout(params, TimeOut);
			HttpResponse httpResponse = getHttpClient().execute(request);
			// Any status other than 200 returns null. A wrong content type and an IOException also
			// return null, so null simply means no usable data.
			if (200 != httpResponse.getStatusLine().getStatusCode()) {
				return null;
			}
			// containContentType is matched as a substring, so "image" accepts both "image/png"
			// and "image/jpeg".
			if (httpResponse.getEntity().getContentType().getValue()
					.contains(containContentType)) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The whole body is copied into memory through Util.copyFile before the bytes are
				// returned.
				Util.copyFile(httpResponse.getEntity().getContent(), os);
				return os.toByteArray();
			} else {
				// 不是需要的数据类型
				return null;
			}
		} catch (IOException e) {
			// An IOException is logged at debug level and swallowed; runtime exceptions are not
			// caught here.
			Log.d("httpRequestToByte", e);
			return null;
		} finally {
			if (request != null) {
				// Releases the connection on every path: success, early null return or exception.
				request.abort();
			}
		}
	}
}
