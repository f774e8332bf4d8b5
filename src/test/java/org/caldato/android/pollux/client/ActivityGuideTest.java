/*
 * Checks the guide screen, which hands HTML to a WebView. shownHtml builds the activity and takes
 * the WebView as the first child of the first child of the content view. It then waits until
 * Robolectric's shadow has recorded a loadDataWithBaseURL call and returns that HTML. One test
 * reaches the guide through the overflow menu. The other edits the guide bundle so that only one
 * level-specific entry should be chosen.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuideTest {

	/** Shows the guide and waits until its WebView has been handed the HTML. */
	private static String shownHtml(Intent intent) throws Exception {
		ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class, intent).setup().get();
		// This relies on the guide layout putting the WebView first inside the first child of
		// android.R.id.content.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		final ShadowWebView shadow = shadowOf(web);
		AppSteps.waitFor("guide loaded", () -> shadow.getLastLoadDataWithBaseURL() != null);
		return shadow.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void menuGuideShowsTheGuideFileOfTheDatabase() throws Exception {
		Client client = ActivityStartTest.startReady();
		Intent intent = ActivityRootTest.pick(ActivityRootTest.browse(client).get(), ActivityRoot.MENU_GUIDE);
		assertEquals(ActivityGuide.class.getName(), intent.getComponent().getClassName());

		assertTrue(shownHtml(intent).contains("<h1>Guide</h1>"));
	}

	@Test
	public void guideOfTheHighestAndroidLevelUpToTheRunningOneWins() throws Exception {
		Client client = ActivityStartTest.startReady();
		WrappedBundle guide = client.getConfigHolder().getConfig().getBundle("guide");
		// Robolectric runs at an SDK level between 21 and 99, so android21 wins over android99.
		// That entry must produce the guide heading, while android99 names a file that does not
		// exist.
		guide.setString("overall", "1/00001");
		guide.setString("android21", "g");
		guide.setString("android99", "missing");

		assertTrue(shownHtml(new Intent()).contains("<h1>Guide</h1>"));
	}
}
