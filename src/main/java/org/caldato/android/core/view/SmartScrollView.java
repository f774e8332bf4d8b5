package org.caldato.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.caldato.android.core.ui.OnTouchCancellableView;

/**
 * ScrollView that notifies listeners about the relative scroll position and can be frozen
 */
public class SmartScrollView extends ScrollView implements OnTouchCancellableView {
    /**
     * Receive smart notifications about scroll position change
     */
    public interface OnScrollListener {

        /**
         * Scroll changed
         * @param scrollView the scroll view
         * @param relativeScrollPosition relative scroll position (from 0 at the top to 1 at the bottom)
         * @param remainingPixels pixels remaining till the end of scrolling
         */
        public void onScrollChanged(View scrollView, float relativeScrollPosition, int remainingPixels);
    }

    /**
     * While true, touches are neither handled nor intercepted. Scrolling from code is not blocked
     * here.
     */
    private boolean freezed;
    private final List<OnScrollListener> listeners = new ArrayList<OnScrollListener>();

    public SmartScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scroll range of the single child. Example: a child of 1500 px in a 500 px view gives
        // 1000; t = 250 reports 0.25 and 750 px remaining.
        int remaining = getChildAt(0).getHeight() - getHeight();
        // Content that fits reports 0 and avoids dividing by zero.
        float relativePos = remaining > 0 ? t / (float)remaining : 0;
        // The list is iterated directly, so listeners must not add or remove listeners inside the
        // callback.
        for (OnScrollListener item: listeners) {
            // A negative scroll range counts as 0
            item.onScrollChanged(SmartScrollView.this, relativePos, Math.max(remaining, 0) - t);
        }
    }

    /**
     * Adds new on scroll listener
     * @param listener listener to be added
     */
    public void addOnScrollListener(OnScrollListener listener) {
        Assert.assertNotNull(listener);
        // Removing first keeps each listener at most once. Re-adding moves it to the end of the
        // notification order.
        removeOnScrollListener(listener);
        listeners.add(listener);
    }

    /**
     * Removes on scroll listener
     * @param listener listener to be removed
     */
    public void removeOnScrollListener(OnScrollListener listener) {
        Assert.assertNotNull(listener);
        listeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !freezed && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !freezed && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setFreezed(boolean freezed) {
        this.freezed = freezed;
    }
}
