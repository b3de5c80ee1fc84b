/*
 * Serves pages straight from a list the caller owns, so the list must be complete and in page
 * order before setAdapter. After a state restore, useRestoredPages runs before the adapter is
 * built so the list matches what the manager re-attached.
 */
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

	/**
	 * Puts the pages that the manager restored for this pager (after the screen turned) in place
	 * of the new ones in the list, so the list holds the pages that are shown.
	 */
	public static void useRestoredPages(FragmentManager fm, int pagerId, List<Fragment> fragments) {
		for (int i = 0; i < fragments.size(); i++) {
			// The tag has the form FragmentPagerAdapter gives its pages, "android:switcher:" plus
			// pager id and item id, and the default item id is the position.
			Fragment page = fm.findFragmentByTag("android:switcher:" + pagerId + ":" + i);
			if (page != null) {
				fragments.set(i, page);
			}
		}
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter asks for an item only when no fragment with that page's tag exists,
		// and gets the listed instance each time.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
