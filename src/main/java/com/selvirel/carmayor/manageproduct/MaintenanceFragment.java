/*
 * Shows the brand list from the brand service as a pinyin-sorted list grouped by first letter,
 * with pinned section headers and a letter sidebar, and lets the user toggle brands into the
 * mMantance list of the PerfectDataModel passed in through newInstance. init asks BrandService for
 * the first page, and registerListener subscribes this fragment to it. The service answers through
 * propertyChange, where "Pro_Brand_List" makes loadBrandItems read the list cached under
 * "ReqBrand_List", give each brand a pinyin key and first letter, sort it, count brands per letter
 * and rebuild the section indexer. The adapter and onItemClick both read that cached list on every
 * call and index it by row position. onLoad requests the next page from mStartID, and
 * onDestroyView broadcasts the edited model locally before unsubscribing.
 */
package com.selvirel.carmayor.manageproduct;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.util.HanziToPinyin;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.city.MyLetterListView;
import com.selvirel.carmayor.model.BrandModel;
import com.selvirel.carmayor.model.PerfectDataModel;
import com.selvirel.carmayor.service.BrandService;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayor.view.third.MySectionIndexer;
import com.selvirel.carmayor.view.third.PinnedHeaderListView;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Besides the refresh, load and row-click callbacks, it gets brand service events through
 * propertyChange while subscribed, from registerListener until onDestroyView.
 */
public class MaintenanceFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayoutEx.OnLoadListener, AdapterView.OnItemClickListener {
    private PinnedHeaderListView mListView;
    /**
     * Rebuilt by each loadBrandItems call, so the adapter, sidebar and pinned header always map
     * positions against the latest counts.
     */
    private MySectionIndexer mIndexer;
    private BrandListAdapter mAdapter;
    /**
     * Holds the user's selection: read from the arguments in init, changed in place by onItemClick
     * and sent back by broadcast in onDestroyView.
     */
    private PerfectDataModel mPerfectDataModel;
    private MyLetterListView mLetterListView;
    /** ID of the last brand fetched, in the server's order: the cached list is sorted by pinyin. */
    private String mStartID;

    /**
     * The 27 entries are in the same order as ALL_CHARACTER, so an index from
     * ALL_CHARACTER.indexOf can be used directly in sections and counts.
     */
    private String[] sections = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Number of brands per section, by the same index as sections. It is empty until the first
     * load and has 27 entries after it.
     */
    private int[] counts = {};
    private static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";


    /**
     * The model is stored under "MaintenanceFragment_Data", the key init reads back, so the
     * fragment must be built here for init to find its data.
     */
    public static MaintenanceFragment newInstance(PerfectDataModel perfectDataModel) {
        MaintenanceFragment fragment = new MaintenanceFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("MaintenanceFragment_Data", perfectDataModel);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_brand_list;
    }

    @Override
    protected int getTitleResID() {
        return com.selvirel.carmayor.R.string.maintenance_list;
    }

    @Override
    protected void init() {
        super.init();
        mPerfectDataModel = (PerfectDataModel) getArguments().getSerializable("MaintenanceFragment_Data");
        mListView = (PinnedHeaderListView) findViewById(R.id.listView);
        // Multiple choice mode lets the list keep the per-row checked state that getView sets from
        // the selection.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);
        mLetterListView = (MyLetterListView) findViewById(R.id.myLetterListView);

        // Requests the first page (start ID "0"). The result comes back asynchronously as a
        // "Pro_Brand_List" event, not as a return value.
        App.getInstance().getService("Brand_Service", BrandService.class).asyncGetReqBrandList(2, "0");
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        App.getInstance().getService("Brand_Service", BrandService.class).addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // The broadcast action reuses the argument key. It carries the same model object, with any
        // toggles made on this screen, to local receivers.
        Intent broadIntent = new Intent("MaintenanceFragment_Data");
        broadIntent.putExtra("Brand_Model", mPerfectDataModel);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadIntent);

        // Unsubscribing here stops service events from reaching loadBrandItems or the toasts after
        // the view is gone.
        App.getInstance().getService("Brand_Service", BrandService.class).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        App.getInstance().getService("Brand_Service", BrandService.class).asyncGetReqBrandList(2, "0");
    }

    @Override
    public void onLoad() {
        // The next page is requested only when a non-empty list is already cached, because
        // mStartID is set only once a load has run.
        List<BrandModel> brandModels = (List<BrandModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ReqBrand_List");
        if (brandModels != null && brandModels.size() > 0) {
            // Paging continues from the brand ID of the last fetched item. Refresh and init start
            // again from "0".
            App.getInstance().getService("Brand_Service", BrandService.class).asyncGetReqBrandList(2, mStartID);
        }
    }

    /**
     * Runs on every "Pro_Brand_List" event over the whole cached list, not just the new page, so
     * mPinyin, mFirst, the sort order and counts are recomputed for all brands each time.
     */
    private void loadBrandItems() {
        List<BrandModel> models = (List<BrandModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ReqBrand_List");
        if (models != null) {
            for (BrandModel model : models) {
                // Brands with no first letter yet came with the page just fetched, in its order.
                if ("".equals(model.mFirst)) {
                    // The loop keeps overwriting, so mStartID ends as the last such brand in list
                    // order. mFirst is set just below, so the same brand is not picked again on a
                    // later load.
                    mStartID = model.mBrandID;
                }
                // Lowercasing makes the sort key case-insensitive. getAlpha uppercases the letter
                // again for the section name.
                model.mPinyin = getFullPinYin(model.mBrandName).toLowerCase();
                model.mFirst = getAlpha(model.mPinyin);
            }
            // 根据a-z进行排序源数据
            Collections.sort(models, comparator);
            // A fresh array each time, so counts describe the whole list rather than adding onto
            // the last load.
            counts = new int[sections.length];
            for (BrandModel model : models) {
                String first = model.mFirst;
                // getAlpha only returns "#" or an uppercase A–Z letter, so index is always within
                // 0..26. For example, a first letter "B" gives index 2.
                int index = ALL_CHARACTER.indexOf(first);
                counts[index]++;
            }

            mIndexer = new MySectionIndexer(sections, counts);
            // The adapter, scroll listener, pinned header view and sidebar listener are attached
            // once. Later loads only notify, and the adapter re-reads the cache.
            if (mAdapter == null) {
                mAdapter = new BrandListAdapter();
                mListView.setAdapter(mAdapter);
                mListView.setOnScrollListener(mAdapter);
                mListView.setPinnedHeaderView(getActivity().getLayoutInflater().inflate(
                        R.layout.pinned_header, mListView, false));
                mLetterListView
                        .setOnItemClickListener(new MyLetterListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(String s) {
                                if (s != null && !"".equals(s)) {
                                    // Maps the tapped letter to its section index. A section
                                    // position of -1 is skipped, so the list does not move.
                                    int section = ALL_CHARACTER.indexOf(s);
                                    int position = mIndexer.getPositionForSection(section);
                                    if (position != -1) {
                                        mListView.setSelection(position);
                                    }
                                }

                            }
                        });
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Converts only the first HanziToPinyin token: a pinyin token gives its pinyin text and any
     * other token gives its source text. A null or empty token list returns source unchanged.
     */
    public String getFullPinYin(String source) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(source);
        if (tokens != null && tokens.size() > 0) {
            StringBuffer sb = new StringBuffer();
            // Only the first token is converted
            HanziToPinyin.Token token = tokens.get(0);
            if (HanziToPinyin.Token.PINYIN == token.type) {
                sb.append(token.target);
            } else {
                sb.append(token.source);
            }
            return sb.toString();
        }
        return source;
    }

    /**
     * 获取拼音第一个字母
     */
    private String getAlpha(String str) {
        // "-", an empty or blank string, or one whose first character is not a Latin letter maps
        // to "#", the only section that is not a letter. Otherwise the first letter is
        // uppercased, so "bmw" gives "B" and "3er" gives "#".
        String sortString = "#";
        if (str.equals("-")) {
            return "#";
        }
        if (str == null) {
            return sortString;
        } else {
            if (str.trim().length() == 0) {
                return sortString;
            }
            // Only the first character after trimming decides the section.
            char c = str.trim().substring(0, 1).charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(c + "").matches()) {
                sortString = (c + "").toUpperCase();
            }
        }
        return sortString;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<BrandModel> brandModels = (List<BrandModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ReqBrand_List");
        BrandModel model = brandModels.get(position);
        if (mPerfectDataModel != null) {
            if (mPerfectDataModel.mMantance != null) {
                boolean add = true;
                int index = 0;
                for (int i = 0; i < mPerfectDataModel.mMantance.size(); i++) {
                    if (model.mBrandID.equalsIgnoreCase(mPerfectDataModel.mMantance.get(i).mBrandID)) {
                        add = false;
                        index = i;
                        break;
                    }
                }
                if (add) {
                    mPerfectDataModel.mMantance.add(model);
                } else {
                    mPerfectDataModel.mMantance.remove(index);
                }
            } else {
                mPerfectDataModel.mMantance = new ArrayList<>();
                mPerfectDataModel.mMantance.add(model);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("Pro_Brand_List".equalsIgnoreCase(evt.getPropertyName())) {
            loadBrandItems();
        } else if ("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName())) {
            T.showShort(getActivity(), R.string.pro_paramserror);
        } else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
        } else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())) {
            // App.isFirst is cleared after the jump, so later timeouts do not open another login
            // screen while it stays false.
            if (App.isFirst) {
                jumpTo(new LoginFragment());
                App.isFirst = false;
            }
        }
    }

    /**
     * Holds no copy of the data: every count, item and row lookup reads the cached list again
     * through getItems.
     */
    public class BrandListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        private int mLocationPosition = ListView.INVALID_POSITION;

        public List<BrandModel> getItems() {
            return (List<BrandModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ReqBrand_List");
        }

        @Override
        public int getCount() {
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return getItems() != null ? getItems().get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item ID.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.pinned_brand_item,
                        null);
            }
            TextView txtFirst = (TextView) v.findViewById(R.id.txtFirst);
            TextView txtBrand = (TextView) v.findViewById(R.id.text);
            ImageView imgBrand = (ImageView) v.findViewById(R.id.img);

            BrandModel model = (BrandModel) getItem(position);
            if (model != null) {
                // The letter label shows only on a row that starts its section. If counts give "A"
                // two brands, rows 0–1 are A and row 2, the first B, shows "B".
                int section = mIndexer.getSectionForPosition(position);
                if (mIndexer.getPositionForSection(section) == position) {
                    txtFirst.setVisibility(View.VISIBLE);
                    txtFirst.setText(model.mFirst);
                } else {
                    txtFirst.setVisibility(View.GONE);
                }
                // The image is loaded from the brand's URL through the image loader service on
                // each bind, including for recycled rows.
                App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class).load(imgBrand, model.mBrandUrl);
                txtBrand.setText(model.mBrandName);
                // A row is checked when its brand ID is in the current selection, and unchecked
                // otherwise, since the position may have held another brand before. The else
                // branch runs only when there is no selection list at all.
                if (mPerfectDataModel != null && mPerfectDataModel.mMantance != null) {
                    List<BrandModel> maintenanceModels = mPerfectDataModel.mMantance;
                    boolean checked = false;
                    for (BrandModel maintenanceModel : maintenanceModels) {
                        if (model.mBrandID.equalsIgnoreCase(maintenanceModel.mBrandID)) {
                            checked = true;
                        }
                    }
                    mListView.setItemChecked(position, checked);
                } else {
                    mListView.setItemChecked(position, false);
                }
                // The tag lets code that holds only the row view reach its brand.
                v.setTag(model);
            }
            return v;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Passes the first visible row so the list can place or push its pinned header.
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
            }
        }

        @Override
        public int getPinnedHeaderState(int position) {
            int realPosition = position;
            int section = mIndexer.getSectionForPosition(realPosition);
            if (realPosition < 0
                    || (mLocationPosition != ListView.INVALID_POSITION && mLocationPosition == realPosition)
                    || section < 0 || counts[section] <= 0) {
                return PINNED_HEADER_GONE;
            }
            mLocationPosition = ListView.INVALID_POSITION;
            int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
            if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
                return PINNED_HEADER_PUSHED_UP;
            }
            return PINNED_HEADER_VISIBLE;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            int realPosition = position;
            int section = mIndexer.getSectionForPosition(realPosition);
            String title = (String) mIndexer.getSections()[section];
            TextView textView = (TextView) header.findViewById(R.id.txtFirst);
            textView.setText(title);
        }
    }

    /**
     * 拼音比较规则
     */
    Comparator comparator = new Comparator<BrandModel>() {
        // Plain String order on the lowercased pinyin, so names starting with a digit, which fall
        // under "#", sort ahead of those starting with "a".
        public int compare(BrandModel o1, BrandModel o2) {
            return o1.mPinyin.compareTo(o2.mPinyin);
        }
    };
}
