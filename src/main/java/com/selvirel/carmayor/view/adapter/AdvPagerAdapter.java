/*
 * Builds one advertisement page per entry of the list cached under "AdvList" in the data-cache
 * service, which getCount and getItem reread on every call. Because every page reports
 * POSITION_NONE, a notifyDataSetChanged makes the pager instantiate each page again.
 * instantiateItem then compares the reused fragment's model with the current entry and swaps in a
 * new fragment under the same tag when they differ.
 */
package com.selvirel.carmayor.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.AdvModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.view.product.AdvFragment;

import java.util.List;

public class AdvPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept because instantiateItem runs its own remove-and-add transaction on the same manager the
     * parent class uses.
     */
    private FragmentManager mFragmentManager;

    public AdvPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so after notifyDataSetChanged each visible page passes
        // through instantiateItem again and gets its model rechecked.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AdvFragment fragment = (AdvFragment) super.instantiateItem(container, position);
        // Reusing the pager's tag lets the parent class find the replacement fragment by that tag
        // later.
        String tag = fragment.getTag();

        List<AdvModel> advModels = (List<AdvModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("AdvList");
        AdvModel model = advModels.get(position);
        // Example: the list was [A,B] and is now [C,B]. At position 0 the reused fragment holds A,
        // not C, so it is removed and a fragment for C is added. Position 1 keeps its fragment.
        if (!model.equals(fragment.getAdvModel())) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(fragment);
            fragment = AdvFragment.create(model);
            ft.add(container.getId(), fragment, tag);
            ft.attach(fragment);
            ft.commit();
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        List<AdvModel> advModels = (List<AdvModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("AdvList");
        // On a null or empty list this returns null. In that case getCount reports 0.
        return advModels != null && advModels.size() > 0 ? AdvFragment.create(advModels.get(position)) : null;
    }

    @Override
    public int getCount() {
        List<AdvModel> advModels = (List<AdvModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("AdvList");
        return advModels == null ? 0 : advModels.size();
    }
}
