/*
 * Checks what the back key does on the browse listing depending on the exitMode preference. With
 * "ask" it shows a dialog whose exit button finishes the screen and, once the activity is
 * destroyed, kills the process. By default the task moves to the back, and with "exit" the screen
 * finishes.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Process;

import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ActivityListingTest {

	@Test
	public void backAsksAndExitStopsTheAppThroughStop() throws Exception {
		Client client = ActivityStartTest.startReady();
		ActivityController<ActivityBrowse> listing = ActivityRootTest.browse(client);
		// The preference is set after browse is built; it is read when back is pressed.
		client.getPrefsHolder().put("exitMode", "ask");

		listing.get().onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.commandExit).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(listing.get().isFinishing());
		// The lifecycle is run through to destroy, and the test then waits for ShadowProcess to
		// record the app killing its own pid.
		listing.pause().stop().destroy();
		AppSteps.waitFor("stop job", () -> ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backHidesByDefaultAndExitsWhenThePreferenceSaysSo() throws Exception {
		Client client = ActivityStartTest.startReady();
		ActivityBrowse browse = ActivityRootTest.browse(client).get();

		browse.onBackPressed();
		// With no exitMode set, back only moves the task to the back and the screen stays alive.
		assertTrue(shadowOf(browse).isTaskMovedToBack());
		assertFalse(browse.isFinishing());

		client.getPrefsHolder().put("exitMode", "exit");
		browse.onBackPressed();
		assertTrue(browse.isFinishing());
	}
}
