/*
 * Runs the browse screen against the sample database. Typing filters the list and counts hits in
 * the subtitle, and the mode button switches the searched field and the sort order. A tablet
 * layout shows details beside the list, and the location menu launches Spotmarker or reports it
 * missing. The helpers read rows and subtitle from the views and wait, through AppSteps, for the
 * deferred search and background results.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ActivityBrowseTest {

	/** Accept on the start screen, then the browse screen it starts, once its first search is listed. */
	static ActivityBrowse startBrowse() throws Exception {
		// Waiting for all four names ensures the first search, over the empty field, has finished
		// before anything is typed.
		final ActivityBrowse browse = ActivityRootTest.browse(ActivityStartTest.startReady()).get();
		AppSteps.waitFor("all entries listed", () -> rows(browse).equals("Blue Bell|Red Rose|Rosemary|Tulip Parade"));
		return browse;
	}

	/** The names of the listed hits, joined with '|'. */
	static String rows(ActivityBrowse browse) {
		// Reads only the rows present as children of resultList; each must hold a resultName
		// TextView, or the cast or lookup fails.
		ViewGroup list = (ViewGroup) browse.findViewById(R.id.resultList);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// No rows give an empty string, which is how a search with no hits is matched.
			names.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.resultName)).getText());
		}
		return names.toString();
	}

	static String subtitle(ActivityBrowse browse) {
		// String.valueOf turns a null subtitle into "null" instead of throwing.
		return String.valueOf(browse.getSupportActionBar().getSubtitle());
	}

	/** Types into the browse field and lets the deferred search run. */
	static void type(final ActivityBrowse browse, String text, final String expectedRows) throws Exception {
		((EditText) browse.findViewById(R.id.browseText)).setText(text);
		// Moving the clock 500 ms runs the deferred search; its results arrive from another
		// thread, so waitFor polls until the rows match and the subtitle is no longer the bare
		// "Browse".
		AppSteps.idleFor(500);
		AppSteps.waitFor("hits of '" + text + "'", () -> rows(browse).equals(expectedRows) && !subtitle(browse).equals("Browse"));
	}

	@Test
	public void typedTextListsAndCountsItsHits() throws Exception {
		ActivityBrowse browse = startBrowse();
		// With the field empty every entry matches, which is four in the sample.
		assertEquals("Browse: 4 matches", subtitle(browse));

		// Case is ignored and the text may start a later word: "ros" finds "Red Rose" and
		// "Rosemary".
		type(browse, "ros", "Red Rose|Rosemary");
		assertEquals("Browse: 2 matches", subtitle(browse));
		ImageView thumb = (ImageView) ((ViewGroup) browse.findViewById(R.id.resultList)).getChildAt(0).findViewById(R.id.resultImage);
		// The first row's thumbnail must have been loaded as a BitmapDrawable.
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

		type(browse, "xyz", "");
		// Zero hits read "No match", not "0 matches".
		assertEquals("Browse: No match", subtitle(browse));
	}

	@Test
	public void modeButtonSearchesTheNextFieldAndClearListsAll() throws Exception {
		final ActivityBrowse browse = startBrowse();
		// "ber" finds no name, so any rows after the mode change come from the new field.
		type(browse, "ber", "");
		TextView mode = (TextView) browse.findViewById(R.id.commandSearchPrefs);
		assertEquals("Name", mode.getText().toString());

		// The click changes the field from Name to City and runs the typed text again against it.
		mode.performClick();
		assertEquals("City", mode.getText().toString());
		AppSteps.waitFor("city hits", () -> rows(browse).equals("Blue Bell|Tulip Parade"));

		// Clear empties the field, and the empty search lists every entry again.
		browse.findViewById(R.id.commandClear).performClick();
		assertEquals("", ((EditText) browse.findViewById(R.id.browseText)).getText().toString());
		// every entry, now in the order of the City mode
		AppSteps.waitFor("all by city", () -> rows(browse).equals("Blue Bell|Tulip Parade|Rosemary|Red Rose"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void tabletShowsDetailsBesideTheList() throws Exception {
		final ActivityBrowse browse = startBrowse();
		// The landscape tablet qualifier selects a layout that has a laneHolder.
		assertTrue(browse.findViewById(R.id.laneHolder) != null);

		((ViewGroup) browse.findViewById(R.id.resultList)).getChildAt(1).performClick();
		// detailName may not exist until the details fragment is added, hence the null check
		// inside the wait.
		AppSteps.waitFor("details in the lane", () -> browse.findViewById(R.id.detailName) != null
				&& ((TextView) browse.findViewById(R.id.detailName)).getText().toString().equals("Red Rose"));
		// No activity was started: the details opened in a fragment on this screen while the list
		// stayed shown.
		assertNull(shadowOf(browse).getNextStartedActivity());
		assertTrue(browse.getSupportFragmentManager().findFragmentById(R.id.fragDetails) instanceof FragmentDetails);
		assertTrue(browse.findViewById(R.id.resultList).isShown());
	}

	@Test
	public void locationMenuStartsSpotmarkerOrTellsItIsMissing() throws Exception {
		Client client = ActivityStartTest.startReady();
		// The browse bundle gets the location "spotmarker:Garden#", which the Location item turns
		// into the Spotmarker launch checked below.
		client.getConfigHolder().getConfig().getBundle("browse").setString("location", "spotmarker:Garden#");
		PackageInfo spotmarker = new PackageInfo();
		spotmarker.packageName = "info.tsumuji.spotmarker3";
		spotmarker.applicationInfo = new ApplicationInfo();
		spotmarker.applicationInfo.packageName = spotmarker.packageName;
		// Registering the package in the shadow PackageManager makes the app find Spotmarker, so
		// the Location item is shown.
		shadowOf(client.getPackageManager()).installPackage(spotmarker);
		ActivityBrowse browse = ActivityRootTest.browse(client).get();
		// The Location item sits inside the overflow item's submenu.
		assertTrue(ActivityRootTest.menu(browse).findItem(ActivityRoot.MENU_OVERFLOW).getSubMenu()
				.findItem(ActivityRoot.MENU_LOCATION).isVisible());

		shadowOf(browse).clickMenuItem(ActivityRoot.MENU_LOCATION);
		Intent spot = shadowOf(browse).getNextStartedActivity();
		assertEquals("info.tsumuji.spotmarker3.SpotMarker", spot.getComponent().getClassName());
		assertEquals("Garden", spot.getStringExtra("info.tsumuji.spotmarker3.TITLE_EXTRA"));
		// Nothing follows '#' in the configured value, and the snippet extra arrives as "-".
		assertEquals("-", spot.getStringExtra("info.tsumuji.spotmarker3.SNIPPET_EXTRA"));

		// Once the package is removed, the same item starts nothing and instead shows the notice
		// as a view in the content area.
		shadowOf(client.getPackageManager()).removePackage(spotmarker.packageName);
		shadowOf(browse).clickMenuItem(ActivityRoot.MENU_LOCATION);
		assertNull(shadowOf(browse).getNextStartedActivity());
		assertTrue(shows(browse.findViewById(android.R.id.content), "The Spotmarker app is not installed."));
	}

	/** Whether a shown TextView under root has this text (the app's own toasts are such views). */
	static boolean shows(View root, String text) {
		// Depth-first over the tree; only shown TextViews count, so a hidden view with the same
		// text is not a match.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}
}
