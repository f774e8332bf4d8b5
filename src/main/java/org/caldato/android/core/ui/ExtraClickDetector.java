package org.caldato.android.core.ui;

import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * A detector of long press or double tap
 * 
 */
public class ExtraClickDetector extends SimpleOnGestureListener implements OnTouchListener {

	private final OnExtraClickListener	l;
	private final View					v;
	private final GestureDetector		g;

	/**
	 * Listener of detected actions
	 * 
	 */
	public interface OnExtraClickListener {

		/**
		 * Reaction on long press
		 * 
		 * @param v
		 *            - the view
		 */
		void onLongPress(View v);

		/**
		 * Reaction on double tap
		 * 
		 * @param v
		 *            - the view
		 * @return consumed or not
		 */
		boolean onDoubleTap(View v);
	}

	/**
	 * Constructor
	 * 
	 * @param v
	 *            - the view
	 * @param l
	 *            - a listener
	 */
	public ExtraClickDetector(View v, OnExtraClickListener l) {
		this.v = v;
		this.l = l;
		// The detector reports to this object, so only onLongPress and onDoubleTap reach l. Other
		// gestures get the SimpleOnGestureListener defaults.
		g = new GestureDetector(v.getContext(), this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Callbacks receive the view given to the constructor, not this argument.
		return g.onTouchEvent(event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		l.onLongPress(v);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return l.onDoubleTap(v);
	}
}
