package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class ActivityStartTest {

	/** Starts the launcher activity and waits until the asset database's configuration is ready. */
	static Client startReady() throws Exception {
		final Client client = Robolectric.buildActivity(Client.class).setup().get();
		AppSteps.waitFor("configuration ready", () -> client.getConfigHolder().isReady()
				&& client.findViewById(R.id.startWait).getVisibility() == View.GONE);
		return client;
	}

	@Test
	public void launcherOpensAssetDatabaseAndAcceptGoesToBrowse() throws Exception {
		Client client = startReady();
		assertEquals(0, client.getDatabaseManager().getDatabase().getStatus());
		TextView version = (TextView) client.findViewById(R.id.aboutVersion);
		assertEquals("Version 1.0", version.getText().toString());
		assertTrue(client.findViewById(R.id.commandStartAccept).isEnabled());

		client.findViewById(R.id.commandStartAccept).performClick();
		Intent next = shadowOf(client).getNextStartedActivity();
		assertEquals(ActivityBrowse.class.getName(), next.getComponent().getClassName());
		assertTrue(client.isFinishing());
	}

	@Test
	public void configWithoutBrowseOrSearchCannotRun() throws Exception {
		Client client = startReady();
		client.getConfigHolder().getConfig().getHolder().remove("browse");
		client.getConfigHolder().getConfig().getHolder().remove("search");

		client.findViewById(R.id.commandStartAccept).performClick();
		assertFalse(client.findViewById(R.id.commandStartAccept).isEnabled());
		assertFalse(client.isFinishing());
	}
}
