/*
 * Tests the full-screen picture viewer. openFromDetails gets there the way a user would, from a
 * thumbnail on the details screen, and keeps the client and the two expected bitmaps of entry 1 in
 * fields. shown() later compares the screen against those bitmaps. The viewer's own runnables
 * repost themselves with no delay, so every wait goes through runUntil, which steps the main
 * looper one task at a time while moving the clock forward. The tests cover the prev and next
 * icons and their visibility, swipe paging, the pc extra, and a picture that cannot be loaded.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.caldato.android.core.view.SwipeImageViewTouch;
import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ActivityImageTest {

	/**
	 * Set by openFromDetails; shown() reads pictures, so it can only be used after openFromDetails
	 * has run.
	 */
	private Client client;
	private Bitmap[] pictures;

	/** Opens entry 1 (two pictures) in the details and taps the thumbnail of the given picture. */
	private ActivityImage openFromDetails(int picture) throws Exception {
		// Both pictures of entry 1 are decoded straight from the database. Asserting that they
		// differ is what lets sameAs in shown() tell which one is on screen.
		client = ActivityStartTest.startReady();
		pictures = new Bitmap[] {client.getDatabaseHolder().getDatabase().fetchBitmap(1, 0, true),
				client.getDatabaseHolder().getDatabase().fetchBitmap(1, 1, true)};
		assertFalse(pictures[0].sameAs(pictures[1]));
		Intent show = new Intent().putExtra("id", 1).putExtra("name", "Red Rose");
		final ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, show).setup().get();
		AppSteps.waitFor("thumbnails", () -> ((ViewGroup) details.findViewById(R.id.detailImageContainer)).getChildCount() == 2);
		((ViewGroup) details.findViewById(R.id.detailImageContainer)).getChildAt(picture).performClick();
		Intent view = shadowOf(details).getNextStartedActivity();
		// The data URI ends with the index of the tapped thumbnail.
		assertEquals("org.caldato.android.fungitron.image://1:2/" + picture, view.getDataString());
		// The URI is resolved through the manifest, as the system would do, before the viewer is
		// built from it.
		assertEquals(ActivityImage.class.getName(),
				details.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ActivityImage image = start(view);
		shown(image, picture);
		return image;
	}

	/** visible() idles the looper, so it comes before onResume starts the sliding (see runUntil). */
	private static ActivityImage start(Intent view) {
		return Robolectric.buildActivity(ActivityImage.class, view).create().start().postCreate(null).visible().resume().get();
	}

	/**
	 * Runs the main looper one task at a time, the clock moving 1 ms per step as it does on a device:
	 * ActivityImage's gotoFirst and Padder post themselves again with no delay until the view is laid
	 * out or 100 ms have passed, so Robolectric's idle(), which holds the clock still, would never end.
	 */
	private static void runUntil(String what, Callable<Boolean> condition) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The limit uses real wall time, because the simulated clock is moved forward by this loop
		// itself.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			// When the main looper has nothing queued, a short real sleep lets work on other
			// threads post its results before the condition is polled again.
			if (main.isIdle()) {
				Thread.sleep(2);
			} else {
				main.runOneTask();
			}
		}
	}

	/** Waits until the viewer has slid in the given picture of entry 1 and settled. */
	private void shown(final ActivityImage image, int picture) throws Exception {
		final SwipeImageViewTouch ivt = (SwipeImageViewTouch) image.findViewById(R.id.detailImageBig);
		final Bitmap expected = pictures[picture];
		// The picture counts as settled only when the drawable holds the expected bitmap, the
		// subtitle (the please-wait text) is cleared, and the slide padding is back to 0.
		runUntil("picture " + picture, () -> ivt.getDrawable() instanceof FastBitmapDrawable
				&& ((FastBitmapDrawable) ivt.getDrawable()).getBitmap().sameAs(expected)
				&& image.getSupportActionBar().getSubtitle() == null && ivt.getPaddingLeft() == 0);
	}

	private static void assertButton(ImageView button, int visibility, int icon) {
		assertEquals(visibility, button.getVisibility());
		// getCreatedFromResId shows which icon resource the button's drawable came from, which
		// distinguishes the _e and _d variants.
		assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void thumbnailOpensPictureAndNextPagesToTheLast() throws Exception {
		ActivityImage image = openFromDetails(0);
		ImageView prev = (ImageView) image.findViewById(R.id.commandPrev);
		ImageView next = (ImageView) image.findViewById(R.id.commandNext);
		assertButton(prev, View.GONE, R.drawable.ic_btn_prev_e);
		assertButton(next, View.VISIBLE, R.drawable.ic_btn_next_e);

		next.performClick();
		// While the second picture slides in, prev already shows but with the _d icon. After
		// shown() it turns to _e, and next hides because the last picture is reached.
		assertButton(prev, View.VISIBLE, R.drawable.ic_btn_prev_d);
		shown(image, 1);
		assertButton(prev, View.VISIBLE, R.drawable.ic_btn_prev_e);
		assertButton(next, View.GONE, R.drawable.ic_btn_next_e);
	}

	@Test
	public void swipeLeftPastHalfTheWidthPagesForward() throws Exception {
		ActivityImage image = openFromDetails(0);
		SwipeImageViewTouch ivt = (SwipeImageViewTouch) image.findViewById(R.id.detailImageBig);
		// Starting 10 px from the right edge: with a width of 480, x is 470, the first move goes
		// to 310, and the padding follows the finger to -160.
		float x = ivt.getWidth() - 10;
		long down = SystemClock.uptimeMillis();
		ivt.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 100, 0));
		ivt.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x - ivt.getWidth() / 3, 100, 0));
		assertEquals(-ivt.getWidth() / 3, ivt.getPaddingLeft());
		// The second move passes two thirds of the width, beyond half, so the viewer pages forward
		// and shows pleaseWait until the next picture loads.
		ivt.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x - ivt.getWidth() * 2 / 3, 100, 0));
		assertEquals(image.getText(R.string.pleaseWait), image.getSupportActionBar().getSubtitle());
		shown(image, 1);
	}

	@Test
	public void pictureCountExtraEndsPagingAtTheLastPicture() throws Exception {
		ActivityStartTest.startReady();
		// No URI here: the entry comes from the id extra and the paging limit from pc.
		final ActivityImage image = start(new Intent().putExtra("id", 1).putExtra("pc", 2));
		final ImageView prev = (ImageView) image.findViewById(R.id.commandPrev);
		final ImageView next = (ImageView) image.findViewById(R.id.commandNext);
		runUntil("first picture", () -> shadowOf(next.getDrawable()).getCreatedFromResId() == R.drawable.ic_btn_next_e);
		next.performClick();
		runUntil("second picture", () -> prev.getVisibility() == View.VISIBLE
				&& shadowOf(prev.getDrawable()).getCreatedFromResId() == R.drawable.ic_btn_prev_e);
		assertEquals(View.GONE, next.getVisibility());
	}

	@Test
	public void pictureThatCannotLoadShowsTooBig() throws Exception {
		ActivityStartTest.startReady();
		// Entry 1 has only pictures 0 and 1, so asking for index 2 leads to the too-big subtitle,
		// with next hidden.
		final ActivityImage image = start(new Intent(Intent.ACTION_VIEW, Uri.parse("org.caldato.android.fungitron.image://1:3/2")));
		final ImageView prev = (ImageView) image.findViewById(R.id.commandPrev);
		runUntil("controls", () -> prev.getVisibility() == View.VISIBLE
				&& shadowOf(prev.getDrawable()).getCreatedFromResId() == R.drawable.ic_btn_prev_e);
		assertEquals(image.getText(R.string.pictureTooBig), image.getSupportActionBar().getSubtitle());
		assertEquals(View.GONE, image.findViewById(R.id.commandNext).getVisibility());
	}
}
