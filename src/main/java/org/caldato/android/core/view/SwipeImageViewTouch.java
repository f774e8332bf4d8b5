/*
 * Watches the touch events of a zoomable image view and reports one-finger swipes made while the
 * picture is at scale 1 or smaller. ACTION_DOWN decides whether a swipe starts and records the
 * start point. Each move reports the distance, and a second finger or lifting the finger ends the
 * swipe. Every event still goes on to ImageViewTouch, so zooming and panning keep working.
 */
package org.caldato.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ImageViewTouch that also reports horizontal swipes while the picture is not zoomed in, and
 * sets a bitmap with its display reset in one call.
 */
public class SwipeImageViewTouch extends ImageViewTouch {
    /**
     * Receives a swipe: its start, each move and its end. Distances are from the touch-down
     * point, positive when the finger moved left or up.
     */
    public interface OnSwipeListener {
        void start();

        void move(float distX, float distY);

        void end(float distX, float distY);
    }

    private OnSwipeListener swipeListener;
    private float startX, startY;
    /**
     * true between a start and its end; the listener never gets move or end without a start first.
     */
    private boolean swiping;

    public SwipeImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageBitmap(bitmap);
        if (reset) {
            // resetDisplay runs after the bitmap is set, so the reset applies to the new picture.
            resetDisplay();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeListener != null) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A zoomed picture pans instead of paging.
                swiping = getScale() <= 1f;
                startX = event.getX();
                startY = event.getY();
                if (swiping) {
                    swipeListener.start();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger pinches: end the swipe where it is.
                if (swiping) {
                    swiping = false;
                    swipeListener.end(0, 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping) {
                    // Example: down at x=300 and now at x=100 gives distX 200, a move to the left.
                    swipeListener.move(startX - event.getX(), startY - event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    swipeListener.end(startX - event.getX(), startY - event.getY());
                }
                break;
            default:
            }
        }
        return super.onTouchEvent(event);
    }
}
