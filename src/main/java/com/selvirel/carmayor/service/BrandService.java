/*
 * Fetches brand-like lists from the server on AsyncTask background threads and publishes them as
 * property-change events. Each request builds its URL with CarmayorSite.generateRequestUrl,
 * performs the HTTP call in doInBackground, then parses the JSON on the UI thread in
 * onPostExecute. Parsed items are added to a list held in DataCacheService under a key, so
 * successive pages build up one list; a startid of "0" marks the first page and empties that list
 * first. Status 1 fires the list event, other statuses go through handleOtherStatus, and any parse
 * failure fires Pro_Error with an empty message.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.BrandModel;
import com.selvirel.carmayor.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandService extends BaseService {
    /**
     * Turns each JSON item into a BrandModel from brandid, brandname and brandurl, then merges the
     * items into the cached list for type. With clear true the cached list is emptied first, so it
     * holds only this page; otherwise the new items go after the earlier pages. The returned list
     * is the cached instance itself, so the next call also changes the list that listeners already
     * received.
     */
    private List<BrandModel> parseBrandModel(String type, JSONArray data,
                                             boolean clear) {
        List<BrandModel> mBrandListItemModels = new ArrayList<BrandModel>(
                data.length());
        for (int i = 0; i < data.length(); ++i) {
            // optJSONObject returns null for an element that is not an object; the optString calls
            // below then throw, and onPostExecute turns that into a Pro_Error event.
            JSONObject json = data.optJSONObject(i);
            BrandModel model = new BrandModel();

            // optString gives an empty string for a missing key, so absent fields stay empty
            // rather than null.
            model.mBrandID = json.optString("brandid");
            model.mBrandName = json.optString("brandname");
            model.mBrandUrl = json.optString("brandurl");

            mBrandListItemModels.add(model);
        }

        // The cache is read only after every item is parsed, so a failure inside the loop leaves
        // the cached list unchanged.
        List<BrandModel> brandItems = createBrandItemsFromCache(type);
        if (clear) {
            brandItems.clear();
        }

        // Example: a first page of 10 items returns 10, and a following page of 4 with clear false
        // returns the same list with 14.
        brandItems.addAll(mBrandListItemModels);
        return brandItems;
    }

    /**
     * Requests the nearby brand list for the current user. The outcome arrives later as a
     * Near_Brand_List event or an error event, never as a return value.
     */
    public void asyncGetBrandList(final int requirementtype, final String startid) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                String result = "";
                try {
                    // Example: startid "0" sends offset=10 and later clears the cached list; any
                    // other startid, such as "57", sends offset=-10 and appends to it.
                    String s_offset = "0".equals(startid) ? "10" : "-10";
                    UserService userService = App.getInstance().getUserService();
                    // Needs a current user, because its mUserID and mTokenID are read directly,
                    // and this block catches only IOException.
                    User user = userService.getCurrentUser();
                    String urlString = CarmayorSite
                            .generateRequestUrl(CarmayorSite.Site + "common/userlist/UserListService.hoyip?behavior=nearbrandlist",
                                    "requirementtype", String.valueOf(requirementtype),
                                    "offset", s_offset, "startid", startid,
                                    "userid", user.mUserID, "tokenid", user.mTokenID);//获取品牌

                    // On IOException the result stays empty, so new JSONObject fails in
                    // onPostExecute and listeners receive Pro_Error.
                    result = CarmayorSite.getInstance().httpRequest(urlString);
                } catch (IOException e) {
                    Log.e("", e);
                }

                return result;
            }

            // Runs on the UI thread, so the events below reach listeners on that thread.
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    // getInt throws when status is missing or not a number, and the catch below
                    // turns that into Pro_Error.
                    int status = json.getInt("status");
                    switch (status) {
                        case 1: {
                            JSONArray data = json.getJSONArray("data");
                            // Both branches fire the same event; only the choice of clearing the
                            // cache differs, and it depends solely on startid being "0".
                            if ("0".equals(startid)) {
                                List<BrandModel> mBrandListItemModels = parseBrandModel(
                                        "NearBrandList", data, true);
                                fire("Near_Brand_List", mBrandListItemModels);
                            } else {
                                List<BrandModel> mBrandListItemModels = parseBrandModel(
                                        "NearBrandList", data, false);
                                fire("Near_Brand_List", mBrandListItemModels);
                            }
                            break;
                        }
                        default: {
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

    /**
     * Same flow as asyncGetBrandList, but it sends the search text to the search endpoint. Results
     * reuse the NearBrandList cache key and the Near_Brand_List event, so a search page replaces
     * or extends the same list that the nearby listing fills.
     */
    public void asyncSearchBrandList(final String content, final int requirementtype, final String startid) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                String result = "";
                try {
                    // A first search page asks for offset 2000, against 10 in asyncGetBrandList;
                    // later pages send -10.
                    String s_offset = "0".equals(startid) ? "2000" : "-10";
                    UserService userService = App.getInstance().getUserService();
                    // Like asyncGetBrandList, this needs a current user, and only IOException is
                    // caught here.
                    User user = userService.getCurrentUser();
                    String urlString = CarmayorSite
                            .generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=searchbrandlist",
                                    "content", content, "requirementtype", String.valueOf(requirementtype),
                                    "offset", s_offset, "startid", startid,
                                    "userid", user.mUserID, "tokenid", user.mTokenID);

                    result = CarmayorSite.getInstance().httpRequest(urlString);
                } catch (IOException e) {
                    Log.e("", e);
                }

                return result;
            }

            // A first page ("0") clears the shared NearBrandList cache, dropping any nearby
            // results already held there.
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    int status = json.getInt("status");
                    switch (status) {
                        case 1: {
                            JSONArray data = json.getJSONArray("data");
                            if ("0".equals(startid)) {
                                List<BrandModel> mBrandListItemModels = parseBrandModel(
                                        "NearBrandList", data, true);
                                fire("Near_Brand_List", mBrandListItemModels);
                            } else {
                                List<BrandModel> mBrandListItemModels = parseBrandModel(
                                        "NearBrandList", data, false);
                                fire("Near_Brand_List", mBrandListItemModels);
                            }
                            break;
                        }
                        default: {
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

    /**
     * Location-based variant whose name differs from asyncGetBrandList only in letter case. It
     * sends longitude and latitude strings and no user id or token, so it does not read the
     * current user.
     */
    public void asyncGetbrandList(final String longtitude, final String latitude, final int requirementtype, final String startid) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                String result = "";
                try {
                    // A first page asks for offset 2000 and later pages send -10, matching the
                    // search request.
                    String s_offset = "0".equals(startid) ? "2000" : "-10";
                    String urlString = CarmayorSite
                            .generateRequestUrl(CarmayorSite.Site + "common/other/Home.hoyip?behavior=nearbrandlist",
                                    "longtitude", longtitude, "latitude", latitude,
                                    "requirementtype", String.valueOf(requirementtype),
                                    "offset", s_offset, "startid", startid);

                    result = CarmayorSite.getInstance().httpRequest(urlString);
                } catch (IOException e) {
                    Log.e("", e);
                }

                return result;
            }

            // Parses exactly as the other two list requests, into the same NearBrandList cache and
            // Near_Brand_List event.
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    int status = json.getInt("status");
                    switch (status) {
                        case 1: {
                            JSONArray data = json.getJSONArray("data");
                            if ("0".equals(startid)) {
                                List<BrandModel> mBrandListItemModels = parseBrandModel(
                                        "NearBrandList", data, true);
                                fire("Near_Brand_List", mBrandListItemModels);
                            } else {
                                List<BrandModel> mBrandListItemModels = parseBrandModel(
                                        "NearBrandList", data, false);
                                fire("Near_Brand_List", mBrandListItemModels);
                            }
                            break;
                        }
                        default: {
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

    /**
     * Returns the list stored under mType in the DataCache_Service. On first use it creates and
     * stores an empty list, so later calls with the same key share one instance. The cast is
     * unchecked: whatever is stored under the key is treated as a List<BrandModel>.
     */
    protected List<BrandModel> createBrandItemsFromCache(String mType) {
        DataCacheService dataCacheService = (DataCacheService) App
                .getInstance().getService("DataCache_Service");

        List<BrandModel> brandItems = (List<BrandModel>) dataCacheService
                .get(mType);
        if (brandItems == null) {
            brandItems = new ArrayList<BrandModel>();
            // Storing the new list before returning it is what lets the next page append to it
            // instead of starting over.
            dataCacheService.put(mType, brandItems);
        }

        return brandItems;
    }

    /**
     * Fetches merchant items for one product type and converts batch, insurance and maintenance
     * records into BrandModel. It fires Pro_Brand_List with the accumulated list cached under
     * ReqBrand_List, which is kept apart from the NearBrandList cache.
     */
    public void asyncGetReqBrandList(final int producttype, final String startid) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                String result = "";
                // Unlike the other requests this catches every exception, so a missing current
                // user also ends as an empty result and then a Pro_Error event.
                try {

                    // A first page asks for offset 500; later pages send -10.
                    String s_offset = "0".equals(startid) ? "500" : "-10";
                    UserService userService = App.getInstance().getUserService();
                    User user = userService.getCurrentUser();
                    String urlString = CarmayorSite
                            .generateRequestUrl(CarmayorSite.Site + "common/unvalidate/UnvalidateService.hoyip?behavior=getmerchantlist",
                                    "producttype", String.valueOf(producttype),
                                    "userid", user.mUserID, "tokenid", user.mTokenID, "startid", startid, "offset", s_offset);

                    result = CarmayorSite.getInstance().httpRequest(urlString);
                } catch (Exception e) {
                    Log.e("", e);
                }

                return result;
            }

            // Builds the items itself instead of calling parseBrandModel, because each product
            // type uses different JSON key names.
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    switch (status) {
                        case 1: {
                            JSONArray data = json.getJSONArray("data");
                            List<BrandModel> mBrandListItemModels = new ArrayList<>(
                                    data.length());
                            BrandModel model;
                            // A producttype that matches none of the cases leaves the item list
                            // empty; a first page then still clears the cache and fires an empty
                            // list.
                            switch (producttype) {
                                case Constants.Type_Product_Batch:
                                    for (int i = 0; i < data.length(); ++i) {
                                        JSONObject item = data.optJSONObject(i);
                                        model = new BrandModel();
                                        model.mBrandID = item.optString("batchid");
                                        model.mBrandName = item.optString("batchname");
                                        model.mBrandUrl = item.optString("iurl");
                                        mBrandListItemModels.add(model);
                                    }
                                    break;
                                case Constants.Type_Product_Insurance:
                                    for (int i = 0; i < data.length(); ++i) {
                                        JSONObject item = data.optJSONObject(i);
                                        model = new BrandModel();
                                        model.mBrandID = item.optString("insurancetypeid");
                                        model.mBrandName = item.optString("insurancetypename");
                                        model.mBrandUrl = item.optString("insurancetypeiurl");
                                        mBrandListItemModels.add(model);
                                    }
                                    break;
                                case Constants.Type_Product_Mantance:
                                    for (int i = 0; i < data.length(); ++i) {
                                        JSONObject item = data.optJSONObject(i);
                                        model = new BrandModel();
                                        model.mBrandID = item.optString("mantancetypeid");
                                        model.mBrandName = item.optString("mantancetypename");
                                        model.mBrandUrl = item.optString("mantancetypeiurl");
                                        mBrandListItemModels.add(model);
                                    }
                                    break;
                            }
                            // The cache is read only after every item is built, so a failure while
                            // parsing leaves the cached list unchanged.
                            List<BrandModel> brandItems =
                                    createBrandItemsFromCache("ReqBrand_List");
                            // Example: startid "0" with 3 items fires a list of 3, and a following
                            // call with another startid and 2 items fires the same list holding 5.
                            if ("0".equals(startid)) {
                                brandItems.clear();
                            }
                            brandItems.addAll(mBrandListItemModels);
                            fire("Pro_Brand_List", brandItems);
                            break;
                        }
                        default: {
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
