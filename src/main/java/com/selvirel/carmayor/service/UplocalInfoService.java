/*
 * Reports the device's location and the user's city to the server and fetches the city stored
 * there. Each request is sent with the current user's id and token from an AsyncTask background
 * thread. Replies are parsed in onPostExecute, where each known status either fires an event or is
 * silently accepted, and unknown statuses go to handleOtherStatus. An empty or malformed reply
 * throws JSONException, which every method turns into a Pro_Error event.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;


import org.json.JSONException;
import org.json.JSONObject;

public class UplocalInfoService extends BaseService {

    private App mApp = App.getInstance();


    /**
     * 异步上传地理位置信息
     *
     * @param lon 经度
     * @param lat 纬度
     * @param address 地址
     */

    public void upLocalInfo(final String lon, final String lat, final String address) {


        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Starts as an empty string so a failed request still reaches onPostExecute, where
                // it fails to parse.
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // Longitude travels under the key "longtitude" and latitude under "latitude",
                    // followed by the address and the user's credentials.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/location/LocationInfoService.hoyip?behavior=uplocainfo", new String[]{
                            "longtitude", lon, "latitude", lat, "address", address,"userid", user.mUserID,"tokenid",user.mTokenID});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("uplocalinfo", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    // Statuses 1 and -1 both end quietly, so a location upload fires no event on
                    // those outcomes.
                    switch (status) {
                        case 1:
                            break;
                        case -1:
                            break;
                        // -991 is handled here before the generic handler, firing LoginAnother
                        // with a fixed message saying the account was logged in on another device
                        // and must log in again.
                        case -991:
                            fire("LoginAnother", "您的账号在另一终端登录，请重新登陆");
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    /**
     * 上传城市信息
     * @param city     城市名字
     * @param citypiny 城市拼音
     */
    public void asyncUploadCity(final String city,final String citypiny){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // The city and citypiny values are sent together with the user's id and token.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/location/LocationInfoService.hoyip?behavior=upcity", new String[]{
                            "userid",user.mUserID,"tokenid",user.mTokenID,"city", city,
                            "citypiny",citypiny});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // getInt throws JSONException when status is missing or not numeric, which
                    // also ends in Pro_Error.
                    int status = json.getInt("status");

                    switch (status) {
                        case 1:
                            // The success event carries the city argument passed in, not anything
                            // from the reply.
                            fire("Pro_UploadCity_Success",city);
                            break;
                        case -1:
                            fire("Pro_Fail",json.optString("msg"));
                            break;
                        // -2 fires Pro_Carmayor_NotExist with the server's msg, separate from the
                        // -1 failure.
                        case -2:
                            fire("Pro_Carmayor_NotExist", json.optString("msg"));
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    /**
     * 下载城市信息
     */
    public void asyncDownloadCity(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // Only the user's credentials are sent; the city comes back in the reply's
                    // data field.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/location/LocationInfoService.hoyip?behavior=downcity", new String[]{
                            "userid",user.mUserID,"tokenid",user.mTokenID});
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("uplocalinfo", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");

                    switch (status) {
                        case 1:
                            // optString turns data into text whatever its JSON type, so listeners
                            // get a string even when the server sends an object.
                            fire("Pro_City",json.optString("data"));
                            break;
                        case -1:
                            fire("Pro_Reupload_City",json.optString("msg"));
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }
}
