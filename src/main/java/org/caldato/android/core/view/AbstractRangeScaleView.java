/*
 * Implements a two-ended range selector: it keeps outer bounds (min, max) and a chosen sub-range
 * (actualMin, actualMax), and snaps all of them to a grid of 1/fractionPower. Subclasses supply
 * the geometry through the abstract hooks, and onTouch turns touch events into calls on those
 * hooks. onTouch is only registered once setupDraw has run, so the view handles no touches before
 * its first draw. While a touch is in progress, registered OnTouchCancellableView parents are
 * frozen. The listener hears of a change only through setChanged, and only if the values differ
 * from the last report.
 */
package org.caldato.android.core.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.caldato.android.core.ui.OnTouchCancellableView;

public abstract class AbstractRangeScaleView extends View implements View.OnTouchListener {
	protected enum Drag {
		NONE,
		MIN,
		MAX,
		SCALE
	}
	public static interface OnChangeListener {
		public void onChange(float actualMin, float actualMax);
	}

	/**
	 * Default ARGB colors; any of them can be overridden by an XML attribute whose name matches
	 * the field name.
	 */
	protected class Colors {
		int rateColor = 0x7F505050;

		int activeScaleColor1 = 0xFF00FF00;
		int activeScaleColor2 = 0xFF00AF00;

		int scaleColor1 = 0xFF9F9F9F;
		int scaleColor2 = 0xFF5F5F5F;

		int activeMarkerColor1 = 0xFF7F7FEF;
		int activeMarkerColor2 = 0xFF5F5FAF;

		int markerColor1 = 0xFFEFEFEF;
		int markerColor2 = 0xFFAFAFAF;

		/**
		 * Looks up a same-named field by reflection for each attribute. The field's current value
		 * serves as the fallback when the attribute is parsed as an unsigned int, and a resource
		 * reference replaces it with that resource's color. Attributes with no matching field
		 * throw NoSuchFieldException and are skipped.
		 */
		void setColors(AttributeSet attrs) {
			for(int i=0;i<attrs.getAttributeCount();i++)
				try {
					Field field = getClass().getDeclaredField(attrs.getAttributeName(i));
					if(field != null) {
						field.setAccessible(true);
						int color = field.getInt(this);
						color = attrs.getAttributeUnsignedIntValue(i, color);
						// -1 is the fallback meaning the attribute holds no resource reference.
						int id = attrs.getAttributeResourceValue(i, -1);
						if(id != -1)
							color = getResources().getColor(id);
						field.setInt(this, color);
					}
				}
				catch(IllegalArgumentException ex) {}
				catch(IllegalAccessException ex) {}
				catch(NoSuchFieldException ex) {}
		}
	}

	/**
	 * Views that are frozen for the length of a touch; they are filled from ancestors in setupDraw
	 * and by addOnTouchCancellableView.
	 */
	private final List<OnTouchCancellableView> smartParents = new ArrayList<OnTouchCancellableView>();
	/**
	 * Action of the last event that onTouch accepted; it tells a tap (DOWN then UP) from a drag
	 * (MOVE then UP).
	 */
	private int lastTouchAction;
	private Drag drag = Drag.NONE;
	private float[] lastPos = new float[10];
	/**
	 * Origin of the current drag, extended by extendDropPosition; after a tap it holds that tap's
	 * position for double-tap detection.
	 */
	private float[] lastDownPos = new float[10];
	/**
	 * Uptime of the last single tap; a second tap within 300 ms near the same spot selects the
	 * full range.
	 */
	private long lastUpDown;

	private float min = 0f;
	private float max = 1f;
	private float actualMin = 0f;
	private float actualMax = 1f;
	private boolean strict;
	private int stepCount = 24;

	private boolean setup;

	/**
	 * Grid factor: 100 rounds to 0.01; halfFraction doubles it to 200, which gives a 0.005 grid.
	 */
	private float fractionPower = 100f;

	/**
	 * Values passed to the listener at the last setChanged, used to suppress repeated reports.
	 */
	private float lastActualMin = 0f;
	private float lastActualMax = 1f;

	private OnChangeListener changeListener;

	protected final Colors colors = new Colors();

 	/**
 	 * setSize calls the subclass's getMinimumSize before the subclass's field initializers and
 	 * constructor body have run.
 	 */
 	public AbstractRangeScaleView(Context context) {
		super(context);
		setSize();
	}

	public AbstractRangeScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		colors.setColors(attrs);
		setSize();
	}

	public AbstractRangeScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		colors.setColors(attrs);
		setSize();
	}


	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	/**
	 * Widens the bounds outward to the grid: with fractionPower 100, min 0.123 becomes 0.12 and
	 * max 0.987 becomes 0.99. The actual values are then clamped inside the new bounds; in strict
	 * mode the other end is pushed along so actualMin never exceeds actualMax. The listener is not
	 * notified.
	 */
	public void setBounds(float min, float max) {
		if(min >= max)
			throw new IllegalArgumentException("min(" + min + ") >= max(" + max + ")");
		this.min = FloatMath.floor(fractionPower * min) / fractionPower;
		this.max = FloatMath.ceil(fractionPower * max) / fractionPower;
		if(actualMin < this.min) {
			actualMin = this.min;
			if(strict && actualMin > actualMax)
				actualMax = actualMin;
		}
		if(actualMax > this.max) {
			actualMax = this.max;
			if(strict && actualMax < actualMin)
				actualMin = actualMax;
		}
		invalidate();
	}

	/**
	 * Rounds both values to the grid before validating them, so 0.004 with min 0 and grid 0.01
	 * becomes 0.0 and passes. Setting both ends at once lets the strict check compare the new pair
	 * rather than a new value against an old one.
	 */
	public void setActuals(float actualMin, float actualMax) {
		actualMin = normalizeValue(actualMin);
		actualMax = normalizeValue(actualMax);
		if(actualMin < min)
			throw new IllegalArgumentException("actualMin(" + actualMin + ") < min(" + min + ")");
		if(actualMax > max)
			throw new IllegalArgumentException("actualMax(" + actualMax + ") > max(" + max + ")");
		if(strict && actualMin > actualMax)
			throw new IllegalArgumentException("actualMin(" + actualMin + ") >= actualMax(" + actualMax + ")");
		this.actualMin = actualMin;
		this.actualMax = actualMax;
		invalidate();
	}

	public float getActualMin() {
		return actualMin;
	}

	/**
	 * The strict check compares against the current actualMax, so moving the whole range upward
	 * requires setting the max first, or calling setActuals.
	 */
	public void setActualMin(float actualMin) {
		actualMin = normalizeValue(actualMin);
		if(strict && actualMin > actualMax)
			throw new IllegalArgumentException("actualMin(" + actualMin + ") >= actualMax(" + actualMax + ")");
		if(actualMin < min)
			throw new IllegalArgumentException("actualMin(" + actualMin + ") < min(" + min + ")");
		this.actualMin = actualMin;
		invalidate();
	}

	public float getActualMax() {
		return actualMax;
	}

	public void setActualMax(float actualMax) {
		actualMax = normalizeValue(actualMax);
		if(strict && actualMax < actualMin)
			throw new IllegalArgumentException("actualMax(" + actualMax + ") <= actualMin(" + actualMin + ")");
		if(actualMax > max)
			throw new IllegalArgumentException("actualMax(" + actualMax + ") > max(" + max + ")");
		this.actualMax = actualMax;
		invalidate();
	}

	/**
	 * Fewer than 10 steps is rejected. The value only drives the tick drawing in the subclass.
	 */
	public void setStepCount(int stepCount) {
		if(stepCount < 10)
			throw new IllegalArgumentException("stepCount(" + stepCount + ") < 10");
		this.stepCount = stepCount;
		invalidate();
	}

	public int getStepCount() {
		return stepCount;
	}

	/**
	 * Truncates, so a range of 0..1 with step 0.03 gives 33 steps; a step larger than a tenth of
	 * the range throws from setStepCount.
	 */
	public void setStep(float step) {
		setStepCount((int)((max - min) / step));
	}

	/**
	 * log10 of fractionPower, rounded: 100 gives 2, and 200 (half) gives round(2.301) = 2.
	 */
	public int getFractions() {
		return (int)Math.round(Math.log10(fractionPower));
	}

	/**
	 * Keeps the current half setting.
	 */
	public void setFractions(int fractions) {
		if(fractions > 4 || fractions < -4)
			throw new IllegalArgumentException("fractions(" + fractions + ") not between -4, 4");
		setFractions(fractions, isHalfFraction());
	}

	/**
	 * A doubled power puts log10 about 0.301 off an integer, which exceeds the .1 threshold; plain
	 * powers of ten deviate by about 0.
	 */
	public boolean isHalfFraction() {
		double fractions = Math.log10(fractionPower);
		return Math.abs(fractions - Math.round(fractions)) > .1;
	}

	public void setHalfFraction(boolean halfFraction) {
		setFractions(getFractions(), halfFraction);
	}

	/**
	 * Negative fractions give a coarse grid: -1 means fractionPower 0.1, so values snap to
	 * multiples of 10. The bounds are widened to the new grid and the actual values rounded to it,
	 * without notifying the listener.
	 */
	public void setFractions(int fractions, boolean halfFraction) {
		fractionPower = (float)Math.pow(10, fractions);
		if(halfFraction)
			fractionPower *= 2;
		min = FloatMath.floor(min * fractionPower) / fractionPower;
		max = FloatMath.ceil(max * fractionPower) / fractionPower;
		actualMin = normalizeValue(actualMin);
		actualMax = normalizeValue(actualMax);

		invalidate();
	}

	/**
	 * Picks two digits beyond the range's magnitude: a range of 50 gives floor(1.699) = 1, so 1
	 * fraction (0.1 grid); a range of 1 gives 2 fractions. The result is clamped to 0..4 and the
	 * half setting is kept.
	 */
	public void setAutoFractions() {
		setFractions(Math.min(Math.max((int)(-Math.floor(Math.log10(max - min))+2), 0), 4));
	}

	public void setOnChangeListener(OnChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void addOnTouchCancellableView(OnTouchCancellableView onTouchCancellableView) {
		if(!smartParents.contains(onTouchCancellableView))
			smartParents.add(onTouchCancellableView);
	}

	public void removeOnTouchCancellableView(OnTouchCancellableView onTouchCancellableView) {
		smartParents.remove(onTouchCancellableView);
	}

	/**
	 * Positions are float arrays whose layout the subclass chooses; getCurrentPos builds them and
	 * the other hooks read them.
	 */
	protected abstract float[] getMinimumSize();
	protected abstract float[] getCurrentPos(MotionEvent event);

	protected abstract boolean isApproximatelyTheSame(float[] currentPos, float[] lastPos);

	protected abstract boolean isInScale(float[] currentPos);
	protected abstract boolean isInScaleOrMarkers(float[] currentPos);
	protected abstract float[] extendDropPosition(float[] pos);

	protected abstract Drag calculateDrag(float[] currentPos, float[] lastPos);
	protected abstract Drag calculateDragClick(float[] currentPos);
	protected abstract void setDrag(Drag drag, float[] currentPos, float[] lastPos);

	protected abstract void setFull(float[] currentPos);

	protected void setSize() {
		float[] minSize = getMinimumSize();
		setMinimumWidth((int)minSize[0]);
		setMinimumHeight((int)minSize[1]);
	}

	protected void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * Rounds to the nearest grid value: with 100, 0.125 becomes round(12.5) = 13, giving 0.13.
	 */
	protected float normalizeValue(float value) {
		return (float)Math.round(fractionPower * value) / fractionPower;
	}

	/**
	 * The last values are updated even with no listener, so a listener added later only hears of
	 * later changes.
	 */
	protected void setChanged() {
		if(changeListener != null && (actualMin != lastActualMin || actualMax != lastActualMax))
			changeListener.onChange(actualMin, actualMax);
		lastActualMin = actualMin;
		lastActualMax = actualMax;
	}

	/**
	 * Runs once: it walks the whole ancestor chain collecting freezable parents, then installs
	 * this view as its own touch listener.
	 */
	protected void setupDraw() {
		if(!setup) {
			setup = true;
			ViewParent parent = getParent();
			while(parent != null) {
				if(parent instanceof OnTouchCancellableView)
					smartParents.add((OnTouchCancellableView)parent);
				parent = parent.getParent();
			}
			super.setOnTouchListener(this);
		}
	}

	protected Drag getDrag() {
		return drag;
	}

	/**
	 * Only events that return true update lastTouchAction and lastPos. A rejected event leaves the
	 * state as it was, so the next event is judged against the last accepted one.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float[] currentPos = getCurrentPos(event);
		boolean changed = false;
		switch(event.getAction()) {
		// A touch outside the scale and markers is rejected, and the parents stay unfrozen.
		case MotionEvent.ACTION_DOWN:
			changed = isInScaleOrMarkers(currentPos);
			if(changed)
				setFreezed(true);
			break;
		case MotionEvent.ACTION_UP:
			// UP directly after an accepted DOWN, with no accepted MOVE in between, is a tap.
			if(lastTouchAction == MotionEvent.ACTION_DOWN && isInScale(currentPos)) {
				// lastDownPos still holds the previous tap's position here, set in the single-tap
				// branch below.
				if(SystemClock.uptimeMillis() - lastUpDown < 300 && isApproximatelyTheSame(currentPos, lastDownPos)) { // full scale
					setFull(currentPos);
					setChanged();
					changed = true;
				}
				else if(isApproximatelyTheSame(currentPos, lastPos)) { // act on click
					setDrag(calculateDragClick(currentPos), currentPos, lastDownPos);
					drag = Drag.NONE;
					lastDownPos = currentPos;
					changed = true;
					lastUpDown = SystemClock.uptimeMillis();
				}
			}
			// Release after dragging applies the final position through the same setDrag path as
			// the moves.
			if(lastTouchAction == MotionEvent.ACTION_MOVE) { // act on drop
				setDrag(drag, currentPos, lastDownPos);
				drag = Drag.NONE;
				changed = true;
			}
			setFreezed(false);
			break;
		// A cancelled gesture is committed at its last position rather than rolled back, and the
		// parents are unfrozen.
		case MotionEvent.ACTION_CANCEL:
			setDrag(drag, currentPos, lastDownPos);
			drag = Drag.NONE;
			changed = true;
			setFreezed(false);
			break;
		case MotionEvent.ACTION_MOVE:
			// The first MOVE decides what is dragged from the DOWN position. If that yields NONE
			// the event is rejected, lastTouchAction stays DOWN, and the next MOVE tries again.
			if(lastTouchAction == MotionEvent.ACTION_DOWN) { // act on drag start
				drag = calculateDrag(currentPos, lastPos);
				lastDownPos = extendDropPosition(lastPos);
				changed = drag != Drag.NONE;
			}
			if(lastTouchAction == MotionEvent.ACTION_MOVE) {
				// lastDownPos keeps the drag-start data, so each move is applied relative to the
				// start and not to the previous move.
				setDrag(drag, currentPos, lastDownPos); // act on drag
				changed = true;
			}
			break;
		}
		if(changed) {
			lastTouchAction = event.getAction();
			lastPos = currentPos;
			invalidate();
		}
		return changed;
	}

	private void setFreezed(boolean freezed) {
		for(OnTouchCancellableView otcv : smartParents)
			otcv.setFreezed(freezed);
	}
}
