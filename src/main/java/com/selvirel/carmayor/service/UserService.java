/*
 * Holds the signed-in user in memory and mirrors it to the "user_info" shared preferences, and
 * also wraps the account requests sent to the server. The constructor loads the stored profile
 * through the initUser overloads, which all end in the fifteen-argument one. That overload picks
 * the model class from the role and can write back through saveUserToPreferences. Network methods
 * build a URL with CarmayorSite and return the raw reply string, leaving parsing and errors to the
 * caller. Location setters update both the in-memory Location and the preference keys, while
 * getLocation reads only preferences.
 */
package com.selvirel.carmayor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.city.Location;
import com.selvirel.carmayor.model.ClientModel;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.User;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 用户服务
 *
 */
public class UserService extends BaseService {

    /**
     * This is taken when the service is constructed, so the App instance must already exist at
     * that point.
     */
    private App mApp = App.getInstance();

    /**
     * This is the current user; every initUser call and setUser replace it as a whole.
     */
    private User mUser;

    /**
     * 初始化，从偏好设置中读取用户信息
     */
    public UserService() {
        // This runs initUser with stored or default values, so mUser is set even when nothing was
        // ever saved.
        loadUserFromPreferences();
    }

    /**
     * 是否已登录
     *
     * @return 是否已登录
     */
    public boolean isLogin() {
        // This checks the preferences rather than mUser, so it returns true only when both userid
        // and tokenid are saved and non-empty; clearUser removes both.
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);

        return !"".equals(pref.getString("userid", "")) && !"".equals(pref.getString("tokenid", ""));

    }

    public boolean isbindwithphone() {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // This is true when any username is stored; saveUserName and initPhone both set it, and
        // clearUser leaves it in place.
        return !"".equalsIgnoreCase(pref.getString("username", ""));
    }

    /**
     * The credentials are passed to generateRequestUrl as name/value pairs, and the server reply
     * comes back unparsed; network and protocol exceptions propagate to the caller.
     */
    public String login(String username, String passwd, String type) throws ClientProtocolException, IOException {
        // 生成请求URL
        String urlStr = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/unvalidate/UnvalidateService.hoyip?behavior=loging", new String[]{
                "username", username,
                "password", passwd,
                "type", type,
        });

        String result = CarmayorSite.getInstance().httpRequest(urlStr);

        return result;
    }

    public String logout(String userid, String tokenid) throws ClientProtocolException, IOException {
        String urlStr = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/login/LoginService.hoyip?behavior=logout", new String[]{
                "userid", userid,
                "tokenid", tokenid,
        });

        String result = CarmayorSite.getInstance().httpRequest(urlStr);
        return result;
    }

    /**
     * This uses the same request pattern as logout and returns the reply string as is.
     */
    public String ismember(String userid, String tokenid) throws ClientProtocolException, IOException {
        String urlStr = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=ismember", new String[]{
                "userid", userid,
                "tokenid", tokenid,
        });
        String result = CarmayorSite.getInstance().httpRequest(urlStr);

        return result;
    }

    /**
     * This only sends the new nickname to the server; saveNickName updates the stored copy
     * separately.
     */
    public String ModifyNickname(String nickname, String userid, String tokenid) throws ClientProtocolException, IOException {
        String urlStr = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=modifynickname", new String[]{
                "nickname", nickname,
                "userid", userid,
                "tokenid", tokenid,
        });
        String result = CarmayorSite.getInstance().httpRequest(urlStr);

        return result;
    }

    /**
     * 注册时用来将生成的账号保存到sharepreference
     *
     * @param phone
     * @param password
     * @return
     */
    public boolean initPhone(String phone, String password) {
        // It returns false without writing anything when no user is loaded.
        boolean ok = false;

        if (mUser != null) {
            mUser.mUserName = phone;
            mUser.mPasswd = password;
            mUser.mPhone = phone;

            mUser.mIsbindwithphone = "1";

            //保存公共属性
            SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("username", mUser.mUserName);
            editor.putString("Isbindwithphone", mUser.mIsbindwithphone);
            // Only the username and the bind flag are persisted; the password stays in memory
            // only.
            editor.commit();

            ok = true;
        }

        return ok;
    }


    public User initUser(String userid, String username, String pwd, String nickname,
                         String tokenid, String avatar, String deviceid, int roleid, boolean savetopref,
                         String Caruserid, String Caravator, String Carnickname, String Carusername, String isbindwithphone) {

        // This forwards with a null location.
        return initUser(userid, username, pwd, nickname, tokenid,
                avatar, deviceid, roleid, null, savetopref, Caruserid, Caravator, Carnickname, Carusername, isbindwithphone);
    }

    public User initUser(String userid, String username, String nickname,
                         String tokenid, String avatar, String deviceid, int roleid, boolean savetopref,
                         String Caruserid, String Caravator, String Carnickname, String Carusername) {

        // This forwards with a null location and the bind flag fixed to "1"; the call resolves to
        // the overload taking a Location, which adds an empty password.
        return initUser(userid, username, nickname, tokenid,
                avatar, deviceid, roleid, null, savetopref, Caruserid, Caravator, Carnickname, Carusername, "1");
    }

    public User initUser(String userid, String username, String nickname,
                         String tokenid, String avatar, String deviceid, int roleid, Location loc, boolean savetopref,
                         String Caruserid, String Caravator, String Carnickname, String Carusername, String isbindwithphone) {
        // This supplies an empty password; loadUserFromPreferences sets mPasswd itself afterwards.
        return initUser(userid, username, "", nickname, tokenid,
                avatar, deviceid, roleid, loc, savetopref, Caruserid, Caravator, Carnickname, Carusername, isbindwithphone);
    }

    public User initUser(String userid, String username, String pwd, String nickname,
                         String tokenid, String avatar, String deviceid, int roleid, Location loc, boolean savetopref,
                         String Caruserid, String Caravator, String Carnickname, String Carusername, String isbindwithphone) {
        // init instance of the object
        switch (roleid) {
            // The Distributor, Carmayor and VIP distributor roles get a DistributorModel; any
            // other role value, including the client default, gets a ClientModel.
            case User.Role_Distributor:
            case User.Role_Carmayor:
            case User.Role_VIP_Distributor:
                mUser = new DistributorModel();
                break;
            default:
                mUser = new ClientModel();
                break;
        }

        if (mUser != null) {
            mUser.mUserID = userid;
            mUser.mUserName = username;
            mUser.mPasswd = pwd;
            mUser.mNickName = nickname;
            mUser.mTokenID = tokenid;
            mUser.mAvatar = avatar;
            mUser.mRole = roleid;
            mUser.mDeviceID = deviceid;
            mUser.mLocation = loc;
            mUser.mCaravator = Caravator;
            mUser.mCarnickname = Carnickname;
            mUser.mCaruserid = Caruserid;
            mUser.mCarusername = Carusername;
            mUser.mIsbindwithphone = isbindwithphone;


            // Callers pass false when the values came from preferences, so that loading does not
            // write them straight back.
            if (savetopref) {
                saveUserToPreferences();
            }
        }

        return mUser;
    }

    public void saveUserToPreferences() {
        // save to preference
        if (mUser != null) {
            SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("userid", mUser.mUserID);
            editor.putString("username", mUser.mUserName);
            // The password key is deleted rather than written, so a load after this save reads an
            // empty password.
            editor.remove("password");
            editor.putString("nickname", mUser.mNickName);
            editor.putString("tokenid", mUser.mTokenID);
            editor.putString("avatar", mUser.mAvatar);
            editor.putString("DeviceID", mUser.mDeviceID);
            editor.putInt("roleid", mUser.mRole);
            editor.putString("Caruserid", mUser.mCaruserid);
            editor.putString("Caravator", mUser.mCaravator);
            editor.putString("Carnickname", mUser.mCarnickname);
            editor.putString("Carusername", mUser.mCarusername);
            editor.putString("Isbindwithphone", mUser.mIsbindwithphone);


            // location
            if (mUser.mLocation != null) {
                editor.putString("City", mUser.mLocation.mCity);
                editor.putString("CityPinyin", mUser.mLocation.mCitypiny);
                editor.putString("Address", mUser.mLocation.mAddress);
                // Coordinates are narrowed to float for storage; for example, 116.4041234 is kept
                // as about 116.40412.
                editor.putFloat("Latitude", (float) mUser.mLocation.mLatitude);
                editor.putFloat("Longitude", (float) mUser.mLocation.mLongitude);
            }

            editor.commit();
        }
    }

    public void clearUser() {
        // This does nothing when no user is loaded, and mUser itself is not reset, so
        // getCurrentUser still returns the old object.
        if (mUser != null) {
            SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.remove("userid");
            editor.remove("password");
            editor.remove("nickname");
            editor.remove("tokenid");
            editor.remove("avatar");
            editor.remove("roleid");
            editor.remove("DeviceID");
            editor.remove("Caruserid");
            editor.remove("Caravator");
            editor.remove("Carnickname");
            editor.remove("Carusername");
            // The username, Isbindwithphone, location, RegisterReq and ShowGuide entries are kept,
            // so isbindwithphone can still return true after clearing.
            editor.remove("RegisterCity");

            editor.commit();
        }
    }

    public void loadUserFromPreferences() {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String userid = pref.getString("userid", "");
        String username = pref.getString("username", "");
        String pwd = pref.getString("password", "");
        String nickname = pref.getString("nickname", "");
        String tokenid = pref.getString("tokenid", "");
        String avatar = pref.getString("avatar", "");
        String deviceid = pref.getString("DeviceID", "");
        // A missing role defaults to the client role, which yields a ClientModel.
        int roleid = pref.getInt("roleid", User.Role_Client);
        String Caruserid = pref.getString("Caruserid", "");
        String Caravator = pref.getString("Caravator", "");
        String Carnickname = pref.getString("Carnickname", "");
        String Carusername = pref.getString("Carusername", "");
        // The bind flag defaults to "0", unlike the "1" forced by the twelve-argument initUser.
        String isbindwithphone = pref.getString("Isbindwithphone", "0");

        String city = pref.getString("City", "");
        String cityPiny = pref.getString("CityPinyin", "");
        String addr = pref.getString("Address", "");
        float latitude = pref.getFloat("Latitude", 0.f);
        float longitude = pref.getFloat("Longitude", 0.f);


        // A Location is always built, so when nothing is stored the user gets an empty city and
        // coordinates of 0,0.
        Location loc = new Location();
        loc.mCity = city;
        loc.mCitypiny = cityPiny;
        loc.mAddress = addr;
        loc.mLatitude = latitude;
        loc.mLongitude = longitude;


        // savetopref is false, so this read does not rewrite the preferences.
        User user = initUser(userid, username, nickname, tokenid, avatar, deviceid, roleid, loc, false, Caruserid, Caravator, Carnickname, Carusername, isbindwithphone);
        // The password is set here because the overload used stores an empty one.
        user.mPasswd = pwd;
    }

    public User getCurrentUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    /**
     * The registration fields go to the server as given; the reply is returned raw and nothing is
     * stored locally.
     */
    public String register(String username, String nickname, String password,
                           String verifycode, String reqtype, String brandid) throws ClientProtocolException, IOException {


        String urlStr = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/login/ClientRegisterService.hoyip?behavior=clientreg", new String[]{
                "username", username,
                "nickname", nickname,
                "password", password,
                "verifycode", verifycode,
                "requirementtype", reqtype,
                "brandid", brandid,
        });

        String result = CarmayorSite.getInstance().httpRequest(urlStr);

        return result;
    }

    /**
     * save nickname
     *
     * @param nickname
     */
    public boolean saveNickName(String nickname) {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("nickname", nickname);

        // This returns the result of commit, which is false if the write failed; the in-memory
        // user is not updated.
        return editor.commit();
    }


    /**
     * save username
     *
     * @param username
     */
    public boolean saveUserName(String username) {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("username", username);

        // As with saveNickName, only the preference changes and mUser keeps its old username.
        return editor.commit();
    }

    /**
     * 保存注册时选择的城市
     *
     * @param city
     */
    public boolean saveRegCity(String city) {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // clearUser removes RegisterCity, but not the RegisterReq entry written by saveRegReq.
        editor.putString("RegisterCity", city);

        return editor.commit();
    }

    /**
     * 保存注册时选择的需求
     *
     * @param req
     */
    public boolean saveRegReq(String req) {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("RegisterReq", req);

        return editor.commit();
    }

    /**
     * 保存地址
     *
     * @param longtitude, latitude
     */
    public boolean saveLocation(float longtitude, float latitude) {
        // Precondition: mUser must be set, otherwise this dereference throws.
        if (mUser.mLocation == null) {
            mUser.mLocation = new Location();
        }
        mUser.mLocation.mLatitude = latitude;
        // The arguments arrive longitude first but are stored under the matching keys, so the pair
        // from getLocation still has latitude first.
        mUser.mLocation.mLongitude = longtitude;

        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("Latitude", latitude);
        editor.putFloat("Longitude", longtitude);

        return editor.commit();
    }

    public boolean saveLocation(float longtitude, float latitude, String city) {
        if (mUser.mLocation == null) {
            mUser.mLocation = new Location();
        }
        mUser.mLocation.mLatitude = latitude;
        mUser.mLocation.mLongitude = longtitude;

        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("Latitude", latitude);
        editor.putFloat("Longitude", longtitude);
        // The city goes only to preferences; mUser.mLocation.mCity keeps its old value.
        editor.putString("City", city);

        return editor.commit();
    }

    /**
     * 保存用户的位置
     *
     * @param lat
     * @param lon
     */
    public boolean saveMyLocation(float lon, float lat) {
        if (mUser.mLocation == null) {
            mUser.mLocation = new Location();
        }
        mUser.mLocation.mLatitude = lat;
        mUser.mLocation.mLongitude = lon;

        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Separate My* keys are used here, so getLocation and the Latitude/Longitude entries are
        // untouched.
        editor.putFloat("MyLatitude", lat);
        editor.putFloat("MyLongitude", lon);

        return editor.commit();
    }

    /**
     * 获取本次位置，如果获取失败：
     * 读取保存在偏好中的位置，如果还是无法获取位置
     * 获取失败
     */
    public Pair<Float, Float> getLocation() {
        // The Last* keys take priority, and the Latitude/Longitude pair written by saveLocation is
        // the fallback; null means neither pair is stored.
        Pair<Float, Float> pair = getLastLocation();

        if (pair == null) {
            SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // Both keys must exist; a half-written pair is treated as absent rather than filled in
            // with 0.
            if (pref.contains("Latitude") && pref.contains("Longitude")) {
                pair = new Pair<Float, Float>(pref.getFloat("Latitude", 0.f),
                        pref.getFloat("Longitude", 0.f));
            }
        }

        return pair;
    }

    /**
     * 获取上次保存的位置
     */
    public Pair<Float, Float> getLastLocation() {
        Pair<Float, Float> pair = null;
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Each pair holds (latitude, longitude), and it is built only when both keys are present.
        if (pref.contains("LastLatitude") && pref.contains("LastLongitude")) {
            pair = new Pair<Float, Float>(pref.getFloat("LastLatitude", 0.f),
                    pref.getFloat("LastLongitude", 0.f));
        }
        return pair;
    }

    public String getCity() {
        // This reads the stored City, which is empty if never saved and may differ from the city
        // in mUser's location.
        return mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("City", "");
    }

    public void setShowGuide(boolean val) {
        SharedPreferences pref = mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("ShowGuide", val);

        editor.commit();
    }

    public boolean isShowGuide() {
        // The default is true, so the guide keeps showing until setShowGuide(false) has been
        // stored.
        return mApp.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("ShowGuide", true);
    }
}
