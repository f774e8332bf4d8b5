/*
 * Lays out the non-gone children (lanes) itself, one after another along the orientation, and
 * scrolls so that the actual lane shows in full with clipped parts of its neighbours, animating
 * each change of scroll. onLayout runs Calculator.calculatePhysical, which sizes and places the
 * lanes, and then calculateLogical, which derives the target scroll offset from the laid-out
 * sizes. A lane change only reruns calculateLogical. setAbsOffset then stores the target and the
 * start time, and the posted Runnable moves the scroll towards the target step by step. drawChild
 * and dispatchTouchEvent reuse the _offset and _contentOffset values stored in each child's
 * LayoutParams to place drawing and touches, and touch up events can switch lanes by swiping or
 * tapping.
 */
package org.caldato.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.caldato.android.core.ui.DimensionConverter;

/**
 * LaneLayout - original version
 *
 * <p>
 * LaneLayout is a variation of LinearLayout. It lays out its visible children (lanes) one after another, but scrolls
 * so that the actual lane is displayed, and the transition from one lane to the next is animated.
 * </p><p>
 * Lanes that are only partly visible are clipped and get a gradient at their clipped edges. The kind of clipping is
 * chosen per child by {@link LayoutParams#clip}.
 * </p><p>
 * Margins and children that are gone are supported, too.
 * </p><p>
 * LaneLayout also offers a simple gesture control - see {@link #dispatchTouchEvent(MotionEvent)}.
 * </p>
 */
public class LaneLayoutOriginal extends LinearLayout {

    /**
     * Called by triggerLaneChange whenever the actual lane object changes; when setActualLane
     * finds no matching child, the index is -1 and the lane is null.
     */
    public interface OnActualLaneChangedListener {
        void onActualLaneChanged(int actualLaneIndex, View actualLane);
    }


    /**
     * Boolean.getBoolean reads a Java system property, so logging only happens when
     * LaneLayoutDebug is set to "true", ignoring case; the same flag gates every Log.d call in
     * this class.
     */
    private final boolean debug = Boolean.getBoolean("LaneLayoutDebug");
    /**
     * Posts the animation steps.
     */
    private final Handler handler = new Handler();
    /**
     * A {@code Runnable} helps us move step by step to the target offset.
     */
    private final Runnable invalidate = new Runnable() {
        @Override
        public void run() {
            // Uses the same clock as lastLayoutTime, which setAbsOffset stamps as the animation
            // start.
            long now = SystemClock.elapsedRealtime();

            boolean nextIteration = false;
            // When the target is already reached, no step is computed and only the scroll below is
            // re-applied.
            if (targetAbsOffset != actualAbsOffset) { //halt when lane is final
                float percentage = 1; // move on at once
                if (animationDuration > 0) {
                    // Fraction of the animation time elapsed since setAbsOffset, capped at 1; e.g.
                    // duration 500 ms, 250 ms elapsed gives 0.5, so with prev 0 and target 400 the
                    // offset becomes 200.
                    percentage = Math.min(1, ((float) (now - lastLayoutTime)) / animationDuration); // move on in cycles
                }

                if (debug) {
                    Log.d("LaneLayout", "invalidate:run:" + percentage);
                }

                if (percentage < 1) {
                    // could call this again
                    actualAbsOffset = prevAbsOffset + Math.round((targetAbsOffset - prevAbsOffset) * percentage);
                } else {
                    // is last call
                    actualAbsOffset = targetAbsOffset;
                }
                // Rounding can land exactly on the target before the time is up, which also ends
                // the loop.
                if (targetAbsOffset != actualAbsOffset) {
                    nextIteration = true;
                } else {
                    // Makes the reached position the start point of the next animation.
                    prevAbsOffset = actualAbsOffset;
                }
            }

            // Applied on every run, including when no step was needed, so the first post after a
            // layout also applies the offset.
            setScroll(actualAbsOffset);

            if (nextIteration) {
                // Short animations (under 200 ms) repost without delay; longer ones step every
                // duration/20 ms but at least every 100 ms, e.g. 1000 ms gives 100 ms steps and
                // 4000 ms gives 200 ms steps.
                handler.postDelayed(invalidate, animationDuration < 200 ? 0 : Math.max(100, animationDuration / 20));
            }
        }
    };

    /**
     * This {@link android.widget.LinearLayout.LayoutParams} extends the generic ones by customized positioning flags.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        /**
         * Each constant decides which part of a partly visible lane is shown and which edge gets
         * the gradient, together with _before (whether the lane lies before the actual lane); see
         * correctOffsetToClip and the isDisplayClip methods.
         */
        public static final int CLIP_NATURAL = 0;
        public static final int CLIP_INVERSE = 1;
        public static final int CLIP_CENTER = 2;
        public static final int CLIP_ALWAYS_START = 3;
        public static final int CLIP_ALWAYS_END = 4;

        private final boolean debug = Boolean.getBoolean("LaneLayoutDebug");
        /**
         * Set by Calculator.setupLayoutParams for the neighbours of the actual lane; the actual
         * lane itself keeps whatever value it had before.
         */
        boolean _before = false;
        /**
         * Start of this lane's slot along the orientation, in layout coordinates, written by
         * Calculator.setLayouts and read by getViewIndexAt.
         */
        int _offset = 0;
        /**
         * Shift chosen by the last correctOffsetToClip call; it is zero for fully visible lanes,
         * and dispatchTouchEvent adds it to touches so they reach the part of the content that is
         * drawn.
         */
        int _contentOffset = 0;
        /**
         * Defaults to CLIP_NATURAL (0) when no XML value matches.
         */
        @ViewDebug.ExportedProperty(category = "layout", mapping = {
                @ViewDebug.IntToString(from = CLIP_NATURAL, to = "CLIP_NATURAL"),
                @ViewDebug.IntToString(from = CLIP_INVERSE, to = "CLIP_INVERSE"),
                @ViewDebug.IntToString(from = CLIP_CENTER, to = "CLIP_CENTER"),
                @ViewDebug.IntToString(from = CLIP_ALWAYS_START, to = "CLIP_ALWAYS_START"),
                @ViewDebug.IntToString(from = CLIP_ALWAYS_END, to = "CLIP_ALWAYS_END"),
        })
        public int clip;

        /**
         * Pixel size that Calculator tries to give the lane; it can be lowered in place when it
         * exceeds the room left beside the neighbours' gradient strips.
         */
        @ViewDebug.ExportedProperty(category = "measurement")
        public int minSize;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, float weight) {
            super(width, height, weight);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            // Read without a namespace, so the plain attribute name is matched; an unknown or
            // missing value leaves clip at CLIP_NATURAL.
            String clipValue = attrs.getAttributeValue(null, "layout_clip");
            if ("natural".equals(clipValue)) {
                clip = CLIP_NATURAL;
            } else if ("inverse".equals(clipValue)) {
                clip = CLIP_INVERSE;
            } else if ("center".equals(clipValue)) {
                clip = CLIP_CENTER;
            } else if ("alwaysStart".equals(clipValue)) {
                clip = CLIP_ALWAYS_START;
            } else if ("alwaysEnd".equals(clipValue)) {
                clip = CLIP_ALWAYS_END;
            }

            int _min = DimensionConverter.stringToDimensionPixelSize(attrs.getAttributeValue(null, "minSize"), c.getResources().getDisplayMetrics(), -1);
            int minId = attrs.getAttributeResourceValue(null, "minSize", -1);
            // A dimension resource reference wins over the literal string value parsed by
            // DimensionConverter.
            minSize = minId != -1 ? c.getResources().getDimensionPixelSize(minId) : _min;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(android.widget.LinearLayout.LayoutParams source) {
            super(source);
            // Copies weight and gravity explicitly after the super constructor.
            weight = source.weight;
            gravity = source.gravity;
        }

        private boolean isDisplayClipEnd() {
            // True when the end of the content stays visible, so the start side (left or top) gets
            // the gradient: always for ALWAYS_END, for NATURAL lanes before the actual lane, and
            // for INVERSE lanes after it.
            return (clip == CLIP_ALWAYS_END) || (clip == CLIP_INVERSE && !_before) || (clip == CLIP_NATURAL && _before);
        }

        private boolean isDisplayClipCenter() {
            return (clip == CLIP_CENTER);
        }

        /**
         * True when the start of the content stays visible, so the end side (right or bottom) gets
         * the gradient; this is the mirror of isDisplayClipEnd.
         */
        private boolean isDisplayClipStart() {
            return (clip == CLIP_ALWAYS_START) || (clip == CLIP_INVERSE && _before) || (clip == CLIP_NATURAL && !_before);
        }

        int getMarginSize(boolean horizontal) {
            // Sum of both margins along the given axis; Calculator adds this to each lane's size.
            return horizontal ? leftMargin + rightMargin : topMargin + bottomMargin;
        }

        boolean getDisplayBounds(Rect laneBounds, Rect canvasBounds) {
            // Mutates both rects: the canvas bounds shrink by the margins, and the lane bounds are
            // cut to the visible part or zeroed, which drawChild treats as nothing to draw. For
            // example, a lane spanning 0..300 against canvas bounds 0..200 becomes 0..200 and the
            // method returns false.
            boolean finalBounds = false;

            canvasBounds.left += leftMargin;
            canvasBounds.top += topMargin;
            canvasBounds.right -= rightMargin;
            canvasBounds.bottom -= bottomMargin;

            // Returns true only when the whole lane lies inside; laneBounds is then left
            // unchanged.
            if (canvasBounds.contains(laneBounds)) { // fully visible (without margins)
                finalBounds = true;
            } else if (!laneBounds.intersect(canvasBounds)) {
                laneBounds.left = laneBounds.top = laneBounds.right = laneBounds.bottom = 0;
            }

            return finalBounds;
        }

        /*
         * getXxxxGradient(...) return true if a gradient shader was set on the paint p.
         */
        boolean getLeftGradient(Paint p, int gradientSize, int left, int right) {
            // Fades from transparent on the inner side to the paint's colour at the clipped edge.
            // The length is capped at the visible extent and halved for CLIP_CENTER, which also
            // draws the opposite edge; e.g. size 40 over 60 px centred gives min(60,40)/2 = 20 px.
            // The other three methods follow the same pattern.
            boolean result = false;
            if (isDisplayClipEnd() || isDisplayClipCenter()) {
                gradientSize = Math.min(right - left, gradientSize) / (isDisplayClipCenter() ? 2 : 1);
                p.setShader(new LinearGradient(left + gradientSize, 0, left, 0, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
                result = true;
            }
            return result;
        }

        boolean getRightGradient(Paint p, int gradientSize, int left, int right) {
            boolean result = false;
            if (isDisplayClipStart() || isDisplayClipCenter()) {
                gradientSize = Math.min(right - left, gradientSize) / (isDisplayClipCenter() ? 2 : 1);
                p.setShader(new LinearGradient(right - gradientSize, 0, right, 0, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
                result = true;
            }
            return result;
        }

        boolean getTopGradient(Paint p, int gradientSize, int top, int bottom) {
            boolean result = false;
            if (isDisplayClipEnd() || isDisplayClipCenter()) {
                gradientSize = Math.min(bottom - top, gradientSize) / (isDisplayClipCenter() ? 2 : 1);
                p.setShader(new LinearGradient(0, top + gradientSize, 0, top, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
                result = true;
            }
            return result;
        }

        boolean getBottomGradient(Paint p, int gradientSize, int top, int bottom) {
            boolean result = false;
            if (isDisplayClipStart() || isDisplayClipCenter()) {
                gradientSize = Math.min(bottom - top, gradientSize) / (isDisplayClipCenter() ? 2 : 1);
                p.setShader(new LinearGradient(0, bottom - gradientSize, 0, bottom, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
                result = true;
            }
            return result;
        }

        int correctOffsetToClip(boolean horizontal, int realSize, Rect childBounds) {
            // Shifts the clip rect by _contentOffset and returns the negated value for the caller
            // to add to the translation. The visible area therefore stays in place on screen while
            // another part of the content shows through it. With CENTER, real 300 and displayed
            // 100: a lane after the actual one gets +100 and a lane before it gets -100, so both
            // show content 100..200. INVERSE or ALWAYS_START before the actual lane gives -200,
            // which shows the content's start, and INVERSE or ALWAYS_END after it gives +200,
            // which shows its end.
            int displaySize = horizontal ? childBounds.width() : childBounds.height();

            _contentOffset = 0;
            if (clip == CLIP_CENTER) {
                if (_before) {
                    // The integer division splits an odd difference as the mirror of the other
                    // branch, e.g. a difference of 201 gives -101 here and 101 there.
                    _contentOffset = (displaySize - realSize) + (realSize - displaySize) / 2;
                } else {
                    _contentOffset = (realSize - displaySize) - (realSize - displaySize) / 2;
                }
            } else if (_before && (clip == CLIP_INVERSE || clip == CLIP_ALWAYS_START)) {
                _contentOffset = displaySize - realSize;
            } else if (!_before && (clip == CLIP_INVERSE || clip == CLIP_ALWAYS_END)) {
                _contentOffset = realSize - displaySize;
            }

            if (_contentOffset != 0) {
                childBounds.offset(horizontal ? _contentOffset : 0, horizontal ? 0 : _contentOffset);
                if (debug) {
                    Log.d("LaneLayout", "correctOffsetToClip:"
                            + horizontal + ":"
                            + realSize + ":"
                            + displaySize + ":"
                            + _contentOffset);
                }
            }

            // Negated so that the translation cancels the clip shift on screen.
            return -_contentOffset;
        }
    }

    private OnActualLaneChangedListener onActualLaneChangedListener;
    /**
     * Always a direct child of this layout or null; lanes are only ever taken from getChildAt.
     */
    private View actualLane;
    /**
     * Index among all children, gone ones included, whereas Calculator counts only visible lanes;
     * -1 when no lane matches.
     */
    private int actualLaneIndex;
    /**
     * Animation speed in px per second.
     */
    @ViewDebug.ExportedProperty(category = "layout")
    private int animationSpeed = 1000;
    /**
     * Length of the edge gradient in pixels; setAttributes scales the default by the display
     * density, while the Context-only constructor keeps it unscaled.
     */
    @ViewDebug.ExportedProperty(category = "measurement")
    private int gradientSize = 40;
    @ViewDebug.ExportedProperty(category = "layout")
    private int gradientColor = 0x7f7f7f7f;
    // animation state
    private long animationDuration;
    /**
     * Start time of the current animation, set by setAbsOffset and read by the Runnable.
     */
    private long lastLayoutTime;
    /**
     * -1 means no offset has been applied yet, so the first valid setAbsOffset jumps straight to
     * the target without animating.
     */
    private int actualAbsOffset = -1;
    private int targetAbsOffset;
    /**
     * Offset the current animation started from; the Runnable interpolates between it and the
     * target.
     */
    private int prevAbsOffset = -1;
    /**
     * Position along the orientation at the last touch down, before any offset is applied.
     */
    private float registeredTouchDownPosition;
    /**
     * Lane touched at the last down; checkSwipe resets it to -1 after each use.
     */
    private int registeredTouchDownLaneIndex;
    /**
     * Manual scroll for platforms without view scroll support; getScroll and setScroll use it
     * instead of the view's scroll.
     */
    private int deprecatedScroll; // only API < 14

    public LaneLayoutOriginal(Context c) {
        super(c);
    }

    public LaneLayoutOriginal(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Only the XML constructors read custom attributes and scale the defaults by density.
        setAttributes(attrs);
    }

    public LaneLayoutOriginal(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        setAttributes(attrs);
    }

    public void setOnActualLaneChangedListener(OnActualLaneChangedListener onActualLaneChangedListener) {
        // Holds a single listener; a new call replaces the previous one.
        this.onActualLaneChangedListener = onActualLaneChangedListener;
    }

    /**
     * @return the current lane
     */
    public View getActualLane() {
        return actualLane;
    }

    /**
     * @return index of current lane
     */
    public int getActualLaneIndex() {
        return actualLaneIndex;
    }

    /**
     * Sets the current lane.
     * <p>
     * If the lane is a child of this {@link android.widget.LinearLayout} it is set. Else no lane is actual.
     * </p>
     *
     * @param actualLane lane that is actual after calling
     */
    public void setActualLane(View actualLane) {
        if (debug) {
            Log.d("LaneLayout", "setActualLane:" + actualLane + ":" + this.actualLane);
        }
        // Clearing first means a view that is not a child leaves no lane actual and index -1;
        // triggerLaneChange then scrolls to the first visible lane, because Calculator.getLanes
        // defaults to position 0.
        View previousLane = this.actualLane;
        this.actualLane = null;
        actualLaneIndex = -1;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == actualLane) {
                this.actualLane = child;
                actualLaneIndex = i;
                break;
            }
        }

        // Compares identity, so setting the same lane again neither notifies the listener nor
        // moves the scroll.
        if (previousLane != this.actualLane) {
            triggerLaneChange();
        }
    }

    /**
     * Sets the current lane using the resource id, if a corresponding view is a child of this {@link android.widget.LinearLayout}.
     *
     * @param actualLaneId actual lanes resource id
     * @see #setActualLane(View)
     */
    public void setActualLane(int actualLaneId) {
        View previousLane = this.actualLane;
        this.actualLane = null;
        actualLaneIndex = -1;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child with a matching id wins; without a match the same clearing rules as
            // setActualLane(View) apply.
            if (child.getId() == actualLaneId) {
                this.actualLane = child;
                actualLaneIndex = i;
                break;
            }
        }

        if (previousLane != this.actualLane) {
            triggerLaneChange();
        }
    }

    /**
     * Sets the current lane by its index (0 to child count - 1). Other indexes are ignored.
     * <p>
     * Triggers the lane change when a new lane was set.
     * </p>
     *
     * @param actualLaneIndex index of the actual lane
     */
    public void setActualLaneIndex(int actualLaneIndex) {
        View previousLane = this.actualLane;

        // An index out of range keeps the current lane, so swipes beyond the first or last lane
        // change nothing.
        if (actualLaneIndex >= 0 && actualLaneIndex < getChildCount()) {
            this.actualLane = getChildAt(actualLaneIndex);
            this.actualLaneIndex = actualLaneIndex;
        }

        if (previousLane != this.actualLane) {
            triggerLaneChange();
        }
    }

    /**
     * @return ARGB color (alpha involved) for clipping-rim gradient area
     */
    public int getGradientColor() {
        return gradientColor;
    }

    public void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
    }

    /**
     * @param gradientColorResource color resource for clipping-rim gradient area
     */
    public void setGradientColorResource(int gradientColorResource) {
        this.gradientColor = getResources().getColor(gradientColorResource);
    }

    public int getGradientSize() {
        return gradientSize;
    }

    public void setGradientSize(int gradientSize) {
        // Negative sizes are clamped to 0, which disables the gradient strips and the space
        // reserved for them.
        this.gradientSize = Math.max(0, gradientSize);
    }

    public int getAnimationSpeed() {
        return animationSpeed;
    }

    public void setAnimationSpeed(int animationSpeed) {
        // The lower bound of 100 px/s keeps the divisor in setAbsOffset positive, so animation
        // durations stay finite.
        this.animationSpeed = Math.max(100, animationSpeed);
    }

    /**
     * Offsets touch events to the displayed content of the touched lane and registers lane switches by swiping.
     * <p>
     * If the lane was not changed by the children, a touch down registers the touched lane and position, and a
     * touch up switches the lane depending on {@link #checkSwipe(float, long, int)}.
     * </p>
     *
     * @param ev event
     * @return true when processed by super or here
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        boolean changed = false;

        // Only the coordinate along the orientation matters for picking a lane and for measuring
        // swipes.
        boolean horizontal = horizontal();
        float position;
        if (horizontal) {
            position = ev.getX();
        } else {
            position = ev.getY();
        }
        int tappedViewIndex = getViewIndexAt(position);

        if (tappedViewIndex == -1) {
            result = super.dispatchTouchEvent(ev);

        } else {
            // getScroll(false) is 0 where the framework scrolls touches itself and the manual
            // scroll otherwise; adding the lane's content offset maps the touch onto the content
            // drawn by drawChild.
            int contentOffset = getScroll(false) + ((LayoutParams) getChildAt(tappedViewIndex).getLayoutParams())._contentOffset;
            // Moves the event in place, while position keeps the unshifted value used for swipe
            // detection.
            ev.offsetLocation(horizontal ? contentOffset : 0, horizontal ? 0 : contentOffset);
            int actualLaneIndex = this.actualLaneIndex;
            result = super.dispatchTouchEvent(ev);
            // A child can switch lanes while handling the event, e.g. in a click handler; in that
            // case the swipe logic below is skipped.
            changed = actualLaneIndex != this.actualLaneIndex;

            if (debug) {
                Log.d("LaneLayout", "dispatchTouchEvent:" + changed + ":" + result + ":" + ev.getAction() + ":" + contentOffset + ":" + tappedViewIndex);
            }

            if (!changed) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (debug) {
                        Log.d("LaneLayout", "dispatchTouchEvent:nok:" + tappedViewIndex + ":" + position);
                    }
                    registeredTouchDownLaneIndex = tappedViewIndex;
                    registeredTouchDownPosition = position;
                }
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // The gesture time in milliseconds, from the down to this up, feeds the
                    // velocity test.
                    setActualLaneIndex(checkSwipe(position, ev.getEventTime() - ev.getDownTime(), tappedViewIndex));
                }
                // Consuming the event keeps the rest of the gesture coming to this layout, so the
                // matching up event can be evaluated.
                result = true;
            }
        }

        return result;
    }

    /**
     * Creates {@link android.view.View.LayoutParams} from {@code attrs} while inflating a layout file.
     *
     * @param attrs XML attributes
     * @return layout parameters
     * @see android.view.LayoutInflater#inflate(int, android.view.ViewGroup, boolean)
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Called by the inflater for each child, so XML children get the custom clip and minSize
        // values.
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Creates default layout parameters for children.
     *
     * @return orientation depending parameters
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Horizontal lanes wrap both sides; vertical lanes fill the width.
        return horizontal() ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts other layout parameters.
     *
     * @param p layout parameters to convert
     * @return customized parameters
     * @see #generateLayoutParams(android.util.AttributeSet)
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The most specific constructor keeps weight, gravity and margins.
        return p instanceof LinearLayout.LayoutParams ? new LayoutParams((LinearLayout.LayoutParams) p)
                : p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only delegates, so the actual lane and the scroll offsets are not part of the saved
        // state.
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Measures and lays out the visible lanes and updates the target offset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // LinearLayout's own layout pass is not called here; its onMeasure still runs, and
        // setLayouts measures each lane again with exact specs.
        if (debug) {
            Log.d("LaneLayout", "onLayout:" + changed);
        }

        // Lays the lanes out itself instead of through LinearLayout, then moves to the target
        // offset from the new sizes.
        if (setAbsOffset(new Calculator()
                .calculatePhysical()
                .calculateLogical())) {
            // Nothing is posted when calculateLogical returns -1: the view is gone, has no width,
            // or has no visible lane.
            handler.post(invalidate);
        }
    }

    /**
     * Draws a child translated by the scroll offset and clipped to its visible part. Children that are only partly
     * visible are shifted according to their {@link LayoutParams#clip} and get gradients at their clipped edges.
     *
     * @param canvas  canvas to draw on
     * @param child   child to draw
     * @param drawingTime drawing time
     * @return result of {@link android.view.ViewGroup#drawChild(android.graphics.Canvas, android.view.View, long)}
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The cast relies on Calculator.getLanes, which converts foreign layout params during
        // layout.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        boolean horizontal = horizontal();
        boolean result = false;
        // Manual scroll only; where the framework scrolls, the canvas already carries the scroll
        // and this is 0.
        int transScroll = getScroll(false);

        Rect childBounds = getChildBounds(child);
        Rect canvasBounds = getCanvasBounds(canvas);
        // Cuts childBounds to the visible part in layout coordinates; an empty result skips
        // drawing entirely.
        boolean fullVisible = lp.getDisplayBounds(childBounds, canvasBounds);

        if (debug) {
            Log.d("LaneLayout", "drawChild:" + horizontal + ":" + transScroll + ":" + childBounds + ":" + fullVisible + ":" + canvasBounds);
        }

        if (!childBounds.isEmpty()) {
            // Children are laid out without the padding, so padding goes into the translation
            // along with the manual scroll.
            int transX = getPaddingLeft() + (horizontal ? -transScroll : 0);
            int transY = getPaddingTop() + (horizontal ? 0 : -transScroll);

            if (!fullVisible) {
                if (horizontal) {
                    // Partly visible lanes move their content according to clip; the returned
                    // value undoes the clip shift on screen.
                    transX += lp.correctOffsetToClip(horizontal, child.getWidth(), childBounds);
                } else {
                    transY += lp.correctOffsetToClip(horizontal, child.getHeight(), childBounds);
                }
            }

            canvas.save();

            canvas.translate(transX, transY);
            // Narrows the incoming clip to the lane's visible bounds. The rect is in layout
            // coordinates, which is why padding and scroll go into the translation first.
            canvas.clipRect(childBounds);

            result = super.drawChild(canvas, child, drawingTime);

            if (!fullVisible) {
                // Drawn after the child and still inside the save and clip, so the gradient covers
                // only the lane's visible edge.
                drawGradients(canvas, lp, childBounds);
            }

            canvas.restore();
        }

        return result;
    }

    private void drawGradients(Canvas canvas, LayoutParams lp, Rect childBounds) {
        Paint gradPaint = new Paint();
        // The colour must be set before the gradient calls, which read it back as the shader's end
        // colour.
        gradPaint.setColor(gradientColor);

        if (horizontal()) {
            if (lp.getLeftGradient(gradPaint, gradientSize, childBounds.left, childBounds.right)) {
                canvas.drawPaint(gradPaint);
            }
            if (lp.getRightGradient(gradPaint, gradientSize, childBounds.left, childBounds.right)) {
                canvas.drawPaint(gradPaint);
            }
        } else {
            if (lp.getTopGradient(gradPaint, gradientSize, childBounds.top, childBounds.bottom)) {
                canvas.drawPaint(gradPaint);
            }
            if (lp.getBottomGradient(gradPaint, gradientSize, childBounds.top, childBounds.bottom)) {
                canvas.drawPaint(gradPaint);
            }
        }
    }

    private Rect getCanvasBounds(Canvas canvas) {
        Rect areaForChildrenToDraw = canvas.getClipBounds();
        // getClipBounds is in canvas coordinates; removing the padding and adding the manual
        // scroll converts it into the children's layout coordinates used by getChildBounds.
        areaForChildrenToDraw.offset(-getPaddingLeft(), -getPaddingTop());
        areaForChildrenToDraw.offset(horizontal() ? getScroll(false) : 0, horizontal() ? 0 : getScroll(false));
        return areaForChildrenToDraw;
    }

    private Rect getChildBounds(View child) {
        return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
    }

    private void setAttributes(AttributeSet attrs) {
        // Attributes are read without a namespace; a colour resource reference wins over a literal
        // integer.
        int gColor = attrs.getAttributeUnsignedIntValue(null, "gradientColor", gradientColor);
        int gColorId = attrs.getAttributeResourceValue(null, "gradientColor", -1);
        setGradientColor(gColorId != -1 ? getResources().getColor(gColorId) : gColor);

        int aSpeed = attrs.getAttributeUnsignedIntValue(null, "animationSpeed", animationSpeed);
        int aSpeedId = attrs.getAttributeResourceValue(null, "animationSpeed", -1);
        // The value is taken as dp per second, at least 50, then converted to pixels, e.g. 1000 at
        // density 2 gives 2000 px/s before the setter's 100 px/s floor.
        int animDPs = Math.max(50, aSpeedId != -1 ? getResources().getInteger(aSpeedId) : aSpeed);
        setAnimationSpeed((int) (animDPs * getResources().getDisplayMetrics().density));

        // Scales the default 40 by density first, so it also serves as the fallback when no
        // gradientSize string is given, e.g. 60 px at density 1.5.
        gradientSize = Math.round(gradientSize * getResources().getDisplayMetrics().density);
        int gSize = DimensionConverter.stringToDimensionPixelSize(attrs.getAttributeValue(null, "gradientSize"), getResources().getDisplayMetrics(), gradientSize);
        int gSizeId = attrs.getAttributeResourceValue(null, "gradientSize", -1);
        setGradientSize(gSizeId != -1 ? getResources().getDimensionPixelSize(gSizeId) : gSize);
    }

    private boolean horizontal() {
        return getOrientation() == HORIZONTAL;
    }

    /**
     * Returns the index among all children (gone ones skipped) of the first lane whose end lies
     * beyond x, or -1 for positions in the padding or after the last lane.
     */
    private int getViewIndexAt(float x) {
        boolean horizontal = horizontal();
        int min = horizontal ? getPaddingLeft() : getPaddingTop();
        int max;

        if (x < (min)) {
            if (debug) {
                Log.d("LaneLayout", "getViewAt:min:" + x + ":" + min);
            }
            return -1;
        }
        max = horizontal ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();

        if (x > (max)) {
            if (debug) {
                Log.d("LaneLayout", "getViewAt:max:" + x + ":" + max);
            }
            return -1;
        }

        // Converts the touch position into layout coordinates by removing the padding and the
        // current scroll.
        int offset = (horizontal ? getPaddingLeft() : getPaddingTop()) - getScroll(true);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int start = offset + lp.getMarginSize(horizontal) + lp._offset;
                min = start;
                max = min + (horizontal ? child.getWidth() : child.getHeight());
                // Lanes are checked in order, so a position inside a leading margin still maps to
                // the lane that follows it.
                if (x < (max)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Inform audience about the changed lane - when lane were changed. Also starts the offset calculation for the
     * target offset.
     */
    private void triggerLaneChange() {
        if (debug) {
            Log.d("LaneLayout", "triggerLaneChange:" + actualLaneIndex);
        }

        if (onActualLaneChangedListener != null) {
            // The listener is notified before the scroll target is recalculated.
            onActualLaneChangedListener.onActualLaneChanged(actualLaneIndex, actualLane);
        }

        // Only the logical step runs, using the current child sizes; before the first layout this
        // returns -1, and the next onLayout then scrolls to the actual lane.
        if (setAbsOffset(new Calculator().calculateLogical())) {
            handler.post(invalidate);
        }
    }

    /**
     * Returns true when a valid offset was stored and the Runnable should be posted; a negative
     * input leaves all animation state unchanged.
     */
    private boolean setAbsOffset(int startingOffset) {
        if (debug) {
            Log.d("LaneLayout", "setAbsOffset:" + targetAbsOffset + ":" + actualAbsOffset + ":" + prevAbsOffset + ":" + animationDuration);
        }
        boolean start = false;

        if (startingOffset >= 0) {
            if (targetAbsOffset != startingOffset) {
                targetAbsOffset = startingOffset;
            }
            if (actualAbsOffset < 0) {
                actualAbsOffset = targetAbsOffset;
                setScroll(actualAbsOffset);
            }

            // The animation always starts from where the scroll currently is, even if a previous
            // animation is still running.
            prevAbsOffset = actualAbsOffset;

            // Milliseconds needed at animationSpeed, e.g. 300 px at 1000 px/s gives 300 ms.
            animationDuration = (int) (((float) Math.abs(targetAbsOffset - prevAbsOffset)) / animationSpeed * 1000f);

            // Durations under 10 ms (e.g. 5 px at 1000 px/s) become 0, which makes the Runnable
            // jump in a single step.
            animationDuration = animationDuration < 10 ? 0 : animationDuration; // no animation if it is displayed under 1/100 second

            if (debug) {
                Log.d("LaneLayout", "setAbsOffset:" + targetAbsOffset + ":" + actualAbsOffset + ":" + prevAbsOffset + ":" + animationDuration);
            }
            lastLayoutTime = SystemClock.elapsedRealtime();
            start = true;
        }

        return start;

    }

    /*
     * Returns the lane index selected by a touch that ended at xOrY on the given lane.
     */
    private int checkSwipe(float xOrY, long duration, int laneIndex) {
        // Without a registered down, the touched lane itself is returned, so a tap selects it.
        int newIndex = laneIndex;

        if (registeredTouchDownLaneIndex != -1) {
            try {
                if (laneIndex != registeredTouchDownLaneIndex) {
                    if (debug) {
                        Log.d("LaneLayout", "checkSwipe:" + laneIndex + ":" + registeredTouchDownLaneIndex);
                    }
                    // The touch moved across lanes: the actual lane moves one step opposite to the
                    // drag, e.g. down on lane 2 and up on lane 1 gives actual + 1.
                    newIndex = actualLaneIndex + (registeredTouchDownLaneIndex > laneIndex ? 1 : -1);

                } else {
                    float distance = registeredTouchDownPosition - xOrY;
                    // Pixels per millisecond. With a duration of 0, any movement gives Infinity,
                    // which switches lanes, and no movement gives NaN, which does not.
                    float velocity = Math.abs(distance) / duration;
                    if (debug) {
                        Log.d("LaneLayout", "checkSwipe:" + laneIndex + ":"
                                + distance + ":"
                                + duration + ":"
                                + velocity);
                    }

                    // Faster than 1 px/ms (1000 px/s) counts as a swipe; slower movement is
                    // treated as a tap on the touched lane.
                    if (velocity > 1) {
                        newIndex = actualLaneIndex + (distance > 0 ? 1 : -1);
                    }
                }
            } finally {
                // Reset in every case so that each down is evaluated only once.
                registeredTouchDownLaneIndex = -1;
            }
        }

        return newIndex;
    }

    /**
     * With actual false, returns the part of the scroll that must be applied by hand (0 where the
     * framework scrolls itself); with actual true, returns the effective scroll. Both return the
     * manual scroll on old platforms.
     */
    private int getScroll(boolean actual) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // update needed in {@link android.view.ViewGroup#drawChild(android.graphics.Canvas, android.view.View, long)}
            return deprecatedScroll;
        }

        return !actual ? 0 : horizontal() ? getScrollX() : getScrollY();
    }

    private void setScroll(int scroll) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deprecatedScroll = scroll;
            // Old platforms draw with the manual scroll in drawChild, so a redraw is requested
            // here.
            invalidate();
            return;
        }

        if (horizontal()) {
            setScrollX(scroll);
        } else {
            setScrollY(scroll);
        }
    }

    /**
     * Calculates sizes, layouts and the scroll offset of the visible lanes.
     */
    private class Calculator {
        /**
         * The inner size is captured once, when the object is built, so each layout pass or lane
         * change creates a fresh Calculator.
         */
        private final boolean horizontal = horizontal();
        private final int ownWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        private final int ownHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        private final int ownSize = horizontal ? ownWidth : ownHeight;
        private View[] lanes;
        private int[] realSizes;
        private int absOffset;
        private LayoutParams[] lps;

        private boolean hasSize() {
            // False for an unmeasured view, which makes both calculations return early.
            return ownWidth + ownHeight > 0;
        }

        private Calculator calculatePhysical() {
            if (debug) {
                Log.d("LaneLayout", "calculatePhysical:" + horizontal + ":" + ownWidth + ":" + ownHeight + ":" + ownSize);
            }
            // getLanes fills lanes and must run before the sizing methods.
            if (hasSize() && getLanes() > -1) {
                calculateRealSizes();
                setLayouts();
            }
            return this;
        }

        private int calculateLogical() {
            if (debug) {
                Log.d("LaneLayout", "calculateLogical:" + horizontal + ":" + ownWidth + ":" + ownHeight + ":" + ownSize);
            }
            // Position of the actual lane among the visible lanes; calling getLanes again rebuilds
            // lanes after calculatePhysical.
            int index = getLanes();
            if (hasSize() && index > -1) {
                // Reads the sizes from the last layout, so lane changes reuse them without
                // measuring again.
                fillSizes();
                calculateAbsOffset(index);
                return absOffset;
            }
            return -1;
        }

        /**
         * Returns -1 when this view is gone, has no width, or has no visible child. Otherwise it
         * returns the actual lane's position among the visible children, defaulting to 0 when the
         * actual lane is null or gone.
         */
        private int getLanes() {
            int actualLaneIndex = 0;
            if (LaneLayoutOriginal.this.getVisibility() == View.GONE) {
                return -1;
            }
            if (LaneLayoutOriginal.this.getWidth() == 0) {
                return -1;
            }

            // ensure all having LayoutParams
            boolean hasVisible = false;
            View[] tempLanes = new View[LaneLayoutOriginal.this.getChildCount()];
            int lanesCount = 0;
            for (int i = 0; i < LaneLayoutOriginal.this.getChildCount(); i++) {
                if (LaneLayoutOriginal.this.getChildAt(i).getVisibility() != View.GONE) {
                    hasVisible = true;
                    tempLanes[lanesCount] = LaneLayoutOriginal.this.getChildAt(i);
                    if (tempLanes[lanesCount] == actualLane) {
                        actualLaneIndex = lanesCount;
                    }
                    lanesCount++;
                }
                // children with foreign layout params get converted
                if (!(LaneLayoutOriginal.this.getChildAt(i).getLayoutParams() instanceof LayoutParams)) {
                    LaneLayoutOriginal.this.getChildAt(i).setLayoutParams(generateLayoutParams(LaneLayoutOriginal.this.getChildAt(i).getLayoutParams()));
                }
            }
            // keeps only the visible lanes
            if (!hasVisible) {
                return -1;
            } else {
                lanes = new View[lanesCount];
                System.arraycopy(tempLanes, 0, lanes, 0, lanesCount);
            }

            return actualLaneIndex;
        }

        /**
         * Gives each lane a size along the orientation, margins included, from its weight share of
         * the space left after all margins. Each lane is capped so that, when it is shown in full,
         * its neighbours still fit a gradient strip.
         */
        private void calculateRealSizes() {
            lps = new LayoutParams[lanes.length];
            realSizes = new int[lanes.length];

            int minimumSum = 0;
            float minWeight = 0;
            float weightSum = 0;
            float ownWeightSum = 0;
            int minLeft = ownSize;
            for (int i = 0; i < lanes.length; i++) {
                lps[i] = (LayoutParams) lanes[i].getLayoutParams();
                ownWeightSum += lps[i].weight;
                minLeft -= lps[i].getMarginSize(horizontal);
            }

            // Without any weights, each lane counts as weight 1, e.g. three lanes get a third
            // each.
            if (ownWeightSum == 0) {
                minWeight = 1;
                ownWeightSum = lanes.length;
            }
            for (int i = 0; i < lanes.length; i++) {
                int margin = lps[i].getMarginSize(horizontal);
                int gradientSpace = (i != 0 ? gradientSize : 0) + (i != lanes.length - 1 ? gradientSize : 0);
                // Room for the lane when its neighbours keep gradientSize each, e.g. 1000 - 0 - 80
                // = 920 for a middle lane with gradient 40.
                int maxGradLeft = ownSize - margin - gradientSpace;
                if (lps[i].minSize > maxGradLeft) {
                    lps[i].minSize = maxGradLeft;
                }

                int calculatedSize = Math.min(maxGradLeft, Math.round(Math.max(minWeight, lps[i].weight) / ownWeightSum * minLeft));
                // A lane's minSize wins over its share; e.g. in 1000 px with three unweighted
                // lanes, a middle lane with minSize 500 gets 500 instead of 333.
                realSizes[i] = (lps[i].minSize > calculatedSize ? lps[i].minSize : calculatedSize) + margin;
                minimumSum += lps[i].minSize > calculatedSize ? lps[i].minSize : 0;
                weightSum += lps[i].minSize > calculatedSize ? 0 : Math.max(minWeight, lps[i].weight);
            }

            // redistribution if needed
            if (minimumSum > 0) {
                for (int i = 0; i < lanes.length; i++) {
                    if (lps[i].minSize < 1) {
                        // Only lanes without a positive minSize are recomputed from what the
                        // minimums leave; in that example the other two get 1/2 * (1000 - 500) =
                        // 250 each.
                        realSizes[i] = Math.max(0, Math.round(Math.max(minWeight, lps[i].weight) / weightSum * (minLeft - minimumSum))) + lps[i].getMarginSize(horizontal);
                    }
                }
            }
        }

        /**
         * Measures each lane exactly at its size and places the lanes back to back from 0; the
         * cross axis takes the full inner size. Margins sit inside each slot, and the slot start
         * is stored in _offset.
         */
        private void setLayouts() {
            int offset = 0;
            for (int i = 0; i < lanes.length; i++) {
                int width = (horizontal ? realSizes[i] : ownWidth) - lps[i].getMarginSize(true);
                int height = (horizontal ? ownHeight : realSizes[i]) - lps[i].getMarginSize(false);

                lanes[i].measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                int left = lps[i].leftMargin + (horizontal ? offset : 0);
                int top = lps[i].topMargin + (horizontal ? 0 : offset);

                lanes[i].layout(left, top, left + width, top + height);
                lps[i]._offset = offset;
                offset += (horizontal ? width : height) + lps[i].getMarginSize(horizontal);

                if (debug) {
                    Log.d("LaneLayout", "setLayout:" + i + ":" + left + ":" + top + ":" + width + ":" + height);
                }
            }
        }

        private void fillSizes() {
            lps = new LayoutParams[lanes.length];
            realSizes = new int[lanes.length];

            for (int i = 0; i < lanes.length; i++) {
                lps[i] = (LayoutParams) lanes[i].getLayoutParams();
                realSizes[i] = (horizontal ? lanes[i].getWidth() : lanes[i].getHeight()) + lps[i].getMarginSize(horizontal);
            }
        }

        /**
         * Finds the scroll offset that shows the actual lane fully and shares the leftover space
         * between the neighbours, in rings moving outward from the actual lane. For example, with
         * two 900 px lanes, an inner size of 1000 and gradient 40, actual 0 leaves 100 px for lane
         * 1 and an offset of 0, while actual 1 shows lane 0's last 100 px and gives an offset of
         * 800.
         */
        private void calculateAbsOffset(int actualPos) {
            int gradientSpace = (actualPos != 0 ? gradientSize : 0) + (actualPos != lanes.length - 1 ? gradientSize : 0);
            // The gradient space is kept out of the actual lane's share and then handed back to
            // its neighbours.
            int remain = gradientSpace + setupLayoutParams(ownSize - gradientSpace, actualPos, null);
            absOffset = 0;

            for (int j = 1; ; j++) {
                if (actualPos - j < 0) {
                    if (actualPos + j >= lanes.length) {
                        break;
                    }

                    // No lanes remain on the start side, so the whole remainder goes to the next
                    // lane after the actual one.
                    remain = setupLayoutParams(remain, actualPos + j, false);
                    continue;
                } else if (actualPos + j >= lanes.length) {
                    remain = setupLayoutParams(remain, actualPos - j, true);
                    continue;
                }

                int leftRemain = 0;
                int rightRemain = 0;

                if (remain > 0) {
                    // The remainder is split in proportion to the two neighbours' sizes, e.g. 100
                    // px between 300 and 100 px lanes gives 75 and 25.
                    leftRemain = Math.round((realSizes[actualPos - j] * remain) / (0f + realSizes[actualPos - j] + realSizes[actualPos + j]));
                    rightRemain = remain - leftRemain;

                    if (remain >= gradientSpace) {
                        // When the remainder covers the gradient space, each side gets at least
                        // gradientSize, so 75/25 becomes 60/40 with gradient 40.
                        if (leftRemain < gradientSize) {
                            leftRemain = gradientSize;
                            rightRemain = remain - leftRemain;
                        }

                        if (rightRemain < gradientSize) {
                            rightRemain = gradientSize;
                            leftRemain = remain - rightRemain;
                        }
                    }

                }
                leftRemain = setupLayoutParams(leftRemain, actualPos - j, true);
                rightRemain = setupLayoutParams(rightRemain, actualPos + j, false);
                // Whatever a neighbour could not use is passed on to the next ring.
                remain = leftRemain + rightRemain;
            }

        }

        private int setupLayoutParams(int remain, int idx, Boolean before) {
            // The part of the lane that stays visible; lanes beyond the reach of the remainder get
            // 0 and are hidden.
            int boundSize = Math.min(remain, realSizes[idx]);
            if (before == null || before) {
                // The hidden start of each lane before the actual one, and of the actual lane
                // itself, is scrolled past; a fully hidden lane adds its whole size.
                absOffset += realSizes[idx] - boundSize;
            }
            // Null marks the actual lane, whose _before is left untouched.
            if (before != null) {
                lps[idx]._before = before;
            }
            if (debug) {
                Log.d("LaneLayout", "setupLayoutParams:" + idx + ":" + boundSize + ":" + before);
            }
            return remain - boundSize;
        }
    }
}
