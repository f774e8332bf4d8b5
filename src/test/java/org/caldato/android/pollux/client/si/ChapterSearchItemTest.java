/*
 * Checks the search item at index 4, whose values act as single choices. Tapping a value replaces
 * the search with that value alone and switches the tab host to the results. startSearch, item and
 * hits come from ActivitySearchTest. Clicking itemRow opens the item and fills itemDetails with
 * its values.
 */
package org.caldato.android.pollux.client.si;

import static org.caldato.android.pollux.client.ActivitySearchTest.hits;
import static org.caldato.android.pollux.client.ActivitySearchTest.item;
import static org.caldato.android.pollux.client.ActivitySearchTest.startSearch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivitySearch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChapterSearchItemTest {

	@Test
	public void tappingAValueSearchesItAloneAndShowsTheResults() throws Exception {
		ActivitySearch a = startSearch();
		View family = item(a, 4);
		family.findViewById(R.id.itemRow).performClick();
		ViewGroup values = (ViewGroup) family.findViewById(R.id.itemDetails);
		// headless rows: no check box, sorted by text
		assertEquals(4, values.getChildCount());
		// The values carry no check box because only one of them can be chosen.
		assertEquals(View.GONE, values.getChildAt(2).findViewById(R.id.itemBox).getVisibility());
		assertEquals("Liliaceae", ((TextView) values.getChildAt(2).findViewById(R.id.itemName)).getText().toString());

		values.getChildAt(0).performClick(); // Asparagaceae
		// Tab 1 is where the results appear; tapping a value switches to it at once.
		assertEquals(1, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertArrayEquals(new int[] {2}, hits(a));
		// A second value does not add to the first: the summary shows only Liliaceae and the hits
		// become entry 3 alone.
		values.getChildAt(2).performClick(); // Liliaceae replaces it
		assertEquals("Liliaceae", ((TextView) family.findViewById(R.id.itemValues)).getText().toString());
		assertArrayEquals(new int[] {3}, hits(a));
	}
}
