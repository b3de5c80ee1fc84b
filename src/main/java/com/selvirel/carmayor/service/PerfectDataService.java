/*
 * Submits the merchant registration form (shop name, names, district, address, description,
 * operating range and two image URLs) with the current user's userid and tokenid in one request,
 * off the main thread. The reply's status is mapped to one of a fixed set of events: success,
 * failure with the server message, a signed-in-elsewhere notice, or a generic error.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;

import java.io.IOException;

import org.json.JSONObject;

public class PerfectDataService extends BaseService {
    public void AsyncFinishMerReg(final String distributorname, final String names,  final String shopdistrict,
                                  final String address,final String descripts, final String operatrange,
                                  final String shopidageurl, final String licenseiurl){
        new AsyncTask<Void,Void,String>(){

            @Override
            protected String doInBackground(Void... params) {
                String result="";
                try{
                    User user=App.getInstance().getUserService().getCurrentUser();
                    String url=CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/merchant/Merchant.hoyip?behavior=finishmerreg",
                            new String[]{"userid",user.mUserID,"tokenid",user.mTokenID,
                                    "distributorname",distributorname,"names",names,
                                    "shopdistrict",shopdistrict,"address",address,
                                    "descripts",descripts,"operatrange",operatrange,
                                    "shopidageurl",shopidageurl,"licenseiurl",licenseiurl});

                    result=CarmayorSite.getInstance().httpRequest(url);
                }catch (IOException e){
                    Log.e("",e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try{
                    JSONObject json=new JSONObject(result);
                    // A reply without a status field fires no event at all, so listeners get no
                    // callback for it.
                    if (json.has("status")) {
                        int status = json.getInt("status");
                        switch (status) {
                            case 1:
                                fire("Submit_Success",json.optString("msg"));
                                break;
                            // -991 means the account is signed in on another device; the message
                            // shown to the user is fixed here rather than taken from the reply.
                            case -991:
                                fire("LoginAnother","您的账号在另一终端登录，请重新登陆");
                                break;
                            case -1:
                                fire("Submit_Fail",json.optString("msg"));
                                break;
                            // Any other status is reported as a generic "Pro_Error" here instead
                            // of being passed to handleOtherStatus as OrderService does.
                            default:
                                fire("Pro_Error","");
                        }
                    }
                }catch (Exception e){
                    Log.e("",e);
                    fire("Pro_Error","");
                }

            }
        }.execute();
    }

}
