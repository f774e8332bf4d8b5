/*
 * Tests how LaneLayoutOriginal sizes horizontal lanes in a 1000-pixel-wide layout, using
 * LaneLayoutTest.layout. Sizes come from LinearLayout weights and margins or from minSize. A final
 * test checks how the layout scrolls to keep the actual lane in view after a resize.
 */
package org.caldato.android.core.view;

import static org.caldato.android.core.view.LaneLayoutTest.layout;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.caldato.android.pollux.AppSteps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaneLayoutOriginalTest {

	/** Horizontal lanes (the default without XML), each with the given parameters. */
	private static LaneLayoutOriginal lanes(LinearLayout.LayoutParams... params) {
		LaneLayoutOriginal lanes = new LaneLayoutOriginal(RuntimeEnvironment.getApplication());
		for (LinearLayout.LayoutParams p : params) {
			lanes.addView(new View(RuntimeEnvironment.getApplication()), p);
		}
		return lanes;
	}

	/**
	 * Width 0 and no weight, so the lane's width comes from minSize plus whatever the layout hands
	 * unweighted lanes.
	 */
	private static LaneLayoutOriginal.LayoutParams lane(int minSize, int leftMargin) {
		LaneLayoutOriginal.LayoutParams p = new LaneLayoutOriginal.LayoutParams(0, 100);
		p.minSize = minSize;
		p.leftMargin = leftMargin;
		return p;
	}

	@Test
	public void weightsAndMarginsOfLinearLayoutParamsSizeTheLanes() {
		LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, 100, 3);
		second.leftMargin = 20;
		LaneLayoutOriginal lanes = lanes(new LinearLayout.LayoutParams(0, 100, 1), second);
		layout(lanes, 100);
		// The 20 margin leaves 980, split 1:3 into 245 and 735; the second lane starts at 245 + 20
		// = 265.
		assertEquals(735, lanes.getChildAt(1).getWidth());
		assertEquals(265, lanes.getChildAt(1).getLeft());
	}

	@Test
	public void unweightedLanesShareWhatALaneAtItsMinimumLeaves() {
		LaneLayoutOriginal lanes = lanes(lane(700, 0), lane(0, 20));
		layout(lanes, 100);
		// 1000 - 700 for the first lane - 20 margin = 280.
		assertEquals(280, lanes.getChildAt(1).getWidth());
	}

	@Test
	public void aResizeScrollsToTheActualLane() {
		LaneLayoutOriginal lanes = lanes(lane(600, 0), lane(600, 0), lane(600, 0));
		lanes.setActualLaneIndex(2);
		layout(lanes, 100);
		// Three 600-wide lanes span 1800; lane 2 ends at the right edge when scrolled by 1800 -
		// 1000 = 800.
		assertEquals(800, lanes.getScrollX());
		lanes.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		lanes.layout(0, 0, 1200, 100);
		// The scroll after the resize runs from the main looper, so its tasks are run before
		// checking; at 1200 wide it is 1800 - 1200 = 600.
		AppSteps.idleFor(1000);
		assertEquals(600, lanes.getScrollX());
	}
}
