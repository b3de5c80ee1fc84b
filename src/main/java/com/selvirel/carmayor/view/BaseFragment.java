/*
 * Base class for screens: it inflates the layout once and reuses that root view whenever the view
 * is recreated, wires up an optional back button and title, and provides navigation helpers.
 * replace removes this fragment and swaps in another. jumpTo hides this fragment and adds the new
 * one onto the back stack, so handleBack brings this one back. Subclasses supply getLayoutID and
 * may override getTitleResID, init, registerListener and refresh.
 */
package com.selvirel.carmayor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvirel.carmayor.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class BaseFragment extends Fragment implements
		View.OnClickListener, PropertyChangeListener {

	protected View mRootView;

	protected abstract int getLayoutID();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cached root means inflate and init run once per instance, while registerListener
		// runs on every view creation.
		if (mRootView == null) {
			mRootView = inflater.inflate(getLayoutID(), container, false);
			init();
		}

		registerListener();
		// A view can have only one parent, so the reused root is detached from its old container
		// before it is returned.
		if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}

		return mRootView;
	}

	@Override
	public void onDestroy() {
		// Clearing the cache makes a later onCreateView inflate a fresh layout.
		mRootView = null;
		super.onDestroy();
	}

	protected int getTitleResID() {
		return 0;
	}

	protected void init() {
		if (mRootView != null) {
			View back = mRootView.findViewById(R.id.back);
			if (back != null) {
				back.setOnClickListener(this);
			}
			TextView txtTitle = (TextView) mRootView.findViewById(R.id.txtTitle);
			// A return of 0 means no title is set.
			if (txtTitle != null && getTitleResID() != 0) {
				txtTitle.setText(getTitleResID());
			}
		}
	}

	protected void registerListener() {
	};

	@SuppressWarnings("unchecked")
	protected <T extends View> T findViewById(int id){
		// This must be called after onCreateView; before that mRootView is null. The cast is
		// unchecked, so a wrong type fails at the caller.
		return (T) mRootView.findViewById(id);
	}

	protected void replace(Fragment fragment) {
		replace(fragment, R.id.container);
	}
	protected void replace(Fragment fragment,String tag) {
		replace(fragment, R.id.container,tag);
	}

	protected void replace(Fragment fragment, int container) {
		replace(fragment, container,null);
	}

	/**
	 * A null tag adds the new fragment with no tag.
	 */
	protected void replace(Fragment fragment, int container,String tag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(this);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(container, fragment,tag);
		ft.commit();
	}

	protected void jumpTo(Fragment fragment) {
		jumpTo(fragment,R.id.container);
	}

	protected void jumpTo(Fragment fragment, int container) {
		jumpTo(getFragmentManager(), fragment, container);
	}

	protected void jumpTo(FragmentManager manager, Fragment fragment) {
		jumpTo(manager, fragment,R.id.container);
	}

	protected void jumpTo(FragmentManager manager, Fragment fragment,
			int container) {
		FragmentTransaction ft = manager.beginTransaction();
		// Hiding keeps this fragment's state, and addToBackStack lets a pop show it again.
		ft.hide(this);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Opens the login screen; a one-shot "Action_Login" receiver refreshes this page when the login
	 * reports flag 1.
	 */
	protected void jumpToLogin() {
		// The receiver unregisters itself after the first "Action_Login" broadcast, whatever flag
		// that broadcast carries.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("flag", 0) == 1) {
					refresh();
				}
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			}
		}, new IntentFilter("Action_Login"));
		jumpTo(new LoginFragment());
	}

	protected void jumpToAllowingStateLoss(FragmentManager manager, Fragment fragment,
			int container) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.hide(this);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(container, fragment);
		ft.addToBackStack(null);
		// This variant still commits after the activity has saved its state, but the change may be
		// lost if that state is restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			handleBack();
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

	}

	/**
	 * Pops the top back-stack entry, which undoes the most recent jumpTo.
	 */
	protected void handleBack() {
		getFragmentManager().popBackStack();
	}

	/**
	 * 刷新界面
	 */
	public void refresh() {
	}
}
