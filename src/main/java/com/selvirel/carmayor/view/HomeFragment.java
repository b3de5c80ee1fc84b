/*
 * Shows nearby distributors or group members either as markers on an AMap map or as a two-page
 * list, with a button to switch views and a two-segment control to switch between the two lists.
 * The fragment is its own location source: each fix reaches onLocationChanged, which draws the
 * user's position with a 500 m circle, saves the position and a trimmed city name through the user
 * service, and asks for nearby data. Nearby lists come from the data cache when present, or else
 * from MemberService requests. In both cases they come back as property-change events, and
 * propertyChange clears the map and redraws the markers. mCurrentTab (1 for distributors, 2 for
 * members) and the login state decide which request is made. Picking a city goes through
 * CityFragment and a local broadcast that mSelectCityReceiver handles.
 */
package com.selvirel.carmayor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.city.Location;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.service.MemberService;
import com.selvirel.carmayor.service.UplocalInfoService;
import com.selvirel.carmayor.util.CaculateUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.near.MemberInfoFragment;
import com.selvirel.carmayor.view.near.NearDistributorFragment;
import com.selvirel.carmayor.view.near.NearMemberFragment;
import com.selvirel.carmayor.view.near.ProductListFragment;
import com.selvirel.carmayor.view.third.segmentbutton.SegmentedRadioGroup;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Listens to map clicks, marker clicks and camera changes, supplies location fixes to the map,
 * builds the marker info windows and reacts to the segmented control.
 */
public class HomeFragment extends BaseFragment implements AMap.OnMapClickListener, AMap.OnMarkerClickListener,
		AMapLocationListener, LocationSource, RadioGroup.OnCheckedChangeListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {
	private static final String TAG_MYMAPFRAGMENT = "TAG_MyMapFragment";

	private TextView mCity;
	private MapView mMapview = null;
	private AMap mAMap = null;
	private View mCityContainer;
	private SegmentedRadioGroup mRadioGroup;
	private LinearLayout mMapContainer;
	private ImageView mBtnView;
	/**
	 * Resource id of the container now shown (map or pager), with 0 meaning not yet set. The field
	 * outlives a rebuilt view, so init can restore the same view from it.
	 */
	private int mCurrentView = 0;
	/**
	 * Selected segment: 0 means unset, 1 is the first button (distributors, pager page 0) and 2 is
	 * the second (members, page 1).
	 */
	private int mCurrentTab = 0;
	private ViewPager mHomeViewPager;
	/**
	 * Runs after a successful login that was started by a session-lost event, and downloads the
	 * user's city again.
	 */
	private Runnable mLoginCallBack = new Runnable() {
		@Override
		public void run() {
			App.getInstance().getService("UplocalInfoService", UplocalInfoService.class).asyncDownloadCity();
		}
	};
	/**
	 * Location used for the one-time upload on the first logged-in fix, or one built from a picked
	 * city. Once it is non-null, onLocationChanged skips that upload.
	 */
	private AMapLocation mAmaplocation;
	/**
	 * Latest device fix when logged in, or the first fix when logged out. It is used to redraw the
	 * own-position style and circle after the map is cleared.
	 */
	private AMapLocation mMyLocation;
	/**
	 * True once the server is known to hold a city. While it is false, picking a city in
	 * mSelectCityReceiver also uploads it.
	 */
	private boolean mIsUploadCity;
	/**
	 * Last marker tapped, kept so that its info window can be hidden on a map tap or after opening
	 * a member page.
	 */
	private Marker currentMarker;

	@Override
	protected int getLayoutID() {
		return com.selvirel.carmayorb.R.layout.fragment_home;
	}

	@Override
	protected void init() {
		super.init();
		mCity = (TextView) findViewById(com.selvirel.carmayorb.R.id.txtCity);
		mCityContainer = (View) findViewById(com.selvirel.carmayorb.R.id.btnCityContainer);
		mCityContainer.setOnClickListener(this);
		mBtnView = (ImageView) findViewById(com.selvirel.carmayorb.R.id.btnView);
		mBtnView.setOnClickListener(this);
		mRadioGroup = (SegmentedRadioGroup) findViewById(com.selvirel.carmayorb.R.id.segment_text);
		mRadioGroup.setOnCheckedChangeListener(this);
		mMapContainer = (LinearLayout) findViewById(com.selvirel.carmayorb.R.id.mapContainer);
		mHomeViewPager = (ViewPager) findViewById(com.selvirel.carmayorb.R.id.homeViewPager);
		// Page order must match the segments: index 0 is the distributor list and index 1 the
		// member list, which onCheckedChanged selects.
		mHomeViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), new NearDistributorFragment(), new NearMemberFragment()));
		
		mMapview = (MapView) findViewById(com.selvirel.carmayorb.R.id.map);
		// MapView has to receive onCreate before getMap is called in initMap. Passing null means
		// no earlier map state is restored.
		mMapview.onCreate(null);

		// On a rebuilt view this puts back whichever view was showing. On the first build it only
		// records the map as current and leaves the layout's own visibility alone.
		if (mCurrentView != 0) {
			if (mCurrentView == com.selvirel.carmayorb.R.id.mapContainer) {
				mMapContainer.setVisibility(View.VISIBLE);
				mHomeViewPager.setVisibility(View.GONE);
			} else if (mCurrentView == com.selvirel.carmayorb.R.id.homeViewPager) {
				mMapContainer.setVisibility(View.GONE);
				mHomeViewPager.setVisibility(View.VISIBLE);
			}
		} else {
			mCurrentView = com.selvirel.carmayorb.R.id.mapContainer;
		}

		// RadioGroup.check fires the listener registered above, so restoring a tab also moves the
		// pager and loads nearby data through onCheckedChanged.
		if (mCurrentTab != 0) {
			if (1 == mCurrentTab) {
				mRadioGroup.check(com.selvirel.carmayorb.R.id.button_one);
			} else if (2 == mCurrentTab) {
				mRadioGroup.check(com.selvirel.carmayorb.R.id.button_two);
			}
		} else {
			mCurrentTab = 1;
		}
				
		// Runs after the tab is restored because setupMap ends in loadNear, which picks its list
		// by mCurrentTab.
		initMap();
		
		// Only logged-in users have their registered city downloaded each time the view is built.
		if (App.getInstance().getUserService().isLogin()) {
			App.getInstance().getService("UplocalInfoService", UplocalInfoService.class).asyncDownloadCity();
		}
	}

	@Override
	protected void registerListener() {
		// Both services send their events to propertyChange. onDestroyView removes both listeners,
		// and onClick toggles the MemberService one.
		App.getInstance().getService("UplocalInfoService", UplocalInfoService.class).addPropertyChangeListener(HomeFragment.this);
		App.getInstance().getService("Member_Service", MemberService.class).addPropertyChangeListener(HomeFragment.this);
		// Unlike loadNear, refreshNear always asks the server and never reads the cache.
		refreshNear();
	}

	private void initMap() {
		mAMap = mMapview.getMap();
		setupMap();
	}

	private void setupMap() {
		// The saved pair holds latitude first and longitude second, as the LatLng below and
		// refreshNear both read it.
		Pair<Float, Float> location = App.getInstance().getUserService().getLocation();

		// Registering as the location source and turning on my-location makes the map call
		// activate, which starts the fixes.
		mAMap.setLocationSource(this);// 设置定位监听
		mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		mAMap.setMyLocationEnabled(true);
		mAMap.setInfoWindowAdapter(this);
		
		mAMap.setMapType(AMap.MAP_TYPE_NORMAL);

		// Before any fix arrives, the camera centers on the last saved location if there is one.
		// The zoom of 16 is applied either way.
		if (location != null) {
			mAMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.first, location.second)));
		}
		mAMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		mAMap.setOnCameraChangeListener(this);
		mAMap.setOnMarkerClickListener(this);
		mAMap.setOnMapClickListener(this);
		// A tap on a distributor window opens its product list, and a tap on a member window calls
		// asyncIsChat, whose Pro_IsChat event opens the member page. When logged out, a toast is
		// shown, and the login screen opens only while App.isFirst is true; that flag is then
		// cleared, so it opens at most once.
		mAMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// 单击经销商标注点跳转
				if(App.getInstance().getUserService().isLogin() && marker.getObject() instanceof DistributorModel){
					DistributorModel model = (DistributorModel)marker.getObject();
					jumpTo(ProductListFragment.newInstance(model.mDistributorID));
				}else if(!App.getInstance().getUserService().isLogin() && marker.getObject() instanceof DistributorModel){
					T.showShort(getActivity(), "登录后才能查看产品列表");
					if(App.isFirst){
						jumpTo(new LoginFragment());
						App.isFirst = false;
					}
				}
				
				// 单击团友标注点跳转
				if(App.getInstance().getUserService().isLogin() && marker.getObject() instanceof MemberModel){
					MemberModel model = (MemberModel)marker.getObject();
					App.getInstance().getService("Member_Service", MemberService.class).asyncIsChat(model);
				}else if(!App.getInstance().getUserService().isLogin() && marker.getObject() instanceof MemberModel){
					T.showShort(getActivity(), "登录后才能查看团友信息");
					if(App.isFirst){
						jumpTo(new LoginFragment());
						App.isFirst = false;
					}
				}
			}
		});
		
		// Fills the map at once from cached lists where possible, without waiting for a fix.
		loadNear();
	}

	@Override
	public void onResume() {
		// MapView needs each lifecycle call forwarded to it; resume and pause go to the map before
		// the fragment's own handling.
		mMapview.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mMapview.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mMapview is null after onDestroy, so state is saved only while the map exists.
		if (mMapview != null) {
			mMapview.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		// Paired with registerListener, so events stop once the view is gone. The map itself is
		// released in onDestroy.
		App.getInstance().getService("UplocalInfoService", UplocalInfoService.class).removePropertyChangeListener(HomeFragment.this);
		App.getInstance().getService("Member_Service", MemberService.class).removePropertyChangeListener(HomeFragment.this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (mMapview != null) {
			mMapview.onDestroy();
			mMapview = null;
		}
		super.onDestroy();
	}

	LocationSource.OnLocationChangedListener mListener;
	LocationManagerProxy mAMapLocationManager;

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

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The proxy is released and nulled in deactivate, and activate obtains it again on the
		// next activation.
		mAMapLocationManager = LocationManagerProxy.getInstance(mMapview.getContext());
		// 网络定位，间隔 -1，距离间隔 10 米
		mAMapLocationManager.requestLocationData("lbs", -1, 10, this);
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Stops updates and destroys the proxy. A null mListener also makes onLocationChanged
		// ignore any late fix.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation amaplocation) {
		// Acts only while activated and only on fixes whose error code is 0. A failed fix is just
		// logged, and the camera and saved data stay as they were.
		if (mListener != null && amaplocation != null) {
			if (amaplocation != null && amaplocation.getAMapException().getErrorCode() == 0) {
				if (App.getInstance().getUserService().isLogin()) {
					// The first successful logged-in fix is uploaded once. Every later fix only
					// replaces mMyLocation and refreshes the display.
					if(mAmaplocation == null){
						mAmaplocation = amaplocation;
						upLocainfo(amaplocation);
					}
					mMyLocation = amaplocation;
					mListener.onLocationChanged(mMyLocation);// 显示系统小蓝点
					
					if (mMyLocation != null){
						// Uses a custom position icon with a transparent accuracy fill and no
						// stroke, then draws a separate 500 m blue circle centered on the fix.
						MyLocationStyle myLocationStyle = new MyLocationStyle();
						myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(com.selvirel.carmayorb.R.drawable.location_marker));
						myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
						myLocationStyle.strokeWidth(0);
						myLocationStyle.strokeColor(0);
						mAMap.setMyLocationStyle(myLocationStyle);
						mListener.onLocationChanged(mMyLocation);
						LatLng Mylatlng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
						mAMap.addCircle(new CircleOptions().
								center(Mylatlng).
								radius(500.0).
								strokeColor(getResources().getColor(R.color.blue)).
								fillColor(getResources().getColor(R.color.alpha_light_blue)).
								strokeWidth(2).
								visible(true));
					}
					
					// Draws from the cached lists, or requests them with the logged-in call when
					// the cache is empty.
					near();
				} else {
					// When logged out, only the first fix is kept, so the displayed position and
					// circle stay there while the camera still follows new fixes below.
					if(mMyLocation == null){
						mMyLocation = amaplocation;
					}
					mListener.onLocationChanged(mMyLocation);// 显示系统小蓝点
					
					if (mMyLocation != null){
						MyLocationStyle myLocationStyle = new MyLocationStyle();
						myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(com.selvirel.carmayorb.R.drawable.location_marker));
						myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
						myLocationStyle.strokeWidth(0);
						myLocationStyle.strokeColor(0);
						mAMap.setMyLocationStyle(myLocationStyle);
						mListener.onLocationChanged(mMyLocation);
						LatLng MyLatlng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
						mAMap.addCircle(new CircleOptions().
								center(MyLatlng).
								radius(500.0).
								strokeColor(getResources().getColor(R.color.blue)).
								fillColor(getResources().getColor(R.color.alpha_light_blue)).
								strokeWidth(2).
								visible(true));
					}
					// Longitude is passed first and latitude second, both as strings.
					notLoginNear(String.valueOf(amaplocation.getLongitude()),String.valueOf(amaplocation.getLatitude()));
				}
				// Both branches lead here, so every successful fix saves the position and updates
				// the city label.
				float latitude = (float) amaplocation.getLatitude();
				float longtitude = (float) amaplocation.getLongitude();
				String city = amaplocation.getCity();
				// An empty or missing city name falls back to the province, so the suffix rules below
				// then strip "省" or "自治区" from the province instead; with neither, it is "".
				if (TextUtils.isEmpty(city)) {
					city = amaplocation.getProvince();
				}
				if (city == null) {
					city = "";
				}
				// Suffix rules are tried in order, and the matched number of characters is cut
				// from the end. For example, "广西壮族自治区" becomes "广西壮族", "北京市" becomes "北京", and
				// "香港特别行政区" matches neither earlier rule and loses 5 characters to become "香港".
				if (city.contains("直辖市") || city.contains("自治区") || city.contains("自治州")) {
					city = city.substring(0, city.length() - 3);
				} else if (city.contains("市") || city.contains("省")) {
					city = city.substring(0, city.length() - 1);
				} else if (city.contains("特别行政区")) {
					city = city.substring(0, city.length() - 5);
				}
				
				// saveLocation stores the browsing position with its city, and saveMyLocation
				// stores the device position. Both take longitude before latitude.
				App.getInstance().getUserService().saveLocation((float) amaplocation.getLongitude(), (float) amaplocation.getLatitude(), city);
				App.getInstance().getUserService().saveMyLocation((float) amaplocation.getLongitude(), (float) amaplocation.getLatitude());
				// An empty name leaves the previous label in place.
				if (!TextUtils.isEmpty(city)) {
					mCity.setText(city);
				}

				// The camera recenters at zoom 16 on every successful fix.
				LatLng latlng = new LatLng(latitude, longtitude);
				mAMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
				mAMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			} else {
				Log.e("AmapErr Location ERR:" + amaplocation.getAMapException().getErrorCode(), null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The receiver is registered each time the chooser opens, and it unregisters itself after
		// the first Action_City broadcast.
		if (v.getId() == com.selvirel.carmayorb.R.id.btnCityContainer) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSelectCityReceiver, new IntentFilter("Action_City"));
			jumpTo(new CityFragment());
		} else if (v.getId() == com.selvirel.carmayorb.R.id.btnView) {
			// The button icon shows the view it will switch to. While the list is showing,
			// MemberService events are not handled here, so markers are not redrawn on the hidden
			// map; switching back adds the listener again and redraws through loadNear.
			switch (mCurrentView) {
			case com.selvirel.carmayorb.R.id.mapContainer:
				mMapContainer.setVisibility(View.GONE);
				mHomeViewPager.setVisibility(View.VISIBLE);
				mBtnView.setImageResource(R.drawable.location);
				mCurrentView = com.selvirel.carmayorb.R.id.homeViewPager;
				App.getInstance().getService("Member_Service", MemberService.class).removePropertyChangeListener(HomeFragment.this);
				break;
			case com.selvirel.carmayorb.R.id.homeViewPager:
				mHomeViewPager.setVisibility(View.GONE);
				mMapContainer.setVisibility(View.VISIBLE);
				mBtnView.setImageResource(R.drawable.list);
				App.getInstance().getService("Member_Service", MemberService.class).addPropertyChangeListener(HomeFragment.this);
				mCurrentView = com.selvirel.carmayorb.R.id.mapContainer;
				loadNear();
				break;
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);

		// Session-lost events are acted on only while App.isFirst is true. Each one then shows a
		// toast, registers a one-shot login receiver and opens the login screen, so repeated
		// events do not stack screens.
		if ("LoginAnother".equalsIgnoreCase(evt.getPropertyName())
				|| "Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())) {
			if(App.isFirst){
				T.showShort(getActivity(), (String) evt.getNewValue());
				BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// A flag of 1 marks a successful login. The receiver removes itself on any
						// login broadcast, whether or not it succeeded.
						if ("Action_Login".equals(intent.getAction())) {
							if (intent.getIntExtra("flag", 0) == 1) {
								mLoginCallBack.run();
							}
							LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
						}
					}
				};
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginReceiver, new IntentFilter("Action_Login"));
				jumpTo(new LoginFragment());
				App.isFirst = false;
			}
		} else if ("Pro_City".equalsIgnoreCase(evt.getPropertyName())) {
			mIsUploadCity = true;
			App.getInstance().getUserService().saveRegCity((String) evt.getNewValue());
			if(mMyLocation != null){
				double latitude = mMyLocation.getLatitude();
				double longtitude = mMyLocation.getLongitude();
				String city = mMyLocation.getCity();
				// Unlike onLocationChanged, only an exact empty string falls back to the province.
				// A null city goes straight to "".
				if ("".equals(city)) {
					city = mMyLocation.getProvince();
				}
				if(city == null){
					city = "";
				}
				if (city.contains("直辖市") || city.contains("自治区") || city.contains("自治州")) {
					city = city.substring(0, city.length() - 3);
				} else if (city.contains("市") || city.contains("省")) {
					city = city.substring(0, city.length() - 1);
				} else if (city.contains("特别行政区")) {
					city = city.substring(0, city.length() - 5);
				}
				
				App.getInstance().getUserService().saveLocation((float) longtitude, (float) latitude, city);
				App.getInstance().getService("UplocalInfoService", UplocalInfoService.class).upLocalInfo(String.valueOf(mMyLocation.getLongitude()),String.valueOf(mMyLocation.getLatitude()),mMyLocation.getAddress());
				mCity.setText(city);
				refreshNear();
				
				LatLng latlng = new LatLng(latitude, longtitude);
				mAMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
				mAMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			}
		} else if ("Pro_Reupload_City".equalsIgnoreCase(evt.getPropertyName())) {
			mIsUploadCity = false;
			T.showLong(getActivity(), (String) evt.getNewValue());
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSelectCityReceiver, new IntentFilter("Action_City"));
			jumpTo(new CityFragment());
		} else if ("Pro_UploadCity_Success".equalsIgnoreCase(evt.getPropertyName())) {
			mIsUploadCity = true;
			T.showShort(getActivity(), "上传城市成功");
		} else if ("Pro_Carmayor_NotExist".equalsIgnoreCase(evt.getPropertyName())) {
			T.showLong(getActivity(), (String) evt.getNewValue());
		} else if ("Near_Distributor_List".equalsIgnoreCase(evt.getPropertyName())) {
			mAMap.clear();
			if (mMyLocation != null){
				MyLocationStyle myLocationStyle = new MyLocationStyle();
				myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(com.selvirel.carmayorb.R.drawable.location_marker));
				myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
				myLocationStyle.strokeWidth(0);
				myLocationStyle.strokeColor(0);
				mAMap.setMyLocationStyle(myLocationStyle);
				mListener.onLocationChanged(mMyLocation);
				LatLng latlng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
				mAMap.addCircle(new CircleOptions().
						center(latlng).
						radius(500.0).
						strokeColor(getResources().getColor(R.color.blue)).
						fillColor(getResources().getColor(R.color.alpha_light_blue)).
						strokeWidth(2).
						visible(true));
			}
			
			// Reads the list from the cache rather than from the event value. Latitude and
			// longitude are stored as strings and parsed here.
			List<DistributorModel> nearlist = (List<DistributorModel>) App.getInstance()
					.getService("DataCache_Service", DataCacheService.class).get("NearDistributorList");
			for (int i = 0; i < nearlist.size(); i++) {
				DistributorModel model = nearlist.get(i);
				double latitude = Double.parseDouble(model.mLatitude);
				double longitude = Double.parseDouble(model.mLongtitude);
				String nickname = model.mDistributorName;
				LatLng latlng = new LatLng(latitude, longitude);

				// With inDensity set to 320, decodeResource scales the pin by the device dpi
				// divided by 320. On a 480 dpi screen, 480 / 320 gives 1.5 times the drawable's
				// pixel size.
				BitmapFactory.Options options = new BitmapFactory.Options();
				DisplayMetrics dm =  App.getInstance().getApplicationContext().getResources().getDisplayMetrics();
				options.inScreenDensity = dm.densityDpi;
				options.inTargetDensity = dm.densityDpi;
				options.inDensity = 320;
				Marker marker = mAMap.addMarker(new MarkerOptions().position(latlng).title(nickname));
				// A mDisrole of "0" gets the normal pin and any other value the VIP pin. A
				// non-empty mDistributorLocUrl then replaces that icon once its download finishes.
				if("0".equals(model.mDisrole)){
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.normal_pin,options)));
				}else{
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vip_pin,options)));
				}
				String url = nearlist.get(i).mDistributorLocUrl;
	        	if(!TextUtils.isEmpty(url)){
	        		asyncLoadMarkerIcon(marker,url);
	        	}
				// The model attached here is what render and the info-window click handler read
				// back.
				marker.setObject(nearlist.get(i));
			}

		} else if ("Pro_Near_Member_All".equalsIgnoreCase(evt.getPropertyName())) {
			mAMap.clear();
			if (mMyLocation != null){
				MyLocationStyle myLocationStyle = new MyLocationStyle();
				myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(com.selvirel.carmayorb.R.drawable.location_marker));
				myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
				myLocationStyle.strokeWidth(0);
				myLocationStyle.strokeColor(0);
				mAMap.setMyLocationStyle(myLocationStyle);
				mListener.onLocationChanged(mMyLocation);
				LatLng latlng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
				mAMap.addCircle(new CircleOptions().
						center(latlng).
						radius(500.0).
						strokeColor(getResources().getColor(R.color.blue)).
						fillColor(getResources().getColor(R.color.alpha_light_blue)).
						strokeWidth(2).
						visible(true));
			}
			
			List<MemberModel> nearlist = (List<MemberModel>) App.getInstance()
					.getService("DataCache_Service", DataCacheService.class).get("NearFriList_All");
			for (int i = 0; i < nearlist.size(); i++) {
				double latitude = Double.parseDouble(nearlist.get(i).mLatitude);
				double longitude = Double.parseDouble(nearlist.get(i).mLongtitude);
				String nickname = nearlist.get(i).mNickName;
				LatLng latlng = new LatLng(latitude, longitude);

				BitmapFactory.Options options = new BitmapFactory.Options();
				DisplayMetrics dm =  App.getInstance().getApplicationContext().getResources().getDisplayMetrics();
				options.inScreenDensity = dm.densityDpi;
				options.inTargetDensity = dm.densityDpi;
				options.inDensity = 320;
				Marker marker = mAMap.addMarker(new MarkerOptions().position(latlng).title(nickname));
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.member,options)));
				marker.setObject(nearlist.get(i));
			}

		} else if ("Pro_IsChat".equalsIgnoreCase(evt.getPropertyName())) {
			// Opens the member page for the model that asyncIsChat sent back, and closes any open
			// info window.
			MemberModel model = (MemberModel) evt.getNewValue();
			jumpTo(MemberInfoFragment.newInstance(model.mUserID));
			if (currentMarker != null && currentMarker.isInfoWindowShown()) {
				currentMarker.hideInfoWindow();
			}
		} else if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), (String) evt.getNewValue());
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An id outside both cases leaves index 0 and keeps mCurrentTab as it was.
		int index = 0;
		switch (checkedId) {
		case com.selvirel.carmayorb.R.id.button_one:
			index = 0;
			mCurrentTab = 1;
			break;
		case com.selvirel.carmayorb.R.id.button_two:
			index = 1;
			mCurrentTab = 2;
			break;
		}
		mHomeViewPager.setCurrentItem(index, false);
		
		// Sends the current fix to the map again, and loadNear then draws markers for the tab just
		// chosen.
		if (mMyLocation != null){
			mListener.onLocationChanged(mMyLocation);
		}
		loadNear();
	}

	/**
	 * Logged-in requests need no coordinates. Logged-out requests use the saved location, and
	 * nothing is requested when no location has been saved.
	 */
	private void refreshNear() {
		if (App.getInstance().getUserService().isLogin()) {
			if (mCurrentTab == 1) {
				App.getInstance().getService("Member_Service", MemberService.class).asyncLoadAllMemberInfo("0", 4, "0");
			} else if (mCurrentTab == 2) {
				App.getInstance().getService("Member_Service", MemberService.class).asyncLoadAllMemberInfo("0", 0, "1");
			}
		} else {
			Pair<Float, Float> pair = App.getInstance().getUserService().getLocation();
			if(pair != null){
				String longtitude = String.valueOf(pair.second);
				String latitude = String.valueOf(pair.first);
				if (mCurrentTab == 1) {
					App.getInstance().getService("Member_Service", MemberService.class).asyncGetNearmerfriList(longtitude, latitude, 0, 4, "0");
				} else if (mCurrentTab == 2) {
					App.getInstance().getService("Member_Service", MemberService.class).asyncGetNearmerfriList(longtitude, latitude, 1, 0, "0");
				}
			}
		}
	}

	/**
	 * Prefers cached lists, like near and notLoginNear. When logged out with no saved location,
	 * nothing is drawn.
	 */
	private void loadNear() {
		if (App.getInstance().getUserService().isLogin()) {
			near();
		} else {
			Pair<Float, Float> pair = App.getInstance().getUserService().getLocation();
			if(pair != null){
				notLoginNear(String.valueOf(pair.second),String.valueOf(pair.first));
			}
		}
	}

	/**
	 * On a cache hit, the same event a server load would produce is fired, so propertyChange draws
	 * the markers along one path either way.
	 */
	private void near() {
		if (mCurrentTab == 1) {
			List<DistributorModel> nearlist = (List<DistributorModel>) App.getInstance()
					.getService("DataCache_Service", DataCacheService.class)
					.get("NearDistributorList");
			if (nearlist == null || nearlist.size() == 0) {
				App.getInstance().getService("Member_Service", MemberService.class).asyncLoadAllMemberInfo("0", 4, "0");
			} else {
				App.getInstance().getService("Member_Service", MemberService.class).fire("Near_Distributor_List", nearlist);
			}
		} else if (mCurrentTab == 2) {
			List<MemberModel> nearMemberlist = (List<MemberModel>) App.getInstance()
					.getService("DataCache_Service", DataCacheService.class)
					.get("NearFriList_All");
			if (nearMemberlist == null || nearMemberlist.size() == 0) {
				App.getInstance().getService("Member_Service", MemberService.class).asyncLoadAllMemberInfo("0", 0, "1");
			} else {
				App.getInstance().getService("Member_Service", MemberService.class).fire("Pro_Near_Member_All", nearMemberlist);
			}
		}
	}

	/**
	 * Same cache-or-request choice as near, but with the logged-out request, which needs
	 * coordinates.
	 */
	private void notLoginNear(String longtitude,String latitude) {
		if (mCurrentTab == 1) {
			List<DistributorModel> nearlist = (List<DistributorModel>) App.getInstance()
					.getService("DataCache_Service", DataCacheService.class).get("NearDistributorList");
			if (nearlist == null || nearlist.size() == 0) {
				App.getInstance().getService("Member_Service", MemberService.class).asyncGetNearmerfriList(longtitude, latitude, 0, 4, "0");
			} else {
				App.getInstance().getService("Member_Service", MemberService.class).fire("Near_Distributor_List", nearlist);
			}
		} else if (mCurrentTab == 2) {
			List<MemberModel> nearMemberlist = (List<MemberModel>) App.getInstance()
					.getService("DataCache_Service", DataCacheService.class).get("NearFriList_All");
			if (nearMemberlist == null || nearMemberlist.size() == 0) {
				App.getInstance().getService("Member_Service", MemberService.class).asyncGetNearmerfriList(longtitude, latitude, 1, 0, "0");
			} else {
				App.getInstance().getService("Member_Service", MemberService.class).fire("Pro_Near_Member_All", nearMemberlist);
			}
		}
	}

	private void upLocainfo(AMapLocation amaplocation) {
		String address = amaplocation.getAddress();
		double longitude = amaplocation.getLongitude();
		double latitude = amaplocation.getLatitude();
		String city = amaplocation.getCity();
		// The last character is dropped, turning "杭州市" into "杭州". Unlike onLocationChanged, no
		// other suffixes are handled here, and an empty or missing name is passed on as it is;
		// onLocationChanged saves its own name right after.
		if (!TextUtils.isEmpty(city)) {
			city = city.substring(0, city.length() - 1);
		}
		
		upLocainfo((float) longitude,(float) latitude,city ,address);
	}
	
	/**
	 * Saves the position and the name it is given, then uploads the coordinates and address
	 * through UplocalInfoService.
	 */
	private void upLocainfo(float longitude, float latitude,String city ,String address) {
		App.getInstance().getUserService().saveLocation(longitude, latitude, city);
		App.getInstance().getService("UplocalInfoService", UplocalInfoService.class)
		.upLocalInfo(String.valueOf(longitude),String.valueOf(latitude),address);
	}

	/**
	 * Handles the chooser's result. A flag of 1 means a city was picked; any other flag only
	 * unregisters the receiver. Missing latitude or longitude extras become 0.
	 */
	private BroadcastReceiver mSelectCityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Action_City".equals(intent.getAction())) {
				if (intent.getIntExtra("flag", 0) == 1) {
					Location location = new Location();
					location.mAddress = intent.getStringExtra("address");
					location.mCity = intent.getStringExtra("city");
					location.mCitypiny = intent.getStringExtra("citypiny");
					location.mCountry = intent.getStringExtra("country");
					location.mLatitude = intent.getDoubleExtra("latitude", 0);
					location.mLongitude = intent.getDoubleExtra("longitude", 0);
					location.mProvince = intent.getStringExtra("province");
					location.mRoad = intent.getStringExtra("road");
					location.mStreet = intent.getStringExtra("street");
					mCity.setText(location.mCity);
					
					mAmaplocation = new AMapLocation("lbs");
					// If the device fix's city contains the picked name, the precise device
					// position is kept. For example, a pick of "杭州" with a fix in "杭州市" matches,
					// and the fix supplies the coordinates and address. Otherwise the picked
					// city's coordinates are used.
					if(mMyLocation != null && mMyLocation.getCity() != null && mMyLocation.getCity().contains(location.mCity)){
						mAmaplocation = mMyLocation;
						location.mAddress = mAmaplocation.getAddress();
						location.mLatitude = mAmaplocation.getLatitude();
						location.mLongitude = mAmaplocation.getLongitude();
						location.mProvince = mAmaplocation.getProvince();
						location.mRoad = mAmaplocation.getRoad();
						location.mStreet = mAmaplocation.getStreet();
					}else{
						mAmaplocation.setLongitude(location.mLongitude);
						mAmaplocation.setLatitude(location.mLatitude);
						mAmaplocation.setCity(location.mCity);
						mAmaplocation.setProvince(location.mProvince);
						mAmaplocation.setRoad(location.mRoad);
					}

					// Logged-in users have the location stored on their profile and persisted. The
					// city is uploaded only if the server lacks one, and the coordinates are
					// uploaded before the lists refresh.
					if (App.getInstance().getUserService().isLogin()) {
						App.getInstance().getUserService().getCurrentUser().mLocation = location;
						App.getInstance().getUserService().saveUserToPreferences();
						if (!mIsUploadCity) {
							// Only the lowercased first letter of the pinyin is sent, so
							// "Hangzhou" gives "h". This needs a non-empty pinyin extra.
							String citypiny = location.mCitypiny.substring(0, 1).toLowerCase();
							App.getInstance().getService("UplocalInfoService", UplocalInfoService.class)
									.asyncUploadCity(location.mCity, citypiny);
						}
						upLocainfo((float) location.mLongitude, (float) location.mLatitude, location.mCity, location.mAddress);
						refreshNear();
					} else {
						App.getInstance().getUserService()
								.saveLocation((float) location.mLongitude, (float) location.mLatitude, location.mCity);
						refreshNear();
					}

					// Posting to the root view runs the camera move on the UI thread's queue,
					// after the current broadcast handling finishes.
					mRootView.post(new Runnable() {
						@Override
						public void run() {
							LatLng latlng = new LatLng(location.mLatitude, location.mLongitude);
							mAMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
							mAMap.moveCamera(CameraUpdateFactory.zoomTo(16));
							
							if (mMyLocation != null) {
								double longitude = mMyLocation.getLongitude();
								double latitude = mMyLocation.getLatitude();
								LatLng Mylatlng = new LatLng(latitude, longitude);
								mAMap.addCircle(new CircleOptions().
										center(Mylatlng).
										radius(500.0).
										strokeColor(getResources().getColor(R.color.blue)).
										fillColor(getResources().getColor(R.color.alpha_light_blue)).
										strokeWidth(2).
										visible(true));
							}
						}
					});
				}
			}
			// Runs for every broadcast that reaches here, so each registration in onClick or
			// propertyChange serves exactly one result.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectCityReceiver);
		}
	};

	/**
	 * Returning null here defers to getInfoWindow, which builds the whole window.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
	
	/**
	 * Fills the info window from the model attached to the marker: avatar through the image
	 * loader, name, brand, and a distance that CaculateUtil computes from the model's string
	 * coordinates. Markers of any other type leave the views unfilled.
	 */
	public void render(Marker marker, View view) {
        ImageView avatar = (ImageView)view.findViewById(com.selvirel.carmayorb.R.id.avatar);
        TextView name = (TextView)view.findViewById(com.selvirel.carmayorb.R.id.name);
        TextView brand = (TextView)view.findViewById(R.id.brand);
        TextView distance = (TextView)view.findViewById(R.id.distance);

        if(marker.getObject() instanceof MemberModel){
        	App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class)
        	.load(avatar, ((MemberModel)marker.getObject()).mAvatar,
        			App.getInstance().mAvatarLoadingBitmap, App.getInstance().mAvatarLoadFailBitmap);
            name.setText(((MemberModel)marker.getObject()).mNickName);
            brand.setText(((MemberModel)marker.getObject()).mBrandName);
            MemberModel model = ((MemberModel)marker.getObject());
            distance.setText("距离"+CaculateUtil.calculateDistance(model.mLongtitude, model.mLatitude));
        }else if(marker.getObject() instanceof DistributorModel){
        	App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class)
        	.load(avatar, ((DistributorModel)marker.getObject()).mDistributorUrl,
        			App.getInstance().mAvatarLoadingBitmap, App.getInstance().mAvatarLoadFailBitmap);
        	name.setText(((DistributorModel)marker.getObject()).mDistributorName);
            brand.setText(((DistributorModel)marker.getObject()).mBrandName);
            DistributorModel model = ((DistributorModel)marker.getObject());
            distance.setText("距离"+CaculateUtil.calculateDistance(model.mLongtitude, model.mLatitude));
        }
    }


	@Override
	public View getInfoWindow(Marker marker) {
		// A fresh view is inflated each time the map asks for a window.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_contents, null);
        render(marker, view);
        return view;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
	}

	/**
	 * Returning false keeps the map's default click behaviour, which shows the info window, while
	 * the marker is remembered for later hiding.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker != null) {
			currentMarker = marker;
		}
		return false;
	}

	/**
	 * A tap on empty map closes the info window of the last tapped marker.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (currentMarker != null && currentMarker.isInfoWindowShown()) {
			currentMarker.hideInfoWindow();
		}
	}
	
	/**
	 * Downloads and decodes a distributor icon off the UI thread, then sets it on the marker on
	 * the UI thread. The result is null when there is no data or when the download or decode
	 * throws, since any exception is logged and swallowed.
	 */
	public void asyncLoadMarkerIcon(final Marker marker,final String url){
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				try {
					byte[] data = CarmayorSite.getInstance().httpRequestToByte(url, "image");
					if(data != null){
						ByteArrayInputStream bis = new ByteArrayInputStream(data);
						BitmapFactory.Options options = new BitmapFactory.Options();
						DisplayMetrics dm = HomeFragment.this.getResources().getDisplayMetrics();
						options.inScreenDensity = dm.densityDpi;
						options.inTargetDensity = dm.densityDpi;
						// With inDensity set to 160, the image is scaled by the device dpi divided
						// by 160, so on a 480 dpi screen it is drawn at 3 times its pixel size,
						// twice the scale of the local pins.
						options.inDensity = 160;
						bitmap = BitmapFactory.decodeStream(bis, null, options);
					}
				} catch (Exception e) {
					Log.e("", e);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
			}
		}.execute();
	}
}
