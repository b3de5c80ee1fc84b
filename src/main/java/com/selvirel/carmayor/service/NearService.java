/*
 * Fetches paged lists of nearby distributors and members, plus a chat check, from the Carmayor
 * server and announces each result as a named event. Every public method starts an AsyncTask:
 * doInBackground builds a query URL with CarmayorSite.generateRequestUrl and performs the HTTP
 * request, then onPostExecute parses the JSON reply. A status of 1 sends the "data" array through
 * parseDistributorModel or parseFriModel, which merge the rows into a list held in
 * DataCacheService under a fixed key and return that accumulated list for fire. Other statuses go
 * to handleOtherStatus, and any exception while parsing fires "Pro_Error". A startid of "0" marks
 * a first page, which empties the cached list before merging.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overloads come in pairs. The ones taking only filters send the current user's id and token to
 * UserListService. The ones taking longtitude and latitude send coordinates to Home.hoyip without
 * credentials. Both members of a pair write the same cache key and fire the same event name.
 */
public class NearService extends BaseService {
    /**
     * Converts one page of distributor rows and merges it into the shared "NearDistributorList"
     * cache entry. With clear true the entry is emptied first, so the result holds only this page.
     * With clear false the page is appended, so after two pages of 20 the result holds 40 rows in
     * arrival order.
     */
    private List<DistributorModel> parseDistributorModel(JSONArray data, boolean clear) {
        // Presized to the page length; it holds only this response's rows until they are merged
        // below.
        List<DistributorModel> distributorModels = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); i++) {
            // Elements are read with optJSONObject, so a non-object entry gives null and the reads
            // below throw; the caller's catch turns that into "Pro_Error".
            JSONObject d = data.optJSONObject(i);

            DistributorModel model = new DistributorModel();
            // optString supplies a default instead of throwing when a key is absent, so a row with
            // missing fields still produces a model.
            model.mDistributorID = d.optString("distributorid");
            model.mDistributorUrl = d.optString("distributorurl");
            model.mDistributorName = d.optString("distributorname");
            // The key is spelled "longtitude", matching the field name and the request parameters
            // elsewhere in this class.
            model.mLongtitude = d.optString("longtitude");
            model.mLatitude = d.optString("latitude");
            model.mDistributorLocUrl = d.optString("distributorlocurl");
            model.mBrandName = d.optString("brandname");
            model.mDisrole = d.optString("disrole");
            distributorModels.add(model);
        }
        // put in cache.
        DataCacheService mDataCacheService = App.getInstance().getService("DataCache_Service", DataCacheService.class);
        // The cache stores untyped values, so this cast holds only while nothing but a List of
        // DistributorModel is ever stored under this key.
        List<DistributorModel> distributorModelList = (List<DistributorModel>)mDataCacheService.get("NearDistributorList");
        // On first use of the key an empty list is created and stored, so later pages have a list
        // to append to.
        if (distributorModelList == null) {
            distributorModelList = new ArrayList<>();
            mDataCacheService.put("NearDistributorList", distributorModelList);
        }
        // clear is true only for a startid "0" request. Without this step a refresh would show the
        // previous rows ahead of the new ones.
        if(clear){
            distributorModelList.clear();
        }
        // Appending after any clear keeps server order within a page and request order across
        // pages.
        distributorModelList.addAll(distributorModels);
        // Returns the list taken from or given to the cache, not the local page, so
        // "Near_Distributor_List" listeners see every page loaded since the last first-page
        // request.
        return distributorModelList;
    }

    /**
     * Same merge as parseDistributorModel but for members. The caller chooses the cache key, so
     * each requirement type and the plain friend list keep separate accumulations.
     */
    private List<MemberModel> parseFriModel(JSONArray data, boolean clear, String type) {
        List<MemberModel> memberModels = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); i++) {
            JSONObject m = data.optJSONObject(i);
            MemberModel model = new MemberModel();
            // The response key is read as "avator" and stored in mAvatar.
            model.mAvatar = m.optString("avator");
            model.mUserID = m.optString("userid");
            model.mNickName = m.optString("nickname");
            model.mReqbatch = m.optString("reqbatch");
            model.mBrandName = m.optString("brandname");
            model.mLongtitude = m.optString("longtitude");
            model.mLatitude = m.optString("latitude");
            model.mBrandUrl = m.optString("brandurl");
            memberModels.add(model);
        }
        // put in cache.
        List<MemberModel> mNearFriList = createMemberItemsFromCache(type);
        if(clear){
            mNearFriList.clear();
        }
        mNearFriList.addAll(memberModels);
        return mNearFriList;
    }

    /**
     * Looks up the list cached under mType, creating and storing an empty one on first use so a
     * caller never gets null. Because it is protected, subclasses can reuse the same lazy lookup.
     */
    protected List<MemberModel> createMemberItemsFromCache(String mType) {
        DataCacheService dataCacheService = (DataCacheService) App.getInstance().getService("DataCache_Service");
        // Unchecked cast: correct only while this key holds a List of MemberModel.
        List<MemberModel> items = (List<MemberModel>) dataCacheService.get(mType);
        if(items == null) {
            items = new ArrayList<MemberModel>();
            dataCacheService.put(mType, items);
        }
        return items;
    }

    /**
     * Requests a page of nearby merchants for the signed-in user, filtered by chooseid and
     * brandtype. Fires "Near_Distributor_List" with the accumulated list.
     */
    public void asyncGetDistributorList(final String chooseid, final int brandtype, final String startid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Keeps its initial value if the request throws. The JSONObject constructor in
                // onPostExecute then fails and "Pro_Error" fires.
                String data = "";
                try {
                    // Page direction: startid "0" sends offset "20", and any other startid, such
                    // as "57", sends "-20" together with that startid.
                    String offset = "0".equals(startid) ? "20" : "-20";
                    // The user id and token are read from the current user at run time, on the
                    // background thread.
                    User currUser = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/userlist/UserListService.hoyip?behavior=nearmerchantlist", new String[]{
                            "chooseid", chooseid,
                            "brandtype", String.valueOf(brandtype),
                            "offset", offset,
                            "startid", startid,
                            "userid", currUser.mUserID,
                            "tokenid", currUser.mTokenID
                    });
                    // Runs on the AsyncTask worker thread; only IOException is caught here.
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(IOException e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    // onPostExecute runs on the main thread, so the cache update and fire happen
                    // there and not during the network call.
                    JSONObject jsonObject = new JSONObject(responseData);
                    // getInt throws if status is missing or not numeric, and that lands in the
                    // catch below.
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 1:
                            // getJSONArray throws if "data" is absent or not an array, which also
                            // ends in "Pro_Error".
                            JSONArray data = jsonObject.getJSONArray("data");
                            List<DistributorModel> distributorModels;
                            // The same startid test as the offset decides whether the cache is
                            // reset before merging.
                            if ("0".equals(startid)) {
                                distributorModels = parseDistributorModel(data, true);
                                fire("Near_Distributor_List", distributorModels);
                            } else {
                                distributorModels = parseDistributorModel(data, false);
                                fire("Near_Distributor_List", distributorModels);
                            }
                            break;
                        default:
                            // Any status other than 1 is handed, with the full reply, to
                            // handleOtherStatus in BaseService.
                            handleOtherStatus(status, jsonObject);
                    }
                } catch (Exception e){
                    Log.e("", e);
                    // A bad reply, a missing field or a failed request all end here with an empty
                    // payload.
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }

    /**
     * Member-requirement list for the signed-in user. reqtype selects both the cache key and the
     * event name.
     */
    public void asyncGetCommonMemberList(final int reqtype, final String startid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String data = "";
                try {
                    // Same offset rule as the distributor request: "20" for a first page, "-20"
                    // otherwise.
                    String offset = "0".equals(startid) ? "20" : "-20";
                    User currUser = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/userlist/UserListService.hoyip?behavior=getuserreqlist", new String[]{
                            "requirementtype", String.valueOf(reqtype),
                            "offset", offset,
                            "startid", startid,
                            "userid", currUser.mUserID,
                            "tokenid", currUser.mTokenID
                    });
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(IOException e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 1:
                            JSONArray data = jsonObject.getJSONArray("data");
                            List<MemberModel> memberModels;
                            // These are set only when reqtype matches one of the three cases
                            // below.
                            String mCacheKey = "";
                            String proName = "";
                            // Each requirement type maps to its own cache key and event. For
                            // example, Constants.Requirement_Type_Car_Insurance maps to
                            // "NearFriList_Insurance" and "Pro_Near_Member_Insurance", so the
                            // three lists never mix.
                            switch (reqtype){
                                case Constants.Requirement_Type_Buy_Car:
                                    mCacheKey = "NearFriList_ByCar";
                                    proName = "Pro_Near_Member_By_Car";
                                    break;
                                case Constants.Requirement_Type_Car_Insurance:
                                    mCacheKey = "NearFriList_Insurance";
                                    proName = "Pro_Near_Member_Insurance";
                                    break;
                                case Constants.Requirement_Type_Mantance:
                                    mCacheKey = "NearFriList_Mantance";
                                    proName = "Pro_Near_Member_Mantance";
                                    break;
                            }
                            // startid "0" resets this type's cached list; any other value appends
                            // to it.
                            if ("0".equals(startid)) {
                                memberModels = parseFriModel(data, true, mCacheKey);
                                fire(proName, memberModels);
                            } else {
                                memberModels = parseFriModel(data, false, mCacheKey);
                                fire(proName, memberModels);
                            }
                            break;
                        default:
                            handleOtherStatus(status, jsonObject);
                    }
                } catch (Exception e){
                    Log.e("", e);
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }

    /**
     * Nearby friend list for the signed-in user, cached under "NearFriList" and announced as
     * "Near_Fri_List".
     */
    public void asyncGetFriList(final String chooseid, final int brandtype, final String startid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String data = "";
                try {
                    String offset = "0".equals(startid) ? "20" : "-20";
                    User currUser = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/userlist/UserListService.hoyip?behavior=nearfrilist", new String[]{
                            "chooseid", chooseid,
                            "brandtype", String.valueOf(brandtype),
                            "offset", offset,
                            "startid", startid,
                            "userid", currUser.mUserID,
                            "tokenid", currUser.mTokenID
                    });
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(IOException e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 1:
                            JSONArray data = jsonObject.getJSONArray("data");
                            List<MemberModel> memberModels;
                            if ("0".equals(startid)) {
                                // Shares the "NearFriList" key with the coordinate-based overload,
                                // so pages from either method accumulate in one list.
                                memberModels = parseFriModel(data, true, "NearFriList");
                                fire("Near_Fri_List", memberModels);
                            } else {
                                memberModels = parseFriModel(data, false, "NearFriList");
                                fire("Near_Fri_List", memberModels);
                            }
                            break;
                        default:
                            handleOtherStatus(status, jsonObject);
                    }
                } catch (Exception e){
                    Log.e("", e);
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }

    /**
     * Coordinate-based variant of the member-requirement list. It sends longtitude and latitude to
     * Home.hoyip with no user id or token, then caches and fires exactly like the user-based
     * overload.
     */
    public void asyncGetCommonMemberList(final String longtitude, final String latitude, final int reqtype, final String startid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String data = "";
                try {
                    // Produces the same "20" or "-20" strings as the user-based methods, here
                    // through String.valueOf on an int.
                    String offset = String.valueOf("0".equals(startid) ? 20 : -20);
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Home.hoyip?behavior=getuserreqlist", new String[]{
                            "longtitude", longtitude,
                            "latitude", latitude,
                            "requirementtype", String.valueOf(reqtype),
                            "offset", offset,
                            "startid", startid
                    });
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(IOException e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 1:
                            JSONArray data = jsonObject.getJSONArray("data");
                            List<MemberModel> memberModels;
                            String mCacheKey = "";
                            String proName = "";
                            switch (reqtype){
                                case Constants.Requirement_Type_Buy_Car:
                                    mCacheKey = "NearFriList_ByCar";
                                    proName = "Pro_Near_Member_By_Car";
                                    break;
                                case Constants.Requirement_Type_Car_Insurance:
                                    mCacheKey = "NearFriList_Insurance";
                                    proName = "Pro_Near_Member_Insurance";
                                    break;
                                case Constants.Requirement_Type_Mantance:
                                    mCacheKey = "NearFriList_Mantance";
                                    proName = "Pro_Near_Member_Mantance";
                                    break;
                            }
                            if ("0".equals(startid)) {
                                memberModels = parseFriModel(data, true, mCacheKey);
                                fire(proName, memberModels);
                            } else {
                                memberModels = parseFriModel(data, false, mCacheKey);
                                fire(proName, memberModels);
                            }
                            break;
                        default:
                            handleOtherStatus(status, jsonObject);
                    }
                } catch (Exception e){
                    Log.e("", e);
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }

    /**
     * Coordinate-based merchant list without credentials. Results share the "NearDistributorList"
     * cache and event with the user-based overload, so mixing the two appends to one list.
     */
    public void asyncGetDistributorList(final String longtitude, final String latitude, final String chooseid, final int brandtype, final String startid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String data = "";
                try {
                    // startid "0" gives "20"; any other startid gives "-20".
                    String offset = String.valueOf("0".equals(startid) ? 20 : -20);
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Home.hoyip?behavior=getmerchantlist", new String[]{
                            "longtitude", longtitude,
                            "latitude", latitude,
                            "chooseid", chooseid,
                            "brandtype", String.valueOf(brandtype),
                            "offset", offset,
                            "startid", startid
                    });
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(IOException e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 1:
                            JSONArray data = jsonObject.getJSONArray("data");
                            List<DistributorModel> distributorModels;
                            if ("0".equals(startid)) {
                                distributorModels = parseDistributorModel(data, true);
                                fire("Near_Distributor_List", distributorModels);
                            } else {
                                distributorModels = parseDistributorModel(data, false);
                                fire("Near_Distributor_List", distributorModels);
                            }
                            break;
                        default:
                            handleOtherStatus(status, jsonObject);
                    }
                } catch (Exception e){
                    Log.e("", e);
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }

    /**
     * Coordinate-based friend list without credentials; its pages merge into the same
     * "NearFriList" entry.
     */
    public void asyncGetFriList(final String longtitude, final String latitude, final String chooseid, final int brandtype, final String startid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String data = "";
                try {
                    String offset = String.valueOf("0".equals(startid) ? 20 : -20);
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Home.hoyip?behavior=nearfrilist", new String[]{
                            "longtitude", longtitude,
                            "latitude", latitude,
                            "chooseid", chooseid,
                            "brandtype", String.valueOf(brandtype),
                            "offset", offset,
                            "startid", startid
                    });
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(IOException e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 1:
                            JSONArray data = jsonObject.getJSONArray("data");
                            List<MemberModel> memberModels;
                            if ("0".equals(startid)) {
                                memberModels = parseFriModel(data, true, "NearFriList");
                                fire("Near_Fri_List", memberModels);
                            } else {
                                memberModels = parseFriModel(data, false, "NearFriList");
                                fire("Near_Fri_List", memberModels);
                            }
                            break;
                        default:
                            handleOtherStatus(status, jsonObject);
                    }
                } catch (Exception e){
                    Log.e("", e);
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }

    /**
     * Asks the server whether the current user may chat with the given member. On status 1 it
     * fires "Pro_IsChat" carrying the same model back, so the listener knows which member the
     * answer is for.
     */
    public void asyncIsChat(final MemberModel model) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String data = "";
                try {
                    User currUser = App.getInstance().getUserService().getCurrentUser();
                    // Only the member's user id is sent, together with the current user's id and
                    // token.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=ischat", new String[]{
                            "memberid", model.mUserID,
                            "userid", currUser.mUserID,
                            "tokenid", currUser.mTokenID
                    });
                    data = CarmayorSite.getInstance().httpRequest(url);
                }catch(Exception e){
                    Log.e("", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String responseData) {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // optInt yields 0 for a missing or non-numeric status, so such replies match
                    // no case and fire nothing.
                    int status = jsonObject.optInt("status");
                    // Unlike the list methods, statuses other than 1 and -1 are not passed to
                    // handleOtherStatus, and no event fires for them.
                    switch (status) {
                        case 1:
                            fire("Pro_IsChat", model);
                            break;
                        case -1:
                            // The server's "msg" text is forwarded as the failure payload.
                            fire("Pro_Fail", jsonObject.optString("msg"));
                            break;
                    }
                } catch (Exception e){
                    Log.e("", e);
                    // Reached when the reply is not valid JSON, including when the request failed
                    // and data kept its initial value.
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }
}
