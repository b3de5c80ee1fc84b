/*
 * Loads the current user's friend list page by page and deletes friends through the ContactService
 * endpoint. Each call runs an AsyncTask that fetches off the UI thread and reports through fire()
 * in onPostExecute. Loaded pages accumulate in a list held in DataCacheService under FriendList,
 * which mFriendModel points to after the first successful load. A startid of "0" rebuilds that
 * list; any other startid appends to it.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.FriendModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendService extends BaseService {
	
	/**
	 * Starts as a private empty list. After the first successful load it is replaced by the cached
	 * instance, so callers holding the getter's result see later clears and appends only if they
	 * fetch it again.
	 */
	private List<FriendModel> mFriendModel=new ArrayList<FriendModel>();

	/**
	 * 得到好友列表
	 * 
	 * @return
	 */
	public List<FriendModel> getFriendModel() {
		return mFriendModel;
	}
	
	/**
	 * Same request with an empty keyword.
	 */
	public void asyncGetFriendList(final String startid){
		asyncGetFriendList(startid, "");
	}
	/**
	 * 获取好友列表
	 * @param startid
	 */
	public void asyncGetFriendList(final String startid,final String keyword){
		// The startid drives both the offset and the merge. For "0" it sends offset 10 and
		// replaces the cached list; any other id sends -10 and appends the page after the existing
		// entries.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String responseBody= "";
				try{
				//第一次startid为0或者下拉时为0时，offset为10;上拉为第一个id时，offset为-10
				String offset= "0".equals(startid)?"10":"-10";	
				User user = App.getInstance().getUserService()
						.getCurrentUser();
				String urlWithParams = CarmayorSite.generateRequestUrl(
								
								CarmayorSite.Site + "common/userlist/ContactService.hoyip"
								+ "?behavior=getfriendlist",
								new String[] { "userid", user.mUserID,
										"tokenid", user.mTokenID, 
										"startid", startid,
										"offset",offset,
										"keyword",keyword
										});
				responseBody = CarmayorSite.getInstance().httpRequest(
						urlWithParams);
				}catch(Exception e){
					Log.e("",e);
				}
				return responseBody;

			}

			@Override
			protected void onPostExecute(String result) {
		
				try {
					JSONObject rsp = new JSONObject(result);
					// A reply without status fires no event at all.
					if (rsp.has("status")) {
						int status = rsp.getInt("status");
						switch (status) {
						case 1:
							JSONArray data = rsp.getJSONArray("data");
							List<FriendModel> friendModelList = new ArrayList<FriendModel>(
									data.length());
							for (int i = 0; i < data.length(); i++) {
								// rsp is overwritten with each element here, inside case 1 only,
								// so the -1 and -505 branch still reads msg from the top-level
								// reply.
								rsp = data.optJSONObject(i);
							
								FriendModel friendModel = new FriendModel();
								friendModel.mMaillistid = rsp.optString("maillistid");
								friendModel.mFriendid = rsp.optString("friendid");
								friendModel.mNickname = rsp.optString("nickname");
								friendModel.mAvator= rsp.optString("avator");
								friendModel.mUsername = rsp.optString("username");
							

								friendModelList.add(friendModel);
							}
							
							DataCacheService mDataCacheService = App
							.getInstance().getService(
									"DataCache_Service",
									DataCacheService.class);
					// The cached list is used and put back only when absent, so every successful
					// load writes into one shared instance.
					mFriendModel = (List<FriendModel>) mDataCacheService.get("FriendList");
					if (null == mFriendModel) {
						mFriendModel = new ArrayList<FriendModel>();
					mDataCacheService.put("FriendList", mFriendModel);
					}
					// For example, 10 cached friends followed by a startid of "0" leave only the
					// new page, while any other startid leaves 10 plus the new page.
					if ("0".equalsIgnoreCase(startid)) {
						mFriendModel.clear();
					}
					mFriendModel.addAll(friendModelList);
					
					

							fire("Friend_List", mFriendModel);
							break;

						case -1:
						// Both statuses report Pro_Fail with the server's msg.
						case -505:
							fire("Pro_Fail", rsp.optString("msg"));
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

		}.execute();}
		
	public void asyncDeleteFriend(final String friendid){
		new AsyncTask<Void,Void,String>(){
			// Stays null if httpRequest throws, and parsing null in onPostExecute then falls to
			// the catch block and Pro_Error.
			String result;
			@Override
			protected String doInBackground(Void... arg0) {
				User user = App.getInstance().getUserService()
							.getCurrentUser();
				String requeststr = CarmayorSite.generateRequestUrl(
							CarmayorSite.Site + "common/userlist/ContactService.hoyip"
							+"?behavior=delfriend",
								new String[]{"userid",user.mUserID,
												"tokenid",user.mTokenID,
												"friendid",friendid});
				try{
					
					result =CarmayorSite.getInstance().httpRequest(requeststr);
				}catch(Exception e){
					Log.e("",e);
				}
						
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject rsp = new JSONObject(result);
					if (rsp.has("status")) {
						int status = rsp.optInt("status");
						switch (status) {
						case 1:
 						    fire("Delete_Friend","");
							break;
						case -1:
							fire("Pro_Fail", rsp.optString("msg"));
							break;
						default:
							handleOtherStatus(status, rsp);
							break;
						}
					}
				}catch(Exception e){
					Log.e("",e);
					fire("Pro_Error","");
				}
			}
		}.execute();
	}

	}
