/*
 * Hosts four message lists in a pager kept in step with a radio group, and a popup menu offering
 * two actions. The first puts the friends page into member selection mode; Save then turns the
 * selected ids into a private chat group on a worker thread and opens the chat screen for it. The
 * second opens the promotion publishing screen. mIndex is shared by both pager listeners and
 * refresh. Several casts rely on the friends list staying at index 1.
 */
package com.selvirel.carmayor.view;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.adapter.CommonPagerAdapter;
import com.selvirel.carmayor.view.custom.ScrollViewPager;
import com.selvirel.carmayor.view.message.ActivitiesListFragment;
import com.selvirel.carmayor.view.message.DialoguesListFragment;
import com.selvirel.carmayor.view.message.FriendsListFragment;
import com.selvirel.carmayor.view.message.PublicRequirementsFragment;
import com.selvirel.carmayor.view.message.RequirementsListFragment;
import com.selvirel.carmayorb.R;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment{

	private RadioGroup mMessageRadioGroup;
	private ScrollViewPager mViewPager;
	
	private View rootView;
	private SlidePopWin messagePopupWindow;
	private View mMessageMenu;
	private Button mSave;
	private Button mCancel;
	private boolean mCheck = false;
	
	private int mIndex = 0;
	
	/**
	 * List position equals pager position; index 1 must stay a FriendsListFragment because
	 * refreshNotice and onClick cast it by that fixed index.
	 */
	public List<Fragment> mFragments = new ArrayList<Fragment>();
	
	public MessageFragment(){
		mFragments.add(new DialoguesListFragment());
		mFragments.add(new FriendsListFragment());
		mFragments.add(new RequirementsListFragment());
		mFragments.add(new ActivitiesListFragment());
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_message;
	}
	
	@Override
	protected void init() {
		super.init();
		
		mMessageRadioGroup = (RadioGroup)findViewById(R.id.segment_text2);
		mMessageRadioGroup.setOnCheckedChangeListener(getOnCheckedChangeListener());
		
		//ScrollViewPager实现viewpager判断滑动应为true
		mViewPager = (ScrollViewPager)findViewById(R.id.messageviewpager);
		mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
		mViewPager.setOnPageChangeListener(getOnPageChangeListener());
		mViewPager.setCanScroll(true);
		
		mCancel = (Button) findViewById(R.id.menu_cancel);
		mSave = (Button) findViewById(R.id.menu_save);
		// The fragment itself handles these clicks, and the popup built in onClick gets the same
		// listener, so its btnTop and btnBottom also arrive in onClick.
		mCancel.setOnClickListener(this);
		mSave.setOnClickListener(this);
		
		// This id comes from com.selvirel.carmayor.R, not com.selvirel.carmayorb.R. The onClick
		// case must use the same class or it will never match.
		mMessageMenu = (View)findViewById(com.selvirel.carmayor.R.id.menu);
		mMessageMenu.setOnClickListener(this);
	}
	
	private RadioGroup.OnCheckedChangeListener getOnCheckedChangeListener(){
		return new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Sets mIndex first and then jumps the pager without animation; the pager's own
				// selection callback then refreshes the new page.
				switch (checkedId) {
				case R.id.btn_one:
					mIndex = 0;
					mViewPager.setCurrentItem(0,false);
					break;
				case R.id.btn_two:
					mIndex = 1;
					mViewPager.setCurrentItem(1,false);
					break;
				case R.id.btn_three:
					mIndex = 2;
					mViewPager.setCurrentItem(2,false);
					break;
				case R.id.btn_four:
					mIndex = 3;
					mViewPager.setCurrentItem(3,false);
				default:
					break;
				}
			}
		};
	}
	
	private ViewPager.OnPageChangeListener getOnPageChangeListener(){
		return new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				switch (index) {
				case 0:
					mMessageRadioGroup.check(R.id.btn_one);
					break;
				case 1:
					mMessageRadioGroup.check(R.id.btn_two);
					break;
				case 2:
					mMessageRadioGroup.check(R.id.btn_three);
					break;
				case 3:
					mMessageRadioGroup.check(R.id.btn_four);
					break;
				default:
					break;
				}

				// Only the page that just became visible is refreshed, and only through refresh's
				// login check.
				mIndex = index;
				refresh();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		};
	}
	
	@Override
	public void refresh() 
	{
		// Logged out, nothing reloads; logged in, only the page at mIndex is refreshed, never the
		// other three.
		if(App.getInstance().getUserService().isLogin())
		{
			((BaseFragment)mFragments.get(mIndex)).refresh();
		}
	}
	
	/**
	 * Always targets the friends page, whichever page is visible.
	 */
	public void refreshNotice(int count)
	{	
		((FriendsListFragment)mFragments.get(1)).refreshNotice(count);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
//		发起群聊
		case R.id.btnTop:
			// The popup is dismissed and dropped so the next menu tap builds a fresh one.
			if (messagePopupWindow != null) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			// Moves to the friends page so the selection mode is on screen; Save and Cancel
			// replace the menu button until one of them is pressed.
			mViewPager.setCurrentItem(1, false);
			FriendsListFragment fragment = (FriendsListFragment)mFragments.get(1);
			mCheck = true;
			fragment.initGroup(mCheck);
			mSave.setVisibility(View.VISIBLE);
			mCancel.setVisibility(View.VISIBLE);
			mMessageMenu.setVisibility(View.INVISIBLE);
			break;
//		发促销	
		case R.id.btnBottom:
			jumpTo(new PublicRequirementsFragment());
			if (messagePopupWindow != null) {
				messagePopupWindow.dismiss();
				messagePopupWindow = null;
			}
			break;
//		弹出菜单	
		case com.selvirel.carmayor.R.id.menu:
			// A new popup is built on each menu tap and anchored to the bottom of the activity's
			// container view.
			messagePopupWindow = new SlidePopWin(getActivity(),this);
			messagePopupWindow.showAtLocation((View) getActivity().findViewById(R.id.container),Gravity.BOTTOM, 0, 0);
			messagePopupWindow.setTop(View.VISIBLE, "发起群聊");
			messagePopupWindow.setBottom(View.VISIBLE, "发布促销");
			break;
//		群聊取消
		case R.id.menu_cancel:
			// Cancel restores the menu button, clears every check in the friends adapter and
			// leaves selection mode.
			mMessageMenu.setVisibility(View.VISIBLE);
			mSave.setVisibility(View.INVISIBLE);
			mCancel.setVisibility(View.INVISIBLE);
			FriendsListFragment friendsfragment = (FriendsListFragment)mFragments.get(1);
			friendsfragment.getAdapter().refreshCheck(false);
			mCheck = false;
			friendsfragment.initGroup(mCheck);
			break;
//		群聊保存
		case R.id.menu_save:
			mMessageMenu.setVisibility(View.VISIBLE);
			mSave.setVisibility(View.INVISIBLE);
			mCancel.setVisibility(View.INVISIBLE);
			FriendsListFragment friendslist = (FriendsListFragment)mFragments.get(1);
			List<String> hxID = friendslist.getAdapter().getMembers();
			// With no members selected, a toast is shown and selection mode ends without clearing
			// the adapter's checks.
			if (hxID != null && hxID.size() > 0) {
				// The array is final so the anonymous Runnable below can capture it.
				final String[] members = hxID.toArray(new String[hxID.size()]);
				friendslist.getAdapter().refreshCheck(false);
				mCheck = false;
				friendslist.initGroup(mCheck);

				// Group creation runs off the main thread. If it throws, the error is only printed
				// and no chat opens, while the buttons have already returned to normal.
				new Thread(new Runnable() {
					public void run() {
						try {
							EMGroup group = EMGroupManager.getInstance()
									.createPrivateGroup("临时会话群", "临时会话群",
											members, false);
							String groupId = group.getGroupId();
							Intent intent = new Intent(App.getInstance(),
									ChatActivity.class);
							intent.putExtra("chatType", 2);
							intent.putExtra("groupId", groupId);
							startActivityForResult(intent, 0);
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				T.showShort(App.getInstance().getContext(), "没有选择任何好友");
				mCheck = false;
				friendslist.initGroup(mCheck);
			}
			break;

		default:
			break;
		}
		
	}
}
