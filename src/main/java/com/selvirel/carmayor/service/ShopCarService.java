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
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    switch (status) {
                        case 1 :
                            JSONArray array = json.getJSONArray("data");
                            List<DistributorOrderModel> infos = new ArrayList<DistributorOrderModel>(array.length());
                            System.err.println("data:"+array.length());
                            for (int i=0; i<array.length(); i++) {
                                JSONObject temp = array.optJSONObject(i);
                                DistributorOrderModel info = new DistributorOrderModel();
                                info.mDistributorID = temp.optString("distributorid");
                                info.mDistributorName = temp.optString("distributorname");
                                JSONArray array1 = temp.optJSONArray("product");
                                info.mOrderModels = new ArrayList<OrderModel>(array1.length());
                                for (int j=0; j<array1.length(); j++) {
                                    JSONObject temp1 = array1.optJSONObject(j);
                                    OrderModel orderModel = new OrderModel();
                                    ProductModel productModel = new ProductModel();
                                    orderModel.mProductModel = productModel;
                                    productModel.mProductID = temp1.optString("productid");
                                    productModel.mProductName = temp1.optString("productname");
                                    productModel.mIntention = temp1.optString("intention");
                                    productModel.mImage = temp1.optString("image");
                                    JSONArray array2 =temp1.optJSONArray("deparam");
                                    productModel.mDeparam = new ArrayList<ProductModel.Deparam>(array2.length());
                                    for(int k=0;k<array2.length();k++) {
                                        String name = array2.optJSONObject(k).optString("deparamname");
                                        String value = array2.optJSONObject(k).optString("deparamvalue");
                                        productModel.mDeparam.add(new ProductModel.Deparam(name,value));
                                    }
                                    orderModel.mAmount = temp1.optString("amount");
                                    info.mOrderModels.add(orderModel);
                                }
                                infos.add(info);
                            }
                            DataCacheService mDataCacheService = App.getInstance().getService("DataCache_Service",DataCacheService.class);

                            List<DistributorOrderModel> cacheInfos = (List<DistributorOrderModel>) mDataCacheService.get("ShopCarList");

                            if(cacheInfos == null) {

                                cacheInfos = new ArrayList<>();

                                mDataCacheService.put("ShopCarList",cacheInfos);
                            }

                            cacheInfos.clear();

                            cacheInfos.addAll(infos);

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
