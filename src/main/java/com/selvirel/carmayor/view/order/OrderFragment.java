/*
 * Hosts the three order lists in a pager and keeps it in step with a three-button segment control.
 * A checked button moves the pager to the matching page, a page change checks the matching button,
 * and both record the shown index in mIndex. Selecting a page refreshes only that page's list, and
 * only for a logged-in user.
 */
package com.selvirel.carmayor.view.order;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayorb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表主界面
 *
 */
public class OrderFragment extends BaseFragment implements 
		RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener{
	
	private RadioGroup mRadioGroup;
	private ScrollViewPager mViewPager;
	
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	/**
	 * List order is page order: unpaid, in progress, completed, matching buttons one to three.
	 */
	public OrderFragment(){
		mFragments.add(new OrderListNotPayFragment());
		mFragments.add(new OrderListProgressFragment());
		mFragments.add(new OrderListCompletedFragment());
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_order;
	}

	@Override
	protected void init() {
		super.init();
		
		mRadioGroup = (RadioGroup) findViewById(R.id.orderSegmentRadioGroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		mViewPager = (ScrollViewPager) findViewById(R.id.orderViewPager);
    	mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
    	mViewPager.setOnPageChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.btn_one:
			// Jumps without animation. On a page change the pager reports the page as selected,
			// which checks the same button again; checking an already-checked button changes
			// nothing, so the two listeners do not loop.
			mViewPager.setCurrentItem(0, false);
			mIndex = 0;
			break;
		case R.id.btn_two:
			mViewPager.setCurrentItem(1, false);
			mIndex = 1;
			break;
		case R.id.btn_three:
			mViewPager.setCurrentItem(2, false);
			mIndex = 2;
			break;
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		switch(index) {
		case 0:
			mRadioGroup.check(R.id.btn_one);
			break;
		case 1:
			mRadioGroup.check(R.id.btn_two);
			break;
		case 2:
			mRadioGroup.check(R.id.btn_three);
			break;
		}
		mIndex = index;
		
		refresh();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Index of the shown page, 0 to 2; refresh uses it to pick the child list, so it must stay
	 * within the three entries.
	 */
	private int mIndex;
	
	@Override
	public void refresh() {
		super.refresh();
		
		// Only the visible list is refreshed, and only for a logged-in user; others are asked to log in,
		// and the list refreshes once they have.
		if(App.getInstance().getUserService().isLogin()){
			((BaseFragment) mFragments.get(mIndex)).refresh();
		} else {
			jumpToLogin();
		}
	}

}
