/*
 * Fetches product lists, car types, product detail, prices, parameters, comments and a
 * distributor's carmayor, each call running one AsyncTask. Every doInBackground builds a request
 * URL carrying the current user's id and token and returns the raw response, or an empty string on
 * any exception. onPostExecute then parses the JSON on the UI thread. A status of 1 becomes model
 * objects, usually merged into a named list in DataCacheService and published through fire under
 * an event name; other statuses mostly go to handleOtherStatus, and parse failures fire Pro_Error.
 * Paged calls take startid, where "0" means the first page and resets the cached list.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.AdvModel;
import com.selvirel.carmayor.model.CarTypeModel;
import com.selvirel.carmayor.model.CarmayorModel;
import com.selvirel.carmayor.model.CommentModel;
import com.selvirel.carmayor.model.PriceModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductService extends BaseService {
	
	/**
	 * Holds the last prices fetched by asyncGetProductPrice. It is cleared and refilled in place,
	 * so each success fires the same list instance and earlier receivers see the new contents.
	 */
	List<PriceModel> mWeekPriceModel = new ArrayList<PriceModel>();
	
	/**
	 * Loads a page of products with behavior=prolist and merges it into the NearProductList cache.
	 * Pro_Product_List is fired with the whole accumulated list, not just the new page.
	 */
	public void asynGetProductListShow(final String distributorid, final String cartypeid, final String startid) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String result = "";
				try {
					// The first page (startid "0") sends offset "10"; any other startid sends
					// "-10". For example, startid "0" gives offset=10 and later clears the cache,
					// while startid "57" gives offset=-10 and the results are appended.
					String offset = "0".equals(startid)?"10":"-10";
					// The user is read on the worker thread; if getCurrentUser returns null,
					// user.mUserID throws, the catch below logs it and an empty result is
					// returned.
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=prolist",
							  new String[] {"distributorid",distributorid,"cartypeid",cartypeid,"offset",offset,
									  "startid",startid,"userid",user.mUserID,
									  "tokenid",user.mTokenID});
					result = CarmayorSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					// Any failure leaves result as "", which makes new JSONObject("") throw in
					// onPostExecute, so request errors surface as Pro_Error.
					Log.e("error", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// getInt throws when status is missing or not numeric, which also ends in
					// Pro_Error.
					int status = json.getInt("status");
					switch (status) {
					case 1:
						JSONArray data = json.optJSONArray("data");
						List<ProductModel> models = new ArrayList<ProductModel>(data.length());
						for (int i = 0; i < data.length(); i++) {
							JSONObject productJson = data.optJSONObject(i);
							ProductModel model = new ProductModel();
							model.mProductID = productJson.optString("productid");
							model.mProductName = productJson.optString("productname");
							model.mIntention = productJson.optString("intention");
							model.mImage = productJson.optString("image");
							// deparam is optional; when it is absent, mDeparam is not assigned and
							// keeps its initial value.
							JSONArray deparam = productJson.optJSONArray("deparam");
							if (deparam != null) {
								model.mDeparam = new ArrayList<ProductModel.Deparam>(deparam.length());
								for(int j=0;j<deparam.length();j++) {
									 String deparamname = deparam.optJSONObject(j).optString("deparamname");
									 String deparamvalue = deparam.optJSONObject(j).optString("deparamvalue");
									 model.mDeparam.add(new ProductModel.Deparam(deparamname, deparamvalue));
								}
							}
							models.add(model);
						}
						// asyncGetProductList writes to the same NearProductList key, so both list
						// methods feed one shared list.
						DataCacheService mDataCacheService = App.getInstance().getService(Service.DataCache_Service, DataCacheService.class);
						List<ProductModel> cacheModels = (List<ProductModel>)mDataCacheService.get("NearProductList");
						// The first success creates and registers the list. Later calls change
						// that same instance, so the put happens only once.
						if (cacheModels == null) {
							cacheModels = new ArrayList<ProductModel>();
							mDataCacheService.put("NearProductList", cacheModels);
						}
						// Clearing only when startid is "0" lets a first-page request replace
						// earlier results, while later pages append to them.
						if("0".equalsIgnoreCase(startid)) {
							cacheModels.clear();
						}
						cacheModels.addAll(models);
						// The value fired is the cache list itself, so listeners holding it see
						// later pages added in place.
						fire("Pro_Product_List", cacheModels);
						break;
					default:
						handleOtherStatus(status, json);
						break;
					}
				} catch (Exception e) {
					Log.e("", e);
					// Parse or field errors anywhere above fire Pro_Error with an empty string,
					// and the cache keeps its previous contents if the failure came before the
					// merge.
					fire("Pro_Error", "");
				}
			}
		}.execute();
	}
	
	/**
	 * Works like asynGetProductListShow but uses behavior=productlist and adds the chooseid and
	 * producttype filters; producttype is sent as its decimal string. Results go to the same
	 * NearProductList cache and the same Pro_Product_List event, so listeners cannot tell the two
	 * sources apart.
	 */
	public void asyncGetProductList(final String chooseid, final String distributorid, final String cartypeid, final int producttype, final String startid) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String result = "";
				try {
					// Uses the same paging rule: "0" sends offset 10 and resets the cache, and
					// anything else sends -10 and appends.
					String offset = "0".equals(startid)?"10":"-10";
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=productlist",
							  new String[] {"chooseid",chooseid,"distributorid",distributorid,"producttype",String.valueOf(producttype),"cartypeid",cartypeid,"offset",offset,
									  "startid",startid,"userid",user.mUserID,
									  "tokenid",user.mTokenID});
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
						JSONArray data = json.optJSONArray("data");
						List<ProductModel> models = new ArrayList<ProductModel>(data.length());
						for (int i = 0; i < data.length(); i++) {
							JSONObject productJson = data.optJSONObject(i);
							ProductModel model = new ProductModel();
							model.mProductID = productJson.optString("productid");
							model.mProductName = productJson.optString("productname");
							model.mIntention = productJson.optString("intention");
							model.mImage = productJson.optString("image");
							JSONArray deparam = productJson.optJSONArray("deparam");
							if (deparam != null) {
								model.mDeparam = new ArrayList<ProductModel.Deparam>(deparam.length());
								for(int j=0;j<deparam.length();j++) {
									 String deparamname = deparam.optJSONObject(j).optString("deparamname");
									 String deparamvalue = deparam.optJSONObject(j).optString("deparamvalue");
									 model.mDeparam.add(new ProductModel.Deparam(deparamname, deparamvalue));
								}
							}
							models.add(model);
						}
						DataCacheService mDataCacheService = App.getInstance().getService(Service.DataCache_Service, DataCacheService.class);
						List<ProductModel> cacheModels = (List<ProductModel>)mDataCacheService.get("NearProductList");
						if (cacheModels == null) {
							cacheModels = new ArrayList<ProductModel>();
							mDataCacheService.put("NearProductList", cacheModels);
						}
						if("0".equalsIgnoreCase(startid)) {
							cacheModels.clear();
						}
						cacheModels.addAll(models);
						fire("Pro_Product_List", cacheModels);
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
	
	/**
	 * The one-argument form requests type "1" with carid "-1".
	 */
	public void asyncGetCarType(String distributorid) {
		String type = "1";
		String carid = "-1";
		asyncGetCarType(type,distributorid,carid);
	}
	/**
	 * The two-argument form requests type "0" for the given carid.
	 */
	public void asyncGetCarType(String distributorid,String carid) {
		String type = "0";
		asyncGetCarType(type,distributorid,carid);
	}
		
	/**
	 * Shared worker for both overloads. Unlike the other calls, it never passes a non-1 status to
	 * handleOtherStatus.
	 */
	private void asyncGetCarType(final String type,final String distributorid,final String carid) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				
				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=getCarType",
							new String[] {"type",type,"distributorid",distributorid,"carid",carid,
							"userid",user.mUserID,
							"tokenid",user.mTokenID});
					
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
						DataCacheService mDataCacheService = App.getInstance().getService(Service.DataCache_Service, DataCacheService.class);
						List<CarTypeModel> cacheModels = (List<CarTypeModel>)mDataCacheService.get("ProductTypeList");
						if (cacheModels == null) {
							cacheModels = new ArrayList<CarTypeModel>();
							mDataCacheService.put("ProductTypeList", cacheModels);
						}
						// The cached list is always cleared before it is filled. A success with an
						// empty or missing data array therefore fires Pro_CarType_List with an
						// empty list instead of stale entries.
						cacheModels.clear();
						JSONArray data = json.optJSONArray("data");
						if (data!=null&&data.length()>0){
							List<CarTypeModel> models = new ArrayList<CarTypeModel>(data.length());
							for (int i = 0; i < data.length(); i++) {
								JSONObject carTypeJson = data.optJSONObject(i);
								CarTypeModel model = new CarTypeModel();
								model.mCarTypeID = carTypeJson.optString("cartypeid");
								model.mCarTypeName = carTypeJson.optString("cartypename");
								models.add(model);
							}
							cacheModels.addAll(models);
						}
						
						fire("Pro_CarType_List", cacheModels);
						break;
					default:
						// Statuses other than 1 are dropped: no event fires and the cache is left
						// unchanged.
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
	 * Fetches one product's detail. The image URLs go to the AdvList cache, and the text fields go
	 * into a new ProductModel that is fired as Pro_Product_Detail.
	 */
	public void asyncGetProductDetail(final String distributorid, final String productid) {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				
				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=productdetail",
							new String[] {"distributorid",distributorid,"productid",productid,
								  "userid",user.mUserID,
						          "tokenid",user.mTokenID});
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
					
					switch(status) {
					case 1:
						JSONObject data = json.optJSONObject("data");
						
						List<AdvModel> lists = new ArrayList<AdvModel>();
						// getJSONArray throws if image is missing, so a detail without that array
						// fires Pro_Error and nothing is cached or fired as detail.
						JSONArray imgJsonArray = data.getJSONArray("image");
						for (int i = 0; i < imgJsonArray.length(); i++) {
							String ImgUrl = imgJsonArray.getString(i);
							AdvModel mAdvModel = new AdvModel(ImgUrl, "");
							lists.add(mAdvModel);
						}
						DataCacheService mDataCacheService = App.getInstance().getService(Service.DataCache_Service, DataCacheService.class);
						// AdvList is replaced rather than merged, and it is stored before the
						// event fires, so a listener reacting to Pro_Product_Detail can already
						// read the images.
						mDataCacheService.put("AdvList", lists);
						// Only username, nickname, productname and intention are set on this
						// model; its other fields keep their initial values.
						ProductModel model = new ProductModel();
						model.mUsername = data.optString("username");
						model.mNickName = data.optString("nickname");
						model.mProductName = data.optString("productname");
						model.mIntention = data.optString("intention");
						fire("Pro_Product_Detail", model);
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
	
	/**
	 * Fetches prices for the given year, month and product. Each entry becomes a PriceModel whose
	 * date and price are kept as strings.
	 */
	public void asyncGetProductPrice(final String year, final String month, final String productid) {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				
				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=productprice",
							new String[] {"year",year,"month",month,"productid",productid,
							  "userid",user.mUserID,
					          "tokenid",user.mTokenID});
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
					
					switch(status) {
					case 1:
						JSONArray data = json.optJSONArray("data");
						List<PriceModel> modelList = new ArrayList<PriceModel>(data.length());
						for (int i = 0; i < data.length(); i++) {
							JSONObject priceJson = data.optJSONObject(i);
							PriceModel model = new PriceModel();
							model.mDate = priceJson.optString("date");
							model.mPrice = priceJson.optString("price");
							modelList.add(model);
						}
						// The contents are replaced only after the whole array has parsed, so a
						// parse failure leaves the previous prices intact.
						mWeekPriceModel.clear();
						mWeekPriceModel.addAll(modelList);
						System.err.println("pro11");
						fire("Pro_Product_Detail_Price", mWeekPriceModel);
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
	
	/**
	 * Loads a page of a product's parameters into the ProductDetailDeparam cache and fires the
	 * accumulated list as Pro_Product_Detail_Params.
	 */
	public void asyncGetProductParams(final String productid, final String startid) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String result = "";
				try {
					// The first page sends offset "200", larger than the "10" the other lists use;
					// later pages send "-10".
					String offset = "0".equals(startid)?"200":"-10";
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=productparams",
							  new String[] {"productid",productid,"offset",offset,
									  "startid",startid,"userid",user.mUserID,
									  "tokenid",user.mTokenID});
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
						JSONArray data = json.optJSONArray("data");
						List<ProductModel.Deparam> models = new ArrayList<ProductModel.Deparam>(data.length());
						for (int i = 0; i < data.length(); i++) {
							JSONObject deparamJson = data.optJSONObject(i);
							String deparamid = deparamJson.optString("deparamid");
							String deparamname = deparamJson.optString("deparamname");
							String deparamvalue = deparamJson.optString("deparamvalue");
							// The three-argument Deparam constructor keeps each parameter's
							// deparamid, unlike the two-argument form used when building the
							// product lists.
							models.add(new ProductModel.Deparam(deparamid,deparamname,deparamvalue));
						}
						DataCacheService mDataCacheService = App.getInstance().getService(Service.DataCache_Service, DataCacheService.class);
						List<ProductModel.Deparam> cacheModels = (List<ProductModel.Deparam>)mDataCacheService.get("ProductDetailDeparam");
						if (cacheModels == null) {
							cacheModels = new ArrayList<ProductModel.Deparam>();
							mDataCacheService.put("ProductDetailDeparam", cacheModels);
						}
						// startid is compared with equals here; for digit strings this gives the
						// same result as the equalsIgnoreCase used elsewhere.
						if("0".equals(startid)) {
							cacheModels.clear();
						}
						cacheModels.addAll(models);
						fire("Pro_Product_Detail_Params", cacheModels);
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
	
	/**
	 * Loads a page of comments for a product into the ProductDetailCommentList cache and fires the
	 * accumulated list as Pro_Product_Detail_Comment_List.
	 */
	public void asyncGetProductComment(final String distributorid, final String productid, final String startid) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				
				try {				
					String offset = "0".equals(startid)?"10":"-10";
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/productlist/ProductListService.hoyip?behavior=productcomment",
							new String[] {"distributorid",distributorid,"productid",productid,"offset",offset,
									      "startid",startid,"userid",user.mUserID,
									      "tokenid",user.mTokenID});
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
					
                    switch(status) {
                    case 1 :
                    	JSONArray data = json.optJSONArray("data");
                    	List<CommentModel> models = new ArrayList<CommentModel>(data.length());
                    	for(int i=0;i<data.length();i++) {
                    		// getJSONObject throws for a non-object entry, so one such entry fails
                    		// the whole page with Pro_Error before the cache is touched.
                    		JSONObject commentJson = data.getJSONObject(i);
                    		CommentModel model = new CommentModel();
                    		model.mProductCommentID =commentJson.optString("productcommentid");
                    		model.mCreatetime = commentJson.optString("createtime");
                    		model.mContent = commentJson.optString("content");
                    		model.mNickName = commentJson.optString("nickname");
                    		// The avatar is read from the key "avator"; changing the spelling here
                    		// would make optString return an empty string.
                    		model.mAvatar = commentJson.optString("avator");
                    		models.add(model);
                    	}
                    	DataCacheService mDataCacheService = App.getInstance().getService(Service.DataCache_Service, DataCacheService.class);
						List<CommentModel> cacheModels = (List<CommentModel>)mDataCacheService.get("ProductDetailCommentList");
						if (cacheModels == null) {
							cacheModels = new ArrayList<CommentModel>();
							mDataCacheService.put("ProductDetailCommentList", cacheModels);
						}
						if("0".equalsIgnoreCase(startid)) {
							cacheModels.clear();
						}
						cacheModels.addAll(models);
						fire("Pro_Product_Detail_Comment_List", cacheModels);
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
	
	/**
	 * Looks up a distributor's carmayor through Other.hoyip. It fires Get_Carmayor_success with a
	 * CarmayorModel, or Get_Carmayor_failed with the server's msg.
	 */
	public void asyncGetCarmayor(final String distributorid) {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				
				try {
					User user = App.getInstance().getUserService().getCurrentUser();					
					String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/Other.hoyip?behavior=getCarmayor",
							new String[] {"userid",user.mUserID,"tokenid",user.mTokenID,
										  "distributorid",distributorid});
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
					// optInt yields 0 when status is missing, so such a reply goes to
					// handleOtherStatus instead of throwing as getInt would.
					int status = json.optInt("status");

					switch(status) {
					case 1:							
						JSONObject data = json.optJSONObject("data");
						CarmayorModel mCarmayorModel = new CarmayorModel();
						 mCarmayorModel.caruserid = data.optString("caruserid");
						 mCarmayorModel.caravator = data.optString("caravator");
						 mCarmayorModel.carusername = data.optString("carusername");
						 mCarmayorModel.carnickname = data.optString("carnickname");
						fire("Get_Carmayor_success", mCarmayorModel);
						break;
					case -1:
						// json.opt returns null when msg is absent, and that null is passed to
						// listeners unchanged.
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
