/*
 * Builds a TabHost by hand, with the tabs and tabcontent ids a TabHost needs, then checks that
 * TabsPagerAdapter accepts pages created in code with no parent view and counts both tabs.
 */
package org.caldato.android.core.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabsPagerAdapterTest {

	@Test
	public void pagesBuiltInCodeWithoutAParentAreAdded() {
		Context context = RuntimeEnvironment.getApplication();
		TabHost tabHost = new TabHost(context);
		TabWidget tabs = new TabWidget(context);
		tabs.setId(android.R.id.tabs);
		tabHost.addView(tabs);
		FrameLayout content = new FrameLayout(context);
		content.setId(android.R.id.tabcontent);
		tabHost.addView(content);

		TabsPagerAdapter adapter = new TabsPagerAdapter(tabHost, new ViewPager(context))
				.addTab("C", new View(context), new View(context)).addTab("R", "Results", new View(context));
		assertEquals(2, adapter.getCount());
	}
}
