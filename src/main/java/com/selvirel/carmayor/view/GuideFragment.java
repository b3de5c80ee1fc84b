/*
 * Shows the guide layout once. Its start button records through the user service that the guide
 * was seen, then swaps in MainFragment under the tag "Tag_MainFragment", the tag MainActivity
 * looks up to pass on contact notices.
 */
package com.selvirel.carmayor.view;

import android.view.View;

import com.selvirel.carmayor.App;
import com.selvirel.carmayorb.R;

/**
 * 首次启动的引导页，结束后进入主界面
 */
public class GuideFragment extends BaseFragment {

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_guide;
	}

	@Override
	protected void init() {
		super.init();
		findViewById(R.id.btnStart).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnStart) {
			App.getInstance().getUserService().setShowGuide(false);
			replace(new MainFragment(), "Tag_MainFragment");
		}
	}
}
