package com.selvirel.carmayor.view;

import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayor.view.order.OrderFragment;
import com.selvirel.carmayorb.R;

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

	private static final int[] TABS = { R.id.tab_home, R.id.tab_message, R.id.tab_manifest, R.id.tab_order, R.id.tab_preson };

	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private RadioGroup mRadioGroup;
	private ScrollViewPager mViewPager;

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
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
		mRadioGroup = (RadioGroup) findViewById(R.id.mainRadioGroup);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == checkedId) {
				mViewPager.setCurrentItem(i, false);
				((BaseFragment) mFragments.get(i)).refresh();
			}
		}
	}

	/**
	 * 切换到第index个标签
	 */
	public void pagerChange(int index) {
		mRadioGroup.check(TABS[index]);
	}

	/**
	 * 好友申请数变化时通知消息页
	 */
	public void refreshNotice() {
		((MessageFragment) mFragments.get(1)).refreshNotice(mNotice);
	}
}
