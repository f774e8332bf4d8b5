/*
 * Handles touches on a TextView's text. ACTION_DOWN records the position. On ACTION_UP, a move
 * beyond the touch slop goes to Touch as scrolling; a tap is turned into a text offset by
 * getOffset and offered first to a clickable span, then to an image listener, and then to the
 * content view. Other events, and taps that nothing takes when no content view is set, go on to
 * LinkMovementMethod.
 */
package org.caldato.android.core.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * LinkMovementMethod which reports taps on links and images to listeners, with the touch point.
 * A tap that hits neither a link nor a handled image clicks the content view, if one is given.
 */
public class ExtendedLinkMovementMethod extends LinkMovementMethod {

	/**
	 * A touch position in pixels relative to view. -1 stands for the centre of the view.
	 */
	public static class TouchPoint {
		public final int x;
		public final int y;
		public final View view;

		public TouchPoint(int x, int y, View view) {
			this.x = x;
			this.y = y;
			this.view = view;
		}
	}

	public interface OnImageClickListener {
		/**
		 * @return true if the tap was handled
		 */
		boolean onImageClick(ImageSpan span, TouchPoint touch);
	}

	public interface OnLinkClickListener {
		/**
		 * @return true if the tap was handled, false to open the link as usual
		 */
		boolean onLinkClick(URLSpan link, TouchPoint touch);
	}

	private final View content;
	/**
	 * How far a finger may move between down and up and still count as a tap, in pixels.
	 */
	private final int touchSlop;
	private OnImageClickListener onImageClickListener;
	private OnLinkClickListener onLinkClickListener;
	/**
	 * Set on each ACTION_DOWN and compared on the following ACTION_UP.
	 */
	private float downX;
	private float downY;

	/**
	 * @param content view clicked on a tap outside links and images, or null
	 */
	public ExtendedLinkMovementMethod(Context context, View content) {
		this.content = content;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ExtendedLinkMovementMethod setOnImageClickListener(OnImageClickListener l) {
		onImageClickListener = l;
		return this;
	}

	public ExtendedLinkMovementMethod setOnLinkClickListener(OnLinkClickListener l) {
		onLinkClickListener = l;
		return this;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (action == MotionEvent.ACTION_UP) {
			// Example: with a slop of 16 px, a finger that lifts 20 px away from where it went
			// down scrolls the text and clicks nothing.
			if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
				// a drag, not a tap: only scroll
				Selection.removeSelection(buffer);
				return Touch.onTouchEvent(widget, buffer, event);
			}
			TouchPoint touch = new TouchPoint((int) event.getX(), (int) event.getY(), widget);
			int off = getOffset(widget, event);
			if (off >= 0) {
				ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
				if (links.length > 0) {
					Selection.removeSelection(buffer);
					// The link listener is asked only about a URLSpan. A false answer, or any
					// other kind of ClickableSpan, falls back to the span's own onClick.
					if (!(links[0] instanceof URLSpan && onLinkClickListener != null
							&& onLinkClickListener.onLinkClick((URLSpan) links[0], touch))) {
						links[0].onClick(widget);
					}
					return true;
				}
				ImageSpan[] images = buffer.getSpans(off, off, ImageSpan.class);
				// If there is no image listener, or it returns false, the tap falls through to the
				// content view.
				if (images.length > 0 && onImageClickListener != null && onImageClickListener.onImageClick(images[0], touch)) {
					return true;
				}
			}
			if (content != null) {
				Selection.removeSelection(buffer);
				content.performClick();
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	/**
	 * Text offset under the event, or -1 if it is beside the text of its line.
	 */
	private int getOffset(TextView widget, MotionEvent event) {
		Layout layout = widget.getLayout();
		if (layout == null) {
			return -1;
		}
		// Converts view coordinates to layout coordinates by removing the padding and adding the
		// current scroll.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		int line = layout.getLineForVertical(y);
		// Without this test, a tap in the empty space after a short line would map to the line's
		// last character and trigger a span there.
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return -1;
		}
		return layout.getOffsetForHorizontal(line, x);
	}
}
