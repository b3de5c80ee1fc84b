/*
 * Launches the app as a first start, passes the guide page, checks that the main screen shows and
 * the guide flag is cleared, then checks that each bottom tab moves the pager to its page.
 */
package com.selvirel.carmayor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.selvirel.carmayor.view.GuideFragment;
import com.selvirel.carmayor.view.HomeFragment;
import com.selvirel.carmayor.view.ManifestFragment;
import com.selvirel.carmayor.view.MessageFragment;
import com.selvirel.carmayor.view.PresonFragment;
import com.selvirel.carmayor.view.order.OrderFragment;
import com.selvirel.carmayorb.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsGuideThenMainTabs() {
		startApp(true);
		waitForFragment(GuideFragment.class).getView().findViewById(R.id.btnStart).performClick();
		idleFor(100);
		assertNotNull(main());
		assertTrue(!App.getInstance().getUserService().isShowGuide());
		assertTrue(texts(main().getView()).contains("首页"));

		RadioGroup tabs = main().getView().findViewById(R.id.mainRadioGroup);
		Class<?>[] pages = { HomeFragment.class, MessageFragment.class, ManifestFragment.class, OrderFragment.class,
				PresonFragment.class };
		int[] ids = { R.id.tab_home, R.id.tab_message, R.id.tab_manifest, R.id.tab_order, R.id.tab_preson };
		ViewPager pager = main().getView().findViewById(R.id.mainViewPager);
		// Tabs are checked from last to first, so each check changes the selection; the expected
		// pager index is the tab's position i.
		for (int i = ids.length - 1; i >= 0; i--) {
			tabs.check(ids[i]);
			idleFor(100);
			assertEquals(i, pager.getCurrentItem());
			Fragment page = activity.getSupportFragmentManager().getFragments().stream().filter(pages[i]::isInstance)
					.findFirst().get();
			// The page's view must sit directly in the pager, not just belong to a fragment the
			// manager knows.
			assertTrue(page.isAdded() && page.getView().getParent() == pager);
		}
	}
}
