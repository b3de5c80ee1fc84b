/*
 * Loads pages of public messages into one of two cached lists chosen by listtype and reports the
 * merged list by event. The task builds a showreqpro request from the current user, startid and a
 * derived offset, then parses the reply's data array into ReqproModel objects. List type 0 uses
 * the PublicMes_Demand cache and event, and 1 uses PublicMes_Promotions. A startid of "0" replaces
 * the cached list; any other startid appends to it.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.ReqproModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPublicMesService extends BaseService {
	public void asyncGetPublicMes(final String startid, final String listtype) {
		// Parsed on the calling thread before the task starts, so a non-numeric listtype throws to
		// the caller and sends no request.
		final int type = Integer.parseInt(listtype);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String responseBody = "";
				try {
					// "0" asks for offset 10 as a fresh first page; any other id asks for -10. A
					// null startid throws here and leaves responseBody empty, which ends as
					// Pro_Error.
					String offset = startid.equalsIgnoreCase("0") ? "10" : "-10";
					User user = App.getInstance().getUserService().getCurrentUser();
					String urlWithParams = CarmayorSite
							.generateRequestUrl(
									CarmayorSite.Site + "common/message/PublicMesService.hoyip"
											+ "?behavior=showreqpro",
									new String[] { "userid", user.mUserID,
											"tokenid", user.mTokenID, "startid",
											startid, "offset", offset, "listtype",
											listtype });
					responseBody = CarmayorSite.getInstance().httpRequest(
							urlWithParams);
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseBody;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject rsp = new JSONObject(result);
					if (rsp.has("status")) {
						int status = rsp.optInt("status");
						switch (status) {
						case 1:
							JSONArray array = rsp.optJSONArray("data");
							List<ReqproModel> data = new ArrayList<ReqproModel>(
									array.length());
							for (int i = 0; i < array.length(); i++) {
								// getJSONObject throws for an entry that is not an object, so the
								// whole page is discarded and Pro_Error fires.
								rsp = array.getJSONObject(i);
								ReqproModel publicMes = new ReqproModel();
								publicMes.mCreatetime = rsp
										.optString("createtime");
								publicMes.mReqproid = rsp.optString("reqproid");
								publicMes.mSharetimes = rsp
										.optString("sharetimes");
								publicMes.mIurl = rsp.optString("iurl");
								publicMes.mNickname = rsp.optString("nickname");
								publicMes.mAvator = rsp.optString("avator");
								publicMes.mTitle = rsp.optString("title");
								publicMes.mUserid = rsp.optString("userid");
								publicMes.mContent = rsp.optString("content");
								publicMes.mUsername = rsp.optString("username");
								data.add(publicMes);
							}
							
							DataCacheService dataCacheService = App
									.getInstance().getService(
											"DataCache_Service",
											DataCacheService.class);
						
							// The listtype parsed before the task picks the cache key and event,
							// so both lists are kept apart.
							switch (type) {
							case 0:
								List<ReqproModel> mDemandList = (List<ReqproModel>) dataCacheService
										.get("PublicMes_Demand");
								if (null == mDemandList) {
									mDemandList = new ArrayList<ReqproModel>();
									dataCacheService.put("PublicMes_Demand",
									mDemandList);
								}
								// For example, 20 cached entries followed by a startid of "0" keep
								// only the new page; otherwise the page is added after them.
								if ("0".equalsIgnoreCase(startid)) {
									mDemandList.clear();
								}
								mDemandList.addAll(data);
								fire("Public_Mes_Demand",mDemandList);
								break;
							case 1:
								List<ReqproModel> mPromotionsList = (List<ReqproModel>) dataCacheService
										.get("PublicMes_Promotions");
								if (null == mPromotionsList) {
									mPromotionsList = new ArrayList<ReqproModel>();
									dataCacheService.put(
									"PublicMes_Promotions",
											mPromotionsList);
								}
								if ("0".equalsIgnoreCase(startid)) {
									mPromotionsList.clear();
								}
								mPromotionsList.addAll(data);
								fire("Public_Mes_Promotions", mPromotionsList);
								break;
							// For list types other than 0 and 1 the reply is parsed, but nothing
							// is cached or fired.
							default:
								break;
							}
							break;
						default:
							handleOtherStatus(status, rsp);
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
