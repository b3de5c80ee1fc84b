/*
 * Wraps the order-related server calls (order detail, order confirmation, paged order lists and a
 * distributor's contact lookup) in AsyncTasks that build a request URL off the main thread and
 * parse the JSON reply back on it. Every request carries the current user's userid and tokenid.
 * Every reply is dispatched on its status field: 1 parses the data into model objects, -1 passes
 * the server message along, and other codes go to handleOtherStatus. Results reach callers only as
 * named events through fire, never as return values. Order lists accumulate in per-state lists
 * held by the data cache service, so paging calls for one state build on the same stored list.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.model.OrderDeliteModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductList;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderService extends BaseService {
    /**
     * Requests one order's detail by orderid and type and publishes it as an OrderDeliteModel
     * under "Order_Delite"; type is sent as a string and not interpreted here.
     */
    public void asyncGetOrderDetail(final String orderid, final int type) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty if the user lookup, URL building or request throws; parsing an empty
                // string then fails in onPostExecute, so every request failure surfaces as a
                // "Pro_Error" event.
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // The query parameters are passed as alternating name and value strings, so
                    // each value must directly follow its name in the array.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Order.hoyip?behavior=getorderdetail",
                            new String[]{"orderid", orderid,
                                    "type", String.valueOf(type),
                            "userid", user.mUserID, "tokenid", user.mTokenID});

                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(final String result) {
                // Runs on the main thread after the request; any exception while parsing,
                // including a missing "data" object or a missing required array, is logged and
                // turned into a "Pro_Error" event with an empty payload.
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.optInt("status");
                    switch (status) {
                        case 1:{
                            JSONObject data = json.optJSONObject("data");
                            OrderDeliteModel mOrderDeliteModel = new OrderDeliteModel();
                           mOrderDeliteModel.amounts = data.optString("amounts");
                           mOrderDeliteModel.orderalipay = data.optString("orderalipay");
                           mOrderDeliteModel.paystate = data.optString("paystate");
                           mOrderDeliteModel.mNickName = data.optString("nickname");
                           mOrderDeliteModel.mUserName = data.optString("username");
                           mOrderDeliteModel.mAvator = data.optString("avator");
                            // Unlike the opt getters used for scalar fields, getJSONArray throws
                            // when "productlist" is absent, which aborts the whole parse rather
                            // than yielding an empty list; the same holds for "product" and
                            // "deparam" below.
                            JSONArray productListArray = data.getJSONArray("productlist");

                            // The detail is three levels deep: each distributor group in
                            // productlist holds its product entries, and each product holds
                            // deparam name/value pairs; the nested loops mirror that shape and
                            // keep server order.
                            mOrderDeliteModel.productLists = new ArrayList<>(productListArray.length());
                            for (int i = 0; i < productListArray.length(); i++) {
                                JSONObject order = productListArray.optJSONObject(i);
                                ProductList productList = new ProductList();
                                productList.mDistributorName = order.optString("distributorname");
                                productList.mDistributorID = order.optString("distributorid");
                                productList.mDistriUserName = order.optString("distriusername");
                                productList.mAddress = order.optString("address");
                                productList.mDisNickName = order.optString("disnickname");

                                JSONArray productArray = order.getJSONArray("product");
                                productList.mOrderModels = new ArrayList<>(productArray.length());
                                for (int j = 0; j < productArray.length(); j++) {
                                    JSONObject product = productArray.optJSONObject(j);
                                    OrderModel mOrderModel = new OrderModel();
                                    ProductModel mProductModel = new ProductModel();
                                    // The ProductModel is linked before its fields are filled, so
                                    // the OrderModel holds the same instance that the reads and
                                    // the deparam loop below complete.
                                    mOrderModel.mProductModel = mProductModel;
                                    mProductModel.mImage = product.optString("image");
                                    mProductModel.mProductID = product.optString("productid");
                                    mProductModel.mProductName = product.optString("productname");
                                    // Missing numeric fields default to 0 through optInt, while
                                    // missing string fields become empty strings through
                                    // optString.
                                    mProductModel.state = product.optInt("producttype", 0);
                                    mProductModel.mIntention = product.optString("intention");
                                    mOrderModel.mAmount = product.optString("amount");
                                    mOrderModel.mState = product.optInt("state", 0);
                                    mOrderModel.mOrderModelId = product.optString("orderid");
                                    mOrderModel.mTimeString = product.optString("booktime");

                                    JSONArray deparamArray = product.getJSONArray("deparam");
                                    mProductModel.mDeparam = new ArrayList<>(deparamArray.length());
                                    for (int k = 0; k < deparamArray.length(); k++) {
                                        JSONObject deparam = deparamArray.optJSONObject(k);
                                        String deparamName = deparam.optString("deparamname");
                                        String deparamValue = deparam.optString("deparamvalue");
                                        mProductModel.mDeparam.add(new ProductModel.Deparam(deparamName, deparamValue));
                                    }
                                    productList.mOrderModels.add(mOrderModel);
                                }
                                mOrderDeliteModel.productLists.add(productList);
                            }
                            // Fired only after every group, product and deparam entry has parsed,
                            // so listeners never receive a partially built detail.
                            fire("Order_Delite", mOrderDeliteModel);
                            break;
                        }

                        case -1:{
                            // The msg is passed as whatever JSON value it holds (opt, not
                            // optString), so the payload may be null when the reply has no msg.
                            fire("Pro_Fail", json.opt("msg"));
                            break;
                        }
                        default:
                            handleOtherStatus(status, json);
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }
    /**
     * Sends a confirmbook request for one orderId and reports the outcome by event; on success the
     * payload is the server message, not parsed order data.
     */
    public void asyncConfirmOrder(final String orderId){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Book.hoyip?behavior=confirmbook",
                            new String[]{"userid", user.mUserID, "tokenid", user.mTokenID, "orderid", orderId});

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
                            // Both the success and failure branches forward the reply's msg value;
                            // success carries nothing else.
                            fire("Confirm_Order_Success", json.opt("msg"));
                            break;
                        case -1:
                            fire("Pro_Fail", json.opt("msg"));
                            break;
                        default:
                            handleOtherStatus(status, json);
                    }
                } catch (Exception e) {
                    // This handler does not log the exception; an empty or non-JSON reply only
                    // yields "Pro_Error".
                    fire("Pro_Error", "");
                }
            }
        }.execute();

    }

    /**
     * Fetches one page of orders for a state type, starting from startid, and merges it into that
     * state's cached list before publishing the whole list.
     */
    public void asyncGetOrderList(final String startid, final int statetype) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // the first page ("0") is fetched with a positive offset, later pages with a negative one
                    String offset;
                    if ("0".equals(startid)) {
                        offset = "10";
                    } else {
                        offset = "-10";
                    }
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Order.hoyip?behavior=getorderlist",
                            new String[]{"userid", user.mUserID, "tokenid", user.mTokenID,
                                    "offset", offset, "startid", startid,
                                    "statetype", String.valueOf(statetype)});

                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(final String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.optInt("status");
                    // This switch has no -1 branch, so a failure status goes to handleOtherStatus
                    // instead of firing "Pro_Fail".
                    switch (status) {
                        case 1:
                            JSONArray data = json.getJSONArray("data");
                            // The page is fully parsed into a local list first, so a parse error
                            // on any entry leaves the cached list untouched.
                            List<DistributorOrderModel> modelList = new ArrayList<>(data.length());
                            for (int i = 0; i < data.length(); i++) {
                                // getJSONObject throws on a non-object entry, which fails the
                                // whole page and ends in "Pro_Error".
                                JSONObject orderJson = data.getJSONObject(i);
                                DistributorOrderModel model = parseDistributorOrderItemModel(orderJson);
                                modelList.add(model);
                            }
                            String proName = "";
                            List<DistributorOrderModel> mDistributorOrderModels = null;
                            // Each known state type maps to its own cache key and event name, so
                            // not-paid, in-progress and complete orders are kept in separate
                            // lists.
                            switch (statetype) {
                                case Constants.Type_Order_Not_Pay:
                                    mDistributorOrderModels = createDistributorOrderModelsFromCache("OrderList_Not_Pay");
                                    proName = "Pro_OrderList_Not_Pay";
                                    break;
                                case Constants.Type_Order_Progress:
                                    mDistributorOrderModels = createDistributorOrderModelsFromCache("OrderList_Progress");
                                    proName = "Pro_OrderList_Progress";
                                    break;
                                case Constants.Type_Order_Complete:
                                    mDistributorOrderModels = createDistributorOrderModelsFromCache("OrderList_Complete");
                                    proName = "Pro_OrderList_Complete";
                                    break;
                                default:
                                    break;
                            }

                            // A startid of "0" means a fresh first page, so the cached list is
                            // emptied before adding; any other startid appends. For example, a
                            // first call returning 10 orders leaves 10 in the list, and a
                            // following call returning 10 more leaves 20.
                            if ("0".equals(startid)) {
                                mDistributorOrderModels.clear();
                            }
                            mDistributorOrderModels.addAll(modelList);

                            // Fires the list object this call just cleared or extended, which
                            // holds every page loaded so far for that state.
                            fire(proName, mDistributorOrderModels);
                            break;

                        default:
                            handleOtherStatus(status, json);
                    }
                } catch (Exception e) {
                    fire("Pro_Error", "");
                }
            }


        }.execute();
    }

    /**
     * Turns one distributor entry of the order list into a DistributorOrderModel, storing ordernum
     * as the distributor order id and building one OrderModel per product with its deparam pairs;
     * unlike the detail parser it does not read booktime or producttype, so those fields are left
     * unset here.
     */
    protected DistributorOrderModel parseDistributorOrderItemModel(JSONObject json) throws JSONException {
        DistributorOrderModel distributorOrderModel = new DistributorOrderModel();
        distributorOrderModel.mDistributorID = json.optString("distributorid");
        distributorOrderModel.mDistributorName = json.optString("distributorname");
        distributorOrderModel.mDistributorOrderId=json.optString("ordernum");
        JSONArray productList = json.optJSONArray("product");
        distributorOrderModel.mOrderModels = new ArrayList<>(productList.length());
        for (int j = 0; j < productList.length(); j++) {
            JSONObject product = productList.optJSONObject(j);
            OrderModel orderModel = new OrderModel();
            ProductModel model = new ProductModel();
           orderModel.mProductModel=model;
            model.mProductID = product.optString("productid");
            model.mProductName = product.optString("productname");
            model.mIntention = product.optString("intention");
            model.mImage = product.optString("image");
            JSONArray deparam = product.optJSONArray("deparam");
            model.mDeparam = new ArrayList<>(deparam.length());
            for (int k = 0; k < deparam.length(); k++) {
                // Each deparam entry is fetched by index once per field; pairs are added in server
                // order.
                String deparamname = deparam.optJSONObject(k).optString("deparamname");
                String deparamvalue = deparam.optJSONObject(k).optString("deparamvalue");
                model.mDeparam.add(new ProductModel.Deparam(deparamname, deparamvalue));
            }
            orderModel.mAmount = product.optString("amount");
            orderModel.mState = product.optInt("state", 0);
            orderModel.mOrderModelId = product.optString("orderid");
           distributorOrderModel.mOrderModels.add(orderModel);
        }
        return distributorOrderModel;
    }

    /**
     * Returns the list stored in the data cache service under the given key. On first use it
     * creates an empty list and stores it, so later calls for the same key find that stored list
     * instead of making a new one.
     */
    private List<DistributorOrderModel> createDistributorOrderModelsFromCache(String type) {
        DataCacheService dataCacheService = (DataCacheService) App.getInstance().getService("DataCache_Service");
        List<DistributorOrderModel> models = (List<DistributorOrderModel>) dataCacheService.get(type);
        if (models == null) {
            models = new ArrayList<>();
            dataCacheService.put(type, models);
        }
        return models;
    }

    /**
     * Looks up the contact behind a distributor id and publishes it as a CarmayorModel under
     * "Get_Carmayor_success"; status -1 fires "Get_Carmayor_failed" with the server message.
     */
    public void asyncGetCarmayor(final String distributorid){
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                String result="";
                try{
                    User user=App.getInstance().getUserService().getCurrentUser();
                    String url=CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=getCarmayor",
                            new String[]{"userid",user.mUserID,"tokenid",user.mTokenID,"distributorid",distributorid});

                    result=CarmayorSite.getInstance().httpRequest(url);

                }catch (Exception e) {
                    Log.e("", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(final String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.optInt("status");
                    switch (status) {
                        case 1:
                            // A missing data object makes the next read throw, which the catch
                            // below logs and reports as "Pro_Error".
                            JSONObject data=json.optJSONObject("data");
                            CarmayorModel mCarmayorModel=new CarmayorModel();
                            mCarmayorModel.caruserid=data.optString("caruserid");
                            mCarmayorModel.caravator=data.optString("caravator");
                            mCarmayorModel.carusername=data.optString("carusername");
                            mCarmayorModel.carnickname=data.optString("carnickname");
                            fire("Get_Carmayor_success",mCarmayorModel);
                            break;
                        case -1:
                            fire("Get_Carmayor_failed",json.opt("msg"));
                            break;
                        default:
                            handleOtherStatus(status, json);

                    }

                }catch (Exception e) {
                    Log.e("", e);
                    fire("Pro_Error", "");
                }
            }
        }.execute();
    }


}
