/*
 * Starts the app, takes the intent that the browse screen's About menu item produces, and builds
 * ActivityAbout from it. Once the version line appears, it checks the version text and the
 * database name. It also checks that only the refresh command shows.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	@Test
	public void menuAboutShowsVersionLineAndDatabaseCopyright() throws Exception {
		Client client = ActivityStartTest.startReady();
		// The intent comes from the browse screen's About item, so ActivityAbout is built with
		// what the app itself would pass.
		Intent intent = ActivityRootTest.pick(ActivityRootTest.browse(client).get(), ActivityRoot.MENU_ABOUT);
		final ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
		// The version line becomes visible after setup, so the texts are read only once it shows.
		AppSteps.waitFor("version line", () -> about.findViewById(R.id.aboutVersion).getVisibility() == View.VISIBLE);

		// the APK database reports version 0, so only the app version shows
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
		assertEquals("Sample database", ((TextView) about.findViewById(R.id.startText)).getText().toString());
		// The About screen uses the start screen's ids (startText, commandStartAccept,
		// commandStartRefresh), with accept hidden.
		assertEquals(View.GONE, about.findViewById(R.id.commandStartAccept).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.commandStartRefresh).getVisibility());
	}
}
