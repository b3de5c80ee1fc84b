/*
 * Posts a requirement message for the current user with behavior=textreqpro, sending title,
 * content, iurl, brandid, type and requirementtype together with the user id and token. The
 * request runs in doInBackground and the reply is handled in onPostExecute. Status 1 fires
 * Public_Mes with the server's msg, -1 fires Other_Error with a fixed text, other statuses go to
 * handleOtherStatus, and a parse failure fires Pro_Error.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.User;


import org.json.JSONObject;

public class PublicMesService extends BaseService{
	/**
	 * 发布信息
	 */
	public void asyncPublicMes(final String title, final String content,final String requirementtype,final String iurl,final String brandid,final String type) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					User user = App.getInstance().getUserService()
							.getCurrentUser();
					String url = CarmayorSite
							.generateRequestUrl(
									CarmayorSite.Site + "common/message/PublicMesService.hoyip?behavior=textreqpro",
									new String[] { "userid", user.mUserID,
											"tokenid", user.mTokenID,
											"title", title,
											"content", content,
											"iurl", iurl,
											"brandid", brandid,
											"type",type,
											"requirementtype",requirementtype});

					result = CarmayorSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					// A failed request returns "", which fails JSON parsing in onPostExecute and
					// ends as Pro_Error.
					Log.e("", e);
					android.util.Log.i("message", "出错了"+e.toString());
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject object = new JSONObject(result);
					int status = object.optInt("status");
					switch (status) {
					case 1:
						fire("Public_Mes", object.optString("msg"));
						break;
					case -1:
						fire("Other_Error", "发布需求失败");
						break;
	                default:
		      	        handleOtherStatus(status, object);
		     	        break;
					}
					
				} catch (Exception e) {
					Log.e("", e);
					fire("Pro_Error", "");
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
}
