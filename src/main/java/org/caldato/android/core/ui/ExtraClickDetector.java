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

	private final OnExtraClickListener	listener;
	private final View					view;
	private final GestureDetector		gestureDetector;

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
	 * @param view
	 *            - the view
	 * @param listener
	 *            - a listener
	 */
	public ExtraClickDetector(View view, OnExtraClickListener listener) {
		this.view = view;
		this.listener = listener;
		// The detector reports to this object, so only onLongPress and onDoubleTap reach listener.
		// Other gestures get the SimpleOnGestureListener defaults.
		gestureDetector = new GestureDetector(view.getContext(), this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Callbacks receive the view given to the constructor, not this argument.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		listener.onLongPress(view);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return listener.onDoubleTap(view);
	}
}
