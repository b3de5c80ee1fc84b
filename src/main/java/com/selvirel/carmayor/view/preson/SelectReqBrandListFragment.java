/*
 * Shows the brands for one product type in an alphabetic list with sticky letter headers and a
 * letter side bar, and reports the chosen brand by local broadcast. registerListener subscribes to
 * the brand service and asks it for the list. When the service fires "Pro_Brand_List",
 * loadBrandItems reads the list from the data cache, derives each brand's pinyin and first letter,
 * sorts it, counts brands per letter and builds the section indexer and adapter. The adapter
 * rereads that same cached list on every call. Picking a row broadcasts "Select_Brand_Data" with
 * flag 1 and the brand, while leaving without a pick makes onDestroyView broadcast flag -1.
 */
package com.selvirel.carmayor.view.preson;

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
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.city.MyLetterListView;
import com.selvirel.carmayor.model.BrandModel;
import com.selvirel.carmayor.service.BrandService;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.third.MySectionIndexer;
import com.selvirel.carmayor.view.third.PinnedHeaderListView;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 选择品牌列表
 */
public class SelectReqBrandListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

	/**
	 * Stores the product type in the arguments, where init reads it back; a bare constructor would
	 * leave the arguments unset.
	 */
	public static SelectReqBrandListFragment newInstance(int producttype)
	{
		SelectReqBrandListFragment f = new SelectReqBrandListFragment();
		Bundle b = new Bundle();
		b.putInt("producttype", producttype);
		f.setArguments(b);
		return f;
	}

	private int mProductType;
	private BrandListAdapter mAdapter;
	/**
	 * Holds the section letters in the same order as sections; a letter's index here is its slot
	 * in counts and its section number, with "#" at 0 for names not starting with a Latin letter.
	 */
	private static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private String[] sections = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	/**
	 * Empty until the first load, afterwards one count per section.
	 */
	private int[] counts = new int[0];
	private MyLetterListView mLetterListView;
	private MySectionIndexer mIndexer;
	private PinnedHeaderListView mListView;
	/**
	 * Set once a brand is picked, so onDestroyView does not also send the cancel broadcast.
	 */
	private boolean isOK = false;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A row only carries a BrandModel tag after getView has bound an item to it.
		if (view.getTag() != null && view.getTag() instanceof BrandModel)
		{
			BrandModel model = (BrandModel) view.getTag();
			isOK = true;
			Intent intent = new Intent("Select_Brand_Data");
			intent.putExtra("flag", 1);
			intent.putExtra("Brand_ID", model.mBrandID);
			intent.putExtra("Brand_Name", model.mBrandName);
			intent.putExtra("Brand_Type", mProductType);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					intent);
			// Popping twice goes back two back-stack entries rather than one.
			getFragmentManager().popBackStack();
			getFragmentManager().popBackStack();
		}
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.fragment_brand_list;
	}

	@Override
	protected int getTitleResID()
	{
		return R.string.brand_list;
	}

	@Override
	protected void init()
	{
		super.init();
		mProductType = getArguments().getInt("producttype");
		mListView = (PinnedHeaderListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mLetterListView = (MyLetterListView) findViewById(R.id.myLetterListView);
	}

	@Override
	protected void registerListener()
	{
		super.registerListener();
		// Subscribes before requesting, so the list event is not missed.
		App.getInstance().getService("Brand_Service", BrandService.class).addPropertyChangeListener(this);
		App.getInstance().getService("Brand_Service", BrandService.class).asyncGetReqBrandList(mProductType, "0");
	}

	@Override
	public void onDestroyView()
	{
		// Unsubscribes so the brand service stops calling a fragment whose views are gone.
		App.getInstance().getService("Brand_Service", BrandService.class).removePropertyChangeListener(this);
		if (!isOK)
		{
			Intent intent = new Intent("Select_Brand_Data");
			intent.putExtra("flag", -1);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					intent);
		}
		super.onDestroyView();
	}

	private void loadBrandItems()
	{
		List<BrandModel> items = (List<BrandModel>) App.getInstance().getService(
				"DataCache_Service", DataCacheService.class).get(
				"ReqBrand_List");
		if (items != null)
		{
			for (BrandModel m : items)
			{
				// Example: if the first token's pinyin is BaoMa, the brand gets pinyin "baoma" and
				// first letter "B"; the sort below orders by this lowercased pinyin.
				m.mPinyin = getFullPinYin(m.mBrandName).toLowerCase();
				m.mFirst = getAlpha(m.mPinyin);
			}
			Collections.sort(items, comparator);

			// getAlpha only returns "#" or an uppercase A-Z letter, so indexOf here always gives 0
			// to 26 and fits counts.
			counts = new int[sections.length];
			for (BrandModel m : items)
			{
				int idx = ALL_CHARACTER.indexOf(m.mFirst);
				counts[idx]++;
			}
			// The indexer, adapter, pinned header and side bar are set up on the first load only;
			// later loads just refresh the adapter.
			if (mAdapter == null)
			{
				mIndexer = new MySectionIndexer(sections, counts);
				mAdapter = new BrandListAdapter();
				mListView.setAdapter(mAdapter);
				mListView.setOnScrollListener(mAdapter);
				mListView.setPinnedHeaderView(getActivity().getLayoutInflater()
						.inflate(R.layout.pinned_header, mListView, false));

				mLetterListView
						.setOnItemClickListener(new MyLetterListView.OnItemClickListener()
						{
							@Override
							public void onItemClick(String s)
							{
								if (s != null && !"".equals(s))
								{
									// Example: tapping "C" gives index 3, and the list scrolls to
									// that section's first row unless the indexer returns -1.
									int idx = ALL_CHARACTER.indexOf(s);
									int position = mIndexer
											.getPositionForSection(idx);
									if (position != -1)
									{
										mListView.setSelection(position);
									}
								}
							}
						});
			}
			else
			{
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the source unchanged when the converter yields no tokens; otherwise the result holds
	 * only the first token's text, as pinyin if it was Chinese and as raw text if not.
	 */
	public String getFullPinYin(String source)
	{
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance()
				.get(source);
		if (tokens != null && tokens.size() != 0)
		{
			StringBuffer sb = new StringBuffer();
			// only the first token is converted
			Iterator<HanziToPinyin.Token> iterator = tokens.iterator();
			if (iterator.hasNext())
			{
				HanziToPinyin.Token token = iterator.next();
				if (HanziToPinyin.Token.PINYIN == token.type)
				{
					sb.append(token.target);
				}
				else
				{
					sb.append(token.source);
				}
				source = sb.toString();
			}
		}
		return source;
	}

	/**
	 * Maps pinyin to its section letter: "-", blank text and anything whose first non-space
	 * character is not a Latin letter give "#", while "audi" gives "A".
	 */
	private String getAlpha(String pinyin)
	{
		String base = pinyin;
		if (base.equals("-"))
		{
			return "#";
		}
		if (base == null)
		{
			return "#";
		}
		else if (base.trim().length() == 0)
		{
			return "#";
		}
		char c = base.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches())
		{
			return (c + "").toUpperCase();
		}
		return "#";
	}

	/**
	 * Plain string order on the lowercased pinyin, used by the sort in loadBrandItems.
	 */
	Comparator comparator = new Comparator<BrandModel>()
	{
		@Override
		public int compare(BrandModel o1, BrandModel o2)
		{
			return (o1.mPinyin.compareTo(o2.mPinyin));
		}
	};

	//品牌列表适配器
	public class BrandListAdapter extends BaseAdapter implements
			PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener
	{

		LayoutInflater mInflater;
		private int mLocationPosition = -1;

		public BrandListAdapter()
		{
			mInflater = getActivity().getLayoutInflater();
		}

		/**
		 * Reads the cache on every call, so count, items and rows follow the current cached list,
		 * and null means zero rows.
		 */
		public List<BrandModel> getItems()
		{
			List<BrandModel> items = (List<BrandModel>) App.getInstance().getService(
					"DataCache_Service", DataCacheService.class).get(
					"ReqBrand_List");
			return items;
		}

		@Override
		public int getCount()
		{
			return getItems() != null ? getItems().size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return getItems() != null ? getItems().get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final View view;
			if (convertView == null)
			{
				view = mInflater.inflate(R.layout.pinned_brand_item, null);
			}
			else
			{
				view = convertView;
			}

			TextView txtFirst = (TextView) view.findViewById(R.id.txtFirst);
			TextView txtBrand = (TextView) view.findViewById(R.id.text);
			ImageView imgBrand = (ImageView) view.findViewById(R.id.img);

			BrandModel model = (BrandModel) getItem(position);
			if (model != null)
			{
				// The letter caption is shown only on the row where its section starts, giving one
				// caption per letter group.
				int section = mIndexer.getSectionForPosition(position);
				if (mIndexer.getPositionForSection(section) == position)
				{
					txtFirst.setVisibility(View.VISIBLE);
					txtFirst.setText(model.mFirst);
				}
				else
				{
					txtFirst.setVisibility(View.GONE);
				}
				App.getInstance().getService("ImageLoader_Service",
						ImageLoaderService.class).load(imgBrand,
						model.mBrandUrl);
				txtBrand.setText(model.mBrandName);
				// onItemClick reads this tag to know which brand was picked.
				view.setTag(model);
			}
			return view;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount)
		{
			// Lets the list reposition its pinned header after each scroll.
			if (view instanceof PinnedHeaderListView)
			{
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			}
		}

		@Override
		public int getPinnedHeaderState(int position)
		{
			int realPosition = position;
			int section = mIndexer.getSectionForPosition(realPosition);
			// mLocationPosition is only ever -1 here, so the header shows for any valid row in a
			// non-empty section; for example, if the next section starts at row 5, row 4 reports
			// PUSHED_UP and the section's other rows report VISIBLE.
			if (realPosition >= 0
					&& (-1 == mLocationPosition || mLocationPosition != realPosition)
					&& section >= 0 && counts[section] > 0)
			{
				mLocationPosition = -1;
				int nextSectionPosition = mIndexer
						.getPositionForSection(section + 1);
				if (nextSectionPosition != -1
						&& realPosition == nextSectionPosition - 1)
				{
					// header pushed up by the next section
					return PINNED_HEADER_PUSHED_UP;
				}
				// header visible
				return PINNED_HEADER_VISIBLE;
			}
			else
			{
				// header gone
				return PINNED_HEADER_GONE;
			}
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha)
		{
			int realPosition = position;
			int section = mIndexer.getSectionForPosition(realPosition);
			// The header shows the section's letter from the indexer, e.g. "A" for any row in the
			// A group.
			String title = (String) mIndexer.getSections()[section];
			TextView textView = (TextView) header.findViewById(R.id.txtFirst);
			textView.setText(title);
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// The list event only triggers a reload from the cache; error events show the event's new
		// value as a toast.
		if (("Pro_Brand_List").equalsIgnoreCase(event.getPropertyName()))
		{
			loadBrandItems();
		}
		if (("Pro_ParamsError").equalsIgnoreCase(event
				.getPropertyName())
				|| ("Pro_DataError").equalsIgnoreCase(event
				.getPropertyName()))
		{
			T.showShort(getActivity(), (String) event.getNewValue());
		}
	}
}
