/*
 * Shows four sub-pages in a pager and keeps them in step with a four-button radio group acting as
 * a segment control. The page list is built once in the constructor, and its index order is the
 * contract shared by the pager adapter and both switch statements. Tapping a button jumps the
 * pager to the matching index without animation. When a page is selected, the pager checks the
 * matching button, then asks that page to reload its list.
 */
package com.selvirel.carmayor.view.near;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayorb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:车友同圈界面
 */
public class NearMemberFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    private RadioGroup mRadioGroup;//切换按钮
    private ScrollViewPager mViewPager;//切换控件
    private List<Fragment> mFragments = new ArrayList<>();//界面

    /**
     * Pages are added in the order 0 to 3, which must match the button ids in onCheckedChanged and
     * onPageSelected; reordering here without changing both switches would put the wrong page
     * under each button.
     */
    public NearMemberFragment() {
        mFragments.add(new NearAllFragment());
        mFragments.add(new NearBuyCarFragment());
        mFragments.add(new NearInsuranceFragment());
        mFragments.add(new NearMaintenanceFragment());
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_near_member_list;
    }


    @Override
    protected void init() {
        super.init();

        mRadioGroup = (RadioGroup) findViewById(R.id.segmentRadioGroup);
        mRadioGroup.setOnCheckedChangeListener(this);


        // The pager listener is attached before the adapter is set.
        mViewPager = (ScrollViewPager) findViewById(R.id.NearMemberviewPager);
        mViewPager.setOnPageChangeListener(this);
        // 恢复状态时用FragmentManager已恢复的页面，选中页面时刷新的才是显示的那一页
        CommonPagerAdapter.useRestoredPages(getFragmentManager(), R.id.NearMemberviewPager, mFragments);
        mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves the pager where it is.
        switch (checkedId) {
            case R.id.btn_one:
                mViewPager.setCurrentItem(0, false);
                break;
            case R.id.btn_two:
                mViewPager.setCurrentItem(1, false);
                break;
            case R.id.btn_three:
                mViewPager.setCurrentItem(2, false);
                break;
            case R.id.btn_four:
                mViewPager.setCurrentItem(3, false);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Checking a button here fires onCheckedChanged. That handler maps the button back to this
        // same index, so the two handlers agree rather than moving the pager again.
        switch (position) {
            case 0:
                mRadioGroup.check(R.id.btn_one);
                break;
            case 1:
                mRadioGroup.check(R.id.btn_two);
                break;
            case 2:
                mRadioGroup.check(R.id.btn_three);
                break;
            case 3:
                mRadioGroup.check(R.id.btn_four);
                break;
        }
        // Guards the list access. A position with no fragment would throw in get. A page whose
        // view is not made yet (the pager restoring its page after the screen turned) has no list
        // to refresh.
        if (position < mFragments.size() && mFragments.get(position).getView() != null) {
            // The cast needs every page in mFragments to be a BaseNeaRequirementFragment; a page
            // of another type would throw here.
            BaseNeaRequirementFragment cur = (BaseNeaRequirementFragment) mFragments.get(position);
            // The refresh flag is set before refreshList is called.
            cur.setRefresh(true);
            cur.refreshList();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
