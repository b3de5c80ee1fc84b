/*
 * Wraps merchant and distributor server calls for the current user. Each public method runs an
 * AsyncTask that builds a URL from CarmayorSite.Site plus the user's id and token, fetches the
 * body off the UI thread, then parses the JSON in onPostExecute. Results go out only through
 * fire(event, payload), so callers must listen for the named events. No state is shared between
 * calls; createBrandItemsFromCache is the only code that touches DataCacheService. Any failure in
 * the request or in parsing ends in the catch block, which fires Pro_Error with an empty message.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.BrandModel;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorService extends BaseService {
	


	/**
	 * Sends the current user's id and token to the verifymerreg behavior and maps the reply's
	 * status onto events. -3 and -2 both give Submit_Fail, -1 gives Check_ing and 1 gives
	 * Check_Success, each carrying the reply's msg.
	 */
	public void asyncVerifyMerReg(){
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Starts as an empty string so a failed request still returns a value. new
				// JSONObject("") then throws in onPostExecute, and that failure ends as Pro_Error.
				String responseBody = "";
				try {
					User user=App.getInstance().getUserService().getCurrentUser();
					String urlWithParams = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/merchant/Merchant.hoyip?behavior=verifymerreg",
							new String[] { "userid",user.mUserID,
							"tokenid",user.mTokenID
									});
					responseBody =CarmayorSite.getInstance().httpRequest(urlWithParams);
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseBody;
			}

			@Override
			protected void onPostExecute(String result) {
	
				try {
					JSONObject rsp = new JSONObject(result);
					// Uses getInt, unlike the optInt used elsewhere in this class, so a reply
					// without status throws and fires Pro_Error instead of reaching the default
					// branch.
					int status = rsp.getInt("status");
					switch (status) {
					case -3:
						fire("Submit_Fail", rsp.optString("msg"));
						break;
					case -2:
						fire("Submit_Fail", rsp.optString("msg"));
						break;
					case -1:
						fire("Check_ing", rsp.optString("msg"));
						break;
					case 1:
						fire("Check_Success", rsp.optString("msg"));
						break;
					// Any other status, 0 included, fires Pro_Error here rather than being passed
					// to handleOtherStatus.
					default:
						fire("Pro_Error", "");
						break;
					}
	
				} catch (Exception e) {
					Log.e("", e);
					fire("Pro_Error", "");
				}
			}

	
		}.execute();
	}
	
	
	/**
	 * Both arguments go into the query unchanged, and type also picks the event name. When type
	 * equals Constants.Type_Mine_Distributor the event is Pro_MyDistributorInfo; for any other
	 * value it is Pro_DistributorInfo.
	 */
	public void asyncGetMerchantBaseInfo(final String type,final String distributorid){
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String responseBody = "";
				try {
					User user=App.getInstance().getUserService().getCurrentUser();
					String urlWithParams = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/merchant/Merchant.hoyip?behavior=merchantbaseinfo",
							new String[] {
							"type", type,
							"distributorid",distributorid,
							"userid",user.mUserID,
							"tokenid",user.mTokenID
									});
					responseBody =CarmayorSite.getInstance().httpRequest(urlWithParams);
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseBody;
			}

			@Override
			protected void onPostExecute(String result) {
	
				try {
					JSONObject rsp = new JSONObject(result);
					// optInt returns 0 when status is absent, so such replies go to
					// handleOtherStatus.
					int status = rsp.optInt("status");
					switch (status) {
					case 1:
						// If data is absent, optJSONObject returns null and the next line throws,
						// ending as Pro_Error. Fields that data lacks become empty strings through
						// optString.
						JSONObject data=rsp.optJSONObject("data");
						DistributorModel distributormodel=new DistributorModel();
						distributormodel.mUserName=data.optString("username");
						distributormodel.mNickName=data.optString("nickname");
						distributormodel.mPhone=data.optString("phone");
						distributormodel.mDistributorName=data.optString("distributorname");
						distributormodel.mShopDistrict=data.optString("shopdistrict");
						distributormodel.mAddress=data.optString("address");
						distributormodel.mLatitude=data.optString("latitude");
						distributormodel.mLongtitude=data.optString("longtitude");
						distributormodel.mShopImageUrl=data.optString("shopimageurl");
						// 自己的店铺(type 1)与他人的店铺各用一个事件，互不覆盖
						fire(Constants.Type_Mine_Distributor.equals(type) ? "Pro_MyDistributorInfo" : "Pro_DistributorInfo", distributormodel);
						break;
					default:
						handleOtherStatus(status, rsp);
						break;
					}
	
				} catch (Exception e) {
					Log.e("", e);
					fire("Pro_Error", "");
				}
			}

	
		}.execute();
	}
	
	/**
	 * Flattens a two-level reply into one list. Each data item carries a type and an operaterange
	 * array, and each range entry becomes a BrandModel. For example, two items with 3 and 1 ranges
	 * produce 4 models, fired together as Pro_DistributorImg.
	 */
	public void asyncGetMerImgRange(final String distributorid){
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String responseBody = "";
				try {
					User user=App.getInstance().getUserService().getCurrentUser();
					String urlWithParams = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/merchant/Merchant.hoyip?behavior=merimgrange",
							new String[] {
							"userid",user.mUserID,
							"tokenid",user.mTokenID,
							"distributorid",distributorid
									});
					responseBody =CarmayorSite.getInstance().httpRequest(urlWithParams);
			
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseBody;
			}

			@Override
			protected void onPostExecute(String result) {
	
				try {
					JSONObject rsp = new JSONObject(result);
					int status = rsp.optInt("status");
					switch (status) {
					case 1:
						JSONArray dataarry=rsp.optJSONArray("data");
						// The capacity is only the outer count, so the list grows past it when
						// items hold several ranges.
						List<BrandModel> brandModellList = new ArrayList<BrandModel>(dataarry.length());
						for (int i = 0; i < dataarry.length(); i++) {
							JSONObject operateitem=dataarry.optJSONObject(i);
							JSONArray operaterange=operateitem.optJSONArray("operaterange");
							// An item without operaterange makes this loop throw, so the whole
							// reply is dropped and Pro_Error fires instead of a partial list.
							for(int j=0;j<operaterange.length();j++)
							{
								JSONObject rangeitem=operaterange.optJSONObject(j);
								BrandModel brandmodel=new BrandModel();
								// Every model built from one item repeats that item's type, so
								// callers can group models by it.
								brandmodel.mType=operateitem.optString("type");
								brandmodel.mBrandName=rangeitem.optString("brandname");
								brandmodel.mBrandUrl=rangeitem.optString("iurl");
								brandModellList.add(brandmodel);
							}
						}
						fire("Pro_DistributorImg", brandModellList);
					
						break;
					default:
						handleOtherStatus(status, rsp);
						break;
					}
	
				} catch (Exception e) {
					Log.e("", e);
					fire("Pro_Error", "");
				}
			}

	
		}.execute();
	}
	
	
	/**
	 * Returns the list cached under mType. When none exists, it stores a new empty list first, so
	 * later calls with the same key get that same instance and changes to it persist in the cache.
	 * The cast is unchecked: a value of another type under that key fails only when its elements
	 * are used.
	 */
	protected List<BrandModel> createBrandItemsFromCache(String mType){		
		DataCacheService dataCacheService = (DataCacheService) App
				.getInstance().getService(
						"DataCache_Service");
		List<BrandModel> list = (List<BrandModel>) dataCacheService.get(mType);
		if (null == list) {
			list = new ArrayList<BrandModel>();
			dataCacheService.put(mType, list);
		}
		return list;
	}
	
	
	
	/**
	 * Fetches one record for the given distributor with the getCarmayor behavior. Status 1 fires
	 * Get_Carmayor_success with a CarmayorModel, and -1 fires Get_Carmayor_failed.
	 */
	public void asyncGetCarmayor(final String distributorid){
		new AsyncTask<Void, Void, String>() {
		
			@Override
			protected String doInBackground(Void... params) {
				String responseBody = "";
				try {
					User user = App.getInstance().getUserService()
							.getCurrentUser();
					String urlWithParams = CarmayorSite
							.generateRequestUrl(
									CarmayorSite.Site + "common/other/Other.hoyip"
											+ "?behavior=getCarmayor",
									new String[] { "userid", user.mUserID,
											"tokenid", user.mTokenID,
											"distributorid",distributorid
									});

					responseBody =CarmayorSite.getInstance().httpRequest(urlWithParams);
				} catch (Exception e) {
					Log.e("", e);
				}
				return responseBody;
			}
			@Override
			protected void onPostExecute(String result) {
			
				try {
					JSONObject rsp = new JSONObject(result);
					int status = rsp.optInt("status");
					switch (status) {
					case 1:
						JSONObject data=rsp.optJSONObject("data");
						CarmayorModel mCarmayorModel = new CarmayorModel();
						mCarmayorModel.caruserid = data.optString("caruserid");
						mCarmayorModel.caravator = data.optString("caravator");
						mCarmayorModel.carusername = data.optString("carusername");
						mCarmayorModel.carnickname = data.optString("carnickname");
						fire("Get_Carmayor_success", mCarmayorModel);
						break;
					case -1:
						// opt passes msg as a raw Object, which is null when the key is absent,
						// rather than the empty string optString would give.
						fire("Get_Carmayor_failed", rsp.opt("msg"));
						break;
					default:
						handleOtherStatus(status, rsp);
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
