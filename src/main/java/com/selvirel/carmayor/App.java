/*
 * Serves as the process-wide application object: onCreate records the single instance and a static
 * context, decodes shared placeholder bitmaps and starts the chat SDK. Named services are built
 * through a factory on first request and cached by lower-cased name until destory clears them.
 * Credentials and contacts pass through to a static helper, which getInstance and getContactList
 * create on demand. Logout runs the server call on a background thread, then on the main thread
 * ends the chat session and clears cached data and the stored user. Incoming chat messages become
 * status-bar notifications whose text sums up distinct senders and counted messages.
 */
package com.selvirel.carmayor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.easemob.EMCallBack;
import com.easemob.applib.model.HXNotifier;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.domain.User;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.service.MemberService;
import com.selvirel.carmayor.service.PerfectDataService;
import com.selvirel.carmayor.service.Service;
import com.selvirel.carmayor.service.ServiceFactory;
import com.selvirel.carmayor.service.UplocalInfoService;
import com.selvirel.carmayor.service.UserService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class App extends Application {
	
    /**
     * Static copy of the application context, set in onCreate and reset to the instance by each
     * getInstance call, so sendNotification can reach system services through it.
     */
    public static Context applicationContext;
    private static App instance;
    public static DemoHXSDKHelper hxSDKHelper = null;

	/**
	 * Returns null if called before onCreate has run. Besides returning the instance, it refreshes
	 * applicationContext and creates the chat helper on first use, so callers can rely on
	 * hxSDKHelper being non-null afterwards.
	 */
	public static App getInstance() {
        applicationContext = instance;
        if (hxSDKHelper == null) {
        	hxSDKHelper = new DemoHXSDKHelper();
        }
		return instance;
	}
	public static boolean isFirst = true;
	public static String currentUserNick = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		applicationContext = this;
		
		instance = this;
		// The loading and failure slots share one decoded bitmap; the avatar pair below does the
		// same with a separate image.
		mLoadingBitmap = mLoadFailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_bg);
		mAvatarLoadingBitmap = mAvatarLoadFailBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.default_person);
		
		// 初始化环信SDK,一定要先调用init()
		EMChat.getInstance().init(instance);
	}
	
    private Activity mActivity;
	
	public Activity getContext() {
		return mActivity;
	}
	
	public void setContext(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Clears the data cache first, while it is still in the map, then detaches listeners from
	 * every cached service and empties the map, so later getService calls build fresh instances
	 * through the factory.
	 */
	public void destory() {
		
		getService("DataCache_Service", DataCacheService.class).clear();
		
		Set<String> set = mServicesMap.keySet();
		for (String key : set) {
			mServicesMap.get(key).removeAllPropertyChangeListener();
		}
		
		mServicesMap.clear();
		
	}
	
	
	public final String PREF_USERNAME = "username";
	/**
	 * Keys are always stored lower-cased, so "User_Service" and "user_service" name the same
	 * cached instance.
	 */
	private Map<String, Service> mServicesMap = new HashMap<String, Service>();
	
	public UserService getUserService() {
		return getService("User_Service");
	}

	/**
	 * The cast is unchecked, so a type mismatch shows up as a ClassCastException at the caller.
	 * When the factory returns null nothing is cached, and the next call asks the factory again.
	 */
	public <T extends Service> T getService(String serviceName) {
		Service s;
		if (mServicesMap.containsKey(serviceName.toLowerCase())) {
			s = mServicesMap.get(serviceName.toLowerCase());
		}
		else {
			s = ServiceFactory.create(serviceName.toLowerCase());
			if (s != null) {				
				mServicesMap.put(serviceName.toLowerCase(), s);
			}
		}
		return (T) s;
	}

	/**
	 * The class argument only fixes the generic return type; the lookup uses the key alone.
	 */
	public <T extends Service> T getService(String key, Class<T> t) {
		return getService(key);
	}
	
	/**
	 * 存放本地数据service
	 */
	public UplocalInfoService getUplocalInfoService() {
		return getService("UplocalInfoService");
	}
	
	public MemberService getMemberService() {
		return getService("Member_Service");
	}
	
	/**
	 * 图片缓存类
	 */
	public ImageLoaderService getImageLoaderService() {
		return getService("ImageLoader_Service");
	}
	
	/**
	 * 完善资料Service
	 * @return PerfectDataService
	 */
	public PerfectDataService getPerfectDataService(){
		return getService("PerfectData_Service");
	}
	
	public Map<String, User> getContactList(){
		if (hxSDKHelper == null) {
			hxSDKHelper = new DemoHXSDKHelper();
        }
		
		return hxSDKHelper.getContactList();
	}
	
	/**
	 * Unlike getContactList, this setter and the accessors below assume hxSDKHelper already
	 * exists, that is, that getInstance or getContactList has been called.
	 */
	public void setContactList(Map<String, User> contactList){
		
		hxSDKHelper.setContactList(contactList);
		
	}
	
	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	public String getPassword() {
		return hxSDKHelper.getPassword();
	}
	
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}


	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}
	
	
	/**
	 * The server logout runs in doInBackground, and any exception there is logged and leaves an
	 * empty reply. onPostExecute runs on the main thread whatever that outcome, so the chat
	 * session, data cache and stored user are cleared even if the server call failed.
	 */
	public void logout(final EMCallBack emCallBack) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String req = "";
				try {
					
					com.selvirel.carmayor.model.User user = getUserService().getCurrentUser();
					req = getUserService().logout(user.mUserID, user.mTokenID);
					System.err.println(req);
					
				} catch (Exception e) {
					Log.e("", e);
				}
				return req;
			}

			@Override
			protected void onPostExecute(String result) {
				
				EMChatManager.getInstance().logout();
				App.getInstance().getService("DataCache_Service", DataCacheService.class).clear();
				getUserService().clearUser();
				
			}

		}.execute();
	}


	
    /**
     * Looked up again on every notification rather than kept from an earlier call.
     */
    protected NotificationManager notificationManager = null;
    /**
     * notificationNum and fromUsers accumulate across calls, and nothing in this class resets
     * them.
     */
    public int notificationNum = 0;
    private HXNotifier.HXNotificationInfoProvider notificationInfoProvider;
    private HashSet<String> fromUsers=new HashSet<String>();
    
 
    /**
     * 根据push的消息提示用户
     *
     * @param message
     */
    public void sendNotification(EMMessage message, boolean isForeground, boolean numIncrease) {

    	// Background and foreground alerts use different IDs, so posting one does not replace the
    	// other.
    	final int notifyID = 0x155; // 通知的id
    	final int foregroundNotifyID=0x16d;
        String[] msgs = { "发来一条消息", "发来一张图片", "发来一段语音","发来位置信息","发来一个视频","发来一个文件", "%1个联系人发来%2条消息" };

        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            String appname = (String) packageManager.getApplicationLabel(applicationContext.getApplicationInfo());
            String packageName = applicationContext.getApplicationInfo().packageName;
            String contentTitle = appname;
            // The optional provider may override the title, body text and small icon; a null or
            // zero answer keeps the default.
            if (notificationInfoProvider != null) {
                String customCotentTitle = notificationInfoProvider.getTitle(message);
                if (customCotentTitle != null)
                    contentTitle = customCotentTitle;
            }

            // The placeholders are filled in below. For example, 2 distinct senders and 5 counted
            // messages give "2个联系人发来5条消息".
            String contentText = msgs[6];

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    applicationContext).setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true);


            // Tapping the notification opens the app's launch activity. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing PendingIntent with the same request code.
            Intent msgIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(packageName);
            PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, notifyID, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            
            
            // Counts grow only for background messages flagged numIncrease. Because fromUsers is a
            // set, repeat messages from one sender raise notificationNum but not the sender count.
            if(numIncrease && !isForeground)
            	{notificationNum++;
            	fromUsers.add(message.getFrom());
            	}
            int fromUsersNum = fromUsers.size();


            // replaceFirst treats "%1" and "%2" as regular expressions, and they match literally
            // here.
            contentText = contentText.replaceFirst("%1", Integer.toString(fromUsersNum)).replaceFirst("%2", Integer.toString(notificationNum));

            if (notificationInfoProvider != null) {
                String customSummaryBody = notificationInfoProvider.getLatestText(message, fromUsersNum, notificationNum);
                if (customSummaryBody != null)
                    contentText = customSummaryBody;
                int smallIcon =  notificationInfoProvider.getSmallIcon(message);
                if(smallIcon != 0)
                	mBuilder.setSmallIcon(smallIcon);
            }
            


            mBuilder.setContentTitle(contentTitle);// 设置通知栏标题
            mBuilder.setTicker("您有一条新消息"); //通知首次出现在通知栏，带上升动画效果的
            mBuilder.setContentText(contentText);// 设置通知栏显示内容
            mBuilder.setContentIntent(pendingIntent);// 设置通知栏点击意图
            Notification notification = mBuilder.build();

            notificationManager = (NotificationManager) applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            
            // In the foreground the notification is posted and cancelled at once under its own ID,
            // so nothing stays in the status bar under that ID, and the background notification
            // under notifyID is left as it is.
            if(isForeground){
            	notificationManager.notify(foregroundNotifyID, notification);
            	notificationManager.cancel(foregroundNotifyID);
            }
            else
            	notificationManager.notify(notifyID, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Public placeholders for image loading; they stay null until onCreate runs.
	 */
	public Bitmap mLoadingBitmap;
	public Bitmap mLoadFailBitmap;
	
	public Bitmap mAvatarLoadingBitmap;
	public Bitmap mAvatarLoadFailBitmap;
}
