/*
 * Requests meeting ("book") lists and details, confirms or cancels a meeting, changes an order's
 * trade state and looks up a distributor's car owner, each as one HTTP call to CarmayorSite. Every
 * public method starts its own AsyncTask: doInBackground builds a signed URL from the current
 * user's id and token and returns the raw response text, then onPostExecute parses it on the UI
 * thread and reports the outcome through fire(event, payload). The response "status" field picks
 * the event: 1 is success, -1 a server-side failure carrying "msg", and unlisted codes go to
 * handleOtherStatus. A failed request leaves the result as "", so the JSON parse throws and
 * "Pro_Error" is fired. The meeting list also keeps one cached list per state type in
 * DataCacheService, which later pages append to.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.AdvModel;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 约见清单数据请求类
 */
public class ManifestService extends BaseService {
    //获取约见清单
    public void asyncGetManifestList(final String startid, final String type) {
        // Nothing is returned to the caller; results arrive only as events fired from
        // onPostExecute, so callers must listen for the event names used below.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // The first page (startid "0") sends offset "10", and any later page sends
                    // "-10"; startid is the paging cursor the server counts from.
                    String offset = "0".equals(startid) ? "10" : "-10";
                    // If there is no current user, dereferencing it throws inside the try, the
                    // result stays "", and the UI side ends in "Pro_Error".
                    final User user = App.getInstance().getUserService().getCurrentUser();
                    // type is passed as "statetype" and must be one of the four
                    // Constants.Type_Manifest_* values for the cache key and event lookups below
                    // to match.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Book.hoyip?behavior=getbooklist",
                            new String[]{
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "statetype", type,
                                    "startid", startid,
                                    "offset", offset
                            });
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    // The exception is only logged; the empty result is what tells onPostExecute
                    // that the request failed.
                    Log.e("", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // Maps each state type, as its decimal string, to the cache key holding that
                // state's accumulated list, so each tab of meetings pages independently.
                Map<String, String> manifest_cache_key = new HashMap<String, String>();

                manifest_cache_key.put(String.valueOf(Constants.Type_Manifest_Meeting), "Manifest_Meeting_List");
                manifest_cache_key.put(String.valueOf(Constants.Type_Manifest_Meeting_Affirm), "Manifest_Meeting_Affirm_List");
                manifest_cache_key.put(String.valueOf(Constants.Type_Manifest_Meeting_Success), "Manifest_Meeting_Success_List");
                manifest_cache_key.put(String.valueOf(Constants.Type_Manifest_Meeting_Expired), "Manifest_Meeting_Expired_List");

                try {
                    // An empty or non-JSON result throws here and is turned into "Pro_Error" by
                    // the catch below.
                    JSONObject json = new JSONObject(result);
                    int status = json.optInt("status");
                    switch (status) {
                        case 1:
                            // Holds the list obtained from, or newly registered with, the data
                            // cache; the parsed page is merged into this same object further down.
                            List<ManifestModel> manifestModelList = null;
                            for (int i = 0; i < manifest_cache_key.size(); i++) {
                                // Each pass looks up the same key, manifest_cache_key.get(type);
                                // when nothing is cached yet a new empty list is created and put
                                // under that key, so later calls find it.
                                manifestModelList = (List<ManifestModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get(manifest_cache_key.get(type));
                                if (manifestModelList == null) {
                                    manifestModelList = new ArrayList<ManifestModel>();
                                    App.getInstance().getService("DataCache_Service", DataCacheService.class).put(manifest_cache_key.get(type), manifestModelList);
                                }
                            }
                            // Parsed items are collected separately first, so a parse failure
                            // midway throws before the cached list is touched.
                            List<ManifestModel> manifestList = new ArrayList<ManifestModel>();

                            JSONArray data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {

                                // Each array element is one meeting row; its fields are flat and
                                // are spread over the nested model graph ManifestModel ->
                                // DistributorOrderModel -> OrderModel -> ProductModel.
                                JSONObject jsonObject = data.optJSONObject(i);

                                ManifestModel mManifestModel = new ManifestModel();
                                mManifestModel.bookId = jsonObject.optString("bookid");//约见包ID
                                mManifestModel.meetingTime = jsonObject.optString("booktime");//约见时间

                                DistributorOrderModel mDistributorOrderModel = new DistributorOrderModel();
                                mManifestModel.mDistributorOrderModel = mDistributorOrderModel;

                                mDistributorOrderModel.mDistributorID = jsonObject.optString("distributorid");
                                mDistributorOrderModel.mDistributorName = jsonObject.optString("distributorname");

                                OrderModel mOrderModel = new OrderModel();
                                mDistributorOrderModel.mOrderModel = mOrderModel;

                                mOrderModel.mOrderModelId = jsonObject.optString("orderid");
                                // A missing "state" defaults to 0; the other string fields default
                                // to "" through optString.
                                mOrderModel.mState = jsonObject.optInt("state", 0);

                                ProductModel mProductModel = new ProductModel();
                                mOrderModel.mProductModel = mProductModel;

                                mProductModel.mImage = jsonObject.optString("image");
                                mProductModel.mIntention = jsonObject.optString("intention");
                                mProductModel.mProductID = jsonObject.optString("productid");
                                mProductModel.mProductName = jsonObject.optString("productname");

                                // The product parameters are rebuilt from the row's "deparam"
                                // array as name/value pairs, in the server's order.
                                mProductModel.mDeparam = new ArrayList<ProductModel.Deparam>();

                                // Unlike the opt calls above, getJSONArray throws when "deparam"
                                // is absent, which aborts the whole page and fires "Pro_Error".
                                JSONArray jsonArray = data.getJSONObject(i).getJSONArray("deparam");
                                for (int a = 0; a < jsonArray.length(); a++) {

                                    String deparam = jsonArray.optJSONObject(a).optString("deparamname");
                                    String deparamvalue = jsonArray.optJSONObject(a).optString("deparamvalue");

                                    mProductModel.mDeparam.add(new ProductModel.Deparam(deparam, deparamvalue));
                                }
                                manifestList.add(mManifestModel);
                            }

                            // Loading from startid "0" replaces the cached list (a refresh); any
                            // other startid appends the page. Example: after a first page of 10
                            // and a second of 10 the list holds 20, and reloading from "0" resets
                            // it to the newest 10.
                            if ("0".equals(startid)) {
                                manifestModelList.clear();
                                manifestModelList.addAll(manifestList);
                            } else {
                                manifestModelList.addAll(manifestList);
                            }

                            // Integer.valueOf throws on a non-numeric type, which is caught below
                            // as "Pro_Error". Only the event for the matching state is fired, and
                            // the payload is the whole accumulated list rather than just the new
                            // page.
                            if (Integer.valueOf(type) == Constants.Type_Manifest_Meeting)
                                fire("Manifest_Meeting", manifestModelList);
                            if (Integer.valueOf(type) == Constants.Type_Manifest_Meeting_Affirm)
                                fire("Manifest_Meeting_Affirm", manifestModelList);
                            if (Integer.valueOf(type) == Constants.Type_Manifest_Meeting_Success)
                                fire("Manifest_Meeting_Success", manifestModelList);
                            if (Integer.valueOf(type) == Constants.Type_Manifest_Meeting_Expired)
                                fire("Manifest_Meeting_Expired", manifestModelList);
                            break;
                        case -1:
                            // The payload is the server's "msg", or null when the field is absent.
                            fire("Pro_Fail", json.opt("msg"));
                            break;
                        // Status -991 is handled here with a fixed user-facing message instead of
                        // going through handleOtherStatus.
                        case -991:
                            fire("LoginAnother", "\u60a8\u7684\u8d26\u53f7\u5728\u53e6\u4e00\u7ec8\u7aef\u767b\u5f55\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
                            break;
                        default:
                            // Any status not listed, including 0 when "status" is missing, is left
                            // to handleOtherStatus with the full response.
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    // Parse failures, null rows and a failed request all end here with an empty
                    // payload.
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    //查看约见详情
    public void asyncGetManifestDelite(final String bookid) {
        // Fetches one meeting's detail by bookid and fires a single ManifestModel, not a list.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    final User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Book.hoyip?behavior=getbookdetail",
                            new String[]{
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "bookid", bookid,
                            });
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("", e);
                }

                // Returns "" on any failure, which makes the JSON parse in onPostExecute fail.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.optInt("status");
                    switch (status) {
                        case 1:
                            // optJSONObject yields null when "data" is missing, so the next field
                            // read throws and "Pro_Error" is fired.
                            JSONObject data = json.optJSONObject("data");

                            ManifestModel model = new ManifestModel();

                            // Unlike the list, the detail fills a MemberModel describing the
                            // member side of the meeting.
                            MemberModel memberModel = new MemberModel();
                            model.memberModel = memberModel;
                            memberModel.mUserName = data.optString("username");
                            memberModel.mNickName = data.optString("nickname");
                            // "avator" is read with getString, so a missing avatar field throws
                            // and fails the whole detail, while the other fields fall back to "".
                            memberModel.mAvatar = data.getString("avator");

                            DistributorOrderModel distributrModel = new DistributorOrderModel();
                            model.mDistributorOrderModel = distributrModel;

                            // mDistributorName and mDistriUserName are both read from the same
                            // "distriusername" field.
                            distributrModel.mDistributorName = data.optString("distriusername");
                            distributrModel.mAddress = data.optString("address");
                            distributrModel.mDisNickName = data.optString("disnickname");
                            distributrModel.mDistriUserName = data.optString("distriusername");

                            // The order model is created empty and only serves as the holder for
                            // the product model.
                            distributrModel.mOrderModel = new OrderModel();

                            OrderModel mOrderModel = distributrModel.mOrderModel;

                            ProductModel productModel = new ProductModel();
                            mOrderModel.mProductModel = productModel;

                            productModel.mIntention = data.optString("intention");
                            productModel.mProductName = data.optString("productname");

                            // getJSONArray throws when "imageurl" is missing; each entry becomes
                            // an AdvModel with the URL and an empty second argument.
                            JSONArray jsonArrayImg = data.getJSONArray("imageurl");

                            List<AdvModel> listAdvModels = new ArrayList<>();
                            for (int i = 0; i < jsonArrayImg.length(); i++) {
                                String imgurl = jsonArrayImg.optString(i);
                                AdvModel advModel = new AdvModel(imgurl, "");
                                listAdvModels.add(advModel);
                            }

                            // The image list is stored under "AdvList" before the event fires, so
                            // a listener reacting to "Meeting_Delite" can already read it from the
                            // cache.
                            App.getInstance().getService("DataCache_Service", DataCacheService.class).put("AdvList", listAdvModels);

                            model.meetingTime = data.optString("booktime");

                            // This is the only success event for details, and the model carries no
                            // bookId.
                            fire("Meeting_Delite", model);
                            break;
                        case -1:
                            fire("Pro_Fail", json.opt("msg"));
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    //确定约见
    public void asyncConfirmMeeting(final String orderid) {
        // Confirms the meeting attached to an order; the server's "msg" is the payload in both the
        // success and failure events.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    final User user = App.getInstance().getUserService().getCurrentUser();
                    // The confirm call is keyed by orderid, while the cancel call below is keyed
                    // by bookid.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Book.hoyip?behavior=confirmbook",
                            new String[]{
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "orderid", orderid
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
                    switch (status) {
                        case 1:
                            fire("Manifest_Confirm_Meeting", json.opt("msg"));
                            break;
                        case -1:
                            fire("Manifest_Confirm_Fail", json.opt("msg"));
                            break;
                        default:
                            // Unlisted statuses, including -991, go through handleOtherStatus
                            // here, since only the list request handles -991 itself.
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    //取消约见
    public void asyncCancleMeeting(final String bookid) {
        // Cancels a meeting by bookid and reports three distinct outcomes: success, failure, and a
        // separate -2 case.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    final User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Book.hoyip?behavior=cancelbook",
                            new String[]{
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "bookid", bookid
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
                    switch (status) {
                        case 1:
                            fire("Manifest_Cancel_Meeting", json.opt("msg"));
                            break;
                        case -1:
                            fire("Manifest_Cancel_Meeting_fail", json.opt("msg"));
                            break;
                        // For -2 both the specific "failofguest" event fires and handleOtherStatus
                        // is then called with the same response, so listeners of either path
                        // react.
                        case -2:
                            fire("Manifest_Cancel_Meeting_failofguest", json.opt("msg"));
                            handleOtherStatus(status, json);
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }


    //交易状态修改
    public void asyncShopping(final String orderid, final String type, final String password) {
        // Changes an order's trade state; type selects the change and password is sent along as a
        // request parameter.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    final User user = App.getInstance().getUserService().getCurrentUser();
                    // This request goes to the order endpoint ("tradestate") rather than the book
                    // endpoint used by the other meeting calls.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Order.hoyip?behavior=tradestate",
                            new String[]{
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "orderid", orderid,
                                    "type", type,
                                    "password", password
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
                    switch (status) {
                        case 1:
                            fire("Manifest_Shopping_Success", json.opt("msg"));
                            break;
                        case -1:
                            fire("Manifest_Shopping_failed", json.opt("msg"));
                            break;
                        // As with cancel, -2 fires its own event and then also passes the response
                        // to handleOtherStatus.
                        case -2:
                            fire("Manifest_Shopping_Success_pwd", json.opt("msg"));
                            handleOtherStatus(status, json);
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    // Any thrown error, including a failed request, is reported with an empty
                    // payload and no server message.
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }

    //查询车老板
    public void asyncGetCarmayor(final String distributorid) {
        // Looks up the car owner linked to a distributor and fires one CarmayorModel on success.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    final User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=getCarmayor",
                            new String[]{
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "distributorid", distributorid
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
                    switch (status) {
                        case 1:
                            // A missing "data" object makes the reads below throw, which ends in
                            // "Pro_Error" rather than "Get_Carmayor_failed".
                            JSONObject data = json.optJSONObject("data");

                            CarmayorModel mCarmayorModel = new CarmayorModel();
                            // All four fields use optString, so absent values become "" instead of
                            // failing.
                            mCarmayorModel.caruserid = data.optString("caruserid");
                            mCarmayorModel.caravator = data.optString("caravator");
                            mCarmayorModel.carusername = data.optString("carusername");
                            mCarmayorModel.carnickname = data.optString("carnickname");

                            fire("Get_Carmayor_success", mCarmayorModel);
                            break;
                        case -1:
                            // The failure payload is the server's "msg", which may be null if the
                            // field is absent.
                            fire("Get_Carmayor_failed", json.opt("msg"));
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }
}
