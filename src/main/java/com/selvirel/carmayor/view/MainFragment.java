/*
 * Builds the five tab pages, binds them to the pager through CommonPagerAdapter and drives the
 * pager from the radio group: checking a tab shows its page and calls that page's refresh. On
 * start it asks DistributorService to verify a logged-in distributor, and handles the outcome in
 * propertyChange by opening PerfectDataFragment or showing a toast. It also passes the static
 * friend-request count mNotice on to the message page.
 */
package com.selvirel.carmayor.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.DistributorService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayor.view.order.OrderFragment;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：首页、消息、预约、订单、我的五个标签
 */
public class MainFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * 未处理的好友申请数
	 */
	public static int mNotice = 0;

	/**
	 * The order matches mFragments: TABS[i] selects page i, so both lists must change together.
	 */
	private static final int[] TABS = { R.id.tab_home, R.id.tab_message, R.id.tab_manifest, R.id.tab_order, R.id.tab_preson };

	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private RadioGroup mRadioGroup;
	private ScrollViewPager mViewPager;

	/**
	 * Pages are created with the fragment; init may swap them for the instances the manager
	 * restored.
	 */
	public MainFragment() {
		mFragments.add(new HomeFragment());
		mFragments.add(new MessageFragment());
		mFragments.add(new ManifestFragment());
		mFragments.add(new OrderFragment());
		mFragments.add(new PresonFragment());
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_main;
	}

	@Override
	protected void init() {
		super.init();
		mViewPager = (ScrollViewPager) findViewById(R.id.mainViewPager);
		// The limit equals the page count, so every page stays attached once created and switching
		// tabs destroys none.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		// 恢复状态时用FragmentManager已恢复的页面
		CommonPagerAdapter.useRestoredPages(getFragmentManager(), R.id.mainViewPager, mFragments);
		mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
		mRadioGroup = (RadioGroup) findViewById(R.id.mainRadioGroup);
		verifyMerchant();
	}

	/**
	 * 恢复选中的标签之后才监听，恢复时不去刷新还没有界面的页面
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		// Paired with the removal in onDestroyView, so a recreated view never registers twice.
		App.getInstance().getService("Distributor_Service", DistributorService.class).addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getService("Distributor_Service", DistributorService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	}

	/**
	 * 已登录的商家进入应用时查看审核状态：未提交或未通过→完善资料，审核中→提示，已通过→照常
	 */
	public void verifyMerchant() {
		User user = App.getInstance().getUserService().getCurrentUser();
		// The login check comes first, so user.mRole is read only once isLogin is true.
		if (App.getInstance().getUserService().isLogin() && (User.Role_Distributor == user.mRole || User.Role_VIP_Distributor == user.mRole)) {
			App.getInstance().getService("Distributor_Service", DistributorService.class).asyncVerifyMerReg();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Event names come from DistributorService and any other name is ignored; for "Check_ing"
		// the new value carries the text to show.
		if ("Submit_Fail".equals(evt.getPropertyName())) {
			jumpTo(new PerfectDataFragment());
		} else if ("Check_ing".equals(evt.getPropertyName())) {
			T.showLong(getActivity(), (String) evt.getNewValue());
		}
	}

	/**
	 * check()也会为被取消的标签调用此方法，只处理选中的标签
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked id to a page index; e.g. checking R.id.tab_order selects page 3, shown
		// without animation and then refreshed.
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == checkedId && ((CompoundButton) group.findViewById(checkedId)).isChecked()) {
				mViewPager.setCurrentItem(i, false);
				((BaseFragment) mFragments.get(i)).refresh();
			}
		}
	}

	/**
	 * 切换到第index个标签
	 */
	public void pagerChange(int index) {
		// check makes the radio group call onCheckedChanged, which switches the page and refreshes
		// it; index must lie in 0..4.
		mRadioGroup.check(TABS[index]);
	}

	/**
	 * 好友申请数变化时通知消息页
	 */
	public void refreshNotice() {
		((MessageFragment) mFragments.get(1)).refreshNotice(mNotice);
	}
}
