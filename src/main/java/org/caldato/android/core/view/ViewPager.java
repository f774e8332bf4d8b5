/*
 * A support-library pager whose touch handling can be switched off. While freezed is true,
 * onTouchEvent and onInterceptTouchEvent return false without calling the superclass, so the pager
 * neither pages nor takes gestures from its children.
 */
package org.caldato.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.caldato.android.core.ui.OnTouchCancellableView;

/**
 * Cancellable {@code ViewPager}
 */
public class ViewPager extends android.support.v4.view.ViewPager implements OnTouchCancellableView {

    private boolean freezed;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPager(Context context) {
        super(context);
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
