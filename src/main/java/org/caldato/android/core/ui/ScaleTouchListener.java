package org.caldato.android.core.ui;

import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A listener, which can scale a certain view by two fingers - squeezing or spreading
 * 
 */
public class ScaleTouchListener implements OnTouchListener, Runnable {

	/**
	 * Indexed by setScreenLayoutSize, so only 0 to 4 are valid. The factor is applied only on the
	 * first run and in adjustViewScale(View).
	 */
	private static final float[]	ADJUSTFACTORS	= new float[] { 1f, 0.85f, 1.1f, 1.25f, 1.5f };

	private Handler					handler;
	private View					rootView;
	private float					adjustFactor	= 1f;

	private double					startDistance	= 0;
	private double					startScaleFactor = 1;
	private int						lastPointerCount = 0;
	private int						lastReportedDistance = 0;
	private double					lastScaleFactor = 1;
	private double					newScaleFactor = 1;
	private boolean 				first = true;
	private float minScale = 0.75f;
	private float maxScale = 1.5f;

	/**
	 * Sets the minimal scale factor
	 * @param f - the factor
	 * @return this
	 */
	public ScaleTouchListener setMinScale(float f){
		minScale = f;
		return this;
	}
	/**
	 * Sets the maximal scale factor
	 * @param f - the factor
	 * @return this
	 */
	public ScaleTouchListener setMaxScale(float f){
		maxScale = f;
		return this;
	}
	/**
	 * Set the root view
	 * @param rootView - the view
	 * @return this
	 */
	public ScaleTouchListener setRootView(View rootView) {
		this.rootView = rootView;
		return this;
	}

	/**
	 * Set the handler to do the scale in the thread of operation
	 * 
	 * @param handler
	 *            - the one
	 * @return this
	 */
	public ScaleTouchListener setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}

	/**
	 * Set the current scale of the root view
	 * 
	 * @param newScaleFactor
	 *            - the scale factor
	 * @return this
	 */
	public ScaleTouchListener scaleRoot(float newScaleFactor) {
		this.newScaleFactor = newScaleFactor;
		if (handler == null) {
			handler = new Handler();
		}
		handler.post(this);
		return this;
	}

	/**
	 * Set the given size of the screen
	 * 
	 * @param screenLayoutSize
	 *            - the long one of the screen
	 * @return this
	 */
	public ScaleTouchListener setScreenLayoutSize(int screenLayoutSize) {
		adjustFactor = ADJUSTFACTORS[screenLayoutSize];
		return this;
	}

	/**
	 * @return the current scale factor
	 */
	public float getCurrentScaleFactor(){
		return (float)lastScaleFactor;
	}
	/**
	 * Accept ontouch events, so looking for two-fingers expand or shrink
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointerCount = event.getPointerCount();
		if(pointerCount > 1){
			double distance = (float)Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
			// A finger was added, so the gesture restarts from the current scale with the current
			// spacing as base.
			if(pointerCount > lastPointerCount){
				startDistance = distance;
				lastReportedDistance = 0;
				startScaleFactor = lastScaleFactor;
			}else{
				// Each 25 px of change in finger spacing is one step of 0.01 scale. For example,
				// spreading by 130 px gives 5 steps, start+0.05, clamped to [minScale, maxScale].
				// The cast truncates toward zero, so -24 px still counts as 0 steps.
				int discreteDistance = (int)((distance - startDistance)/25);
				// A rescale is posted only when the step count changes.
				if(lastReportedDistance != discreteDistance){
					lastReportedDistance = discreteDistance;
					scaleRoot(Math.min(Math.max(startScaleFactor + (discreteDistance/100.0), minScale), maxScale));
				}
			}
		}
		lastPointerCount = pointerCount;
		// Consumes only multi-finger events; single-finger touches pass through.
		return pointerCount > 1;
	}

	public void run(){
		if (rootView != null) {
			System.out.println(hashCode() + " scaleRoot (run): " + newScaleFactor + ":" + lastScaleFactor);
			// Sizes are divided by the old factor and multiplied by the new one. On the first run
			// adjustFactor is folded in, e.g. last 1, new 1.2, adjust 1.25 turns 20 px text into
			// 30 px.
			adjustViewScale(rootView, lastScaleFactor, newScaleFactor * (first ? adjustFactor : 1));
			first = false;
			// The stored factor excludes adjustFactor.
			lastScaleFactor = newScaleFactor;
		}
	}
	/**
	 * Set the current scale of the root view
	 * 
	 * @param newScaleFactor
	 *            - the scale factor
	 * @return this
	 */
	public ScaleTouchListener scaleRoot(double newScaleFactor) {
		this.newScaleFactor = newScaleFactor;
		if (handler == null) {
			handler = new Handler();
		}
		handler.post(this);
		return this;
	}

	/**
	 * Adjust the view size to the new factors
	 * 
	 * @param view
	 *            - the view
	 * @return the same view
	 */
	public View adjustViewScale(View view) {
		if (rootView != null) {
			System.out.println(hashCode() + " adjustViewScale: " + newScaleFactor + ":" + lastScaleFactor);
			// Assumes the view is still at unscaled size, so it scales from 1 straight to the
			// current combined factor.
			adjustViewScale(view, 1, adjustFactor * newScaleFactor);
		}
		return view;
	}

	/**
	 * Adjust the view size with the given factors
	 * 
	 * @param view
	 *            - the view
	 * @param previousScaleFactor
	 *            - old scale factor
	 * @param newScaleFactor
	 *            - new scale factor
	 * @return the same view
	 */
	protected View adjustViewScale(View view, double previousScaleFactor, double newScaleFactor) {
		// Groups whose class name contains "ActionBar" are skipped along with all their children.
		if (view instanceof ViewGroup && !view.getClass().getName().contains("ActionBar")) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				adjustViewScale(vg.getChildAt(i), previousScaleFactor, newScaleFactor);
			}
		} else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (tv.getTextSize() / previousScaleFactor * newScaleFactor));
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			// A tag of "no scale" keeps an ImageView from resizing.
			if (iv.getLayoutParams() != null && !("no scale".equals(iv.getTag()))) {
				// Uses the laid-out size, else a positive layout param, else the measured size. If
				// either dimension is zero, the view is left unchanged.
				int w = iv.getWidth() != 0 ? iv.getWidth() : iv.getLayoutParams().width > 0 ? iv.getLayoutParams().width : iv
						.getMeasuredWidth();
				int h = iv.getHeight() != 0 ? iv.getHeight() : iv.getLayoutParams().height > 0 ? iv.getLayoutParams().height : iv
						.getMeasuredHeight();
				if (w != 0 && h != 0) {
					iv.getLayoutParams().width = (int) (w / previousScaleFactor * newScaleFactor);
					iv.getLayoutParams().height = (int) (h / previousScaleFactor * newScaleFactor);
				}
			}
		}
		return view;
	}
}
