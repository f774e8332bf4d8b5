/*
 * Tests LaneLayout, which stacks lanes vertically by default, at a width of 1000 and a given
 * height. A lane chosen by a child's touch handler must outlast the tap. An unweighted lane gets
 * what a lane at its minimum leaves. A resize moves the actual lane into view. Its layout helper
 * is also used by LaneLayoutOriginalTest.
 */
package org.caldato.android.core.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.caldato.android.pollux.AppSteps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaneLayoutTest {

	/** Vertical lanes (the default without XML) in a 1000 x 1000 layout. */
	private static LaneLayout lanes(View... children) {
		LaneLayout lanes = new LaneLayout(RuntimeEnvironment.getApplication());
		for (View child : children) {
			lanes.addView(child);
		}
		return lanes;
	}

	/**
	 * Measures with EXACTLY specs and lays out at 1000 by height, as a parent would, so getWidth,
	 * getHeight and getTop hold real values.
	 */
	static void layout(View v, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1000, height);
	}

	@Test
	public void aLaneChosenByAChildDuringATapStays() {
		View first = new View(RuntimeEnvironment.getApplication());
		final LaneLayout lanes = lanes(first, new View(RuntimeEnvironment.getApplication()));
		layout(lanes, 1000);
		// Switches to lane 1 on ACTION_UP, during the layout's own dispatch of that tap; the
		// assertion requires the layout to keep that choice once the tap ends.
		first.setOnTouchListener((v, e) -> {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				lanes.setActualLaneIndex(1);
			}
			return true;
		});
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 100 ms apart, make a tap inside the first child.
		lanes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		lanes.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(1, lanes.getActualLaneIndex());
	}

	@Test
	public void unweightedLanesShareWhatALaneAtItsMinimumLeaves() {
		View second = new View(RuntimeEnvironment.getApplication());
		LaneLayout lanes = lanes(new View(RuntimeEnvironment.getApplication()), second);
		lanes.setMinSizeForLaneIndex(0, 700);
		layout(lanes, 1000);
		// 1000 - 700 = 300.
		assertEquals(300, second.getHeight());
	}

	@Test
	public void aResizeMovesToTheActualLane() {
		View third = new View(RuntimeEnvironment.getApplication());
		LaneLayout lanes = lanes(new View(RuntimeEnvironment.getApplication()), new View(RuntimeEnvironment.getApplication()), third);
		for (int i = 0; i < 3; i++) {
			lanes.setMinSizeForLaneIndex(i, 600);
		}
		lanes.setActualLaneIndex(2);
		// Laying out taller first and then shorter is what triggers the move to lane 2.
		layout(lanes, 1200);
		layout(lanes, 1000);
		AppSteps.idleFor(1000);
		// Here the children are moved rather than scrolled: lane 2 ending at the bottom of 1000
		// puts its top at 1000 - 600 = 400, after the looper's delayed tasks have run.
		assertEquals(400, third.getTop());
	}
}
