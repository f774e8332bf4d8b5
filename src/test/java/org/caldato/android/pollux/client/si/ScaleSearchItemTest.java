/*
 * Checks the range search item at index 2, drawn by LinearRangeScaleView, by dragging its markers
 * with single-pointer touches. drag() maps a value on a 0..100 scale to an x position, assuming
 * the view's side margins. It then sends a down, a move to the midpoint, a move to the target and
 * an up. draw() renders a view into an off-screen bitmap, because the scale only reacts to touches
 * once it has been drawn. The season test reuses draw().
 */
package org.caldato.android.pollux.client.si;

import static org.caldato.android.pollux.client.ActivitySearchTest.hits;
import static org.caldato.android.pollux.client.ActivitySearchTest.item;
import static org.caldato.android.pollux.client.ActivitySearchTest.startSearch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.caldato.android.core.view.LinearRangeScaleView;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivitySearch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleSearchItemTest {

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and the meta state is 0; each call makes a
		// separate one-pointer event.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Drags a marker of the scale from one value to another (bounds 0..100). */
	private static void drag(LinearRangeScaleView scale, float from, float to) {
		// pit is two scaled-density units. The track starts 4 pits in from each side and touches
		// land 8 pits down. At scaledDensity 1 on a 200 px view: left is 8, width is 184, and
		// value 35 maps to 8 + 184 × 0.35 = 72.4.
		float pit = scale.getResources().getDisplayMetrics().scaledDensity * 2f;
		float left = 4 * pit;
		float width = scale.getWidth() - 2 * left;
		float y = 8 * pit;
		touch(scale, MotionEvent.ACTION_DOWN, left + width * from / 100, y);
		// The midpoint move splits the drag into two steps: first to (from + to) / 2, then to the
		// target.
		touch(scale, MotionEvent.ACTION_MOVE, left + width * (from + to) / 200, y);
		touch(scale, MotionEvent.ACTION_MOVE, left + width * to / 100, y);
		touch(scale, MotionEvent.ACTION_UP, left + width * to / 100, y);
	}

	/** Robolectric lays views out but does not draw them. */
	static void draw(View v) {
		// The view must be laid out first, because Bitmap.createBitmap throws on a width or height
		// of zero.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void movingTheRangeSearchesOverlappingSizes() throws Exception {
		ActivitySearch a = startSearch();
		View size = item(a, 2);
		size.findViewById(R.id.itemRow).performClick();
		AppSteps.idleFor(200); // layout and draw of the opened row
		LinearRangeScaleView scale = (LinearRangeScaleView) size.findViewById(R.id.itemScale);
		draw(scale); // the scale takes touches once drawn
		// The first drag moves the lower marker from 0 to 35 and the second the upper marker from
		// 100 to 55, giving the range 35 - 55.
		drag(scale, 0, 35);
		drag(scale, 100, 55);
		assertEquals("35 - 55", ((TextView) size.findViewById(R.id.itemValues)).getText().toString());
		// sizes 40-80 and 20-50 overlap 35..55; 10-30 and 60-100 do not
		assertArrayEquals(new int[] {2, 3}, hits(a));
	}

	@Test
	public void theRangeMovesFurtherThanItsWidthInOneStep() throws Exception {
		ActivitySearch a = startSearch();
		View size = item(a, 2);
		size.findViewById(R.id.itemRow).performClick();
		AppSteps.idleFor(200);
		LinearRangeScaleView scale = (LinearRangeScaleView) size.findViewById(R.id.itemScale);
		draw(scale);
		scale.setActuals(35, 55);
		// The band 35..55 is grabbed at its middle, 45. The midpoint move lands at 65 and the
		// final one at 85, offsets of 20 and 40. The band ends at 75..95, moving in one step
		// further than its own width of 20.
		drag(scale, 45, 85); // the band, 20 wide, moves 20 and then 40 to the right
		assertEquals("75 - 95", ((TextView) size.findViewById(R.id.itemValues)).getText().toString());
	}
}
