/*
 * Draws a RoundRangeScaleView with 100 steps into an offscreen bitmap through a Canvas that sums
 * every rotate(degrees) call, and expects the total to be one full turn within 0.01 degrees.
 */
package org.caldato.android.core.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundRangeScaleViewTest {

	@Test
	public void theTicksOfAStepCountThatDoesNotDivide360TurnOnceRound() {
		RoundRangeScaleView scale = new RoundRangeScaleView(RuntimeEnvironment.getApplication());
		// 360 / 100 gives 3.6 degrees per step, not a whole number, so the tolerance allows only
		// floating-point error in the sum.
		scale.setStepCount(100);
		// layout without measure is enough to give draw its 1000 x 1000 bounds.
		scale.layout(0, 0, 1000, 1000);
		final float[] turned = new float[1];
		scale.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float degrees) {
				turned[0] += degrees;
				super.rotate(degrees);
			}
		});
		assertEquals(360, turned[0], 0.01);
	}
}
