/*
 * Tests the search screen, whose criteria and results sit on two tabs on a phone and in lanes on a
 * tablet. startSearch waits until the config is ready and the results fragment reports a size.
 * hits lets the deferred search run, switches to the results tab on a phone, waits until every row
 * is fetched, and reads each row's entry id from its tag. Rows are picked by index through item
 * and tickColor. The tests cover the initial listing, tablet lanes, clearing, a rotation, and
 * switching to browse.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.caldato.android.core.view.LaneLayout;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ActivitySearchTest {

	/** Opens the search screen and waits for its first search. */
	public static ActivitySearch startSearch() throws Exception {
		final ActivitySearch a = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		// A negative last result size is taken to mean no search has finished yet.
		AppSteps.waitFor("first search", () -> a.getConfigHolder().isReady() && results(a).getLastResultSize() >= 0);
		return a;
	}

	/** The row of the i-th search item (color, city, size, season, family). */
	public static View item(ActivitySearch a, int i) {
		return ((LinearLayout) a.findViewById(R.id.criteriaList)).getChildAt(i);
	}

	/**
	 * Lets the deferred search run, then shows the results tab and returns the ids of the listed
	 * hits, in their order.
	 */
	public static int[] hits(ActivitySearch a) throws Exception {
		// The search runs deferred after a change, so 600 ms of idle time is allowed for it to
		// start before the size is read.
		AppSteps.idleFor(600);
		final FragmentResults r = results(a);
		AppSteps.waitFor("search", () -> r.getLastResultSize() >= 0);
		// On a phone the results live on tab 1; on a tablet they are already shown in a lane.
		if (!a.isTabletView()) {
			((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		}
		final LinearLayout list = (LinearLayout) a.findViewById(R.id.resultList);
		// Rows are filled separately from the search, so this waits until the row count equals the
		// result size.
		AppSteps.waitFor("fetch", () -> list.getChildCount() == r.getLastResultSize());
		int[] ids = new int[list.getChildCount()];
		for (int i = 0; i < ids.length; i++) {
			// Each row's tag must be the Integer entry id; anything else fails the cast.
			ids[i] = (Integer) list.getChildAt(i).getTag();
		}
		return ids;
	}

	static FragmentResults results(ActivitySearch a) {
		return (FragmentResults) a.getSupportFragmentManager().findFragmentById(R.id.fragResults);
	}

	/** The indicator of tab "C" or "R" (Robolectric's TabHost keeps them out of its TabWidget). */
	private static View tab(ActivitySearch a, String tag) {
		// Two shadows are needed: the TabHost shadow gives the TabSpec, and the TabSpec shadow
		// gives its indicator view.
		return shadowOf(shadowOf((TabHost) a.findViewById(android.R.id.tabhost)).getSpecByTag(tag)).getIndicatorAsView();
	}

	private static String tabText(ActivitySearch a, String tag) {
		return ((TextView) tab(a, tag).findViewById(R.id.searchIndicatorText)).getText().toString();
	}

	/** Ticks the value row of the color item with the given index (Blue, Red, Yellow). */
	private static void tickColor(ActivitySearch a, int value) {
		View color = item(a, 0);
		// Tapping the item row opens its value list, and tapping the value at the given index
		// ticks it.
		color.findViewById(R.id.itemRow).performClick();
		((ViewGroup) color.findViewById(R.id.itemDetails)).getChildAt(value).performClick();
	}

	@Test
	public void opensWithOneRowPerItemAndListsAllEntries() throws Exception {
		ActivitySearch a = startSearch();
		assertEquals(5, ((LinearLayout) a.findViewById(R.id.criteriaList)).getChildCount());
		assertEquals("4 matches", tabText(a, "R"));
		// With no criteria all four entries are listed, in the order 2, 1, 4, 3.
		assertArrayEquals(new int[] {2, 1, 4, 3}, hits(a));

		((LinearLayout) a.findViewById(R.id.resultList)).getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityDetails.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("id", 0));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void onATabletTheLanesShowCriteriaResultsAndDetails() throws Exception {
		ActivitySearch a = startSearch();
		// On a tablet the criteria fragment sits directly in laneHolder, not in a tab.
		assertEquals(R.id.laneHolder, ((View) a.findViewById(R.id.fragCriteria).getParent()).getId());
		assertArrayEquals(new int[] {2, 1, 4, 3}, hits(a));
		tickColor(a, 1); // Red
		assertArrayEquals(new int[] {1, 3}, hits(a));

		((LinearLayout) a.findViewById(R.id.resultList)).getChildAt(1).performClick();
		// On a tablet a hit opens in lane 2 of the same screen instead of starting a details
		// activity.
		AppSteps.idleFor(200);
		assertEquals(2, ((LaneLayout) a.findViewById(R.id.laneHolder)).getActualLaneIndex());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void clearEmptiesEveryRowAndListsAllEntriesAgain() throws Exception {
		ActivitySearch a = startSearch();
		tickColor(a, 1); // Red
		View family = item(a, 4);
		family.findViewById(R.id.itemRow).performClick();
		((ViewGroup) family.findViewById(R.id.itemDetails)).getChildAt(3).performClick(); // Rosaceae, shows the results
		// Red keeps entries 1 and 3, and Rosaceae narrows that to entry 1, which the R tab shows
		// in the singular.
		assertArrayEquals(new int[] {1}, hits(a));
		assertEquals("One match", tabText(a, "R"));

		View clear = tab(a, "C").findViewById(R.id.commandSearchClear);
		clear.performClick(); // from the results tab it only goes back to the criteria
		// After the first click the criteria are back in view with the Red value still shown.
		assertEquals(0, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(View.VISIBLE, item(a, 0).findViewById(R.id.itemValues).getVisibility());
		clear.setSelected(true); // as the TabWidget marks the current tab's indicator
		clear.performClick();
		// Pressed while selected, clear empties every item's values and the search lists all
		// entries again.
		assertEquals(View.GONE, item(a, 0).findViewById(R.id.itemValues).getVisibility());
		assertEquals(View.GONE, item(a, 4).findViewById(R.id.itemValues).getVisibility());
		assertArrayEquals(new int[] {2, 1, 4, 3}, hits(a));
	}

	@Test
	public void criteriaAndResultsSurviveARotation() throws Exception {
		ActivityController<ActivitySearch> c = Robolectric.buildActivity(ActivitySearch.class).setup();
		final ActivitySearch a = c.get();
		AppSteps.waitFor("first search", () -> a.getConfigHolder().isReady() && results(a).getLastResultSize() >= 0);
		tickColor(a, 1); // Red

		// on the criteria tab: the restored rows search again
		final ActivitySearch b = c.recreate().get();
		assertEquals("Red", ((TextView) item(b, 0).findViewById(R.id.itemValues)).getText().toString());
		// The recreated screen keeps Red ticked and searches again, so it lists 1 and 3.
		assertArrayEquals(new int[] {1, 3}, hits(b));

		// on the results tab: the restored list is fetched once
		final ActivitySearch d = c.recreate().get();
		assertEquals(1, ((TabHost) d.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertArrayEquals(new int[] {1, 3}, hits(d));
	}

	@Test
	public void menuAndChildResultsSwitchBetweenBrowseAndSearch() throws Exception {
		ActivitySearch a = startSearch();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(a).clickMenuItem(ActivityRoot.MENU_BROWSE));
		assertEquals(ActivityBrowse.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// a screen above the search screen finished with 5 (its Search item): the root opens search
		ActivitySearch b = startSearch();
		hits(b);
		((LinearLayout) b.findViewById(R.id.resultList)).getChildAt(0).performClick();
		// The details started from the first hit reports result 5 back to b, which opens search
		// again and finishes itself.
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivity(), 5, null);
		assertEquals(ActivitySearch.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertTrue(b.isFinishing());
	}
}
