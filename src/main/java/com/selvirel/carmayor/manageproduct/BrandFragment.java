/*
 * Shows brands as a letter-grouped, multi-choice list and toggles the tapped brands in the
 * PerfectDataModel passed in its arguments. init asks BrandService for the list asynchronously.
 * When propertyChange hears "Pro_Brand_List", loadBrandItems reads the list from DataCacheService,
 * fills in each brand's pinyin and section letter, sorts the list, counts rows per letter and
 * builds the section indexer. The adapter, the row click handler and the letter bar all address
 * that cached list by position. onDestroyView broadcasts the model under "BrandFragment_Data" so
 * the screen that opened this one can take it back.
 */
package com.selvirel.carmayor.manageproduct;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.selvirel.carmayor.view.third.MySectionIndexer;
import com.selvirel.carmayor.view.third.PinnedHeaderListView;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

// 品牌列表
public class BrandFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Section letters in the same order as sections, so indexOf on a letter gives its section
     * index, with "#" at 0 and "A" at 1.
     */
    private static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Model read from the "data" argument; onItemClick edits its mBatch and onDestroyView
     * broadcasts whatever this field holds.
     */
    private PerfectDataModel mPerfectDataModel;
    private PinnedHeaderListView mListView;
    /**
     * Labels for the indexer and the pinned header; its length fixes the size of counts, one slot
     * per label.
     */
    private String[] sections = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Rows per section, rebuilt in loadBrandItems before the adapter is attached, so
     * getPinnedHeaderState reads it only after it is sized to sections.
     */
    private int[] counts = new int[]{};
    // 构造拼音归类排序器
    Comparator comparator = new Comparator<BrandModel>() {

        // Orders brands by mPinyin, which loadBrandItems fills in lowercase just before sorting.
        @Override
        public int compare(BrandModel lhs, BrandModel rhs) {
            return lhs.mPinyin.compareTo(rhs.mPinyin);
        }
    };
    private MyLetterListView mLetterListView; // 快速索引条
    private MySectionIndexer mIndexer; // 搜索引擎
    /**
     * Null until the first brand list arrives; loadBrandItems uses this to set up the header and
     * letter bar only once.
     */
    private BrandListAdapter mAdapter;

    /**
     * The "data" key must match the one read in init and onItemClick.
     */
    public static BrandFragment newInstance(PerfectDataModel perfectDataModel) {
        BrandFragment fragment = new BrandFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", perfectDataModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_brand_list;
    }

    @Override
    protected int getTitleResID() {
        return R.string.brand_list;
    }

    /**
     * Reads the model, makes the list multi-choice so that setItemChecked can mark picked rows,
     * and fires the async brand request; its result comes back through propertyChange as
     * "Pro_Brand_List".
     */
    @Override
    protected void init() {
        super.init();
        mPerfectDataModel = (PerfectDataModel) getArguments().getSerializable("data");
        mListView = (PinnedHeaderListView) findViewById(R.id.listView);
        mListView.setChoiceMode(PinnedHeaderListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);
        mLetterListView = (MyLetterListView) findViewById(R.id.myLetterListView);
        BrandService mBrandService = App.getInstance().getService("Brand_Service", BrandService.class);
        mBrandService.asyncGetReqBrandList(0, "0");
    }

    /**
     * Subscribes to BrandService events; onDestroyView removes the same listener, so no events
     * reach a destroyed view.
     */
    @Override
    protected void registerListener() {
        super.registerListener();
        BrandService mBrandService = App.getInstance().getService("Brand_Service", BrandService.class);
        mBrandService.addPropertyChangeListener(this);
    }

    /**
     * Broadcasts the possibly edited model under "BrandFragment_Data" with extra "Brand_Model",
     * the pair the receiver in BusinessContent.onClick reads to replace its own model, then
     * unsubscribes from BrandService.
     */
    @Override
    public void onDestroyView() {
        Intent newIntent = new Intent("BrandFragment_Data");
        newIntent.putExtra("Brand_Model", mPerfectDataModel);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newIntent);
        BrandService mBrandService = App.getInstance().getService("Brand_Service", BrandService.class);
        mBrandService.removePropertyChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Runs on each "Pro_Brand_List" event. For brands with pinyin "aa", "ba" and "bc", the sort
     * keeps that order, counts becomes 0 for "#", 1 for A and 2 for B, and the indexer is rebuilt
     * from those counts.
     */
    private void loadBrandItems() {

        DataCacheService dataCacheService = App.getInstance().getService(
                "DataCache_Service",
                DataCacheService.class);
        List<BrandModel> data = (List<BrandModel>) dataCacheService.get("ReqBrand_List");
        // A missing cache entry leaves the list, the indexer and the adapter as they were.
        if (data != null) {
            for (BrandModel mBrandModel : data) {
                // The pinyin must be set before getAlpha and the sort below, because both read it.
                mBrandModel.mPinyin = getFullPinYin(mBrandModel.mBrandName).toLowerCase();
                mBrandModel.mFirst = getAlpha(mBrandModel.mPinyin);
            }
            // Sorting puts all rows of one letter next to each other, which the per-section counts
            // below assume.
            Collections.sort(data, comparator);

            // 计算出每个索引项应有的数量
            counts = new int[sections.length];
            for (BrandModel mBrandModel : data) {
                String first = mBrandModel.mFirst;
                // getAlpha only returns "#" or an uppercase letter from A to Z, so index is never
                // -1 here.
                int index = ALL_CHARACTER.indexOf(first);
                counts[index]++;
            }
            // Rebuilt on every load, so section lookups match the new counts even when the adapter
            // already exists.
            mIndexer = new MySectionIndexer(sections, counts);
            // Only the first load attaches the adapter, scroll listener, pinned header and letter
            // bar; later loads just refresh the rows.
            if (mAdapter == null) {
                mListView.setAdapter(mAdapter = new BrandListAdapter());
                // listview监听OnScroll事件
                mListView.setOnScrollListener(mAdapter);
                // 给listview添加HeaderView
                mListView.setPinnedHeaderView(getActivity().getLayoutInflater().inflate(
                        R.layout.pinned_header, mListView, false));
                // Jumps the list to the first row of the tapped letter.
                mLetterListView
                        .setOnItemClickListener(new MyLetterListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(String s) {
                                if (s != null && !"".equals(s)) {
                                    // Turns the letter into a section index, so "B" gives 2; the
                                    // indexer then maps that section to a row, and a result of -1
                                    // leaves the list where it is.
                                    int position = ALL_CHARACTER.indexOf(s);
                                    position = mIndexer.getPositionForSection(position);
                                    if (position == -1) {
                                        return;
                                    }
                                    mListView.setSelection(position);
                                }
                            }
                        });
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the pinyin used for sorting and for sections. The loop breaks after its first token,
     * so only that token counts: its pinyin when the token type is PINYIN, otherwise its source
     * text. When the converter returns null or an empty list, the input comes back unchanged.
     */
    public String getFullPinYin(String hanzi) {
        ArrayList<HanziToPinyin.Token> results = HanziToPinyin.getInstance().get(hanzi);
        if (results == null || results.size() == 0)
            return hanzi;
        StringBuffer buffer = new StringBuffer();
        for (HanziToPinyin.Token token : results) {
            if (HanziToPinyin.Token.PINYIN == token.type) {
                buffer.append(token.target);
            } else {
                buffer.append(token.source);
            }
            break;
        }
        return buffer.toString();
    }

    /**
     * Returns the uppercase first letter when the trimmed string starts with a Latin letter, and
     * "#" for blank or other leading characters, "-" included (sections has no other).
     */
    private String getAlpha(String str) {
        String returnVal = "";
        if (str.equals("-")) {
            returnVal = "#";
        } else if (str == null) {
            returnVal = "#";
        } else if (str.trim().length() == 0) {
            returnVal = "#";
        } else {
            // The first character of the trimmed string decides the result: " x1" trims to "x1"
            // and gives "X", while "9a" gives "#".
            char c = str.trim().substring(0, 1).charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(c + "").matches()) {
                returnVal = (c + "").toUpperCase();
            } else {
                returnVal = "#";
            }
        }
        return returnVal;
    }


    /**
     * Toggles the tapped brand in the model's mBatch by brand ID, compared ignoring case. A brand
     * not yet present is appended, a present one is removed, and a null mBatch is created holding
     * just this brand. Nothing changes when the arguments hold no model.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataCacheService dataCacheService = App.getInstance().getService(
                "DataCache_Service",
                DataCacheService.class);
        List<BrandModel> batchModels = (List<BrandModel>) dataCacheService.get("ReqBrand_List");
        // position indexes the cached list directly, the same cache entry the adapter reads its
        // rows from.
        BrandModel mBrandModel = batchModels.get(position);
        if ((PerfectDataModel) getArguments().getSerializable("data") != null) {
            // mPerfectDataModel is reassigned from the arguments before each edit, and
            // onDestroyView broadcasts whatever this field holds at that point.
            mPerfectDataModel = (PerfectDataModel) getArguments().getSerializable("data");
            if (mPerfectDataModel.mBatch != null) {
                boolean add = true;
                int index = 0;
                // The search stops at the first matching ID, so if duplicates exist only the first
                // one is removed.
                for (int j = 0; j < mPerfectDataModel.mBatch.size(); j++) {
                    if (mBrandModel.mBrandID.equalsIgnoreCase(mPerfectDataModel.mBatch.get(j).mBrandID)) {
                        index = j;
                        add = false;
                        break;
                    }
                }
                if (add) {
                    mPerfectDataModel.mBatch.add(mBrandModel);
                } else {
                    mPerfectDataModel.mBatch.remove(index);
                }
            } else {
                mPerfectDataModel.mBatch = new ArrayList<>();
                mPerfectDataModel.mBatch.add(mBrandModel);
            }
        }
    }

    /**
     * Routes BrandService events: the list event reloads rows, the two error events show a toast,
     * and a token timeout opens login.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("Pro_Brand_List"
                .equalsIgnoreCase(event.getPropertyName())) {
            loadBrandItems();
        } else if ("Pro_ParamsError"
                .equalsIgnoreCase(event.getPropertyName())) {
            T.showShort(getActivity(), R.string.pro_paramserror);
        } else if ("Pro_Error"
                .equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
        } else if ("Pro_TokenTimeout".equalsIgnoreCase(event.getPropertyName())) {
            // App.isFirst is cleared, so later timeout events skip the jump for as long as it
            // stays false.
            if (App.isFirst) {
                jumpTo(new LoginFragment());
                App.isFirst = false;
            }
        }
    }

    /**
     * Adapter over the cached brand list that also drives the pinned header while scrolling; it
     * reads mIndexer and counts, so it is created only after loadBrandItems has built them.
     */
    private class BrandListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter,
            AbsListView.OnScrollListener {
        /* 可以根据具体item需要进行拓展 */
        private LayoutInflater inflater = getActivity().getLayoutInflater();

        /**
         * Checked in getPinnedHeaderState, where a value other than -1 that equals the position
         * hides the header; that method resets it to -1 once a position passes.
         */
        private int mLocationPosition = -1; // 位置调整时所用到的临时下标

        /**
         * Fetches from the cache on every call, so the rows follow whatever list the cache holds
         * at that moment.
         */
        public List<BrandModel> getItems() {
            DataCacheService dataCacheService = App.getInstance().getService(
                    "DataCache_Service",
                    DataCacheService.class);
            return (List<BrandModel>) dataCacheService.get("ReqBrand_List");
        }

        @Override
        public int getCount() {
            // When the list is absent, the adapter shows zero rows instead of failing.
            return getItems() != null ? getItems().size() : 0; // 总数
        }

        @Override
        public Object getItem(int position) {
            return getItems() != null ? getItems().get(position) : null; // 每个item
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses the recycled row when one is given and inflates a new row only when
            // convertView is null.
            if (convertView == null) {

                view = inflater.inflate(R.layout.pinned_brand_item, null);
            } else {
                view = convertView;
            }
            TextView txtFirst = (TextView) view.findViewById(R.id.txtFirst);
            TextView txtBrand = (TextView) view.findViewById(R.id.text);
            ImageView imgBrand = (ImageView) view.findViewById(R.id.img);
            BrandModel mBrandModel = (BrandModel) getItem(position);
            if (mBrandModel != null) {
                // The letter label shows only on the row where the indexer says this row's section
                // starts, so each letter is printed once, above its group.
                int section = mIndexer.getSectionForPosition(position);

                if (mIndexer.getPositionForSection(section) == position) {
                    txtFirst.setVisibility(View.VISIBLE);
                    txtFirst.setText(mBrandModel.mFirst);
                } else {
                    txtFirst.setVisibility(View.GONE);
                }
                ImageLoaderService imageLoaderService = App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class);
                imageLoaderService.load(imgBrand, mBrandModel.mBrandUrl);
                txtBrand.setText(mBrandModel.mBrandName);
                // Rows whose brand ID, ignoring case, matches an mBatch entry are marked checked;
                // with no model or no mBatch the row is unchecked.
                if (mPerfectDataModel != null && mPerfectDataModel.mBatch != null) {
                    List<BrandModel> batchModels = mPerfectDataModel.mBatch;
                    for (BrandModel batchModel : batchModels) {
                        if (mBrandModel.mBrandID.equalsIgnoreCase(batchModel.mBrandID)) {
                            mListView.setItemChecked(position, true);
                        }
                    }
                } else {
                    mListView.setItemChecked(position, false);
                }
                view.setTag(mBrandModel);
            }
            return view;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * 滚动时一直调用，直到停止滚动时才停止调用
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Passes the first visible row to the list's configureHeaderView on every scroll
            // callback.
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
            }
        }

        /**
         * <p/>
         * Method that must return the state of the header view. The result must
         * be one of {@link #PINNED_HEADER_GONE},
         * {@link #PINNED_HEADER_VISIBLE}, {@link #PINNED_HEADER_PUSHED_UP}.
         *
         * @param position 列表项的位置
         * @return 返回当前header的状态
         */
        @Override
        public int getPinnedHeaderState(int position) {
            // Worked case with A holding row 0 and B holding rows 1 and 2: if B's section starts
            // at row 1, row 0 is the last A row and returns PUSHED_UP, while row 1 returns
            // VISIBLE.
            int realPosition = position;
            // 先获取当前位置所在的分组
            int section = mIndexer.getSectionForPosition(realPosition);
            // 位置无效、与临时下标相同或所在分组为空时不显示header
            if (realPosition < 0 || (mLocationPosition != -1 && mLocationPosition == realPosition)
                    || section < 0 || counts[section] <= 0) {
                return PINNED_HEADER_GONE;
            }
            // Cleared once a valid position passes, so the hide rule above only applies to the
            // position it was set for.
            mLocationPosition = -1;
            // 下一个分组的开始位置下标
            int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
            // 如果存在下一位置并且下一位置是下个分组的开始位置
            if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
                return PINNED_HEADER_PUSHED_UP;
            }
            return PINNED_HEADER_VISIBLE; // 否则则显示当前位置的值
        }

        /**
         * <p/>
         * This method configures the pinned header view to match the first
         * visible list item.
         *
         * @param header   pinned header view.
         * @param position position of the first visible list item.
         * @param alpha    fading of the header view, between 0 and 255.
         */
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            // 根据第一个可视项所在的section设置header的标题
            int realPosition = position;
            // The title is the sections entry for the first visible row's section, for example "B"
            // for section 2.
            int section = mIndexer.getSectionForPosition(realPosition);
            String title = (String) mIndexer.getSections()[section];
            TextView textView = (TextView) header.findViewById(R.id.txtFirst);
            textView.setText(title);
        }
    }
}
