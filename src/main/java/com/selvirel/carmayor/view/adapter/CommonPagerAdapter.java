package com.selvirel.carmayor.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Pages over a fixed list of fragments, in the order given.
 */
public class CommonPagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> mFragments;

	public CommonPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	public CommonPagerAdapter(FragmentManager fm, Fragment... fragments) {
		this(fm, Arrays.asList(fragments));
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
