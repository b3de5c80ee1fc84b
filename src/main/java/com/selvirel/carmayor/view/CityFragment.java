/*
 * Lets the user pick a city from eleven fixed popular cities followed by every row of the bundled
 * city table sorted by pinyin, with a letter strip for jumping and the current device fix shown at
 * the top. Tapping a row starts an asynchronous AMap geocode of the city name. On success the
 * resolved coordinates and address are broadcast locally as "Action_City" with flag 1, and the
 * fragment pops itself. mAllCitys is shared by reference between the adapter, the letter index and
 * the click handler, so positions in all three agree. If the view is torn down without a
 * successful pick, a flag -1 broadcast is sent instead.
 */
package com.selvirel.carmayor.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.city.City;
import com.selvirel.carmayor.city.DBHelper;
import com.selvirel.carmayor.city.Location;
import com.selvirel.carmayor.city.MyLetterListView;
import com.selvirel.carmayor.util.T;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CityFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AMapLocationListener {

	private View mProgressContainer;

	private TextView txtLocation;

	private ListView mCityListView;

	/**
	 * Hot cities sit at indexes 0–10, followed by the sorted database cities. The adapter reads
	 * this same list object, so the list must stay in display order.
	 */
	private List<City> mAllCitys = new ArrayList<City>();

	private List<City> mCitys = new ArrayList<City>();

	private MyLetterListView mLetterListView;

	private String mCity;

	/**
	 * Maps each group label to the first list position of its group, for example "#" to 0 and the
	 * first "A" city to 11, so the letter strip can scroll there.
	 */
	private HashMap<String, Integer> alphaIndexer;

	private TextView mFloatLetter;

	/**
	 * Same length as mAllCitys, but holds a label only at indexes where a new group starts and
	 * null everywhere else.
	 */
	private String[] sections;

	private Handler handler;

	private Button btnCommit;

	/**
	 * Filled from the device fix in onLocationChanged, then replaced in onItemClick and completed
	 * by the geocode callback before it is broadcast.
	 */
	private Location mLocation;

	/**
	 * Set only after a geocode succeeds; onDestroyView reads it to decide whether to report a
	 * cancelled pick.
	 */
	private boolean isOK = false;

	private LocationManagerProxy mLocationManagerProxy;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_city;
	}

	@Override
	protected int getTitleResID() {
		return R.string.selcity;
	}

	protected void init() {
		super.init();

		mProgressContainer = (View) findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.GONE);

		txtLocation = (TextView) findViewById(R.id.txtLocation);
		txtLocation.setText(mCity);

		mCityListView = (ListView) findViewById(R.id.listView1);
		// The adapter is attached before hotCityInit fills mAllCitys. It still shows the cities
		// because it holds a reference to that list, not a copy.
		mCityListView.setAdapter(new CityListAdapter());
		mCityListView.setOnItemClickListener(this);

		mLetterListView = (MyLetterListView) findViewById(R.id.myLetterListView);
		mLetterListView.setOnItemClickListener(new LetterItemClickListener());

		hotCityInit();

		initLocation();
	}

	@Override
	public void onDestroyView() {
		// Listeners of "Action_City" always get one result: flag 1 from a successful pick, or flag
		// -1 here when the screen closes without one.
		if (!isOK) {
			Intent intent = new Intent("Action_City");
			intent.putExtra("flag", -1);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					intent);
		}

		super.onDestroyView();
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onDestroy() {
		// Unregisters and releases the AMap location proxy; nulling it keeps a second call from
		// touching a destroyed proxy.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
			mLocationManagerProxy = null;
		}

		super.onDestroy();
	}

	private class CityListAdapter extends BaseAdapter {

		private LayoutInflater inflater = getActivity().getLayoutInflater();

		/**
		 * Same object as mAllCitys, so cities added later by hotCityInit appear without the list
		 * being replaced.
		 */
		private List<City> models = mAllCitys;

		public List<City> getItems() {
			return models;
		}

		@Override
		public int getCount() {
			return getItems() != null ? getItems().size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return getItems() != null ? getItems().get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row 0 always shows the hot-city title, and a later row shows its label only when
		 * getAlpha of its mFirst differs from the previous row's. Hot cities have an empty mFirst,
		 * which maps to "#", so rows 1–10 hide their header; the first database city keyed "A"
		 * shows "A".
		 */
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = inflater.inflate(R.layout.city_item, null);
			}

			TextView txtFirst = (TextView) row.findViewById(R.id.txtFirst);
			TextView txtCity = (TextView) row.findViewById(R.id.txtCity);
			City model = getItems().get(position);

			if (model != null) {
				int size = getItems().size();
				if (size != 0) {
					txtCity.setText(model.mName);

					if (position == 0) {
						txtFirst.setText("热门城市");
						txtFirst.setVisibility(View.VISIBLE);
					}

					// 重新顺序排列后，第0组与第1组以首字母"#"的形式作为一组
					if (1 <= position) {
						String currentStr = getAlpha(model.mFirst);
						String previewStr = " ";
						if (position - 1 >= 0) {
							previewStr = getAlpha(getItems().get(
									position - 1).mFirst);
						}
						if (!previewStr.equals(currentStr)) {
							txtFirst.setVisibility(View.VISIBLE);
							if (currentStr.equals("#")) {
								currentStr = "热门城市";
							}
							txtFirst.setText(currentStr);
						} else {
							// The explicit hide is needed because a recycled row may still carry a
							// visible header from an earlier position.
							txtFirst.setVisibility(View.GONE);
						}
					}
				}
			}

			row.setTag(model);
			return row;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 mProgressContainer.setVisibility(View.VISIBLE);
		
		// Indexing mAllCitys directly matches the tapped row because the adapter shows the same
		// list, and the header inside each item does not shift positions.
		City city = mAllCitys.get(position);
		mLocation = new Location();
		mLocation.mCitypiny = city.mPinyin;
		mLocation.mCity = city.mName;

		final GeocodeSearch geocodeSearch = new GeocodeSearch(getActivity());
		// Builds the geocode text from the city name. Two names get fixed text; every other city
		// gets its name plus a city suffix and administrative-level words. The plain name is also
		// passed as the query's city restriction.
		String key = "";
		if (city.mName.contains("台北")) {
			key = "台湾" + city.mName;
		} else if (city.mName.contains("杭州")) {
			key = "杭州下城区" + "|市|" + "中心城市" + "|";
		} else {
			key = city.mName + "市" + "|中心城市|" + "直辖市|特别行政区|自治区|自治州|"
					+ city.mName;
		}
		GeocodeQuery query = new GeocodeQuery(key, city.mName);
		
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result,
					int errorCode) {
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int errorCode) {
				
				System.err.println(result);
				mProgressContainer.setVisibility(View.GONE);

				switch (errorCode) {
					case 0:
						if (result != null
								&& result.getGeocodeAddressList() != null
								&& result.getGeocodeAddressList().size() > 0) {
							GeocodeAddress address = result
									.getGeocodeAddressList().get(0);
		
							// Reduces the AMap city (or the province, when the city is empty) to a
							// bare name by cutting a suffix from the end. For example, "上海市"
							// contains "市", so one character is dropped to give "上海". A
							// three-character suffix drops three and "特别行政区" drops five, and the
							// first matching test wins.
							String city = address.getCity();
							if ("".equals(city)) {
								city = address.getProvince();
							}
							if (city.contains("直辖市") || city.contains("自治区")
									|| city.contains("自治州")) {
								city = city.substring(0, city.length() - 3);
		
							} else if (city.contains("市") || city.contains("省")) {
								city = city.substring(0, city.length() - 1);
							} else if (city.contains("特别行政区")) {
								city = city.substring(0, city.length() - 5);
							}
		
							// Overwrites the name chosen from the list with the geocoder's
							// version; the pinyin set earlier is kept.
							mLocation.mCity = city;
							mLocation.mAddress = address.getFormatAddress();
							mLocation.mLatitude = address.getLatLonPoint()
									.getLatitude();
							mLocation.mLongitude = address.getLatLonPoint()
									.getLongitude();
							mLocation.mProvince = address.getProvince();
							break;
						}
						// 没有结果：与失败一样提示，不关闭
					default:
						// The Runnable is run directly on the current thread, so the toast shows
						// at once. Returning here skips the broadcast and leaves the fragment open
						// with isOK still false.
						new Runnable() {
							@Override
							public void run() {
								T.showShort(App.getInstance().getContext(),
										"网络异常, 定位失败");
							}
						}.run();

						return;
				}
		
				// Must come before popBackStack so onDestroyView sees the success and does not
				// send the -1 result.
				isOK = true;
		
				Intent intent = new Intent("Action_City");
				intent.putExtra("flag", 1);
				intent.putExtra("address", mLocation.mAddress);
				intent.putExtra("city", mLocation.mCity);
				intent.putExtra("citypiny", mLocation.mCitypiny);
				intent.putExtra("country", mLocation.mCountry);
				intent.putExtra("latitude", mLocation.mLatitude);
				intent.putExtra("longitude", mLocation.mLongitude);
				intent.putExtra("province", mLocation.mProvince);
				intent.putExtra("road", mLocation.mRoad);
				intent.putExtra("street", mLocation.mStreet);
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(intent);
		
				getFragmentManager().popBackStack();
			}
		});
		// Returns at once; the progress overlay shown above stays until onGeocodeSearched runs.
		geocodeSearch.getFromLocationNameAsyn(query);
	}

	private class LetterItemClickListener implements
			MyLetterListView.OnItemClickListener {
		@Override
		public void onItemClick(String s) {
			// Letters with no city group are ignored, so tapping them leaves the list where it is.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				if (position != -1) {
					mCityListView.setSelection(position);
				}
			}
		}
	}

	// 初始化热门城市
	public void hotCityInit() {
		// 热门城市
		City hotCity = new City("上海", "shanghai", "");
		mAllCitys.add(hotCity);

		hotCity = new City("北京", "beijing", "");
		mAllCitys.add(hotCity);

		hotCity = new City("广州", "guangzhou", "");
		mAllCitys.add(hotCity);

		hotCity = new City("深圳", "shenzhen", "");
		mAllCitys.add(hotCity);

		hotCity = new City("武汉", "wuhan", "");
		mAllCitys.add(hotCity);

		hotCity = new City("天津", "tianjin", "");
		mAllCitys.add(hotCity);

		hotCity = new City("西安", "xian", "");
		mAllCitys.add(hotCity);

		hotCity = new City("南京", "nanjing", "");
		mAllCitys.add(hotCity);

		hotCity = new City("杭州", "hangzhou", "");
		mAllCitys.add(hotCity);

		hotCity = new City("成都", "chengdu", "");
		mAllCitys.add(hotCity);

		hotCity = new City("重庆", "chongqing", "");
		mAllCitys.add(hotCity);

		// Database cities follow the eleven hot cities, already sorted by getCityList.
		mCitys = getCityList();
		mAllCitys.addAll(mCitys);

		alphaIndexer = new HashMap<String, Integer>();
		
		sections = new String[mAllCitys.size()];
		// Records each position where the getAlpha label changes from the previous row. This
		// yields one start per label only because the list is grouped: hot cities first, then
		// pinyin order.
		for (int i = 0; i < mAllCitys.size(); i++) {
			String currentStr = getAlpha(mAllCitys.get(i).mFirst);
			String previewStr = (i - 1) >= 0 ? getAlpha(mAllCitys.get(i - 1).mFirst) : " ";
			if (!previewStr.equals(currentStr)) {
				String name = getAlpha(mAllCitys.get(i).mFirst);
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}

	}

	/**
	 * Maps a first-letter key to its group label: "-" becomes "&", blank text becomes "#", a
	 * leading ASCII letter is uppercased ("b" gives "B"), and anything else becomes "#".
	 */
	private String getAlpha(String str) {
		String sortStr;
		
		if (str.equals("-")) {
			sortStr = "&";
			return sortStr;
		}

		if (str == null) {
			sortStr = "#";
			return sortStr;
		}

		if (str.trim().length() == 0) {
			sortStr = "#";
			return sortStr;
		}

		char c = str.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			sortStr = (c + "").toUpperCase();
		} else {
			sortStr = "#";
		}
		return sortStr;
	}

	/**
	 * Orders cities by ascending lowercase pinyin with String.compareTo, so cities sharing a first
	 * letter end up next to each other.
	 */
	Comparator comparator = new Comparator<City>() {
		@Override
		public int compare(City o1, City o2) {
			String str1 = o1.mPinyin;
			String str2 = o2.mPinyin;
			int flag = str1.compareTo(str2);
			if (flag == 0) {
				return str1.compareTo(str2);
			} else {
				return flag;
			}
		}
	};

	/**
	 * Pinyin is lowercased for sorting, and its first character is uppercased as the group key;
	 * for example "Beijing" gives "beijing" and "B". If an IOException is raised it is only
	 * printed, and whatever was read is sorted and returned (empty when createDataBase fails),
	 * leaving just the hot cities.
	 */
	private ArrayList<City> getCityList() {
		DBHelper dbHelper = new DBHelper(getActivity());
		ArrayList<City> list = new ArrayList<City>();
		try {
			dbHelper.createDataBase();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "select * from city";
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String pinyin = cursor.getString(cursor.getColumnIndex(
						"pinyin")).toLowerCase();
				String sortKey = cursor.getString(cursor.getColumnIndex("pinyin"))
						.substring(0, 1).toUpperCase();
				City cityModel = new City(name, pinyin, sortKey);
				list.add(cityModel);
			}

			cursor.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Collections.sort(list, comparator);
		return list;
	}

	private void initLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 10, this);
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only a fix with error code 0 updates the header text and mLocation; other codes are
		// logged and the earlier values stay.
		if (amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {

				// 设置所在城市
				txtLocation.setText(amapLocation.getCity());

				String province = amapLocation.getProvince();

				mLocation = new Location();
				mLocation.mLatitude = amapLocation.getLatitude();
				mLocation.mLongitude = amapLocation.getLongitude();
				mLocation.mCountry = amapLocation.getCountry();
				mLocation.mProvince = amapLocation.getProvince();
				mLocation.mCity = amapLocation.getCity();
				mLocation.mRoad = amapLocation.getRoad();
				mLocation.mStreet = amapLocation.getStreet();
				mLocation.mAddress = amapLocation.getAddress();

			} else {
				Log.e("AmapErr",
						"Location ERR:" + amapLocation.getAMapException().getErrorCode());
			}
		}
	}

	/**
	 * These Android location callbacks are required by the listener interface; only the AMap
	 * overload above acts on anything.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
