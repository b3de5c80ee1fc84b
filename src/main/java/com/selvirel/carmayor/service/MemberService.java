/*
 * Fetches nearby members and distributors, one member's profile, friend requests and chat
 * permission from the Carmayor server, and reports each outcome as a named event through fire.
 * Every public method starts an AsyncTask: doInBackground builds the request URL with
 * CarmayorSite.generateRequestUrl and returns the raw response body, or "" if anything throws, and
 * onPostExecute parses that body on the UI thread and branches on its "status" field. Status 1 is
 * success, -1 sends the server's "msg" as Pro_Fail, and other codes go to handleOtherStatus. List
 * pages are merged into lists that DataCacheService holds under fixed keys, so the first page
 * replaces a cached list and later pages append to it.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberService extends BaseService {


    /**
     * 解析附近的经销商，并放入缓存的集合里面
     * 
     * @param data 经销商数据
     * @param clear 是否先清空缓存的集合
     * @return 缓存的经销商集合
     */
    private List<DistributorModel> parseDistributorModel(JSONArray data, boolean clear) {
        // Converts every array element into a DistributorModel before the cache is touched, so the
        // cached list only changes once the whole page has been read; fields absent from an
        // element become "" through optString.
        List<DistributorModel> models = new ArrayList<DistributorModel>(data.length());
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            DistributorModel model = new DistributorModel();
            model.mDistributorID = json.optString("distributorid");
            model.mDistributorUrl = json.optString("distributorurl");
            model.mDistributorName = json.optString("distributorname");
            model.mLongtitude = json.optString("longtitude");
            model.mLatitude = json.optString("latitude");
            model.mDistributorLocUrl = json.optString("distributorlocurl");
            model.mBrandName = json.optString("brandname");
            model.mDisrole = json.optString("disrole");
            models.add(model);
        }

        // The cache is looked up on each call, not kept in a field, so every page reads and writes
        // the same entry that other code sees under "NearDistributorList".
        DataCacheService mDataCacheService = App.getInstance().getService(
                "DataCache_Service", DataCacheService.class);
        List<DistributorModel> distributorModelList = (List<DistributorModel>) mDataCacheService
                .get("NearDistributorList");
        // On the first call nothing is cached yet, so an empty list is created and stored under
        // the key; from then on this one list object is mutated in place and never replaced.
        if (distributorModelList == null) {
            distributorModelList = new ArrayList<>();
            mDataCacheService.put("NearDistributorList", distributorModelList);
        }
        // clear is true only for the first page (startid "0"), so a refresh drops the old entries
        // while later pages keep them. Example: a 20-item first page, then a 15-item next page,
        // leaves 35 entries.
        if (clear)
            distributorModelList.clear();

        distributorModelList.addAll(models);

        // The caller receives the cached list itself, not a copy, so a listener holding it will
        // see the changes made by later page loads.
        return distributorModelList;
    }

    /**
     * 如果已经有了缓存，就从缓存中取出数据来填充
     *
     * @param mType 集合类型
     */
    protected List<MemberModel> createMemberItemsFromCache(String mType) {

        // The service is fetched by name and cast here, while parseDistributorModel passes the
        // class instead; both calls use the "DataCache_Service" key.
        DataCacheService dataCacheService = (DataCacheService) App.getInstance().getService(
                "DataCache_Service");
        List<MemberModel> models = (List<MemberModel>) dataCacheService
                .get(mType);
        // A missing entry is created empty and stored under mType, so the method never returns
        // null and the list it returns is the one the cache holds.
        if (models == null) {
            models = new ArrayList<MemberModel>();
            dataCacheService.put(mType, models);
        }
        return models;
    }

    /**
     * Builds MemberModel objects from one page of members and merges them into the cached list
     * under type, one of the NearFriList_* keys chosen by the callers; clear has the same
     * first-page meaning as in parseDistributorModel.
     */
    private List<MemberModel> parseMemberModel(JSONArray data, boolean clear, String type) {

        List<MemberModel> models = new ArrayList<MemberModel>(data.length());
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            MemberModel model = new MemberModel();
            // The avatar comes from the "avator" key, the same key asyncLoadMemberInfo reads.
            model.mAvatar = json.optString("avator");
            model.mUserID = json.optString("memberid");
            model.mNickName = json.optString("nickname");
            model.mReqbatch = json.optString("reqbatch");
            model.mBrandName = json.optString("brandname");
            model.mLongtitude = json.optString("longtitude");
            model.mLatitude = json.optString("latitude");
            model.mBrandUrl = json.optString("brandurl");
            models.add(model);
        }
        // The cached list is fetched only after the whole page has been parsed, so the cache is
        // not changed until then.
        List<MemberModel> memberModels = createMemberItemsFromCache(type);

        if (clear)
            memberModels.clear();

        memberModels.addAll(models);

        return memberModels;
    }

    /**
     * Loads the profile of one member for the current user and, on success, fires "Member_Info"
     * with a new MemberModel that holds only the profile fields read below.
     */
    public void asyncLoadMemberInfo(final String memberid) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // If there is no current user, user.mUserID throws inside this try, result
                    // stays "", and onPostExecute then fires "Pro_Error" because "" is not valid
                    // JSON.
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite
                            .generateRequestUrl(
                                    CarmayorSite.Site + "common/userinfo/MemberInfoService.hoyip?behavior=nearmeminfo",
                                    new String[] {
                                            "memberid", memberid,
                                            "userid", user.mUserID,
                                            "tokenid", user.mTokenID
                                    });
                    // Any failure in building the URL or in the request is only logged, and the
                    // empty result is turned into a "Pro_Error" event after parsing; the other
                    // tasks in this class follow the same pattern.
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
                    // getInt throws when "status" is missing or not a number, so such a reply ends
                    // in "Pro_Error"; the list and chat methods use optInt, which yields 0 and
                    // sends the reply to handleOtherStatus instead.
                    int status = json.getInt("status");
                    switch (status) {
                        case 1:
                            JSONObject data = json.optJSONObject("data");
                            MemberModel model = new MemberModel();
                            model.mUserName = data.optString("username");
                            model.mAvatar = data.optString("avator");
                            // requirementtype falls back to 0 when absent, while the string fields
                            // fall back to "".
                            model.mRequirementType = data.optInt("requirementtype", 0);
                            model.mRequirementBatch = data.optString("requirementbatch");
                            model.mNickName = data.optString("nickname");
                            model.mIsFriend = data.optString("isfriend");
                            model.mBGurl = data.optString("bgurl");
                            model.mCity = data.optString("city");
                            fire("Member_Info", model);
                            break;
                        case -1:
                            // opt passes "msg" on in whatever JSON type the reply holds, or null
                            // if it is absent, so listeners cannot assume a String.
                            fire("Pro_Fail", json.opt("msg"));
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
     * Sends a friend request naming friendname on behalf of the current user; success fires
     * "Add_Friend_Success" carrying the server's "msg".
     */
    public void asyncAddFriend(final String friendname) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite
                            .generateRequestUrl(
                                    CarmayorSite.Site + "common/userlist/ContactService.hoyip?behavior=addfriend",
                                    new String[]{
                                            "friendname", friendname,
                                            "userid", user.mUserID,
                                            "tokenid", user.mTokenID
                                    });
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
                            fire("Add_Friend_Success", json.opt("msg"));
                            break;
                        case -1:
                            fire("Pro_Fail", json.opt("msg"));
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
     * Loads one page of nearby distributors (listtype "0") or nearby members (listtype "1") for
     * the logged-in user, with reqType choosing which member list is filled.
     */
    public void asyncLoadAllMemberInfo(final String startid, final int reqType, final String listtype) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String offset;
                // Paging is keyed on startid: "0" requests a first page with offset "20", and any
                // other id requests "-20" from that id. Example: startid "0" sends offset=20, then
                // startid "57" sends offset=-20.
                if ("0".equals(startid))
                    offset = "20";
                else
                    offset = "-20";
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(
                            CarmayorSite.Site + "common/userlist/UserListService.hoyip?behavior=nearmerfrilist",
                            new String[]{
                                    "reqtype",
                                    String.valueOf(reqType),
                                    "listtype",
                                    listtype,
                                    "userid",
                                    user.mUserID,
                                    "tokenid",
                                    user.mTokenID,
                                    "offset",
                                    offset,
                                    "startid",
                                    startid
                            });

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
                    int status = json.optInt("status");
                    switch (status) {
                        case 1:
                            JSONArray data = json.getJSONArray("data");

                            // listtype arrives as a String and is parsed twice here; a value other
                            // than "0" or "1" falls through to "Pro_Fail" with the server's
                            // message.
                            if (Integer.valueOf(listtype) == 0) {
                                if ("0".equals(startid)) {
                                    List<DistributorModel> models = parseDistributorModel(data, true);
                                    fire("Near_Distributor_List", models);
                                } else {
                                    List<DistributorModel> models = parseDistributorModel(data, false);
                                    fire("Near_Distributor_List", models);
                                }
                            } else if (1 == Integer.valueOf(listtype)) {
                                // These defaults apply when reqType matches none of the four
                                // constants below, so an unknown type is stored and announced as
                                // the "All" list.
                                String cacheKey = "NearFriList_All";
                                String proKey = "Pro_Near_Member_All";
                                switch (reqType) {
                                    case Constants.ReqType_All:
                                        cacheKey = "NearFriList_All";
                                        proKey = "Pro_Near_Member_All";
                                        break;
                                    case Constants.ReqType_Buy_Car:
                                        cacheKey = "NearFriList_ByCar";
                                        proKey = "Pro_Near_Member_By_Car";
                                        break;
                                    case Constants.ReqType_Insurance:
                                        cacheKey = "NearFriList_Insurance";
                                        proKey = "Pro_Near_Member_Insurance";
                                        break;
                                    case Constants.ReqType_Mantance:
                                        cacheKey = "NearFriList_Mantance";
                                        proKey = "Pro_Near_Member_Mantance";
                                        break;
                                }
                                // Only startid "0" replaces the cached list for this reqType; any
                                // other startid appends, matching the offset chosen in
                                // doInBackground.
                                if ("0".equals(startid)) {
                                    List<MemberModel> models = parseMemberModel(data, true, cacheKey);
                                    fire(proKey, models);
                                } else {
                                    List<MemberModel> models = parseMemberModel(data, false, cacheKey);
                                    fire(proKey, models);
                                }
                            } else {
                                fire("Pro_Fail", json.opt("msg"));
                            }
                            break;
                        case -1:
                            fire("Pro_Fail", json.opt("msg"));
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
     * Location-based variant of asyncLoadAllMemberInfo: it sends longitude and latitude instead of
     * the user id and token, takes listType as an int, and fills the same cache keys and fires the
     * same events.
     */
    public void asyncGetNearmerfriList(final String longtitude, final String latitude,
                                       final int listType, final int reqType, final String startid) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // Same paging rule as asyncLoadAllMemberInfo: offset "20" for startid "0",
                    // otherwise "-20".
                    String offset = "0".equals(startid) ? "20" : "-20";

                    String url = CarmayorSite
                            .generateRequestUrl(
                                    CarmayorSite.Site + "common/other/Home.hoyip?behavior=nearmerfrilist",
                                    new String[] {
                                            "longtitude", longtitude,
                                            "latitude", latitude,
                                            "listtype", String.valueOf(listType),
                                            "reqtype", String.valueOf(reqType),
                                            "startid", startid,
                                            "offset", offset
                                    });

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
                    int status = json.optInt("status");
                    // Only status 1 is handled here; -1 has no case of its own and goes to
                    // handleOtherStatus with every other code.
                    switch (status) {
                        case 1:
                            JSONArray data = json.getJSONArray("data");

                            if (listType == 0) {
                                if ("0".equals(startid)) {
                                    List<DistributorModel> models = parseDistributorModel(data, true);
                                    fire("Near_Distributor_List", models);
                                } else {
                                    List<DistributorModel> models = parseDistributorModel(data, false);
                                    fire("Near_Distributor_List", models);
                                }
                            } else if (1 == listType) {
                                String cacheKey = "NearFriList_All";
                                String proKey = "Pro_Near_Member_All";
                                switch (reqType) {
                                    case Constants.ReqType_All:
                                        cacheKey = "NearFriList_All";
                                        proKey = "Pro_Near_Member_All";
                                        break;
                                    case Constants.ReqType_Buy_Car:
                                        cacheKey = "NearFriList_ByCar";
                                        proKey = "Pro_Near_Member_By_Car";
                                        break;
                                    case Constants.ReqType_Insurance:
                                        cacheKey = "NearFriList_Insurance";
                                        proKey = "Pro_Near_Member_Insurance";
                                        break;
                                    case Constants.ReqType_Mantance:
                                        cacheKey = "NearFriList_Mantance";
                                        proKey = "Pro_Near_Member_Mantance";
                                        break;
                                }
                                if ("0".equals(startid)) {
                                    List<MemberModel> models = parseMemberModel(data, true, cacheKey);
                                    fire(proKey, models);
                                } else {
                                    List<MemberModel> models = parseMemberModel(data, false, cacheKey);
                                    fire(proKey, models);
                                }
                            } else {
                                // A listType other than 0 or 1 is passed to handleOtherStatus even
                                // though status is 1 at this point.
                                handleOtherStatus(status, json);
                            }
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;

                    }


                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Fail", "");
                }
            }
        }.execute();

    }

    /**
     * Asks the server whether the current user may chat with the member in model; on success it
     * fires "Pro_IsChat" with the same model object it was given, so the listener knows which
     * member the answer is about.
     */
    public void asyncIsChat(final MemberModel model) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {

                    User user = App.getInstance().getUserService().getCurrentUser();

                    // model.mUserID is read when the task runs in the background, so it has to be
                    // set before execute is called and should not be changed while the request is
                    // pending.
                    String url = CarmayorSite
                            .generateRequestUrl(
                                    CarmayorSite.Site + "common/other/Other.hoyip?behavior=ischat",
                                    new String[]{
                                            "memberid", model.mUserID,
                                            "userid", user.mUserID,
                                            "tokenid", user.mTokenID
                                    });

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
                    int status = json.optInt("status");
                    // There is no default branch, so a status other than 1 or -1 fires no event at
                    // all and is not passed to handleOtherStatus.
                    switch (status) {
                        case 1:
                            fire("Pro_IsChat", model);
                            break;
                        case -1:
                            fire("Pro_Fail", json.optString("msg"));
                            break;

                    }

                } catch (Exception e) {
                    // An empty or non-JSON reply, including the "" left after a failed request,
                    // ends here and fires "Pro_Error".
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }
}
