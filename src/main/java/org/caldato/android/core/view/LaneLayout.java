package org.caldato.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.caldato.android.core.ui.DimensionConverter;

public class LaneLayout extends FrameLayout {
	// Debug output
	private static final String TAG = "LaneLayout";
	/**
	 * Read from a system property once per instance.
	 */
	private final boolean debug = Boolean.getBoolean("LaneLayoutDebug");
	
	/**
	 * Called if the actual lane within the layout changes
	 */
	public interface OnActualLaneChangedListener {
		public void onActualLaneChanged(int index, View newLane);
	}
	private OnActualLaneChangedListener onActualLaneChangedListener;

	/**
	 * Handle all the measurement/height/width calculations
	 */
	private Calculator calculator;

	// Lane requested while the child order is hacked, applied afterwards
	private Integer wishedActualId;
	private int wishedActualIndex;
	private boolean inHack;

	// To calculate offset correction
	private int registeredTouchDownLaneIndex;
	private float registeredTouchDownPosition;

	/**
	 * Layout orientation. Could be HORIZONTAL or VERTICAL
	 */
	@ViewDebug.ExportedProperty(category = "layout")
	private boolean horizontal;
	
	/**
	 * Scrolling animation speed
	 */
	@ViewDebug.ExportedProperty(category = "layout")
	private int animationSpeed = 1000;

	/**
	 * Size of the fading gradient
	 */
	@ViewDebug.ExportedProperty(category = "measurement")
	private int gradientSize = 40;

	/**
	 * Color of the gradient
	 */
	@ViewDebug.ExportedProperty(category = "layout")
	private int gradientColor = 0x7f7f7f7f;

	/**
	 * Index of current active lane
	 */
	@ViewDebug.ExportedProperty(category = "layout")
	private int actualLaneIndex;

	/**
	 * Handling of (logical) offsets for Animation
	 */
	private int targetAbsOffset;
	// Switches to >=0 after layout calculates physical dimensions
	private int actualAbsOffset = -1; 
	private int prevAbsOffset;

	/**
	 * Animation Handling
	 */
	private long animationDuration;
	private long lastLayoutTime;

	// Handle animation
	private final Handler handler = new Handler();
	private final Runnable invalidate = new Runnable() {
		public void run() {
			
			long currentTime = SystemClock.elapsedRealtime();
			boolean goOn = false;
			
			if ( targetAbsOffset != actualAbsOffset ) { 
				float factor = 1;
				if (animationDuration > 0 ) {
					factor = Math.min(1f,(float)(currentTime - lastLayoutTime) / animationDuration);	   
				}

				if ( debug ) Log.d(TAG, "invalidate:run:" + factor);
				
				if (factor < 1 ) {
					// Linear interpolation from the start position. With prev 0, target 300 and
					// factor 0.5, the offset becomes 150.
					actualAbsOffset = prevAbsOffset + Math.round((targetAbsOffset - prevAbsOffset) * factor);					
				} else {
					actualAbsOffset = targetAbsOffset;
				}
				if ( targetAbsOffset != actualAbsOffset ) { 
					goOn = true;
				} else {
					prevAbsOffset = actualAbsOffset;
				}
			}
			// Set new Layouts with physical Offset keeping animation state
			calculator.setLayoutsWithOffset(actualAbsOffset);
		
			if ( goOn ) {
				// Frame delay is duration / 20, capped at 100 ms. For example, 1000 ms gives 50
				// ms. Animations shorter than 200 ms repost with no delay.
				handler.postDelayed(invalidate, (animationDuration < 200) ? 0 : Math.min(100, animationDuration / 20));
			}
		}
	};


	/**
	 * Constructor mandated by View
	 * 
	 * @param context (activity) context
	 */
	public LaneLayout(final Context context) {
		super(context);
		setChildrenDrawingOrderEnabled(true);
	}

	/**
	 * Constructor mandated by View
	 * 
	 * @param context (activity) context
	 * @param attrs XML attributes
	 */
	public LaneLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
		setChildrenDrawingOrderEnabled(true);
	}


	/**
	 * Constructor mandated by View
	 * 
	 * @param context (activity) context
	 * @param attrs XML attributes
	 * @param defStyle name of style in attributes
	 */
	public LaneLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	/**
	 * Add a listener for when the actual scrolled Lane changed
	 * 
	 * @param onActualLaneChangedListener
	 */
	public void setOnActualLaneChangedListener(
			final OnActualLaneChangedListener onActualLaneChangedListener) {
		this.onActualLaneChangedListener = onActualLaneChangedListener;
	}

	/**
	 * @return the view currently being displayed by the layout.
	 */
	public View getActualLane() {
		return getChildAt(actualLaneIndex);
	}

	/**
	 * @return the index of the view currently being displayed by the layout.
	 */
	public int getActualLaneIndex() {
		return actualLaneIndex;
	}
	
	/**
	 * Set @param setLane as actually active lane within the layout.
	 */
	public void setActualLane(final View setLane) {
		if (debug) Log.d(TAG, "setActualLane:" + setLane+ ":i" + actualLaneIndex);
		final int lastActualLaneIndex = actualLaneIndex;
		if ( debug ) Log.d(TAG, "setActualLane:inHack");
		if (!inHack) {
			actualLaneIndex = -1;
			for ( int i=0; i < getChildCount(); i++ ) {
				View v = getChildAt(i);
				if ( v == setLane ) {
					actualLaneIndex = i;
					break;
				}
			}
			if (lastActualLaneIndex != actualLaneIndex) {
				// and let the listener know and the display must be updated
				triggerLaneChange();
			}
		} else {
			// While children are reordered, getChildAt indices do not match the real order, so
			// only the view's id is stored. It is applied once the order is restored.
			wishedActualId = setLane.getId();
		}
	}

	/**
	 * Set the lane with the given id as active lane within the layout.
	 */
	public void setActualLane(final int id) {
		if (debug) Log.d(TAG, "setActualLane:" + id + ":i" + actualLaneIndex);
		if (!inHack) {
			final int lastActualLaneIndex = actualLaneIndex;
			actualLaneIndex = -1;
			for ( int i=0; i < getChildCount(); i++ ) {
				View v = getChildAt(i);
				if ( v.getId() == id ) {
					actualLaneIndex = i;
					break;
				}
			}

			if (lastActualLaneIndex != actualLaneIndex) {
				// and let the listener know and the display must be updated
				triggerLaneChange();
			}
		} else {
			Log.d(TAG, "setActualLane:inHack");
			wishedActualId = id;
		}
	}

	/**
	 * Set the lane with the given index in the LaneLayout.
	 */
	public void setActualLaneIndex(final int index) {
		if (!inHack) {
			final int lastActualLaneIndex = actualLaneIndex;
			// An out-of-range index deselects all lanes (-1).
			if (index < 0 || index >= getChildCount()) {
				this.actualLaneIndex = -1;
			} else {
				this.actualLaneIndex = index;
			}
			if (lastActualLaneIndex != actualLaneIndex) {
				// and let the listener know and the display must be updated
				triggerLaneChange();
			}
		} else {
			// Stored until hackChildOrder restores the order. An out-of-range index then resolves
			// to -1.
			wishedActualIndex = index;
		}
	}

	/**
	 * Color in line with Android Resources usage
	 */
	public int getGradientColor() {
		return gradientColor;
	}

	/**
	 * Color in line with Android Resources usage
	 */
	public void setGradientColor(final int gradientColor) {
		this.gradientColor = gradientColor;
	}

	/**
	 * Color in line with Android Resources usage
	 */
	public void setGradientColorResource(final int resId) {
		this.gradientColor = getResources().getColor(resId);
	}

	/**
	 * Size of the fading gradient in pixels
	 */
	public int getGradientSize() {
		return gradientSize;
	}

	/**
	 * Size of the fading gradient in pixels
	 */
	public void setGradientSize(final int gradientSize) {
		// Negative sizes are stored as 0.
		this.gradientSize = Math.max(0, gradientSize);
	}

	/**
	 * Scrolling animation speed
	 */
	public int getAnimationSpeed() {
		return animationSpeed;
	}

	/**
	 * Scrolling animation speed
	 */
	public void setAnimationSpeed(final int animationSpeed) {
		this.animationSpeed = Math.max(100,animationSpeed);
	}


	/**
	 * Manually set shrinking behaviour of Child View with resource ID
	 * 
	 * @param id of view in layout
	 * @param minSize minimum size to preserve (e.g. minimum pixels for a clickable area)
	 */
	public void setMinSizeForLane(int id, int minSize) {
		final View view = findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("View is not child of layout");
		}
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		lp.minSize = minSize;
	}

	/**
	 * Manually set shrinking behaviour of Child View with View Instance
	 * 
	 * @param view instance of view in layout
	 * @param minSize minimum size to preserve (e.g. minimum pixels for a clickable area)
	 */
	public void setMinSizeForLane(View view, int minSize) {
		boolean viewFound = false;
		for (int i=0; i < getChildCount(); i++ ) {
			if ( getChildAt(i) == view) {
				LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
				lp.minSize = minSize;
				viewFound = true;
				break;	  
			}
		}
		if (!viewFound) {
			throw new IllegalArgumentException("View is not child of layout");
		}
	}	 

	/**
	 * Manually set shrinking behaviour of Child View with its index
	 * 
	 * @param index index of view in LaneLayout
	 * @param minSize minimum size to preserve (e.g. minimum pixels for a clickable area)
	 */
	public void setMinSizeForLaneIndex(int index, int minSize) {
		if ( index < 0 || index >= getChildCount() ) {
			throw new IndexOutOfBoundsException(index + " not in 0 - " + (getChildCount()-1));
		}
		LayoutParams lp = (LayoutParams) getChildAt(index).getLayoutParams();
		lp.minSize = minSize;
	}	 

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		return dispatchMotionEvent(ev, false);
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean dispatchGenericPointerEvent(MotionEvent event) {
		return dispatchMotionEvent(event, true);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return horizontal
				? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
				: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected void onLayout(final boolean changed,
			final int left,
			final int top,
			final int right,
			final int bottom) {
		
		if ( debug ) Log.d(TAG, "onLayout:" + changed);
		calculator = new Calculator();
		if (setAbsOffset()) {
			handler.post(invalidate);
		}
	}


	@Override
	protected boolean drawChild(final Canvas canvas, final View child, long drawingTime) {
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();
		boolean out = false;

		// getDisplayBounds changes clip in place to the area to draw.
		final Rect clip = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
		boolean isLaneContained = lp.getDisplayBounds(horizontal, clip, calculator.getCanvas(canvas.getClipBounds(), lp, clip));
		
		if ( !clip.isEmpty() ) {
			canvas.save();
			// Narrows the canvas's current clip to this lane's bounds.
			canvas.clipRect(clip);
			out = super.drawChild(canvas, child, drawingTime);
			
			if ( !isLaneContained ) {
				drawGradients(canvas, lp, clip);
			}
			canvas.restore();
		}
		if (debug) Log.d(TAG, "drawChild:" + child.getTag() + ":" + out + ":" + clip + ":" + isLaneContained + ":" + canvas.getClipBounds());
		// After the first draw the offset counts as initialised. From then on, setAbsOffset
		// animates from the current position instead of jumping to the target.
		if (actualAbsOffset < 0) {
			actualAbsOffset = 0;
		}
		
		return out;
	}
	
	/**
	 * Main logic for switching Child View touch priority.
	 */
	private int getChildInOrder(final int childCount, final int i) {
		int x = i;
		// Order puts the actual lane first, then its neighbours, alternating outward. For 5
		// children with actual lane 2, i = 0..4 gives 2, 1, 3, 0, 4. Once one side runs out, the
		// remaining indices follow directly.
		if (actualLaneIndex * 2 > i ) {
			if ( (childCount - actualLaneIndex) * 2 - i > 0) {
				x = actualLaneIndex + ((i % 2 == 1) ? -1 : 1 ) * ((i + 1) / 2);
			} else {
				x = childCount - 1 - i;
			}
		}
		if (debug) Log.d(TAG, "getChildDrawingOrder:i" + i + ":x" + x);
		return  x;   
	}

	/**
	 * Dispatches the event with the children reordered so the actual lane gets touches first,
	 * and tracks touch down/up to detect swipes between lanes.
	 */
	private boolean dispatchMotionEvent(final MotionEvent ev, final boolean isPointerEvent) {
		final float position = horizontal ? ev.getX() : ev.getY();
		// The lane under the pointer is found before the children are reordered, so it is a real
		// child index.
		final int touchedLaneIndex = getViewIndexAt(position);
		// Taken before the dispatch, so a lane chosen by a child during it counts as a change.
		final int lastActualLaneIndex = actualLaneIndex;
		final View[] savedOrder = hackChildOrder(null);
		final boolean out;

		if (isPointerEvent ) {
			out = super.dispatchGenericPointerEvent(ev);					
		} else {
			out = super.dispatchTouchEvent(ev);		
		}

		hackChildOrder(savedOrder);
		if (touchedLaneIndex != -1) {
			final boolean laneChanged = actualLaneIndex != lastActualLaneIndex;
			if (debug) Log.d(TAG, "dispatchTouchEvent:" + laneChanged + ":" + out + ":a" + ev.getAction() + ":i" + touchedLaneIndex);
			if (!laneChanged) {
				// Remember lane index and position upon touch down      						
				if (ev.getAction() == MotionEvent.ACTION_DOWN) { 
			
					if (debug) Log.d(TAG, "dispatchTouchEvent:nok:i" + touchedLaneIndex + ":p" + position);
					registeredTouchDownLaneIndex = touchedLaneIndex;
					registeredTouchDownPosition = position;
				}

				// Check for gesture on swipe (at last)
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					setActualLaneIndex(checkSwipe(position, ev.getEventTime() - ev.getDownTime(), touchedLaneIndex));
				}
				
				// A touch inside a lane is always reported as consumed, whatever the children
				// returned.
				return true;
			}
		}
		return out;
	}

	/**
	 * Reorders ViewGroup's internal children array (mChildren) via reflection so that events
	 * reach the children in the order of getChildInOrder.
	 * Pass null to reorder (the original order is returned), pass the returned array to restore it.
 	 */
	private View[] hackChildOrder(final View[] savedOrder) {
		View[] originalOrder = null;
		Field field = null;
		View[] children = null;
		try {
			field = ViewGroup.class.getDeclaredField("mChildren");
			field.setAccessible(true);
			children = (View[]) field.get(this);
			if (debug) Log.d(TAG, "Good Kitty!!!");
		} catch (Exception ee) {
			if (debug) Log.d(TAG, "Bad Kitty!!!");
			// If reflection fails, null is returned and events are dispatched in the normal child
			// order.
			inHack = false;
			return originalOrder;
		}
		if (savedOrder == null) {
			// Deferred lane requests are reset at the start of every reordering, so only requests
			// made during this dispatch are applied afterwards.
			inHack = true;
			wishedActualIndex = -1;
			wishedActualId = null;
			originalOrder = new View[children.length];
			// Copies the whole backing array, not just childCount slots, so that the restore call
			// can copy back the same length.
			System.arraycopy(children, 0, originalOrder, 0, children.length);
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {   
				// The order is written reversed because ViewGroup dispatches touches from the last
				// child to the first. This way the actual lane receives touches first.
				children[childCount - 1 - i] = originalOrder[getChildInOrder(childCount, i)];
			}
		} else {
			System.arraycopy(savedOrder, 0, children, 0, children.length);
			inHack = false;
			// The index request is applied before the id request, so if both were made during the
			// dispatch, the id wins.
			if (wishedActualIndex != -1) {
				setActualLaneIndex(wishedActualIndex);
			}
			if (wishedActualId != null) {
				setActualLane(wishedActualId.intValue());
			}
		}
		return originalOrder;
	}

	/**
	 * Draws the fading gradients at the clipped edges of a lane
	 */
	private void drawGradients(final Canvas canvas, final LayoutParams lp, final Rect clip) {
		Paint p = new Paint();
		p.setColor(gradientColor);

		// Check for Fading Clipping in Layout ChildView/LaneLayout.LayoutParams
		if (horizontal) {
			if ( lp.getLeftGradient(p, gradientSize, clip.left, clip.right)) canvas.drawPaint(p);                
			if ( lp.getRightGradient(p, gradientSize, clip.left, clip.right)) canvas.drawPaint(p);                
		} else {
			if ( lp.getTopGradient(p, gradientSize, clip.top, clip.bottom)) canvas.drawPaint(p);                
			if ( lp.getBottomGradient(p, gradientSize, clip.top, clip.bottom)) canvas.drawPaint(p);                
		}
	}


	/**
	 * Translate XML attributes into fields
	 */
	private void setAttributes(final AttributeSet attrs) {
		// Orientation is horizontal unless it is exactly "vertical".
		horizontal = !"vertical".equals(attrs.getAttributeValue(null, "orientation"));

		// Gradient color
		int x = attrs.getAttributeUnsignedIntValue(null, "gradientColor", gradientColor);
		int resId = attrs.getAttributeResourceValue(null, "gradientColor", -1);
		setGradientColor( resId != -1
				? getResources().getColor(resId)
						: x );

		// Animation Speed
		x = attrs.getAttributeUnsignedIntValue(null, "animationSpeed", animationSpeed);
		resId = attrs.getAttributeResourceValue(null, "animationSpeed", -1);
		if (resId != -1) {
			x = getResources().getInteger(resId);
		}
		// Scale speed with display density
		setAnimationSpeed((int)(x * getResources().getDisplayMetrics().density));

		// Size of fading gradient top/bottom/left/right
		gradientSize = Math.round(gradientSize  * getResources().getDisplayMetrics().density);
		x = DimensionConverter.stringToDimensionPixelSize(attrs.getAttributeValue(null, "gradientSize"),
				getResources().getDisplayMetrics(),
				gradientSize);
		resId = attrs.getAttributeResourceValue(null, "gradientSize", -1);
		setGradientSize( resId != -1
				? getResources().getDimensionPixelSize(resId)
						: x);
	}

	/**
	 * Get Child index from point on x or y axis local coordinates
	 */
	private int getViewIndexAt(final float p) {
		int min = horizontal ? getPaddingLeft() : getPaddingTop();
		int max = horizontal ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();

		if (p < min) {
			if (debug) Log.d(TAG, "getViewAt:min:p" + p + ":m" + min);
			return -1;
		}
		if (p > max) {
			if (debug) Log.d(TAG, "getViewAt:max:p" + p + ":m" + max);
			return -1;
		}
		
		// Compare point with the end of every visible ChildView, shifted by the actual offset
		min = (horizontal) ? getPaddingLeft() : getPaddingTop();
		min -= actualAbsOffset;
		
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			} 
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			max = min + lp.offset + lp.getMarginSize(horizontal) + (horizontal ? child.getWidth() : child.getHeight());
			if (p < max) {
				return i;
			}
		}

		return -1;
	}

	private void triggerLaneChange() {
		if (debug) Log.d(TAG, "triggerLaneChange:i" + actualLaneIndex);
		if (onActualLaneChangedListener != null) {
			onActualLaneChangedListener.onActualLaneChanged(actualLaneIndex, getActualLane());
		}
		// Only after the first layout
		if ( calculator != null ) { 
			// Animation is posted only when a new target offset was computed.
			if ( setAbsOffset() ) {
				handler.post(invalidate);
			}
		}
	}

	private boolean setAbsOffset() {
		final int absOffset = calculator.calculateLogical();
		if (debug) Log.d(TAG, "setAbsOffset:" + absOffset);
		
		if ( absOffset < 0 ) return false;
		
		if (debug) Log.d(TAG, "setAbsOffset:t" + targetAbsOffset + ":a" + actualAbsOffset + ":p" + prevAbsOffset + ":t" + animationDuration);
		// Set target offset with pixel Offset for every ChildView
		targetAbsOffset = absOffset;

		// If initial state (e.g. onLayout)
		if (actualAbsOffset < 0) actualAbsOffset = targetAbsOffset; 
		// prev is set to the current (possibly mid-animation) position, so a new target animates
		// from where the lanes are now.
		prevAbsOffset = actualAbsOffset;

		// Duration is distance * 1000 / speed. For example, 500 px at speed 1000 gives 500 ms.
		// Under 10 ms the move is applied at once.
		animationDuration = (int)((float)(Math.abs(targetAbsOffset -  prevAbsOffset)*1000) / animationSpeed);
		animationDuration = (animationDuration < 10) ? 0 : animationDuration;
		if (debug) Log.d(TAG, "setAbsOffset:t" + targetAbsOffset + ":a" + actualAbsOffset + ":p" + prevAbsOffset + ":t" + animationDuration);

		lastLayoutTime = SystemClock.elapsedRealtime();
		
		return true;
	}

	/**
	 * Decides from touch-down lane and position whether the gesture swipes to another lane
	 */
	private int checkSwipe(final float pos, final long eventDelta, final int laneIndex) {
		if ( registeredTouchDownLaneIndex != -1 ) {
			try {
				int newIndex = laneIndex;
				float distance = 1;
				float velocity = 1;

				// Touch down and up in different lanes always counts as a swipe (velocity stays 1).
				// The direction comes from the sign of the lane difference.
				if (laneIndex != registeredTouchDownLaneIndex) {
					if (debug) Log.d(TAG, "checkSwipe:i" + laneIndex + ":li" + registeredTouchDownLaneIndex);
					distance = registeredTouchDownLaneIndex - laneIndex;         	         	  
				} else {
					distance = registeredTouchDownPosition - pos;
					// Speed is in px/ms, so the 0.5 threshold is 500 px/s. For example, 150 px in
					// 200 ms gives 0.75 and counts as a swipe. With a zero time, any movement
					// gives Infinity and no movement gives NaN, which fails the test.
					velocity = Math.abs(distance) / eventDelta; // px/ms
					if (debug) Log.d(TAG, "checkSwipe:i" + laneIndex + ":d" + distance + ":t" + eventDelta + ":v" + velocity);
				}
				if ( velocity > 0.5) {
					// A positive distance means the pointer moved toward the start, which selects
					// the next lane. A negative distance selects the previous one.
					newIndex = calculator.getTargetIndex(distance > 0);
				}

				return newIndex;
			} finally {
				// Reset on every exit, so an up event is only judged against one registered down.
				registeredTouchDownLaneIndex = -1;				
			}
		}
		return laneIndex;
	}


	/**
	 * Class for keeping layout params during Animation
	 */
	private class Calculator {
		private int absOffset;
		private int[] realSizes;
		private LayoutParams lps[];
		private View[] lanes;

		// Calculate initial values
		private final int ownWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		private final int ownHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		private final int ownSize = (horizontal) ? ownWidth : ownHeight;
		
		private Calculator() {
			calculatePhysical();
		}

		/**
		 * Always returns the padded content area; the arguments are not used.
		 */
		Rect getCanvas(final Rect clip, final LayoutParams lp, final Rect child) {
			return new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + ownWidth, getPaddingTop() + ownHeight);
		}

		/**
		 * Calculate final x or y offsets on logical level
		 */  
		int calculateLogical() {
			if (debug) Log.d(TAG, "calculateLogical:w" + ownWidth + ":h" + ownHeight + ":s" + ownSize);
			final int actualIndex = getLanes();
			
			if ( !hasSize() || actualIndex <= -1 ) {
				return -1; 
			}
			
			// Change in content calculation 
			if (getDisplaySize(actualIndex, targetAbsOffset, false) != realSizes[actualIndex]) { 
				calculateAbsOffset(actualIndex);
				// Before the first draw, lanes are placed at the final offset. Afterwards they
				// keep their current animated position.
				setLayoutsWithOffset(actualAbsOffset < 0 ? absOffset : actualAbsOffset);
				return absOffset;
			} else {
				return -1;
			}
		}
		
		/**
		 * Calculate every ChildView final size and offset on screen
		 */  
		private void calculatePhysical()
		{
			if (debug) Log.d(TAG, "calculatePhysical:w" + ownWidth + ":h" + ownHeight + ":s" + ownSize);
			
			if ( !hasSize() || getLanes() <= -1 ) {
				return; // Not created
			}
			
			calculateRealSizes();
			// Calculate current offset of child views dependent of item sizes plus LaneLayoutParams
			for (int i = 0, offset = 0; i < lanes.length; i++) {
				lps[i].offset = offset;
				offset += realSizes[i];
				// Children are measured EXACTLY to their lane size minus margins.
				int w = (horizontal ? realSizes[i] : ownWidth) - lps[i].getMarginSize(true);
				int h = (horizontal ? ownHeight : realSizes[i]) - lps[i].getMarginSize(false);
				// Measure the child view. Otherwise child views are ignored
				// The LayoutParams previously defined are taken into account
				lanes[i].measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				// Layout the child view
				setLayoutWithOffset(i, w, h, Math.max(0, actualAbsOffset));
			}
		}

		// View not yet created
		private boolean hasSize() {
			// Both sizes are zero before the view has been laid out.
			return (ownHeight + ownWidth ) > 0;
		}

		/**
		 * Displayed size of a lane at the given offset; with merge, bit 16 flags a lane cut at its start
		 */  
		private int getDisplaySize(int i, int offset, final boolean merge) {
			int start = lps[i].offset;
			int end = start + realSizes[i];
			
			if (start < offset) {
				// With merge, bit 16 is set for a lane that starts before the offset (cut at its
				// start) and for a fully shown lane. A lane cut at its end never gets the flag.
				return (!merge ? 0 : (1 << 16))
						| Math.max(0, end - offset);
			} else if (end > ownSize + offset) {
				return Math.max(0, ownSize + offset - start);
			} else {
				return ((!merge) ? 0 : (1 << 16)) | realSizes[i];
			}
		}
		
		/**
		 * Collect the visible child views as lanes
		 * 
		 * @return index of the actual lane among the visible lanes, or -1
		 */
		private int getLanes() {
			if (LaneLayout.this.getVisibility() == GONE) {
				return -1;
			} else if (getWidth() == 0) {
				return -1; // not created but having visibility
			} else {
				final View[] newLanes = new View[getChildCount()];
				boolean success = false;
				int actualIndex = 0;      
				int laneCount = 0;

				for (int i = 0; i < getChildCount(); i++) {
					if (getChildAt(i).getVisibility() != GONE) {
						success = true;
						newLanes[laneCount] = getChildAt(i);
						// getChildAt returns null for index -1, so actualIndex stays 0 when no actual
						// lane matches.
						if (newLanes[laneCount] == getChildAt(actualLaneIndex)) {
							actualIndex = laneCount;
						}
						laneCount++;
					}
					// Children get this class's LayoutParams here, because all later code casts to
					// it.
					if (!(getChildAt(i).getLayoutParams() instanceof LayoutParams)) {
						getChildAt(i).setLayoutParams(new LayoutParams(getChildAt(i)
								.getLayoutParams()));
					}
				}

				if (!success) {
					return -1;
				} else {
					lanes = new View[laneCount];
					System.arraycopy(newLanes, 0, lanes, 0, laneCount);
					return actualIndex;
				}
			}
		}

		/**
		 * Calculate the sizes in terms of pixels of each lane.
		 */
		private void calculateRealSizes() {
			lps = new LayoutParams[lanes.length];
			realSizes = new int[lanes.length];
			float total = 0;
			float override = 0;
			float minWeight = 0;
			int overriddenSize = 0;
			int spaceWithoutMargins = ownSize;

			// Calculate weight total and the space without margins
			for (int i = 0; i < lanes.length; i++) {
				lps[i] = (LayoutParams) lanes[i].getLayoutParams();
				total += lps[i].weight;
				spaceWithoutMargins -= lps[i].getMarginSize(horizontal);
			}
			// With no weights, every lane counts as weight 1. For example, 3 lanes in 900 px get
			// 300 each.
			if (total == 0) {
				// All lanes will be equal if no weights are specified.
				minWeight = 1; 
				total = lanes.length;
			}

			// Calculate and return the real size for each lane
			for (int i = 0; i < lanes.length; i++) {
				// Include sufficient size to allow and keep any requested margins
				int marginSize = lps[i].getMarginSize(horizontal);
				// Space left for a lane after its margins and one gradient per side that has a
				// neighbour. For example, 1000 px with a 40 px gradient leaves 920 for a middle
				// lane with no margins.
				int remainingSpace = ownSize - marginSize
						- ((i != 0) ? gradientSize : 0)
						- ((i != lanes.length - 1) ? gradientSize : 0);

				// Clamp "minSize" to the available space
				lps[i].minSize = Math.min(lps[i].minSize, remainingSpace);
				float weight = Math.max(minWeight, lps[i].weight);
				int calculatedSize = Math.min(Math.round((weight / total) * spaceWithoutMargins), remainingSpace);
				// realSizes includes the margins. The minimum size wins over the weighted size
				// when it is larger.
				realSizes[i] = (lps[i].minSize > calculatedSize ? lps[i].minSize : calculatedSize) + marginSize;
				overriddenSize += (lps[i].minSize > calculatedSize ? lps[i].minSize : 0);
				override += (lps[i].minSize > calculatedSize ? 0 : weight);
			} 

			// When any lane was raised to its minimum size, lanes with no minimum (minSize < 1)
			// share what is left by weight. For example, 1000 px with 400 taken by minimums gives
			// equal-weight lanes 300 each.
			if (overriddenSize > 0) {
				for (int i = 0; i < lanes.length; i++) {
					if (lps[i].minSize < 1) {	      			
						int calculatedWeight = Math.round((Math.max(minWeight, lps[i].weight) / override) * (spaceWithoutMargins - overriddenSize));
						realSizes[i] = Math.max(0, calculatedWeight) + lps[i].getMarginSize(horizontal);
					}
				}			
			}
		}

		/**
		 * Apply correct logical and physical layout per selected lane in layout 
		 */
		void setLayoutsWithOffset(final int offset) {
			for (int i = 0; i < lanes.length; i++) {
				final int displaySize = getDisplaySize(i, offset, true);
				if (debug) Log.d(TAG, "setLayoutsWithOffset:i" + i + ":r" + realSizes[i] + ":d" + (displaySize & (0xffff))); 
				lps[i].setContentOffset(horizontal, realSizes[i], displaySize);
				setLayoutWithOffset(i, -1, -1, offset);
			}
		}
		
		/**
		 * Calculate offset on logical level
		 */
		private void calculateAbsOffset(final int actualIndex) {
			// Space reserved for the gradients next to the actual lane
			int gradientSpace = ((actualIndex != 0) ? gradientSize : 0)
					+ ((actualIndex != lanes.length - 1) ? gradientSize : 0);
			// The actual lane takes space first. Its hidden part, if any, goes into the offset,
			// and the rest is shared outward.
			int remainingSpace = setupLayoutParams(ownSize - gradientSpace, actualIndex, null) + gradientSpace;
			absOffset = 0;

			// Steps outward one lane per side each round until both sides run out of lanes.
			for (int i = 1;; i++) {
				if ((actualIndex - i) < 0) { // No more lanes before
					if ((actualIndex + i) >= lanes.length) {
						break; // Nothing more to do
					}
					remainingSpace = setupLayoutParams(remainingSpace, actualIndex + i, false);
				} else if ((actualIndex + i) >= lanes.length) { // No more lanes after
					remainingSpace = setupLayoutParams(remainingSpace, actualIndex - i, true);
				} else { // Lanes on both sides
					int spaceBefore = 0;
					int spaceAfter = 0;

					if (remainingSpace > 0) {
						// Split the space in proportion to the sizes of both lanes
						spaceBefore = Math.round(realSizes[actualIndex - i] * remainingSpace / (0f + realSizes[actualIndex - i] + realSizes[actualIndex + i]));
						spaceAfter = remainingSpace - spaceBefore;

						// But not if that leaves either side too small for its gradient
						if (remainingSpace >= gradientSpace) {
							if (spaceBefore < gradientSize) {
								spaceBefore = gradientSize;
								spaceAfter = remainingSpace - spaceBefore;
							}
							if (spaceAfter < gradientSize) {
								spaceAfter = gradientSize;
								spaceBefore = remainingSpace - spaceAfter;
							}
						}
					}

					spaceBefore = setupLayoutParams(spaceBefore, actualIndex - i, true);
					spaceAfter = setupLayoutParams(spaceAfter, actualIndex + i, false);
					remainingSpace = spaceBefore + spaceAfter;
				}
			}  
		}
		
		/**
		 * Take the displayed part of a lane from the available space and add its hidden part
		 * to the offset if it lies before the actual lane
		 */
		private int setupLayoutParams(final int available, final int index, final Boolean start) {
			int displaySize = Math.min(available, realSizes[index]);
			// Only lanes before the actual lane (true, or the actual lane itself with null) shift
			// the offset by their hidden part. For example, a 300 px lane with 200 px available
			// adds 100.
			if ((start == null) || start) {
				absOffset += realSizes[index] - displaySize;
			}

			return available - displaySize;
		}
		
		/**
		 * Translate current layout to physical coordinates incl offset and set display attributes 
		 */
		private void setLayoutWithOffset(final int i, int w, int h, final int offset) {
			if (w < 0) {
				w = lanes[i].getWidth();
			}
			if (h < 0) {
				h = lanes[i].getHeight();
			}
			int l = getPaddingLeft() + lps[i].getOffset(true, horizontal, offset);
			// For the y axis, the lane offset applies only in vertical orientation.
			int t = getPaddingTop() + lps[i].getOffset(false, !horizontal, offset);
			lanes[i].layout(l, t, l + w, t + h);
			lanes[i].invalidate();
			if (debug) Log.d(TAG, "setLayoutWithOffset:i" + i + ":o" + offset + ":l" + l + ":t" + t + ":w" + w + ":h" + h);
		}
		
		/**
		 * Find the next lane in swipe direction that is not fully displayed,
		 * or the last lane in that direction
		 */
		int getTargetIndex(final boolean next) { 
			int possible = actualLaneIndex;
			int oldPossible;
			do {
				oldPossible = possible;
				possible += next ? 1 : -1;
				if ((possible < 0) || (possible > (lanes.length - 1))) {
					return oldPossible;
				}
			} while (getDisplaySize(possible, actualAbsOffset, false) == realSizes[possible]);
			return possible;
		}
	}


	/**
	 * Relative alignment of Lane View Container
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		/**
		 * Clipping modes
		 */
		public static final int CLIP_NATURAL = 0;
		public static final int CLIP_INVERSE = 1;
		public static final int CLIP_CENTER = 2;
		public static final int CLIP_ALWAYS_START = 3;
		public static final int CLIP_ALWAYS_END = 4;

		private final boolean debug = Boolean.getBoolean("LaneLayoutDebug");

		/**
		 * Does the lane clip at start or end of parent?
		 */
		@ViewDebug.ExportedProperty(category = "layout", mapping = {
				@ViewDebug.IntToString(from = CLIP_NATURAL, to = "CLIP_NATURAL"),
				@ViewDebug.IntToString(from = CLIP_INVERSE, to = "CLIP_INVERSE"),
				@ViewDebug.IntToString(from = CLIP_CENTER, to = "CLIP_CENTER"),
				@ViewDebug.IntToString(from = CLIP_ALWAYS_START, to = "CLIP_ALWAYS_START"),
				@ViewDebug.IntToString(from = CLIP_ALWAYS_END, to = "CLIP_ALWAYS_END")
		})
		public int clip;

		/**
		 * Does the lane have a fixed minimum size if the LaneLayout is being shrunk?
		 */
		@ViewDebug.ExportedProperty(category = "measurement")
		public int minSize;

		/**
		 * The weight of each lane.
		 */
		@ViewDebug.ExportedProperty(category = "measurement")
		public float weight;        

		/**
		 * Logical offset of the lane within the layout
		 */
		int offset = 0;
		
		/**
		 * Whether the lane is cut at its start, and the resulting shift of its content
		 */
		private boolean leading = false;
		private int contentOffset = 0;   
		/**
		 * Mandated constructor
		 * Used if no LayoutParams are attached
		 */
		public LayoutParams(final int width, final int height) {
			super(width, height);
			// Gravity is forced to top-left because positions are set explicitly with layout().
			this.gravity = Gravity.TOP | Gravity.LEFT;
		}

		/**
		 * Mandated constructor
		 * Called if any Spacing is attached
		 */
		public LayoutParams(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			// Get any attributes specified in the style layout
			final String clipValue = attrs.getAttributeValue(null, "layout_clip");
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

			// -1 means no minimum size.
			final int x = DimensionConverter.stringToDimensionPixelSize(attrs.getAttributeValue(null, "minSize"), context.getResources().getDisplayMetrics(), -1);
			final int resId = attrs.getAttributeResourceValue(null, "minSize", -1);
			minSize = (resId != -1
					?context.getResources().getDimensionPixelSize(resId)
							:x);

			// Force gravity top left
			this.gravity = Gravity.TOP | Gravity.LEFT;
		}

		/**
		 * Mandated constructor
		 */
		public LayoutParams(final ViewGroup.LayoutParams source) {
			super(source);
			
			this.gravity = Gravity.TOP | Gravity.LEFT;
		}
		
		/**
		 * Mandated constructor
		 */
		public LayoutParams(final ViewGroup.MarginLayoutParams source) {
			super(source);
			
			this.gravity = Gravity.TOP | Gravity.LEFT;
		}

		/**
		 * Mandated constructor
		 */
		public LayoutParams(final FrameLayout.LayoutParams source) {
			super(source);
			
			this.gravity = Gravity.TOP | Gravity.LEFT;
		}

		/**
		 * @return whether the fading-out edge should be on the start/top of this
		 * lane if fading is required
		 */
		private boolean isDisplayClipEnd() {
			// Used for the left/top gradient.
			return clip == (LayoutParams.CLIP_ALWAYS_END)
					|| (clip == (LayoutParams.CLIP_INVERSE)
							&& !leading)
							|| (clip == (LayoutParams.CLIP_NATURAL)
									&& leading);
		}

		/**
		 * @return whether the fading edges should be on both the start and end/top and
		 * bottom of this lane if fading is required
		 */
		private boolean isDisplayClipCenter() {
			return clip == (LayoutParams.CLIP_CENTER);
		}

		/**
		 * @return whether the fading-out edge should be on the end/bottom of this
		 * lane if fading is required
		 */
		private boolean isDisplayClipStart() {
			// Used for the right/bottom gradient.
			return clip == (LayoutParams.CLIP_ALWAYS_START)
					|| (clip == (LayoutParams.CLIP_INVERSE) && leading)
					|| (clip == (LayoutParams.CLIP_NATURAL) && !leading);
		}

		/**
		 * @return position of the lane on the x (aligning) or y axis
		 */
		int getOffset(final boolean aligning, final boolean inOrientation, final int logicalOffset) {
			final int gravityBasedMargin = aligning ? leftMargin : topMargin;
			final int orientationBasedOffset = inOrientation ? offset : 0;
			final int logicalBasedCompensation = inOrientation ? logicalOffset : 0;
			final int physicalBasedCompensation = inOrientation ? contentOffset : 0;

			if (debug & inOrientation) Log.d(TAG, "getOffset:m" + gravityBasedMargin + ":o" + orientationBasedOffset + ":a" + logicalBasedCompensation + ":c" + physicalBasedCompensation);
			// Position is margin plus the lane's logical offset, minus the scroll offset and the
			// content shift. Along the other axis, only the margin applies.
			return gravityBasedMargin + orientationBasedOffset
					- logicalBasedCompensation - physicalBasedCompensation;
		}

		/**
		 * @return x or y size of all margins
		 */
		int getMarginSize(final boolean horizontal) {
			return (horizontal) ? leftMargin + rightMargin
					: topMargin + bottomMargin;
		}

		/**
		 * Check for Fade or Clip in LayoutParams and 
		 * Correct Layout and Canvas with margin parameters if necessary
		 */
		boolean getDisplayBounds(final boolean aligning, final Rect child, final Rect parent) {
			boolean out;
			
			parent.left += leftMargin;
			parent.top += topMargin;
			parent.right -= rightMargin;
			parent.bottom -= bottomMargin;
			
			// If no clipping in canvas is needed
			if (parent.contains(child) && (contentOffset == 0)) {
				out=true;
			} else {
				// Correct drawing position and/or size
				if (leading) {
					child.right += aligning ? contentOffset : 0;
					child.bottom += ((!aligning) ? contentOffset : 0);
				} else {
					child.left += aligning ? contentOffset : 0;
					child.top += ((aligning) ? 0 : contentOffset);
				}

				// When the lane does not touch the parent area, the rect is emptied, and drawChild
				// then draws nothing for it.
				if (!child.intersect(parent)) {					
					child.bottom = child.right = child.top = child.left = 0;
				}
				out=false;
			}

			return out;
		}

		/**
		 * Check for Fade or Clip in LayoutParams and 
		 * Set gradient fades to respective canvas borders with correct size
		 */
		boolean getLeftGradient(final Paint p, final int size, final int left, final int right) {
			if ( isDisplayClipEnd() || isDisplayClipCenter() ) {
				// CLIP_CENTER fades both edges with half the size each. For example, a 30 px clip
				// with size 40 gives 15 px per edge.
				final int clip = (Math.min(right - left, size) / (isDisplayClipCenter() ? 2 : 1));
				// Fades from transparent inside the lane to the gradient colour at the edge.
				// drawPaint fills only the current clip.
				p.setShader(new LinearGradient(left + clip, 0, left, 0, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
				return true;	                    		
			}
			return false;
		}

		/**
		 * Check for Fade or Clip in LayoutParams and 
		 * Set gradient fades to respective canvas borders with correct size
		 */
		boolean getRightGradient(final Paint p, final int size, final int left, final int right) {
			if ( isDisplayClipStart() || isDisplayClipCenter() ) {
				final int clip = (Math.min(right - left, size) / (isDisplayClipCenter() ? 2 : 1));
				p.setShader(new LinearGradient(right - clip, 0, right, 0, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
				return true;
			}
			return false;
		}

		/**
		 * Check for Fade or Clip in LayoutParams and 
		 * Set gradient fades to respective canvas borders with correct size
		 */
		boolean getTopGradient(final Paint p, final int size, final int top, final int bottom) {
			if ( isDisplayClipEnd() || isDisplayClipCenter() ) {
				final int clip = (Math.min(bottom - top, size) / (isDisplayClipCenter() ? 2 : 1));
				p.setShader(new LinearGradient(0, top + clip, 0, top, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
				return true;                        	
			}
			return false;
		}

		/**
		 * Check for Fade or Clip in LayoutParams and 
		 * Set gradient fades to respective canvas borders with correct size
		 */
		boolean getBottomGradient(final Paint p, final int size, final int top, final int bottom) {
			if ( isDisplayClipStart() || isDisplayClipCenter() ) {
				final int clip = (Math.min(bottom - top, size) / (isDisplayClipCenter() ? 2 : 1));
				p.setShader(new LinearGradient(0, bottom - clip, 0, bottom, Color.TRANSPARENT, p.getColor(), Shader.TileMode.CLAMP));
				return true;                         	
			}
			return false;
		}  
		
		/**
		 * Set pixel offset for proper logical and visual display
		 */
		void setContentOffset(final boolean horizontal, final int realSize, final int displaySize) {
			// Bit 16 of displaySize marks a lane cut at its start, and the low 16 bits hold the
			// shown length. For example, 0x10000 | 120 gives leading true and length 120. The
			// length must stay below 65536, or it runs into the flag bit.
			this.leading = (displaySize & (1 << 16)) > 0;
			final int displayLength = displaySize & 0xffff;
			this.contentOffset = 0;

			// View Container Alignment
			if (clip == CLIP_CENTER) {
				if (leading) {
					// Centering shifts the content by half the hidden part. For example, real 300
					// and shown 200 give -50 when leading and 50 otherwise.
					contentOffset = displayLength - realSize + (realSize - displayLength) / 2;		       
				} else {
					contentOffset =  realSize - displayLength - (realSize -  displayLength) / 2;
				}
			} else if (leading) {
				if ((clip == (LayoutParams.CLIP_INVERSE))
						|| (clip == (LayoutParams.CLIP_ALWAYS_START))) {
					// Keeps the content's end aligned with the lane's shown part.
					contentOffset = displayLength - realSize;
				}
			} else if ((clip == (LayoutParams.CLIP_INVERSE))
					|| (clip == (LayoutParams.CLIP_ALWAYS_END))) {
				// Keeps the content's start hidden past the lane's cut end by the hidden length.
				contentOffset = realSize - displayLength;
			}
			
			if (debug && contentOffset != 0) Log.d(TAG, "correctOffsetToClip:" + leading + ":r" + realSize + ":d" + displayLength + ":c" + contentOffset);
		}
		
		Rect correctChildBounds(final boolean horizontal, final int l, final int t, final int r, final int b) {
			final Rect clip = new Rect(l,t,r,b);
			if (leading) {
				clip.right += horizontal ? contentOffset : 0;
				clip.bottom += !horizontal ? contentOffset : 0;
			} else {
				clip.left += horizontal ? contentOffset : 0;
				clip.top += !horizontal ? contentOffset : 0;
			}
			
			return clip;
		}
	}
}
