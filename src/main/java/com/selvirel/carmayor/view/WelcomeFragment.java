/*
 * Splash screen that waits two seconds and then swaps itself for the guide or the main screen,
 * depending on the user service's isShowGuide. mNext holds the delayed runnable so onDestroyView
 * can cancel it, and the replace override removes this fragment before placing the next one.
 */
package com.selvirel.carmayor.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selvirel.carmayor.App;
import com.selvirel.carmayorb.R;

public class WelcomeFragment extends BaseFragment {
	/** Opens the guide or the main screen after the delay; dropped when the view goes. */
	private Runnable mNext;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_welcome;
	}

	@Override
	protected void init() {
		super.init();
		mRootView.postDelayed(mNext = new Runnable() {
			@Override
			public void run() {
				if (App.getInstance().getUserService()
						.isShowGuide()) {
					replace(new GuideFragment());
				} else {
					replace(new MainFragment(), "Tag_MainFragment");
				}
			}
		}, 2000);
		
	}

	@Override
	public void onDestroyView() {
		mRootView.removeCallbacks(mNext);
		super.onDestroyView();
	}
	
	@Override
	protected void replace(Fragment fragment, int container, String tag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(this);
				
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(container, fragment, tag);
		// Allowing state loss lets the delayed commit go through, instead of throwing, even if the
		// activity saved its state during the wait.
		ft.commitAllowingStateLoss();
	}
}
