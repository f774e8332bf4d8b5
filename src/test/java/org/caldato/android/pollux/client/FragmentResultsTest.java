/*
 * Tests where the browse results list places campaign banners among the hits, and how it pages a
 * long search. campaign() gives the open database a campaign before the browse activity is built,
 * so the screen sees it when it sets up. Each test waits for the list's child count and compares
 * the child tags: hit rows carry their entry id and banner rows carry null. The paging test sets a
 * 45-hit search straight through the fragment. It then scrolls the enclosing scroll view to the
 * list's bottom to load each next page.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.manager.DatabaseHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentResultsTest {

	/**
	 * Hands the open database a campaign as the app does with the answer of get/ad, before any
	 * screen sets up the configuration from it. Its mediaInfo ids name the images 3/ad0..3/ad3.
	 */
	static void campaign(String json) throws Exception {
		// The holder is taken from the application because no activity exists yet at this point.
		final DatabaseHolder holder = ((PolluxApplication) RuntimeEnvironment.getApplication()).getDatabaseHolder();
		// The campaign is set only once the database exists and the holder reports status 0.
		AppSteps.waitFor("database open", () -> holder.getDatabase() != null && holder.getStatus() == 0);
		holder.getDatabase().setCampaign(json);
	}

	@Test
	public void campaignBannersStandWhereTheCampaignPlacesThem() throws Exception {
		// banners only: before the 2nd hit and every 2 hits after it
		campaign("{\"firstBanner\":1,\"repeatBanner\":2,\"mediaInfo\":["
				+ "{\"id\":0,\"type\":\"banner\",\"orientation\":\"portrait\"},"
				+ "{\"id\":1,\"type\":\"banner\",\"orientation\":\"portrait\"}]}");
		final ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		final ViewGroup list = (ViewGroup) browse.findViewById(R.id.resultList);
		// Four hits plus two banners make the six rows awaited here.
		AppSteps.waitFor("first search listed", () -> list.getChildCount() == 6);

		Object[] tags = new Object[6];
		for (int i = 0; i < tags.length; i++)
			tags[i] = list.getChildAt(i).getTag();
		// Worked: firstBanner 1 puts a banner after the first hit (row 1). repeatBanner 2 puts the
		// next after two more hits (row 4). The hits keep their order 2, 1, 4, 3.
		assertArrayEquals(new Object[] { 2, null, 1, 4, null, 3 }, tags);
		View banner = list.getChildAt(4);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner's image is decoded, and its bitmap must be 320 px wide.
		assertEquals(320, ((BitmapDrawable) ((ImageView) banner).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aSingleBannerStandsFirstAtTheFirstBannerPosition() throws Exception {
		campaign("{\"firstBanner\":3,\"repeatBanner\":2,\"mediaInfo\":["
				+ "{\"id\":0,\"type\":\"banner\",\"orientation\":\"portrait\"}]}");
		final ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		final ViewGroup list = (ViewGroup) browse.findViewById(R.id.resultList);
		// The array below is sized from the actual count, so the assertion also rules out any
		// extra row.
		AppSteps.waitFor("first search listed", () -> list.getChildCount() >= 4);

		Object[] tags = new Object[list.getChildCount()];
		for (int i = 0; i < tags.length; i++)
			tags[i] = list.getChildAt(i).getTag();
		// firstBanner 3 places the single banner after the third hit, 4. Only hit 3 follows it,
		// fewer than the repeat of 2 would need for another banner.
		assertArrayEquals(new Object[] { 2, 1, 4, null, 3 }, tags);
	}

	@Test
	public void aCampaignWithoutRepeatPlacesOneBanner() throws Exception {
		campaign("{\"firstBanner\":2,\"mediaInfo\":["
				+ "{\"id\":0,\"type\":\"banner\",\"orientation\":\"portrait\"}]}");
		final ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		final ViewGroup list = (ViewGroup) browse.findViewById(R.id.resultList);
		// Four hits and one banner give five rows; without repeatBanner no second banner is
		// placed.
		AppSteps.waitFor("first search listed", () -> list.getChildCount() == 5);
		// firstBanner 2 puts the banner at row index 2, after two hits.
		assertNull(list.getChildAt(2).getTag());
	}

	@Test
	public void pagesAreFetchedOneByOneWhenTheListIsScrolledToItsEnd() throws Exception {
		final ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		final ViewGroup list = (ViewGroup) browse.findViewById(R.id.resultList);
		// Without a campaign the first search lists only its four hits.
		AppSteps.waitFor("first search listed", () -> list.getChildCount() == 4);

		// a search with 45 hits (the 4 entries over and over)
		int[] ids = new int[45];
		// The ids cycle 1, 2, 3, 4, so slot i holds i % 4 + 1; slot 19 gives 4 and slot 44 gives
		// 1, as asserted later.
		for (int i = 0; i < ids.length; i++)
			ids[i] = i % 4 + 1;
		FragmentResults results = browse.getFragmentResults();
		// The calls run in this order: prepareSearch, receivedSearch with the ids, and then
		// doFetch on the activity loads the first page.
		results.prepareSearch();
		results.receivedSearch(ids);
		assertEquals("Browse: 45 matches", ActivityBrowseTest.subtitle(browse));
		browse.doFetch();
		// A page holds 20 rows: 45 ids load as 20, then 40, then the last 5.
		AppSteps.waitFor("first page", () -> list.getChildCount() == 20);
		assertEquals(4, list.getChildAt(19).getTag());

		// scrolled to the end once the rows are laid out
		final ViewGroup scroll = (ViewGroup) browse.findViewById(R.id.resultScroll);
		AppSteps.idleFor(100);
		// Scrolling by the list's full height reaches its bottom, which makes the fragment fetch
		// the next page.
		scroll.scrollTo(0, list.getHeight());
		AppSteps.waitFor("second page", () -> list.getChildCount() == 40);
		AppSteps.idleFor(100);
		scroll.scrollTo(0, list.getHeight());
		AppSteps.waitFor("last page", () -> list.getChildCount() == 45);
		assertEquals(1, list.getChildAt(44).getTag());
		// Once all 45 rows are in, prepareFetch returns null: there is nothing left to fetch.
		assertNull(results.prepareFetch());
	}
}
