/*
 * Keeps one PerfectDataModel and hands it to BrandFragment, InsuranceFragment or
 * MaintenanceFragment when its row is tapped. It swaps in the model carried by a
 * "BrandFragment_Data", "InsuranceFragment_Data" or "MaintenanceFragment_Data" broadcast. The
 * insurance and maintenance boxes are recomputed from that model each time the fragment is shown
 * again, and on destroy the model is broadcast onward under "BusinessContent_Data".
 */
package com.selvirel.carmayor.manageproduct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selvirel.carmayor.model.PerfectDataModel;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayorb.R;

/**
 * Hub screen: opens brand, insurance and maintenance picking with the shared model, and reads the
 * model back through local broadcasts; the boxes show which kinds are chosen.
 */
public class BusinessContent extends BaseFragment {

	/**
	 * Replaced by the receiver in onClick, so anything still holding the old reference misses
	 * edits made by the opened screen.
	 */
	private PerfectDataModel mPerfectDataModel;
	public String producttype;
	private LinearLayout mCar, mInsurance, mMantance;
	private CheckBox mCheckInsurance, mCheckMantance;
	private BroadcastReceiver mReceiver;

	/**
	 * The "BusinessContent_Data" key must match the one read in init.
	 */
	public static BusinessContent newInstance(PerfectDataModel perfectDataModel) {
		BusinessContent fragment = new BusinessContent();
		Bundle args = new Bundle();
		args.putSerializable("BusinessContent_Data", perfectDataModel);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_business_content;
	}

	@Override
	protected void init() {
		super.init();
		mPerfectDataModel = (PerfectDataModel) getArguments().getSerializable("BusinessContent_Data");
		mCar = (LinearLayout) findViewById(R.id.carBrand);
		mCar.setOnClickListener(this);
		mInsurance = (LinearLayout) findViewById(R.id.insuranceBrand);
		mInsurance.setOnClickListener(this);
		mMantance = (LinearLayout) findViewById(R.id.mantanceBrand);
		mMantance.setOnClickListener(this);
		mCheckInsurance = (CheckBox) findViewById(R.id.cbInsurance);
		mCheckMantance = (CheckBox) findViewById(R.id.cbMantance);
	}

	/**
	 * Runs when this fragment is shown again, after the receiver may have replaced the model; a
	 * list counts as chosen only when it is non-null and non-empty. The car row has no box to
	 * update.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			mCheckInsurance.setChecked(mPerfectDataModel.mInsurance != null && mPerfectDataModel.mInsurance.size() > 0);
			mCheckMantance.setChecked(mPerfectDataModel.mMantance != null && mPerfectDataModel.mMantance.size() > 0);
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	protected void registerListener() {
		super.registerListener();
	}
	/**
	 * Passes the model on under "BusinessContent_Data" with extra "Brand_Model", the same extra
	 * key BrandFragment uses, before dropping the last receiver.
	 */
	@Override
	public void onDestroyView() {
		Intent newIntent = new Intent("BusinessContent_Data");
		newIntent.putExtra("Brand_Model", mPerfectDataModel);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newIntent);
		// The last receiver may have no broadcast coming (the back tap makes one too).
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	/**
	 * The receiver below is registered for any clicked view, including ones the switch ignores.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.carBrand:
			jumpTo(BrandFragment.newInstance(mPerfectDataModel));
			break;
		case R.id.insuranceBrand:
			jumpTo(InsuranceFragment.newInstance(mPerfectDataModel));
			break;
		case R.id.mantanceBrand:
			jumpTo(MaintenanceFragment.newInstance(mPerfectDataModel));
			break;
		}
		// A new receiver is made on every click. Each one unregisters itself
		// after its first broadcast, so it replaces the model at most once.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The receiver is only registered for these three actions, so action always
				// matches a case, and each case stores the model from the "Brand_Model" extra.
				switch (action) {
				case "BrandFragment_Data":
					mPerfectDataModel = (PerfectDataModel) intent.getSerializableExtra("Brand_Model");
					break;
				case "InsuranceFragment_Data":
					mPerfectDataModel = (PerfectDataModel) intent.getSerializableExtra("Brand_Model");
					break;
				case "MaintenanceFragment_Data":
					mPerfectDataModel = (PerfectDataModel) intent.getSerializableExtra("Brand_Model");
					break;
				}
				// LocalBroadcastManager drops all three filter registrations of this receiver at
				// once.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			}
		};
		// One receiver is registered under three filters, so a broadcast from whichever picking
		// screen closes is heard.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mReceiver, new IntentFilter("BrandFragment_Data"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mReceiver, new IntentFilter("InsuranceFragment_Data"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mReceiver, new IntentFilter("MaintenanceFragment_Data"));
	}
}
