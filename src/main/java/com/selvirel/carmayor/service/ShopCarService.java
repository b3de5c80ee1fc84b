/*
 * Talks to the server about the current user's shopping cart and payment confirmation. Each call
 * runs its HTTP request on an AsyncTask background thread and handles the JSON reply in
 * onPostExecute on the UI thread. The cart reply is turned into a list of distributors, each
 * holding its ordered products; that list is stored in the DataCacheService under "ShopCarList"
 * and announced through fire. Status codes other than 1 are passed to the inherited
 * handleOtherStatus together with the parsed reply.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCarService extends BaseService {

    /**
     * 异步转到购物车
     */
    public void asyncTurnToShopcar() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // The current user's id and token are appended as name/value pairs; if
                    // anything here throws, the error is logged and the empty result still goes on
                    // to onPostExecute.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/shopping/Shopcar.hoyip?behavior=turntoshopcar", new String[]{
                            "userid", user.mUserID, "tokenid", user.mTokenID });
                    result = CarmayorSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // An empty or malformed reply throws JSONException here, which the catch below
                    // turns into a Pro_Error event.
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    switch (status) {
                        case 1 :
                            // Expected shape: data is an array of distributors, each with a
                            // product array whose items carry a deparam array of name/value
                            // objects. Missing string fields become empty strings through
                            // optString.
                            JSONArray array = json.getJSONArray("data");
                            List<DistributorOrderModel> infos = new ArrayList<DistributorOrderModel>(array.length());
                            System.err.println("data:"+array.length());
                            // Example: two distributors, the first listing three products, yield
                            // infos of size 2 whose first element holds three OrderModels.
                            for (int i=0; i<array.length(); i++) {
                                JSONObject distributor = array.optJSONObject(i);
                                DistributorOrderModel info = new DistributorOrderModel();
                                info.mDistributorID = distributor.optString("distributorid");
                                info.mDistributorName = distributor.optString("distributorname");
                                JSONArray products = distributor.optJSONArray("product");
                                info.mOrderModels = new ArrayList<OrderModel>(products.length());
                                for (int j=0; j<products.length(); j++) {
                                    JSONObject product = products.optJSONObject(j);
                                    OrderModel orderModel = new OrderModel();
                                    // Each OrderModel wraps its own new ProductModel, and the
                                    // amount stays a string exactly as the server sent it.
                                    ProductModel productModel = new ProductModel();
                                    orderModel.mProductModel = productModel;
                                    productModel.mProductID = product.optString("productid");
                                    productModel.mProductName = product.optString("productname");
                                    productModel.mIntention = product.optString("intention");
                                    productModel.mImage = product.optString("image");
                                    JSONArray deparams =product.optJSONArray("deparam");
                                    productModel.mDeparam = new ArrayList<ProductModel.Deparam>(deparams.length());
                                    for(int k=0;k<deparams.length();k++) {
                                        String name = deparams.optJSONObject(k).optString("deparamname");
                                        String value = deparams.optJSONObject(k).optString("deparamvalue");
                                        productModel.mDeparam.add(new ProductModel.Deparam(name,value));
                                    }
                                    orderModel.mAmount = product.optString("amount");
                                    info.mOrderModels.add(orderModel);
                                }
                                infos.add(info);
                            }
                            DataCacheService mDataCacheService = App.getInstance().getService("DataCache_Service",DataCacheService.class);

                            // The cached list is fetched as a plain object and cast. When it is
                            // absent, a new list is created and registered first, so the cache
                            // always holds the list that gets filled below.
                            List<DistributorOrderModel> cacheInfos = (List<DistributorOrderModel>) mDataCacheService.get("ShopCarList");

                            if(cacheInfos == null) {

                                cacheInfos = new ArrayList<>();

                                mDataCacheService.put("ShopCarList",cacheInfos);
                            }

                            // The cached list is cleared and refilled in place rather than
                            // replaced, so any code still holding that list object sees the new
                            // cart contents.
                            cacheInfos.clear();

                            cacheInfos.addAll(infos);

                            // Listeners receive the cached list itself, not the local infos list.
                            fire("ShopCar_List",cacheInfos);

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

    /** 支付成功 向后台提交相关数据
     */
    public void asyncPaySuccess(final String orderid,final String alipaycontent) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    // The order id, payment content, user id and token are sent as name/value
                    // pairs on the request URL.
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/alipay/AlipayRequest.hoyip?behavior=paysuccess", new String[]{
                            "orderid", orderid, "alipaycontent", alipaycontent,"userid", user.mUserID,"tokenid",user.mTokenID});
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
                    int status = json.getInt("status");
                    // Status 1 ends the call with nothing further. Unlike the cart call, parse
                    // failures are caught as any Exception and only logged, so no event reaches
                    // listeners.
                    switch (status) {
                        case 1:
                            break;
                        default:
                            handleOtherStatus(status, json);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("error", e);
                }
            }
        }.execute();
    }

}
