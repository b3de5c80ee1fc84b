/*
 * Hosts every screen as a fragment in R.id.container, starting with WelcomeFragment on a fresh
 * launch, and passes two chat SDK callbacks on to the UI. The message listener hands each new
 * message to App's notification method together with mForeground, which onResume and onPause keep
 * in step with visibility. The contact listener raises MainFragment.mNotice on the UI thread and
 * asks the fragment tagged "Tag_MainFragment" to refresh. Back presses go first to the fragment
 * last registered through setTopBackFragment. Both listeners are added in onCreate and removed in
 * onDestroy, so each activity instance registers them once.
 */
package com.selvirel.carmayor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.selvirel.carmayor.view.MainFragment;
import com.selvirel.carmayor.view.WelcomeFragment;
import com.selvirel.carmayorb.R;

/**
 * 主界面Activity：所有界面都是R.id.container中的Fragment
 */
public class MainActivity extends FragmentActivity implements SaveTopBackFragment {

	private BackFragment mBackFragment;
	/**
	 * True only between onResume and onPause; it goes along with every new message so the
	 * notification call can tell whether this activity is visible.
	 */
	private boolean mForeground;

	/**
	 * 新消息：通知栏提示
	 */
	private EMChatManager.EMMessageListener mMessageListener = new EMChatManager.EMMessageListener() {
		@Override
		public void onNewMessage(EMMessage message) {
			App.getInstance().sendNotification(message, mForeground, true);
		}
	};

	/**
	 * 好友申请：增加未读数并通知消息页
	 */
	private EMContactManager.EMContactListener mContactListener = new EMContactManager.EMContactListener() {
		@Override
		public void onContactInvited(String username, String reason) {
			// The counter change and the fragment lookup are posted to the UI thread before they
			// touch fragment state.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainFragment.mNotice++;
					MainFragment main = (MainFragment) getSupportFragmentManager().findFragmentByTag("Tag_MainFragment");
					// The main fragment may not be added yet, for example while the welcome or
					// guide screen shows; the counter still grows and is read by a later
					// refreshNotice.
					if (main != null) {
						main.refreshNotice();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().setContext(this);
		setContentView(R.layout.activity_main);
		EMChatManager.getInstance().addMessageListener(mMessageListener);
		EMContactManager.getInstance().addContactListener(mContactListener);
		// On a restore the fragment manager re-adds the previous fragments itself, so adding
		// WelcomeFragment again would stack a duplicate over them.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new WelcomeFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mForeground = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so a message that arrives while pausing is already treated
		// as background.
		mForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EMChatManager.getInstance().removeMessageListener(mMessageListener);
		EMContactManager.getInstance().removeContactListener(mContactListener);
		super.onDestroy();
	}

	@Override
	public void setTopBackFragment(BackFragment fragment) {
		mBackFragment = fragment;
	}

	@Override
	public void onBackPressed() {
		// The top back fragment returns true when it handled the press; with none registered, or
		// when it returns false, the activity's default back behaviour runs.
		if (mBackFragment == null || !mBackFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
