/*
 * Checks the search item at index 0, whose values are check rows that narrow the hits. Also checks
 * the negative mode switched on by the searchNegative preference, where repeated taps move one
 * value through selected, excluded and cleared. The preference is written to the application
 * before startSearch, so the search screen is created with it. The helpers come from
 * ActivitySearchTest.
 */
package org.caldato.android.pollux.client.si;

import static org.caldato.android.pollux.client.ActivitySearchTest.hits;
import static org.caldato.android.pollux.client.ActivitySearchTest.item;
import static org.caldato.android.pollux.client.ActivitySearchTest.startSearch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivitySearch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckingSearchItemTest {

	@Test
	public void tickingAValueNarrowsTheHits() throws Exception {
		ActivitySearch a = startSearch();
		View color = item(a, 0);
		color.findViewById(R.id.itemRow).performClick();
		ViewGroup values = (ViewGroup) color.findViewById(R.id.itemDetails);
		assertEquals(3, values.getChildCount()); // Blue, Red, Yellow
		// Child 1 is Red in the sorted list Blue, Red, Yellow.
		values.getChildAt(1).performClick();
		assertEquals("Red", ((TextView) color.findViewById(R.id.itemValues)).getText().toString());
		// Only entries 1 and 3 have Red, so ticking it leaves those two hits.
		assertArrayEquals(new int[] {1, 3}, hits(a));
	}

	@Test
	public void withNegativeSearchASecondTapExcludesTheValue() throws Exception {
		((PolluxApplication) RuntimeEnvironment.getApplication()).getPrefsHolder().put("searchNegative", true);
		ActivitySearch a = startSearch();
		View color = item(a, 0);
		color.findViewById(R.id.itemRow).performClick();
		View yellow = ((ViewGroup) color.findViewById(R.id.itemDetails)).getChildAt(2);
		yellow.performClick();
		// The first tap selects Yellow; the second turns it into an exclusion, shown as "not
		// Yellow".
		yellow.performClick();
		assertEquals("not Yellow", ((TextView) color.findViewById(R.id.itemValues)).getText().toString());
		// Excluding Yellow drops entry 3. After the third tap clears the value, all four entries
		// return with 3 last again.
		assertArrayEquals(new int[] {2, 1, 4}, hits(a));
		yellow.performClick(); // a third tap clears it
		assertEquals(View.GONE, color.findViewById(R.id.itemValues).getVisibility());
		assertArrayEquals(new int[] {2, 1, 4, 3}, hits(a));
	}
}
