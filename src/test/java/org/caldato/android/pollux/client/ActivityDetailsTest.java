/*
 * Exercises the details screen with native graphics, so that text layout and link hit-testing
 * behave as they do on a device. open starts the screen from an intent and waits until detailWait
 * is gone. linkText finds the text view that holds a labelled link, and tapLink sends it a
 * finger-like down and up. Together they let the tests follow links between entries. The tests
 * reach details from a browse hit and from an outside URI, and ignore a relative link. They also
 * check link separators, a campaign splash that delays the content, and the tablet case where
 * details are handed back to the browse lane.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.util.ViewSetuper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// real text layout, so that a tap lands on the link it aims at
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDetailsTest {

	/** Starts the details screen with this intent and waits until its content shows. */
	static ActivityDetails open(Intent intent) throws Exception {
		final ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
		AppSteps.waitFor("details shown", () -> details.findViewById(R.id.detailWait).getVisibility() == View.GONE);
		return details;
	}

	static String name(ActivityDetails details) {
		return ((TextView) details.findViewById(R.id.detailName)).getText().toString();
	}

	/** The shown text view under root whose text holds a link with this label. */
	static TextView linkText(View root, String label) {
		// Only a shown TextView whose text is Spanned counts, and a URLSpan matches only when the
		// text it covers equals the label exactly.
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText() instanceof Spanned) {
			Spanned text = (Spanned) ((TextView) root).getText();
			for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
				if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label))
					return (TextView) root;
		}
		// The search is depth-first in child order and the first match wins. When nothing matches
		// it returns null, and tapLink then fails with a NullPointerException.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = linkText(((ViewGroup) root).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the middle of the link's first character, as a finger would. */
	static void tapLink(TextView view, String label) {
		// This assumes the first occurrence of the label in the plain text is the link itself.
		int offset = view.getText().toString().indexOf(label);
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// Layout coordinates are relative to the text area, so the total left padding is added.
		// The midpoint of the edges of offset and offset+1 is the middle of the first character:
		// edges at 10 and 18 give x = 14 plus padding.
		float x = (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2 + view.getTotalPaddingLeft();
		// y is the vertical middle of the line holding that character, shifted by the top padding
		// in the same way.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		// Both events share one down time, and the up comes 50 ms after the down, forming a single
		// short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void hitOpensItsDetailsWhoseLinkOpensTheOtherEntry() throws Exception {
		// Row 1 of the browse results is Red Rose, whose details are checked below.
		ActivityBrowse browse = ActivityBrowseTest.startBrowse();
		((ViewGroup) browse.findViewById(R.id.resultList)).getChildAt(1).performClick();
		ActivityDetails details = open(shadowOf(browse).getNextStartedActivity());

		assertEquals("Red Rose", name(details));
		assertEquals("Red Rose", String.valueOf(details.getSupportActionBar().getSubtitle()));
		ViewGroup pictures = (ViewGroup) details.findViewById(R.id.detailImageContainer);
		assertEquals(2, pictures.getChildCount());
		// The first thumbnail must hold a decoded bitmap, not a placeholder drawable.
		assertTrue(((ImageView) pictures.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		tapLink(linkText(details.findViewById(R.id.detailList), "Blue Bell"), "Blue Bell");
		Intent next = shadowOf(details).getNextStartedActivity();
		// The tapped link carries the id of the other entry as an int extra.
		assertEquals(2, next.getIntExtra("id", -1));
		assertEquals("Blue Bell", name(open(next)));
	}

	@Test
	public void detailLinkFromOutsideOpensThatEntry() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("org.caldato.android.fungitron.detail://4"));
		// Intents passed to startActivity match only filters that declare DEFAULT, so it is added
		// to resolve the intent as a real launch would.
		view.addCategory(Intent.CATEGORY_DEFAULT);
		Context app = RuntimeEnvironment.getApplication();
		String target = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
		assertEquals(ActivityDetails.class.getName(), target);

		// setClassName makes the intent explicit so that Robolectric can build it, while the
		// detail URI for entry 4 stays as its data.
		assertEquals("Rosemary", name(open(view.setClassName(app, target))));
	}

	@Test
	public void tapOnARelativeLinkOpensNothing() throws Exception {
		ActivityDetails details = open(new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("id", 1));
		// With checkActivities on, starting an intent that nothing resolves throws, so the test
		// passes only if onLinkClick returns true without such a start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(new ViewSetuper(details).onLinkClick(new URLSpan("photo.html"), null));
	}

	@Test
	public void separatedLinksAfterALabelThatEndsTheText() throws Exception {
		assertEquals("See:", ActivityStartTest.startReady().getUiFactory()
				.resolveString("See:#", null, true, "detailLink;separator=,;").toString().trim());
	}

	@Test
	public void campaignSplashShowsBeforeTheDetailsUntilItsTimeout() throws Exception {
		// The campaign lists two portrait splash media with a splashTimeout of 2, and the test
		// expects that timeout to have run out after 2000 ms of idle time.
		FragmentResultsTest.campaign("{\"splashTimeout\":2,\"mediaInfo\":["
				+ "{\"id\":2,\"type\":\"splash\",\"orientation\":\"portrait\"},"
				+ "{\"id\":3,\"type\":\"splash\",\"orientation\":\"portrait\"}]}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("id", 4);
		final ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
		// This waits on the filled name rather than using open(), because the test checks
		// detailWait only after the splash time has passed.
		AppSteps.waitFor("details built", () -> details.findViewById(R.id.detailName) != null && name(details).equals("Rosemary"));
		ImageView splash = (ImageView) details.findViewById(R.id.detailAd);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(500, ((BitmapDrawable) splash.getDrawable()).getBitmap().getHeight());
		assertEquals(View.GONE, details.findViewById(R.id.detailContainer).getVisibility());

		AppSteps.idleFor(2000);
		assertEquals(View.VISIBLE, details.findViewById(R.id.detailContainer).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.detailWait).getVisibility());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void tabletHandsADetailLinkToTheListingLane() throws Exception {
		ActivityController<ActivityBrowse> listing = Robolectric.buildActivity(ActivityBrowse.class).setup();
		final ActivityBrowse browse = listing.get();
		AppSteps.waitFor("first search listed", () -> !ActivityBrowseTest.rows(browse).isEmpty());
		// The listing is paused, as it would be while the details screen sits above it.
		listing.pause();

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("org.caldato.android.fungitron.detail://4"));
		ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, view).setup().get();
		// On a wide screen the details screen finishes at once. The test then passes its result
		// code and intent to browse by hand, and browse shows the entry in its own lane.
		assertTrue(details.isFinishing());
		browse.onActivityResult(0, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		listing.resume();
		AppSteps.waitFor("details in the lane", () -> browse.findViewById(R.id.detailName) != null
				&& ((TextView) browse.findViewById(R.id.detailName)).getText().toString().equals("Rosemary"));
		assertFalse(browse.isFinishing());
	}
}
