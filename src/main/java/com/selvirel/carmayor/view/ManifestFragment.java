/*
 * Shows four meeting pages in a swipeable pager and keeps it in step with a four-button radio
 * group. Swiping fires onPageSelected, which checks the matching button, records currentIndex and
 * refreshes. Tapping a button fires onCheckedChanged, which jumps the pager without animation.
 * Each listener only moves the other to the position it already holds, so the exchange stops
 * instead of looping.
 */
package com.selvirel.carmayor.view;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayor.view.manifest.BaseMeetingFragment;
import com.selvirel.carmayor.view.manifest.MeetingAffirmFragment;
import com.selvirel.carmayor.view.manifest.MeetingExpiredFragment;
import com.selvirel.carmayor.view.manifest.MeetingFragment;
import com.selvirel.carmayor.view.manifest.MeetingSuccessFragment;
import com.selvirel.carmayorb.R;

import java.util.ArrayList;
import java.util.List;

public class ManifestFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener{

	private RadioGroup mRadioGroup;
	
	private ScrollViewPager mViewPager;
	
	/**
	 * Order fixes the mapping: list index 0 to 3 is the pager position and matches btn_one to
	 * btn_four in both listeners.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	/**
	 * Starts at 0, the pager's first page; refresh casts the entry at this index, so every page in
	 * mFragments must be a BaseMeetingFragment.
	 */
	private int currentIndex;
	
	public ManifestFragment(){
		mFragments.add(new MeetingFragment());
		mFragments.add(new MeetingAffirmFragment());
		mFragments.add(new MeetingSuccessFragment());
		mFragments.add(new MeetingExpiredFragment());
	}
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_manifest;
	}

	@Override
	protected void init()
	{
		super.init();
		
		mRadioGroup = (RadioGroup)findViewById(R.id.manifestSegmentRadioGroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		mViewPager = (ScrollViewPager)findViewById(R.id.manifestViewPager);
		mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
		mViewPager.setOnPageChangeListener(this);
	}
	
	

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			mRadioGroup.check(R.id.btn_one);
			break;
		case 1:
			mRadioGroup.check(R.id.btn_two);
			break;
		case 2:
			mRadioGroup.check(R.id.btn_three);
			break;
		case 3:
			mRadioGroup.check(R.id.btn_four);
			break;
		default:
			break;
		}
		currentIndex = position;
		refresh();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedID) {
		switch (checkedID) {
		case R.id.btn_one:
			// currentIndex is set here as well, so a later refresh targets the tapped page even
			// before onPageSelected reports it.
			mViewPager.setCurrentItem(0, false);
			currentIndex = 0;
			break;
		case R.id.btn_two:
			mViewPager.setCurrentItem(1, false);
			currentIndex = 1;
			break;
		case R.id.btn_three:
			mViewPager.setCurrentItem(2, false);
			currentIndex = 2;
			break;
		case R.id.btn_four:
			mViewPager.setCurrentItem(3, false);
			currentIndex = 3;
		default:
			break;
		}
	}
	
	@Override
	public void refresh() 
	{
		super.refresh();
		// Logged-out users get only the base refresh, and no page is asked to reload.
		if(App.getInstance().getUserService().isLogin()){
			((BaseMeetingFragment)mFragments.get(currentIndex)).refresh();
		}
	}

}
