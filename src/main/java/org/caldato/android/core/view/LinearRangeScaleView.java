/*
 * Draws a horizontal range slider: a rounded scale bar, a colored band for the selected range,
 * evenly spaced ticks, and two markers shaded with sweep gradients. All geometry comes from Dims,
 * a fresh snapshot built for each call from the current width and actual values, in units of pit
 * (twice the scaled density). Touch hooks work on x only: toReal maps a screen x to a clamped
 * value, and toScreen does the reverse for drawing. Each constructor enables strict mode, so
 * actualMin never passes actualMax.
 */
package org.caldato.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LinearRangeScaleView extends AbstractRangeScaleView {
	private boolean flat;

	public LinearRangeScaleView(Context context) {
		super(context);
		setStrict(true);
	}

	public LinearRangeScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStrict(true);
	}

	public LinearRangeScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStrict(true);
	}

	/**
	 * Makes later snapshots use square corners; returns this for chaining and calls no invalidate.
	 */
	public LinearRangeScaleView setFlat() {
		flat = true;
		return this;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// On first draw this also installs the touch handling.
		setupDraw();
		Dims dims = new Dims().flat(flat);
		Paints paints = new Paints(dims);

		canvas.drawRoundRect(
				new RectF(dims.scaleLeft, dims.scaleTop, dims.scaleRight, dims.scaleBottom),
				dims.radius, dims.radius,
				paints.scalePaint);
		canvas.drawRect(
				new RectF(dims.markerMinLeft, dims.scaleTop, dims.markerMaxLeft, dims.scaleBottom),
				paints.activeScalePaint);
		// Ticks run from i = 1 to count - 1, so none fall on the bar's ends.
		int drawStepCount = dims.getDrawStepCount();
		for(int i=1; i < drawStepCount; i++) {
			float rate = dims.scaleLeft + dims.scaleWidth / drawStepCount * i;
			canvas.drawLine(rate, dims.rateTop, rate, dims.rateBottom, paints.ratePaint);
		}

		// The dragged marker is drawn second so it lies on top when the markers overlap.
		switch(getDrag()) {
		case NONE:
		case SCALE:
			canvas.drawRoundRect(dims.getMarkerMin(), dims.radius, dims.radius, paints.getMarkerPaint(dims.markerMin, dims.markerCenter, false));
			canvas.drawRoundRect(dims.getMarkerMax(), dims.radius, dims.radius, paints.getMarkerPaint(dims.markerMax, dims.markerCenter, false));
			break;
		case MIN:
			canvas.drawRoundRect(dims.getMarkerMax(), dims.radius, dims.radius, paints.getMarkerPaint(dims.markerMax, dims.markerCenter, false));
			canvas.drawRoundRect(dims.getMarkerMin(), dims.radius, dims.radius, paints.getMarkerPaint(dims.markerMin, dims.markerCenter, true));
			break;
		case MAX:
			canvas.drawRoundRect(dims.getMarkerMin(), dims.radius, dims.radius, paints.getMarkerPaint(dims.markerMin, dims.markerCenter, false));
			canvas.drawRoundRect(dims.getMarkerMax(), dims.radius, dims.radius, paints.getMarkerPaint(dims.markerMax, dims.markerCenter, true));
			break;
		}
	}

	/**
	 * Layout snapshot in pit units. With scaledDensity 1, pit is 2, scaleLeft 8, and a 200 px
	 * width gives scaleWidth 184.
	 */
	private class Dims {
		float pit = getResources().getDisplayMetrics().scaledDensity * 2f;

		float radius = 3f * pit;
		float touchGap = 2f * pit;

		float markerTop = pit;
		float markerHeight = 14f * pit;
		float markerBottom = markerTop + markerHeight;
		float markerCenter = markerTop + markerHeight / 2f;

		float scaleTop = 3f * pit;
		float scaleHeight = 10f * pit;
		float scaleBottom = scaleTop + scaleHeight;
		float scaleLeft = 4f * pit;
		float scaleWidth = getWidth() - scaleLeft * 2f;
		float scaleRight = scaleLeft + scaleWidth;
		float rateTop = 5f * pit;
		float rateHeight = 6f * pit;
		float rateBottom = rateTop + rateHeight;

		/**
		 * The bar height plus equal margins (16 pit); used for both minimum width and height.
		 */
		float fullHeight = scaleBottom + scaleTop;

		float halfMarkerWidth = 3f * pit;

		/**
		 * Marker centers in screen x: with range 0..1, actual 0.25 and scaleWidth 184, this gives
		 * 8 + 46 = 54.
		 */
		float markerMin = scaleLeft + toScreen(scaleWidth, getActualMin());
		float markerMinLeft = markerMin - halfMarkerWidth;
		float markerMinRight = markerMin + halfMarkerWidth;

		float markerMax = scaleLeft + toScreen(scaleWidth, getActualMax());
		float markerMaxLeft = markerMax - halfMarkerWidth;
		float markerMaxRight = markerMax + halfMarkerWidth;

		Dims flat(boolean flat) {
			radius = flat ? 0f : radius;
			return this;
		}

		/**
		 * Hit areas extend by touchGap beyond the drawn shapes, vertically for the scale and on
		 * all sides for the markers.
		 */
		boolean isInScale(float x, float y) {
			return isIn(x, y, scaleLeft, scaleRight, scaleTop - touchGap, scaleBottom + touchGap);
		}
		boolean isInActiveScale(float x, float y) {
			return isIn(x, y, markerMin, markerMax, scaleTop - touchGap, scaleBottom + touchGap);
		}
		boolean isInMarkerMin(float x, float y) {
			return isIn(x, y, markerMinLeft - touchGap, markerMinRight + touchGap, markerTop - touchGap, markerBottom + touchGap);
		}
		boolean isInMarkerMax(float x, float y) {
			return isIn(x, y, markerMaxLeft - touchGap, markerMaxRight + touchGap, markerTop - touchGap, markerBottom + touchGap);
		}
		boolean isInScaleOrMarkers(float x, float y) {
			return isInScale(x,	y) || isInMarkerMin(x, y) || isInMarkerMax(x, y);
		}
		boolean isIn(float x, float y, float minX, float maxX, float minY, float maxY) {
			return x >= minX && x <= maxX && y >= minY && y <= maxY;
		}

		/**
		 * Halves the tick count until ticks are more than 10 px apart: stepCount 24 on 184 px
		 * gives 7.7 px, so 12 ticks at 15.3 px. If the count is 10 or less while ticks are still
		 * that dense, 10 is used.
		 */
		int getDrawStepCount() {
			int drawStepCount = getStepCount();
			while(scaleWidth / drawStepCount <= 10f) {
				if(drawStepCount <= 10) {
					drawStepCount = 10;
					break;
				}
				drawStepCount /= 2;
			}
			return drawStepCount;
		}

		RectF getMarkerMin() {
			return new RectF(markerMinLeft, markerTop, markerMinRight, markerBottom);
		}

		RectF getMarkerMax() {
			return new RectF(markerMaxLeft, markerTop, markerMaxRight, markerBottom);
		}

		/**
		 * Euclidean distance below 4 pit counts as the same spot.
		 */
		boolean isApproximatelyTheSame(float x, float y, float lastX, float lastY) {
			return Math.sqrt(Math.pow(lastX - x, 2) + Math.pow(lastY - y, 2)) < 2f * touchGap;
		}
	}

	/**
	 * Built for each draw from the current colors. The bar gradients run vertically from 0 to
	 * scaleHeight and clamp beyond it.
	 */
	private class Paints {
		Paint ratePaint = new Paint();
		Paint activeScalePaint = new Paint();
		Paint scalePaint = new Paint();
		Paint activeMarkerPaint = new Paint();
		Paint markerPaint = new Paint();

		int[] activeMarkerColors;
		int[] markerColors;

		Paints(Dims dims) {
			ratePaint.setColor(colors.rateColor);

			activeScalePaint.setDither(true);
			activeScalePaint.setAntiAlias(true);
			activeScalePaint.setShader(new LinearGradient(0, 0, 0, dims.scaleHeight, colors.activeScaleColor1, colors.activeScaleColor2, Shader.TileMode.CLAMP));

			scalePaint.setDither(true);
			scalePaint.setAntiAlias(true);
			scalePaint.setShader(new LinearGradient(0, 0, 0, dims.scaleHeight, colors.scaleColor1, colors.scaleColor2, Shader.TileMode.CLAMP));

			activeMarkerPaint.setDither(true);
			activeMarkerPaint.setAntiAlias(true);
			// Starting and ending the sweep on the same color avoids a visible seam where the
			// sweep wraps around.
			activeMarkerColors = new int[]{ colors.activeMarkerColor1, colors.activeMarkerColor2, colors.activeMarkerColor1 };

			markerPaint.setDither(true);
			markerPaint.setAntiAlias(true);
			markerColors = new int[]{ colors.markerColor1, colors.markerColor2, colors.markerColor1 };
		}

		Paint getMarkerPaint(float x, float y, boolean active) {
			if(active) {
				activeMarkerPaint.setShader(new SweepGradient(x, y, activeMarkerColors, null));
				return activeMarkerPaint;
			}
			markerPaint.setShader(new SweepGradient(x, y, markerColors, null));
			return markerPaint;
		}
	}

	/**
	 * Square minimum size; it runs during the superclass constructor, when flat is still false.
	 */
	@Override
	protected float[] getMinimumSize() {
		Dims dims = new Dims().flat(flat);
		return new float[]{dims.fullHeight, dims.fullHeight};
	}

	private float toScreen(float width, float real) {
		return width/(getMax() - getMin()) * (real - getMin());
	}

	/**
	 * Clamped to the bounds, so a touch left of the bar gives min: width 184 and screen 46 on a
	 * 0..1 range give 0.25.
	 */
	private float toReal(float width, float screen) {
		return Math.max(getMin(), Math.min(getMax(), getMin() + (getMax() - getMin()) * screen / width));
	}

	@Override
	protected float[] getCurrentPos(MotionEvent event) {
		return new float[]{event.getX(), event.getY()};
	}

	/**
	 * Sets the full bounds directly; the caller reports the change.
	 */
	@Override
	protected void setFull(float[] currentPos) {
		setActuals(getMin(), getMax());
	}

	@Override
	protected boolean isApproximatelyTheSame(float[] currentPos, float[] lastPos) {
		return new Dims().flat(flat).isApproximatelyTheSame(currentPos[0], currentPos[1], lastPos[0], lastPos[1]);
	}

	@Override
	protected boolean isInScale(float[] currentPos) {
		return new Dims().flat(flat).isInScale(currentPos[0], currentPos[1]);
	}

	@Override
	protected boolean isInScaleOrMarkers(float[] currentPos) {
		return new Dims().flat(flat).isInScaleOrMarkers(currentPos[0], currentPos[1]);
	}

	/**
	 * Returns [x, y, markerMin, markerMax]; a SCALE drag reads the markers' screen positions at
	 * drag start from indices 2 and 3.
	 */
	@Override
	protected float[] extendDropPosition(float[] lastPos) {
		Dims dims = new Dims().flat(flat);
		return new float[]{lastPos[0], lastPos[1], dims.markerMin, dims.markerMax};
	}

	/**
	 * Left of the min marker picks MIN, right of the max picks MAX, and between them the nearer
	 * one wins, with ties going to MAX. For markers at 54 and 100, a tap at 70 gives 16 against
	 * 30, so MIN.
	 */
	@Override
	protected Drag calculateDragClick(float[] currentPos) {
		Dims dims = new Dims().flat(flat);
		float min = currentPos[0] - dims.markerMin;
		float max = currentPos[0] - dims.markerMax;
		return	min < 0 ? Drag.MIN :
			max < 0 ? min < -max ? Drag.MIN : Drag.MAX :
				Drag.MAX;
	}

	/**
	 * Judged at the DOWN position. Off both markers, the result is SCALE inside the active band
	 * and NONE elsewhere. On exactly one marker, that marker is chosen. When overlapping markers
	 * are both hit, moving left picks MIN and anything else picks MAX, so either can be pulled
	 * free.
	 */
	@Override
	protected Drag calculateDrag(float[] currentPos, float[] lastPos) {
		Dims dims = new Dims().flat(flat);
		boolean inMin = dims.isInMarkerMin(lastPos[0], lastPos[1]);
		boolean inMax = dims.isInMarkerMax(lastPos[0], lastPos[1]);
		return	!inMin && !inMax ?
					dims.isInActiveScale(lastPos[0], lastPos[1]) ? Drag.SCALE : Drag.NONE :
				(inMin && inMax && !(currentPos[0] < lastPos[0])) ||
					(!inMin) ?
						Drag.MAX :
						Drag.MIN;
	}

	@Override
	protected void setDrag(Drag drag, float[] currentPos, float[] lastPos) {
		Dims dims = new Dims().flat(flat);
		// Value under the finger, clamped to the bounds.
		float curr = toReal(dims.scaleWidth, currentPos[0] - dims.scaleLeft);
		switch(drag) {
		case SCALE:
			// A positive gap means the finger moved left. It is cut so the band stops at the bar's
			// ends: markers at 54..100 moved 60 px left with scaleLeft 8 give a gap of 46 and a
			// band of 8..54.
			float gap = lastPos[0] - currentPos[0];
			if(gap < 0) {
				if(lastPos[3] - gap > dims.scaleRight)
					gap = lastPos[3] - dims.scaleRight;
			}
			else {
				if(lastPos[2] - gap < dims.scaleLeft)
					gap = lastPos[2] - dims.scaleLeft;
			}
			// Both ends are set at once, so a band moved past its old max passes the strict check.
			setActuals(toReal(dims.scaleWidth, lastPos[2] - gap - dims.scaleLeft),
					toReal(dims.scaleWidth, lastPos[3] - gap - dims.scaleLeft));
			setChanged();
			break;
		case MIN:
			// Pushes the opposite end first whenever the rounded value meets or passes it, so the
			// strict check in the following setter passes.
			if(getActualMax() <= normalizeValue(curr))
				setActualMax(curr);
			setActualMin(curr);
			setChanged();
			break;
		case MAX:
			if(getActualMin() >= normalizeValue(curr))
				setActualMin(curr);
			setActualMax(curr);
			setChanged();
			break;
		}
	}
}
