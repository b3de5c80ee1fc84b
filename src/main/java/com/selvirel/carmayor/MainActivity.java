package com.selvirel.carmayor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selvirel.carmayor.view.WelcomeFragment;
import com.selvirel.carmayorb.R;

/**
 * 主界面Activity：所有界面都是R.id.container中的Fragment
 */
public class MainActivity extends FragmentActivity implements SaveTopBackFragment {

	private BackFragment mBackFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().setContext(this);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new WelcomeFragment()).commit();
		}
	}

	@Override
	public void setTopBackFragment(BackFragment fragment) {
		mBackFragment = fragment;
	}

	@Override
	public void onBackPressed() {
		if (mBackFragment == null || !mBackFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
