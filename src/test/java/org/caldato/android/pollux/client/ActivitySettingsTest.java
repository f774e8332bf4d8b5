/*
 * Checks end to end that choosing a language in the settings screen stores it and rebuilds the
 * browse listing in that language. The listing comes from the start and root test helpers.
 * Settings is built from the intent that the menu pick produced. The language dialog is driven by
 * clicking list rows. The settings result is then handed back to the listing by hand, and the test
 * checks that a new listing activity shows the translated subtitle.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.ListView;

import java.util.Arrays;

import org.caldato.android.core.view.StyledListPreference;
import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

	@Test
	public void languageChangeRecreatesTheListingInThatLanguage() throws Exception {
		Client client = ActivityStartTest.startReady();
		ActivityController<ActivityBrowse> listing = ActivityRootTest.browse(client);
		ActivityBrowse browse = listing.get();
		assertEquals("Browse: 4 matches", browse.getSupportActionBar().getSubtitle().toString());
		Intent intent = ActivityRootTest.pick(browse, ActivityRoot.MENU_SETTINGS);
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();

		// the language list offers the device language and enabledLanguages=en,de by name
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The entries are the labels the dialog shows, so their order fixes which row index picks
		// which language below.
		StyledListPreference language = (StyledListPreference) screen.findPreference("language");
		assertEquals(Arrays.asList("Device language", "Deutsch", "English"), Arrays.asList(language.getEntries()));
		int row = screen.getPreferenceCount() - 1; // added in code after the XML ones
		// Clicking the preference's row through the screen opens its list dialog, which the next
		// steps read; the row is passed both as position and as id.
		screen.onItemClick(settings.getListView(), null, row, row);
		AppSteps.idleFor(100);
		ListView list = (ListView) language.getDialog().findViewById(android.R.id.list);
		// Index 1 is "Deutsch" in the entries asserted above, so the stored value becomes "de".
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppSteps.idleFor(100);
		assertEquals("de", client.getPrefsHolder().get("language", ""));

		// up, as Robolectric's back skips the overridden finish()
		settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		// receiveResult hands the result code of settings to browse by hand; the listing's
		// reaction to it appears as a replaced activity in the controller.
		shadowOf(browse).receiveResult(intent, shadowOf(settings).getResultCode(), null);
		AppSteps.idleFor(100);
		// assertNotSame proves the listing object was recreated rather than updated in place; only
		// the word Browse is translated, while the match count text stays as it was.
		assertNotSame(browse, listing.get());
		assertEquals("Durchsuchen: 4 matches", listing.get().getSupportActionBar().getSubtitle().toString());
	}
}
