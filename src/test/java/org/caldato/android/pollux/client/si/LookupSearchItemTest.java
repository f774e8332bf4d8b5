/*
 * Checks the lookup search item at index 1: typed text offers matching index values, picking an
 * offer searches by it, and the field's keyboard action searches the typed text. type() opens the
 * row, enters the text, gives the looper time, and waits until the offer list shows. offered()
 * reads the offered strings from the list's adapter.
 */
package org.caldato.android.pollux.client.si;

import static org.caldato.android.pollux.client.ActivitySearchTest.hits;
import static org.caldato.android.pollux.client.ActivitySearchTest.item;
import static org.caldato.android.pollux.client.ActivitySearchTest.startSearch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivitySearch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookupSearchItemTest {

	/** Opens the city row, types text and waits for the offered values. */
	private static ListView type(ActivitySearch a, String text) throws Exception {
		View city = item(a, 1);
		city.findViewById(R.id.itemRow).performClick();
		((EditText) city.findViewById(R.id.itemText)).setText(text);
		// A short idle after setText gives the main looper time for the work that the text change
		// posts.
		AppSteps.idleFor(150);
		final ListView list = (ListView) city.findViewById(R.id.itemLookupList);
		AppSteps.waitFor("predictive values", () -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	private static String[] offered(ListView list) {
		// The offers are read through the adapter rather than the child views, so offers that have
		// no laid-out row are counted too.
		String[] values = new String[list.getAdapter().getCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (String) list.getAdapter().getItem(i);
		}
		return values;
	}

	@Test
	public void typedPrefixOffersTheIndexValues() throws Exception {
		ActivitySearch a = startSearch();
		// "ber" offers the two values that begin with it, in sorted order, although the typed text
		// is lower case.
		assertArrayEquals(new String[] {"Berlin", "Bern"}, offered(type(a, "ber")));
	}

	@Test
	public void pickingAnOfferedValueSearchesByIt() throws Exception {
		ActivitySearch a = startSearch();
		ListView list = type(a, "new");
		assertArrayEquals(new String[] {"New Delhi", "New York"}, offered(list));
		// Position 1 is New York. Picking it hides the list and searches by that value, which only
		// entry 1 matches.
		shadowOf(list).performItemClick(1);
		assertEquals(View.GONE, list.getVisibility());
		assertArrayEquals(new int[] {1}, hits(a));
	}

	@Test
	public void theKeyboardActionSearchesTheTypedText() throws Exception {
		ActivitySearch a = startSearch();
		type(a, "ber");
		EditText edit = (EditText) item(a, 1).findViewById(R.id.itemText);
		// the action key of the field's own keyboard
		edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertArrayEquals(new int[] {2, 3}, hits(a));
	}
}
