/*
 * Handles third-party account sign-in, registration and binding a phone number to the account.
 * Each runs as an AsyncTask whose background step builds a request URL, calls the server and hands
 * the raw reply to onPostExecute on the UI thread. Replies are parsed as JSON with an integer
 * status: 1 fires a success event, a fixed set of negative codes fires the matching failure event
 * with the server's msg, and anything else goes to handleOtherStatus. A reply without a status key
 * fires nothing. Login and registration send only their arguments, while the phone-binding calls
 * also send the current user's id and token.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;


import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginService extends BaseService {

    /**异步第三方登录
     *
     * @param openid        openid
     */
    public void asyncThirdLogin(final String openid) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {

                    // Only the openid is sent; no current user is read, unlike the phone-binding
                    // calls below.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/unvalidate/UnvalidateService.hoyip?behavior=thirdLogin", new String[]{
                            "openid", openid});

                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // An empty result from a failed request throws JSONException here and becomes
                    // a Pro_Error event.
                    JSONObject json = new JSONObject(result);

                    if (json.has("status")) {
                        int status = json.optInt("status");
                        // data is read before the switch but only used on status 1.
                        JSONObject data = json.optJSONObject("data");
                        switch (status) {
                            case 1:
                                String userid = data.optString("userid");
                                String tokenid = data.optString("tokenid");
                                // The server key is spelled "avator"; its value becomes the avatar
                                // passed to initUser.
                                String avatar =  data.optString("avator");
                                String nickname = data.optString("nickname");
                                // usertype arrives as a string and is parsed to the int role id,
                                // e.g. "2" gives 2.
                                int roleid = Integer.parseInt(data.optString("usertype"));
                                String isbindwithphone = data.optString("isbindwithphone");
                                String username = data.optString("username");
                                String password = data.optString("password");

                                // initUser receives the parsed fields in its own parameter order,
                                // with fixed empty strings and true filling the remaining
                                // arguments. The flag App.isFirst is then set before listeners are
                                // told of success.
                                App.getInstance().getUserService().initUser(userid, username, password, nickname, tokenid, avatar, "",
                                        roleid, true, "", "", "", "", isbindwithphone);
                                App.isFirst = true; //是第一次登录
                                fire("ThirdLoginSucess", json.optString("msg"));

                                break;

                            // Codes -1, -2 and -5 share one failure event carrying the server's
                            // msg text.
                            case -1:
                            case -2:
                            case -5:
                                fire("ThirdLoginFailure", json.optString("msg"));
                                break;
                            default:
                                handleOtherStatus(status, json);
                                break;

                        }
                    }
                } catch (JSONException e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    /**异步第三方注册
     *
     * @param openid        openid
     * @param reqbrandid    需求品牌id
     */
    public void asyncThirdReg(final String openid, final String nickname,
                final String requirementtype, final String reqbrandid) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {

                    // All four arguments go out as name/value pairs.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/unvalidate/UnvalidateService.hoyip?behavior=thirdReg", new String[]{
                            "openid", openid,"nickname",nickname, "requirementtype",requirementtype, "reqbrandid", reqbrandid});

                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {

                    JSONObject json = new JSONObject(result);
                    if(json.has("status")){
                        int status = json.optInt("status");

                        switch (status) {
                            case 1:

                                // Registration success reports only msg; no user is initialised,
                                // unlike a successful login.
                                fire("ThirdRegSucess", json.optString("msg"));
                                break;

                            // Only -1 and -4 count as registration failures here; other non-1
                            // codes reach handleOtherStatus.
                            case -1:
                            case -4:
                                fire("ThirdRegFailure", json.optString("msg"));
                                break;
                            default:
                                handleOtherStatus(status, json);
                                break;

                        }
                    }

                } catch (JSONException e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    /** 绑定手机号
     */
    public void asyncBindWithPhone(final String username,final String password,final String valicode) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // Sends the current user's id and token together with username, password and
                    // valicode.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/thirdlogin/Third.hoyip?behavior=bindWithPhone", new String[]{
                            "userid", user.mUserID, "tokenid", user.mTokenID,"username",username,
                            "password",password,"valicode",valicode});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.has("status")){
                        int status = json.optInt("status");
                        JSONObject data = json.optJSONObject("data");

                        switch (status) {
                            case 1:
                                // Events here carry json.opt("msg"), the raw value, which is null
                                // when msg is absent rather than an empty string.
                                fire("TindWithPhoneSucess",json.opt("msg"));

                                // initPhone stores the submitted username and password only after
                                // a status-1 reply, and only after the success event has been
                                // fired.
                                App.getInstance().getUserService().initPhone(username,password);

                                break;
                            case -1:
                            case -2:
                            case -3:
                            case -9:
                                fire("TindWithPhoneFailure",json.opt("msg"));
                                break;
                            default:
                                handleOtherStatus(status, json);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    /** 获取绑定手机号的验证码
     */
    public void asyncGetBindCode(final String username) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // Requests a code for username on behalf of the current user. The code itself
                    // is not read from the reply, which only reports success or failure.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/thirdlogin/Third.hoyip?behavior=getBindCode", new String[]{
                            "userid", user.mUserID, "tokenid", user.mTokenID,"username",username});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.has("status")){
                        int status = json.optInt("status");
                        JSONObject data = json.optJSONObject("data");

                        switch (status) {
                            case 1:
                                fire("GetBindCodeSucess",json.opt("msg"));
                                break;
                            // -1 and -4 fire GetBindCodeFailure; other non-1 codes go to
                            // handleOtherStatus.
                            case -1:
                            case -4:
                                fire("GetBindCodeFailure",json.opt("msg"));
                                break;
                            default:
                                handleOtherStatus(status, json);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }
}
