/*
 * Shows the current distributor's profile, which arrives asynchronously through the distributor
 * service. init hides the content and wires the menu rows. refresh asks the service for the
 * current user's merchant info. The result comes back as a property change event and loadInfo
 * fills the views. The listener is added in registerListener and removed in onDestroyView. Menu
 * rows open the settings, about, help and note screens or run an update check; settings receive a
 * serializable logout callback.
 */
package com.selvirel.carmayor.view;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.DistributorService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.util.CaculateUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.custom.SmartImageView;
import com.selvirel.carmayor.view.preson.AboutUsFragment;
import com.selvirel.carmayor.view.preson.ConfigFragment;
import com.selvirel.carmayor.view.preson.NoteFragment;
import com.selvirel.carmayorb.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;

public class PresonFragment extends BaseFragment
{
	private final double EARTH_RADIUS = 6378137.0;
	/**
	 * Only the first refresh shows the progress view; later calls reload without it.
	 */
	private boolean mRefresh;
	private View mProgressContainer;
	private View mContentContainer;
	private SmartImageView mImgShopImage;
	private TextView mTitle;
	private TextView mName;
	private TextView mAddress;
	private TextView mNickName;
	private TextView mPhone;
	private TextView mDistance;

	private LinearLayout mInfo;
	private LinearLayout mNote;
	private LinearLayout mConfig;
	
	private DistributorModel mDistributorModel;
	
	@Override
	protected int getLayoutID() 
	{
		return R.layout.fragment_preson;
	}

	@Override
	protected void init()
	{
		super.init();
		
		mProgressContainer = (View) findViewById(R.id.progressContainer);
		mProgressContainer.setVisibility(View.VISIBLE);
		
		mContentContainer = (View) findViewById(R.id.contentContainer);
		mContentContainer.setVisibility(View.INVISIBLE);
		
		mImgShopImage =(SmartImageView)findViewById(R.id.imgShopImage);
		mImgShopImage.setRatio(2.0f);
		mImgShopImage.setVisibility(View.INVISIBLE);
		
		mTitle = (TextView)findViewById(R.id.txtTitle);
		mTitle.setVisibility(View.INVISIBLE);
		
		mName = (TextView) findViewById(R.id.distributorName);
		mAddress = (TextView)findViewById(R.id.address);
		mNickName = (TextView)findViewById(R.id.nickName);
		mPhone = (TextView)findViewById(R.id.phone);
		mDistance = (TextView)findViewById(com.selvirel.carmayor.R.id.distance);
		
		// Each row, including the update row, is handled by this fragment's onClick.
		int[] varIDs = new int[] { R.id.myConfig, R.id.myInfo, R.id.myHelp, R.id.myNote, R.id.myUpdate};

		for (int id : varIDs)
		{
			View v = (View) findViewById(id);
			v.setOnClickListener(this);
		}
		
		// Passing null hides the content until the first Pro_MyDistributorInfo event supplies a
		// model.
		loadInfo(null);
	}
	
	@Override
	protected void registerListener()
	{
		// Paired with the removal in onDestroyView, so the service stops calling propertyChange
		// once this view is gone.
		App.getInstance().getService("Distributor_Service", DistributorService.class).addPropertyChangeListener(this);
		super.registerListener();
	}

	@Override
	public void onDestroyView()
	{
		App.getInstance().getService("Distributor_Service", DistributorService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void refresh()
	{
		if (mRefresh == false)
		{
			mProgressContainer.setVisibility(View.VISIBLE);
			mRefresh = true;
		}
		// A current user is required: reading mUserID from a null user would throw.
		User user = App.getInstance().getUserService().getCurrentUser();
		// Nothing is returned here; the result reaches propertyChange as an event.
		App.getInstance().getService("Distributor_Service", DistributorService.class).asyncGetMerchantBaseInfo("1",user.mUserID);
	}
		
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		switch (v.getId())
		{
		case R.id.myConfig:
			jumpTo(ConfigFragment.newInstance(new LogoutCallback()));
			break;
		case R.id.myInfo:
			jumpTo(new AboutUsFragment());
			break;
		case R.id.myHelp:
			jumpTo(new HelpFragment());
			break;
		case R.id.myNote:
			jumpTo(new NoteFragment());
			break;
		case R.id.myUpdate://友盟更新
			// The listener is set before forceUpdate so that call's result reaches it. Only
			// statuses 1 and 3 show a toast; any other status is silent.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 1:
							T.showShort(getActivity(), "已是最新版本");
							break;
						case 3:
							T.showShort(getActivity(), "更新超时");
							break;
						default:
							break;
						}
					}
				});
			UmengUpdateAgent.forceUpdate(getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		// Event names are matched without regard to case. A null new value passes through loadInfo
		// and hides the content again.
		if ("Pro_MyDistributorInfo".equalsIgnoreCase(evt.getPropertyName()))
		{
			loadInfo((DistributorModel) evt.getNewValue());
			mProgressContainer.setVisibility(View.GONE);
		}
		else if ("UpLoadImage".equalsIgnoreCase(evt.getPropertyName()))
		{
			T.showShort(getActivity(), "上传图片成功");
		}
		else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName()))
		{
			mProgressContainer.setVisibility(View.GONE);
			mContentContainer.setVisibility(View.INVISIBLE);
			
			// The event's new value is shown as the message. App.isFirst lets only the first
			// timeout open the login screen, and clearing it stops later timeouts from doing so
			// again.
			T.showLong(getActivity(), (String) evt.getNewValue());
			if (App.isFirst) {
				jumpToLogin();
				App.isFirst = false;
			}
		}
		else if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName()))
		{
			mProgressContainer.setVisibility(View.GONE);
			mContentContainer.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Any other event, including ones the base class handles, only hides the progress view
			// and leaves the content as it was.
			mProgressContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears cached data and moves the main pager back to page 0. It travels in ConfigFragment's
	 * arguments, so it holds no fragment and finds the main fragment by tag in the current
	 * Activity; the main fragment may be absent.
	 */
	private static class LogoutCallback implements Runnable, Serializable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void run()
		{
			App.getInstance().getService("DataCache_Service", DataCacheService.class).clear();

			// Assumes the App context is a FragmentActivity. A missing main fragment skips the
			// pager change, but the cache is still cleared.
			MainFragment fragment = (MainFragment) ((FragmentActivity) App.getInstance().getContext())
					.getSupportFragmentManager().findFragmentByTag("Tag_MainFragment");
			if (fragment != null)
			{
				fragment.pagerChange(0);
			}
		}
	}

	private void loadInfo(DistributorModel model)
	{
		// init hid the title and image, so they become visible only once a model arrives. Distance
		// is computed from the model's longitude and latitude, in that argument order, and the
		// shop image loads through the image service.
		if (model == null)
		{
			mContentContainer.setVisibility(View.GONE);
		}
		else
		{
			App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class).load(
					mImgShopImage, model.mShopImageUrl);
			mImgShopImage.setVisibility(View.VISIBLE);
			mTitle.setText(model.mDistributorName);
			mName.setText(model.mDistributorName);
			mAddress.setText(model.mShopDistrict);
			mNickName.setText(model.mNickName);
			mPhone.setText(model.mPhone);
			mDistance.setText(CaculateUtil.calculateDistance(model.mLongtitude, model.mLatitude));
			mTitle.setVisibility(View.VISIBLE);
			mContentContainer.setVisibility(View.VISIBLE);
		}
	}
}
