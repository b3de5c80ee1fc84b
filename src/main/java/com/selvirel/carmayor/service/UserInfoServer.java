/*
 * Fetches another user's avatar and nickname from the server on a background thread, then
 * publishes them on the UI thread. doInBackground builds a request from the current user's id and
 * token and returns the raw reply. onPostExecute parses that reply, records the result in the
 * shared data cache under "GetInfo" and fires a "GetInfo" event carrying the model. Other status
 * codes go to handleOtherStatus, and any failure while parsing fires "Pro_Error".
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.model.UserInfoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoServer extends BaseService {
    public void asyncGetInfo(final String username) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try {
                    // This needs a loaded current user; if getCurrentUser returns null, the field
                    // access throws, the catch logs it, and null is returned.
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // 生成请求URL
                    String urlStr = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=getinfo", new String[]{
                            "username", username,
                            "userid", user.mUserID,
                            "tokenid", user.mTokenID
                    });

                    result = CarmayorSite.getInstance().httpRequest(urlStr);
                } catch (Exception e) {
                    Log.e("", e);
                }

                // Null here means the request failed; onPostExecute then cannot parse it and ends
                // in the Pro_Error branch.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // 判断是否成功
                    if (json.has("status")) {
                        int status = json.optInt("status");
                        switch (status) {
                            case 1: {
                                // json now points at the data object; if data is absent,
                                // optJSONObject returns null, the next optString throws, and the
                                // result is Pro_Error.
                                json = json.optJSONObject("data");
                                UserInfoModel info = new UserInfoModel();
                                info.avator = json.optString("avator");
                                info.nickname = json.optString("nickname");
                                DataCacheService mDataCacheService = App.getInstance().getService
                                        ("DataCache_Service", DataCacheService.class);
                                // The cache entry is a list of one-entry maps, each mapping a
                                // requested username to the info fetched for it.
                                List<Map<String,UserInfoModel>> dataCache = (List<Map<String,UserInfoModel>>) mDataCacheService.get("GetInfo");
                                Map<String,UserInfoModel> data_map = new HashMap<String, UserInfoModel>();
                                data_map.put(username, info);
                                if (dataCache == null) {
                                    dataCache = new ArrayList<Map<String, UserInfoModel>>();
                                    mDataCacheService.put("GetInfo", dataCache);
                                }
                                // The entry is added only when the list holds no equal map, judged
                                // by the maps' equals, so a repeated fetch with identical data
                                // keeps a single copy.
                                if (dataCache.indexOf(data_map) == -1) {
                                    dataCache.add(data_map);
                                }
                                fire("GetInfo", info);

                            }
                            break;
                            default:
                                handleOtherStatus(status, json);
                                break;
                        }
                    }
                } catch (Exception e) {
                    fire("Pro_Error", "");
                    Log.e("", e);
                }
            }
        }.execute();
    }


}
