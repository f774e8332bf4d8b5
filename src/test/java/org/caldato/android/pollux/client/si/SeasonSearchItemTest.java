/*
 * Checks the season search item at index 3, drawn by RoundRangeScaleView. It taps the ring at
 * clock positions to set a range of months, then uses the command that searches around today.
 * tap() computes a point on the ring from the view's size and density, then sends a down and an up
 * at the same spot and waits. draw() from ScaleSearchItemTest renders the view first so it accepts
 * touches.
 */
package org.caldato.android.pollux.client.si;

import static org.caldato.android.pollux.client.ActivitySearchTest.hits;
import static org.caldato.android.pollux.client.ActivitySearchTest.item;
import static org.caldato.android.pollux.client.ActivitySearchTest.startSearch;
import static org.caldato.android.pollux.client.si.ScaleSearchItemTest.draw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.caldato.android.core.view.RoundRangeScaleView;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivitySearch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeasonSearchItemTest {

	/** Taps the ring of the round scale at the given clock hour (3 = right, 9 = left). */
	private static void tap(RoundRangeScaleView scale, int hour) {
		float pit = scale.getResources().getDisplayMetrics().scaledDensity * 2f;
		// The ring radius is half the smaller side, but at least 16 pits, minus 8 pits. A 200 ×
		// 300 view at pit 2 gives 100 − 16 = 84.
		float radius = Math.max(Math.min(scale.getWidth(), scale.getHeight()), 32 * pit) / 2 - 8 * pit;
		// Hour 3 maps to angle 0 and each hour adds 30 degrees. Screen y grows downward, so the
		// angle runs clockwise and hour 9 gives π, the leftmost point.
		double angle = (hour - 3) * Math.PI / 6;
		float x = scale.getWidth() / 2 + radius * (float) Math.cos(angle);
		float y = scale.getHeight() / 2 + radius * (float) Math.sin(angle);
		long now = SystemClock.uptimeMillis();
		scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		AppSteps.idleFor(400); // not a double tap
	}

	@Test
	public void rangeOfMonthsSearchesTheSeasonField() throws Exception {
		ActivitySearch a = startSearch();
		View season = item(a, 3);
		season.findViewById(R.id.itemRow).performClick();
		AppSteps.idleFor(300); // the scale gets its height and is drawn
		RoundRangeScaleView scale = (RoundRangeScaleView) season.findViewById(R.id.itemScale);
		draw(scale); // the scale takes touches once drawn
		tap(scale, 3); // start moves to a quarter of the year: early April
		tap(scale, 9); // end moves to three quarters: end of September
		assertEquals("from early April to end of September",
				((TextView) season.findViewById(R.id.itemValues)).getText().toString());
		// Red Rose (May-June), Tulip Parade (March-April) and Blue Bell (always); not Rosemary
		assertArrayEquals(new int[] {2, 1, 3}, hits(a));

		// "now": the four half-months around today, which always keep Blue Bell and drop someone
		season.findViewById(R.id.commandSeasonNow).performClick();
		// The hits depend on the date the test runs, so only the first id and a count below four
		// are asserted.
		int[] now = hits(a);
		assertEquals(2, now[0]); // first by name
		assertTrue(now.length < 4);
	}
}
