/*
 * Adds nothing to CommonPagerAdapter; callers pass a fragment's child FragmentManager so the pages
 * nest inside that fragment.
 */
package com.selvirel.carmayor.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The same pager adapter, for pages held in a fragment's child FragmentManager.
 */
public class CommonChildPagerAdapter extends CommonPagerAdapter {

	public CommonChildPagerAdapter(FragmentManager fm, Fragment... fragments) {
		super(fm, fragments);
	}
}
