package org.caldato.android.core.ui;

/**
 * A view, which can consume onTouch events
 */
public interface OnTouchCancellableView {
	/**
	 * If true (freezed), the view will not update itself, in spite of touch events
	 * 
	 * @param freezed
	 */
	void setFreezed(boolean freezed);
}
