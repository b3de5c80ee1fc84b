/*
 * Shows the cached brands as an alphabetical list grouped under pinned letter headers, and lets
 * the user tick brands into the insurance list of the PerfectDataModel passed in through
 * newInstance. Brand requests go to the brand service from init, onRefresh and onLoad, and the
 * results come back as property change events. On the brand list event, loadBrandItems gives each
 * cached brand a pinyin sort key and a first letter, sorts the cached list in place, counts brands
 * per letter and rebuilds the section indexer. The adapter reads that same cached list on every
 * call, so row positions, the indexer and onItemClick all depend on its sorted order. When the
 * view is destroyed, the edited model is sent back by local broadcast.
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
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class InsuranceFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener{

    private PinnedHeaderListView mListView;
    private BrandListAdapter mAdapter;
    private MySectionIndexer mIndexer;
    private PerfectDataModel mPerfectDataModel;

    /**
     * Must hold the same letters in the same order as ALL_CHARACTER, because an index into that
     * string is used as an index into counts and as the section number that configurePinnedHeader
     * turns back into a title through this array.
     */
    private String[] sections = { "#", "A","B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    private static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Number of brands per entry of sections. It stays empty until the first loadBrandItems, which
     * also creates the adapter, so adapter code never reads the empty array.
     */
    private int[] counts = {};
    private MyLetterListView mLetterListView;
    /** ID of the last brand fetched, in the server's order: the cached list is sorted by pinyin. */
    private String mStartID;
    /**
     * Compares the lowercased pinyin that loadBrandItems stores just before sorting, so the order
     * ignores case and follows String.compareTo character codes; for example, a key starting with
     * a digit sorts before one starting with "a".
     */
    Comparator comparator = new Comparator<BrandModel>(){
        public int compare(BrandModel lhs, BrandModel rhs) {
            return lhs.mPinyin.compareTo(rhs.mPinyin);
        }
    };

    /**
     * The model travels in the fragment arguments so init can read it back, and the key must match
     * the one used there.
     */
    public static InsuranceFragment newInstance(PerfectDataModel perfectDataModel) {
        InsuranceFragment fragment = new InsuranceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("InsuranceFragment_Data", perfectDataModel);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    protected int getLayoutID() {
        return R.layout.fragment_brand_list;
    }

    @Override
    protected int getTitleResID() {
        return com.selvirel.carmayor.R.string.insurance_list;
    }

    @Override
    protected void init() {
        super.init();
        // onItemClick edits this object directly, and onDestroyView broadcasts it.
        mPerfectDataModel = (PerfectDataModel)getArguments().getSerializable("InsuranceFragment_Data");
        mListView = (PinnedHeaderListView)findViewById(R.id.listView);
        // Multiple choice lets several rows show as checked at once, and getView resets each row's
        // checked state from mInsurance.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);
        mLetterListView = (MyLetterListView) findViewById(R.id.myLetterListView);
        // The first page is requested with start ID "0". The result arrives later through
        // propertyChange, not as a return value.
        App.getInstance().getService("Brand_Service", BrandService.class).asyncGetReqBrandList(1, "0");
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        // Without this listener, no brand list, error or timeout event reaches propertyChange;
        // onDestroyView removes it again.
        App.getInstance().getService("Brand_Service", BrandService.class).addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Sends the possibly edited model under "Brand_Model", with the same action string as the
        // argument key, before the service listener is removed.
        Intent intent = new Intent("InsuranceFragment_Data");
        intent.putExtra("Brand_Model", mPerfectDataModel);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        App.getInstance().getService("Brand_Service", BrandService.class).
                removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Pull to refresh asks for the first page again, the same request as init.
        App.getInstance().getService("Brand_Service", BrandService.class).
                asyncGetReqBrandList(1, "0");
    }

    @Override
    public void onLoad() {
        List<BrandModel> brandModels = (List<BrandModel>)App.getInstance().getService("DataCache_Service", DataCacheService.class).
                get("ReqBrand_List");
        if(brandModels != null && brandModels.size() > 0){
            // The next page starts after the last fetched brand's ID, while init and onRefresh pass
            // "0". Nothing is requested while the cache is empty.
            App.getInstance().getService("Brand_Service", BrandService.class).
                    asyncGetReqBrandList(1, mStartID);
        }
    }

    private void loadBrandItems(){
        List<BrandModel> brandModels = (List<BrandModel>)App.getInstance().getService("DataCache_Service", DataCacheService.class).
                get("ReqBrand_List");
        if(brandModels != null){
            for(BrandModel brandModel : brandModels){
                // Brands with no first letter yet came with the page just fetched, in its order.
                if("".equals(brandModel.mFirst)){
                    // Later matches overwrite earlier ones, so the last empty-lettered brand in
                    // cache order wins. Once processed, a brand's mFirst is "#" or a letter, so it
                    // is not picked again on later loads.
                    mStartID = brandModel.mBrandID;
                }
                // For example, if getFullPinYin returns "Audi", the key becomes "audi" and
                // getAlpha then gives "A".
                brandModel.mPinyin = this.getFullPinYin(brandModel.mBrandName).toLowerCase();
                brandModel.mFirst = getAlpha(brandModel.mPinyin);
            }
            // Sorting changes the cached list itself, which is what the adapter and onItemClick
            // index into.
            Collections.sort(brandModels, comparator);
            counts = new int[sections.length];
            for(BrandModel brandModel : brandModels){
                String first = brandModel.mFirst;
                // mFirst is always "#" or an uppercase A–Z from getAlpha, so the index lies in
                // 0..26 and fits counts. Two "A" brands and three "B" brands give counts[1]=2 and
                // counts[2]=3.
                int section = ALL_CHARACTER.indexOf(first);
                counts[section] ++;
            }
            mIndexer = new MySectionIndexer(sections, counts);
            // The adapter, scroll listener, pinned header view and letter bar handler are set up
            // once, and later loads only refresh the list. The handler reads mIndexer at click
            // time, so it always sees the rebuilt indexer.
            if (mAdapter == null) {
                mListView.setAdapter(mAdapter = new BrandListAdapter());
                mListView.setOnScrollListener(mAdapter);
                mListView.setPinnedHeaderView(getActivity().getLayoutInflater().inflate(
                        R.layout.pinned_header, mListView, false));
                mLetterListView.setOnItemClickListener(new MyLetterListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(String s) {
                        if (s != null && !"".equals(s)) {
                            // The tapped letter maps to its section through ALL_CHARACTER. A
                            // position of -1 means the indexer gives no row for it, so the list
                            // does not move.
                            int section = ALL_CHARACTER.indexOf(s);
                            int position = mIndexer.getPositionForSection(section);
                            if (position != -1) {
                                mListView.setSelection(position);
                            }
                        }
                    }
                });
            }else{
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the brand name unchanged when the converter gives no tokens. Otherwise the loop
     * breaks after one token, so the result is the first token's pinyin, or its source text when
     * it is not pinyin.
     */
    public String getFullPinYin(String brandName) {
        String pinyin = brandName;
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(brandName);
        if (null != tokens && tokens.size() != 0) {
            StringBuffer sb = new StringBuffer();
            for (HanziToPinyin.Token token : tokens) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
                pinyin = sb.toString();
                break;
            }
        }
        return pinyin;
    }
    /**
     * Returns "#" for "-", for blank input, or when the first non-blank character is outside A–Z
     * and a–z; otherwise returns that character in upper case. For example, "audi" gives "A" and
     * "3m" gives "#".
     */
    private String getAlpha(String str) {
        String Letter;
        if (str.equals("-")) {
            return Letter = "#";
        }

        if (str == null) {
            return Letter = "#";
        }

        if (str.trim().length() == 0) {
            return Letter = "#";
        }
        char c = str.trim().substring(0, 1).charAt(0);

        Pattern pattern = Pattern.compile("^[A-Za-z]+$");

        if (pattern.matcher(c + "").matches()) {
            Letter = (c + "").toUpperCase();
        } else {
            Letter = "#";
        }
        return Letter;
    }


    /**
     * Rows are read from the cache on every call rather than from a copy, so after
     * notifyDataSetChanged the adapter shows the latest sorted list.
     */
    public class BrandListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
        LayoutInflater mInflater;
        private int mLocationPosition = -1;

        public BrandListAdapter(){
            mInflater = getActivity().getLayoutInflater();
        }

        public List<BrandModel> getItems(){
            return (List<BrandModel>)App.getInstance().getService("DataCache_Service", DataCacheService.class).
                    get("ReqBrand_List");
        }

        @Override
        public int getCount() {
            // Zero rows while the cache holds no list.
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItems() != null ? getItems().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused, so every field below must be set on every call,
            // including hiding the letter.
            if(convertView == null){
                view = mInflater.inflate(R.layout.pinned_brand_item, null);
            }
            TextView txtFirst = (TextView)view.findViewById(R.id.txtFirst);
            TextView txtBrand = (TextView)view.findViewById(R.id.text);
            ImageView imgBrand = (ImageView)view.findViewById(R.id.img);
            BrandModel model = (BrandModel)getItem(position);
            if(model != null){
                int section = mIndexer.getSectionForPosition(position);
                // The letter bar shows only on the row the indexer gives as the start of its
                // section. With counts A=2 and B=3, and B starting at position 2, that row shows
                // "B" while rows 3 and 4 hide it.
                if (mIndexer.getPositionForSection(section) == position) {
                    txtFirst.setVisibility(View.VISIBLE);
                    txtFirst.setText(model.mFirst);
                }else{
                    txtFirst.setVisibility(View.GONE);
                }
                App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class)
                        .load(imgBrand, model.mBrandUrl);
                txtBrand.setText(model.mBrandName);
                // A row is checked when its brand ID, ignoring case, is found in mInsurance, and
                // unchecked otherwise, since the position may have held another brand before.
                if(mPerfectDataModel != null && mPerfectDataModel.mInsurance != null){
                    List<BrandModel> brandModels = mPerfectDataModel.mInsurance;
                    boolean checked = false;
                    for(BrandModel brandModel : brandModels){
                        if(model.mBrandID.equalsIgnoreCase(brandModel.mBrandID)){
                            checked = true;
                        }
                    }
                    mListView.setItemChecked(position, checked);
                }else{
                    mListView.setItemChecked(position, false);
                }
                // Keeps the bound model on the view as its tag.
                view.setTag(model);
            }
            return view;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // On each scroll, the list repositions its pinned header from the first visible row.
            if (absListView instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView)absListView).configureHeaderView(firstVisibleItem);
            }
        }

        // 0: header gone, 1: header visible, 2: header pushed up by the next section
        @Override
        public int getPinnedHeaderState(int position) {
            int realPosition = position;
            int section = mIndexer.getSectionForPosition(realPosition);
            if (realPosition < 0 || (mLocationPosition != -1 && mLocationPosition == realPosition)) {
                return PINNED_HEADER_GONE;
            }

            // No header is shown for a position outside any section or for a letter with no
            // brands.
            if(section < 0 || counts[section] <= 0) {
                return PINNED_HEADER_GONE;
            }
            mLocationPosition = -1;
            int nextSectionPosition = mIndexer.getPositionForSection(section + 1);

            // With A at rows 0–1 and B starting at 2, row 1 equals 2 − 1 and gets the pushed-up
            // state, so the next letter pushes the header off. Any other row gets the visible
            // state.
            return nextSectionPosition != -1 && realPosition == nextSectionPosition - 1 ?
                    PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            int realPosition = position;
            int section = mIndexer.getSectionForPosition(realPosition);
            // The header shows the letter of the section that holds the top row, taken from the
            // sections array given to the indexer.
            String title = (String) mIndexer.getSections()[section];
            TextView textView = (TextView) header.findViewById(R.id.txtFirst);
            textView.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        List<BrandModel> brandModels = (List<BrandModel>)App.getInstance().getService("DataCache_Service", DataCacheService.class).
                get("ReqBrand_List");
        // Position i indexes the sorted cached list directly, matching the adapter's row order.
        BrandModel model = brandModels.get(i);
        // With no model there is nothing to record, so the click changes only the list's own check
        // state.
        if(mPerfectDataModel != null){
            boolean isAdd = true;
            int index = 0;
            if(mPerfectDataModel.mInsurance != null){
                // Finds the first entry whose ID matches, ignoring case. A match is removed,
                // otherwise the clicked brand is appended, so each click toggles the brand in or
                // out.
                for(int j = 0; j < mPerfectDataModel.mInsurance.size(); j ++){
                    if(model.mBrandID.equalsIgnoreCase(mPerfectDataModel.mInsurance.get(j).mBrandID)){
                        isAdd = false;
                        index = j;
                        break;
                    }
                }
                if(isAdd){
                    mPerfectDataModel.mInsurance.add(model);
                }else{
                    mPerfectDataModel.mInsurance.remove(index);
                }
            }else{
                // A missing list is created holding just the clicked brand.
                mPerfectDataModel.mInsurance = new ArrayList<BrandModel>();
                mPerfectDataModel.mInsurance.add(model);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        v.getId();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Event names are compared ignoring case. A brand list event rebuilds the sort keys,
        // counts and indexer from the cache.
        if("Pro_Brand_List".equalsIgnoreCase(evt.getPropertyName())){
            loadBrandItems();
        }else if("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName())){
            T.showShort(getActivity(), R.string.pro_paramserror);
        }else if("Pro_Error".equalsIgnoreCase(evt.getPropertyName())){
            T.showLong(getActivity(), R.string.server_error);
        }else if("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())){
            // Only a token timeout while App.isFirst is set opens the login screen. Clearing the
            // flag stops later timeouts from pushing more login fragments.
            if(App.isFirst){
                jumpTo(new LoginFragment());
                App.isFirst = false;
            }
        }
    }
}
