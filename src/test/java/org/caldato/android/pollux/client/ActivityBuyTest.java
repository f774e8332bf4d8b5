/*
 * Drives the buy screen against a local update server that is started once for the whole class and
 * shared with the app through ServedApplication. Each test opens the screen and waits until the
 * offers panel shows. The first test walks the two-step choice, offer and then account, and checks
 * the shop intent the screen fires. The second stops the server to get the load-failure text, then
 * restarts it so that later tests still reach it.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.ServedApplication;
import org.caldato.android.stubs.UpdateServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The offers of the stand-in server (stubs/tool/server/offers.tsv: two offers, the first with two accounts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServedApplication.class)
public class ActivityBuyTest {

	private static UpdateServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The same instance is stored in ServedApplication.server, so the app under test and
		// getBase() in the assertions point at one server.
		server = ServedApplication.server = new UpdateServer(new File(".")).start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Loading the offers happens in the background, so this waits until buyPanel becomes visible
	 * before any test reads the text or the radio buttons.
	 */
	private static ActivityBuy openBuy() throws Exception {
		final ActivityBuy buy = Robolectric.buildActivity(ActivityBuy.class).setup().get();
		AppSteps.waitFor("the offers", () -> buy.findViewById(R.id.buyPanel).getVisibility() == View.VISIBLE);
		return buy;
	}

	private static String text(ActivityBuy buy) {
		return ((TextView) buy.findViewById(R.id.buyText)).getText().toString();
	}

	/**
	 * The device id put into the prefs under fakeDeviceId comes back as i=device-A in the shop URL
	 * checked at the end.
	 */
	@Test
	public void chosenOfferAndAccountOpenTheShopPage() throws Exception {
		((PolluxApplication) RuntimeEnvironment.getApplication()).getPrefsHolder().put("fakeDeviceId", "device-A");
		ActivityBuy buy = openBuy();
		RadioGroup options = (RadioGroup) buy.findViewById(R.id.buyOptions);
		assertEquals("Choose an offer.", text(buy));
		assertEquals(2, options.getChildCount());
		assertEquals("Full database: EUR 19.99", ((RadioButton) options.getChildAt(0)).getText().toString());
		assertEquals("City pack: EUR 0.50", ((RadioButton) options.getChildAt(1)).getText().toString());
		assertTrue(((RadioButton) options.getChildAt(0)).isChecked());

		// The first Continue turns the checked first offer into its list of accounts, refilling
		// the same RadioGroup, which is why options is read again afterwards.
		buy.findViewById(R.id.commandContinue).performClick();
		assertEquals("Choose the account to buy with.", text(buy));
		assertEquals("personal", ((RadioButton) options.getChildAt(0)).getText().toString());
		((RadioButton) options.getChildAt(1)).setChecked(true);

		buy.findViewById(R.id.commandContinue).performClick();
		Intent shop = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// Traced from the choices above: the device id from the prefs gives i=device-A, the second
		// account checked on the previous step gives e=family, and the first offer gives j=full.
		assertEquals(server.getBase() + "sell?o=android&i=device-A&e=family&j=full", shop.getDataString());
		// After handing the shop page to a viewer, the buy screen closes itself.
		assertTrue(buy.isFinishing());
	}

	@Test
	public void noServerNoOffer() throws Exception {
		server.stop();
		try {
			assertEquals("The offers could not be loaded. Check the connection.", text(openBuy()));
		} finally {
			// This sits in finally so that a failed assertion still brings the server back, on its
			// old port so that getBase() keeps matching for the other tests.
			server.start(server.getPort());
		}
	}
}
