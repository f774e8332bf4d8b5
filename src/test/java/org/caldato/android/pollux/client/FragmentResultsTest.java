package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentResultsTest {

	@Test
	public void pagesAreFetchedOneByOneWhenTheListIsScrolledToItsEnd() throws Exception {
		final ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		final ViewGroup list = (ViewGroup) browse.findViewById(R.id.resultList);
		AppSteps.waitFor("first search listed", () -> list.getChildCount() == 4);

		// a search with 45 hits (the 4 entries over and over)
		int[] ids = new int[45];
		for (int i = 0; i < ids.length; i++)
			ids[i] = i % 4 + 1;
		FragmentResults results = browse.getFragmentResults();
		results.prepareSearch();
		results.receivedSearch(ids);
		assertEquals("Browse: 45 matches", ActivityBrowseTest.subtitle(browse));
		browse.doFetch();
		AppSteps.waitFor("first page", () -> list.getChildCount() == 20);
		assertEquals(4, list.getChildAt(19).getTag());

		// scrolled to the end once the rows are laid out
		final ViewGroup scroll = (ViewGroup) browse.findViewById(R.id.resultScroll);
		AppSteps.idleFor(100);
		scroll.scrollTo(0, list.getHeight());
		AppSteps.waitFor("second page", () -> list.getChildCount() == 40);
		AppSteps.idleFor(100);
		scroll.scrollTo(0, list.getHeight());
		AppSteps.waitFor("last page", () -> list.getChildCount() == 45);
		assertEquals(1, list.getChildAt(44).getTag());
		assertNull(results.prepareFetch());
	}
}
