/*
 * Shows a text hint inside a FrameLayout or RelativeLayout root, falling back to a platform Toast
 * when no such root is set. On first use, a full-size "blanket" FrameLayout is added to the root,
 * with a TextView inside it. Each showToast call measures the text and may rewrap it into balanced
 * rows. It then places the text around an anchor, clamps it inside the root's border, and posts
 * this object on the handler to hide the blanket later. Configuration setters only set the dirty
 * flag, so formatting and line metrics are recomputed lazily on the next show.
 */
package org.caldato.android.core.ui;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.ui.ExtendedLinkMovementMethod.TouchPoint;

/**
 * Provides extended Android-Toasts which support multiline-text and the customization of the font.<br/>
 * <p>The toast is placed around a touch-point or a view inside a root view (FrameLayout or RelativeLayout).
 * If no root view is set, a common android toast is shown instead.</p>
 * <p>The toast text can be formatted with a {@link ToastFormatter} object.
 * If null is passed as touch-point then the toast will appear horizontally centered at the third quarter from the top of the rootview.</p>
 *
 * <p>The minimal distance to the border of the view is 4dp, the maximum width is 200dp and the maximum height is 60dp.
 * These values can be overridden with the relevant methods. They are counted in 'dp' (Density-independent Pixels).</p>
 * The toast is hidden when it is touched, clicked or after a delay depending on the text length.
 */
public class SmartToastProvider implements Runnable, OnClickListener, OnTouchListener {
	
	
	/**
	 * FrameLayout covering the root view, which hides the toast when touched
	 */
	private FrameLayout blanket;
	/**
	 * View which contains the Toast
	 */
	private View root;
	/**
	 * Maximum width in dp which can be taken by the TextView
	 */
	private int maxWidth = 200;
	/**
	 * Maximum height in dp which can be taken by the TextView
	 */
	private int maxHeight = 60;
	/**
	 * Measure specs built by calculateRoot and read by calculateTextSize, so calculateRoot must
	 * run first whenever the root size or limits may have changed.
	 */
	private transient int widthMeasureSpec;
	private transient int heightMeasureSpec;
	/**
	 * TextView which contains the Toast-Text
	 */
	private TextView toastText;
	/**
	 * Runs the delayed hide; this object is posted as the Runnable, so removeCallbacks(this)
	 * cancels a pending hide.
	 */
	private final Handler handler;
	private final Context context;
	/**
	 * Equals the amount of density-independent pixels by which the toast should be held a minimal distance from the border. (Default: 4 units)
	 */
	private int minBorderDistance = 4;
	/**
	 * boolean determining, if the rules for the Toast have to be re-checked
	 */
	private boolean dirty = true;
	/**
	 * Factor by which the density-independent pixels have to be multiplied, to get the actual amount of pixels.
	 */
	private transient float density;
	/**
	 * Amount by which the toast should be held a distance from the border - in actual pixels
	 */
	private transient int borderDistance;
	/**
	 * Contains the two dimensions of the rootView in pixels
	 */
	private transient int[] rootSize;
	/**
	 * Height of the toast text view without any text line, in pixels
	 */
	private int borderHeight;
	/**
	 * Height of one line of text in pixels
	 */
	private int oneLineHeight;
	/**
	 * This Object is invoked to update the format of the toast, as text-color.
	 */
	private ToastFormatter toastFormatter;

	
	
	/**
	 * Initialize the provider.
	 * 
	 * @param context the context of the application (this)
	 * @param handler the main-handler used to delay the removal of the toast, or null to create a new one
	 */
	public SmartToastProvider(Context context, Handler handler){
		// The context is used both to create the blanket and text views and to read display
		// density.
		this.context = context;
		// A Handler created with no arguments binds to the looper of the calling thread, so the
		// provider is expected to be constructed on the UI thread when none is passed.
		this.handler = handler == null ? new Handler() : handler;
		
	}
	
	/**
	 * Sets the formatter, which will format the toast-text.
	 * 
	 * @param formatter The new text formatter
	 * @return this object (useful for calls afterwards)
	 */
	public SmartToastProvider setToastFormatter(ToastFormatter formatter){
		// Setting dirty makes the next testAndCreateViews re-run the formatter and re-measure line
		// heights, since font changes alter them.
		toastFormatter = formatter;
		dirty = true;
		return this;
	}
	
	/**
	 * Sets the amount by which the textview, containing the toast, can extend.
	 * 
	 * @param maximalX maximal width, limited by the rootview
	 * @return this object (useful for calls afterwards)
	 */
	public SmartToastProvider setMaxWidth(int maximalX){
		// Stored in dp and converted in calculateRoot; the root width minus both borders still
		// caps it.
		maxWidth = maximalX;
		dirty = true;
		return this;
	}
	
	/**
	 * Sets the amount by which the textview, containing the toast, can extend - default 60dp.
	 * The minimum is always the spacing to the top and bottom.
	 * 
	 * @param maximalY maximal height, limited by the rootview, default = 60 dp
	 * @return this object (useful for calls afterwards)
	 */
	public SmartToastProvider setMaxHeight(int maximalY){
		// Like maxWidth, this is converted to pixels and capped by the root height minus both
		// borders.
		maxHeight = maximalY;
		dirty = true;
		return this;
	}
	
	/**
	 * Sets the minimum amount by which the borders should be kept by the toast. This amount is counted in density-independent pixels.
	 * 
	 * @param amount minimum amount for the distance to the border in units
	 * @return this object (useful for calls afterwards)
	 */
	public SmartToastProvider setMinBorderDistance(int amount){
		// Converted to pixels as minBorderDistance times density; for example 4 dp at density 1.5
		// gives 6 px.
		minBorderDistance = amount;
		dirty = true;
		return this;
	}
	
	/**
	 * Sets the view in which the toast is shown. Without a root view a common android toast is used.
	 * 
	 * @param rootView A FrameLayout (or RelativeLayout) which allows the Toast to extend horizontally and vertically.
	 * @return this object (useful for calls afterwards)
	 */
	public SmartToastProvider setRootView(View rootView){
		// A non-null toastText means the blanket was already attached to the old root, so it is
		// detached before the views are dropped; the next show rebuilds them inside the new root.
		if(toastText != null) ((ViewGroup)blanket.getParent()).removeView(blanket);
		toastText = null;
		root = rootView;
		dirty = true;
		return this;
	}
	
	/**
	 * Method to show the Toast to the user. If not possible to show the smart toast, a common android toast is used.
	 * (if the root view was not set or is no FrameLayout or RelativeLayout)
	 * 
	 * @param text toast text
	 */
	public void showToast(CharSequence text){
		// A null TouchPoint makes calculateAnchor use the default point, horizontally centered at
		// three quarters of the root height.
		showToast(text, (TouchPoint)null);
	}
	
	/**
	 * Method to show the Toast to the user, centered on the given view. If not possible to show the smart toast, a common android toast is used.
	 * (if the root view was not set or is no FrameLayout or RelativeLayout)
	 * 
	 * @param text toast text
	 * @param touchV the last touched view of the user 
	 */
	public void showToast(CharSequence text, View touchV){
		// Coordinates of -1 tell calculateAnchor to use the center of touchV instead of an offset
		// inside it.
		showToast(text, new TouchPoint(-1, -1, touchV));
	}
	
	/**
	 * Method to show the Toast to the user. If not possible to show the smart toast, a common android toast is used.
	 * (if the root view was not set or is no FrameLayout or RelativeLayout)
	 * 
	 * @param text toast text
	 * @param touch TouchPoint used at the center of the toast text.
	 */
	public void showToast(CharSequence text, TouchPoint touch){
		// testAndCreateViews runs before setText because calculateDimensions overwrites the text
		// with sample strings while measuring.
		if(testAndCreateViews()){
			toastText.setText(text);
			// Text that already contains a linefeed is laid out as given and never rebalanced by
			// checkMultiline.
			placeToast(touch, text.toString().indexOf('\n') > -1);
			// The pending hide from an earlier toast is cancelled so it cannot hide this newer one
			// early.
			handler.removeCallbacks(this);
			// The display time is 50 ms per character with a floor of 4 s; for example, 100
			// characters stay for 5000 ms and 40 characters for 4000 ms.
			handler.postDelayed(this, Math.max(4000, text.length() * 50));
			blanket.setVisibility(View.VISIBLE);
		}else{
			// With no usable root, texts longer than 30 characters get the long platform duration.
			Toast.makeText(context, text, text.length() > 30 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Tests if necessary parent view is correct, and returns true if it is, and creates the views if needed.
	 * 
	 * @return true if everything is in place, or false
	 */
	private boolean testAndCreateViews(){
		if(toastText == null){
			// Only these two layout types are supported, because the blanket needs fill-parent
			// params from one of them; any other root yields false and the platform Toast.
			if(root == null || !(root instanceof FrameLayout) && !(root instanceof RelativeLayout)) return false;
			blanket = new FrameLayout(context);
			if(root instanceof FrameLayout)
				((FrameLayout)root).addView(blanket, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			if(root instanceof RelativeLayout)
				((RelativeLayout)root).addView(blanket, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			blanket.setOnTouchListener(this);
			// The blanket starts GONE and is made VISIBLE only by showToast; the hide paths set it
			// back to GONE.
			blanket.setVisibility(View.GONE);
			toastText = new TextView(context);
			blanket.addView(toastText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			((FrameLayout.LayoutParams)toastText.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
			// This centers the text lines inside the TextView, so rebalanced rows of unequal width
			// stay centered.
			toastText.setGravity(Gravity.CENTER);
			toastText.setOnClickListener(this);
		}
		if(dirty){
			// The formatter runs before calculateDimensions, so line heights are measured with the
			// formatted font.
			if(toastFormatter != null) toastFormatter.formatToast(toastText);
			calculateDimensions();
			dirty = false;
		}
		return true;
	}
	
	/**
	 * Calculates the position around the touch-point and handles calls to {@link #checkMultiline(int[], boolean)}.
	 * 
	 * @param touch Touch-point from an unimportant view or null for the default position
	 * @param hasLinefeed true if the text has already been split with a linefeed, false otherwise 
	 */
	private void placeToast(TouchPoint touch, boolean hasLinefeed){
		// Root size and measure specs are recomputed on every show, because the root may have been
		// resized since the last one.
		calculateRoot();
		final int[] viewPos = calculateAnchor(touch);
		int[] textSize = calculateTextSize();
		textSize = checkMultiline(textSize, hasLinefeed);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)toastText.getLayoutParams();
		// The text's center is placed on the anchor, then clamped to lie between the border and
		// root width minus border minus text width. For example, root 480, border 6, text 200 and
		// anchor 460: 460-100=360, max(6,360)=360, min(360,274)=274.
		lp.leftMargin = Math.min(Math.max(borderDistance, viewPos[0] - textSize[0]/2), rootSize[0] - borderDistance - textSize[0]);
		// The same clamp is applied vertically, using root height and text height.
		lp.topMargin = Math.min(Math.max(borderDistance, viewPos[1] - textSize[1]/2), rootSize[1]  - borderDistance - textSize[1]);
	}
	
	/**
	 * Check if the toast is multiline or not and splits the text with linefeeds into rows of similar length if it is a multiline toast.
	 * 
	 * @param textSize measured toast size
	 * @param hasLinefeed true if the text has already been split with a linefeed, false otherwise
	 * @return the size of the toast text after splitting, or the given size if it was not split
	 */
	private int[] checkMultiline(int[] textSize, boolean hasLinefeed){
		// The text is rebalanced only when its measured height exceeds one line plus the padding,
		// meaning the TextView wrapped it itself.
		if(!hasLinefeed && textSize[1] > borderHeight + oneLineHeight){
			// The row count is derived from the measured height. For example, height 100,
			// borderHeight 10 and oneLineHeight 30 give round(90/30)=3 rows.
			int lines = Math.round((float)(textSize[1] - borderHeight) / (float)oneLineHeight);
			CharSequence c = toastText.getText();
			// This is the target characters per row; for example, 90 characters over 3 rows gives
			// 30.
			int rowLength = Math.round((float)c.length() / (float)lines);
			CharSequence[] cs = new CharSequence[lines];
			int last = 0, current;
			for(int i = 0; i < lines - 1; i++){
				// The search for a break starts two characters before each row's target end: with
				// rowLength 30, at indices 28 and then 58.
				current = ((i+1) * rowLength) - 2;
				// search the next space or hyphen to break the row at
				while(c.charAt(current) != ' ' && c.charAt(current) != '-'){
					// If no space or hyphen appears within half a row past the target, rebalancing
					// is abandoned and the original measured size is kept.
					if(current > (i+1.5) * rowLength) return textSize;
					current++;
				}
				// The break character is kept at the end of its row, and the next row starts right
				// after it.
				cs[i] = c.subSequence(last, current + 1);
				last = current+1;
			}
			// The last row takes everything after the final break, so its length may differ from
			// rowLength.
			cs[cs.length - 1] = c.subSequence(last, c.length());
			// re-check lines
			for(int i = 0; i < cs.length; i++){
				toastText.setText(cs[i]);
				// Each row is measured alone; if any row still wraps, the original text is
				// restored and its earlier size is returned unchanged.
				if(calculateTextSize()[1] > borderHeight + oneLineHeight){
					toastText.setText(c);
					return textSize;
				}
			}
			// Common.unsplit is given the rows with a linefeed separator, and the result becomes
			// the displayed text.
			toastText.setText(Common.unsplit(cs, "\n"));
			// The text is re-measured because the rebalanced text can be narrower than the wrapped
			// original.
			textSize = calculateTextSize();
		}
		return textSize;
	}
	
	
	/**
	 * Measures a one-line and a two-line text, to determine the border height and the height of one line of text.
	 */
	private void calculateDimensions(){
		calculateRoot();
		toastText.setText("ab");
		int[] textSize = calculateTextSize();
		toastText.setText("ab\nab");
		int[] textSize2 = calculateTextSize();
		// One line is border+L and two lines are border+2L, so border = 2*h1 - h2. For example,
		// h1=40 and h2=70 give borderHeight 10 and oneLineHeight 30.
		borderHeight = 2 * textSize[1] - textSize2[1];
		oneLineHeight = textSize[1] - borderHeight;
	}
	
	/**
	 * Measures the size of the parent of the blanket Frame View and calculates the measure specs of the toast text.
	 */
	private void calculateRoot(){
		density = context.getResources().getDisplayMetrics().density;
		// The int cast truncates, so 4 dp at density 1.3 gives 5 px.
		borderDistance = (int)(minBorderDistance * density);
		rootSize = new int[2];
		// The blanket's parent is the root view, so its current laid-out size bounds the toast;
		// before the first layout pass this is 0.
		rootSize[0] = ((View)blanket.getParent()).getWidth();
		rootSize[1] = ((View)blanket.getParent()).getHeight();
		// AT_MOST lets the TextView wrap narrower text. For example, root 360 wide, border 8 and
		// maxWidth 200 dp at density 2 give min(344, 400)=344.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(rootSize[0] - 2 * borderDistance, (int)(maxWidth * density)), MeasureSpec.AT_MOST);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(rootSize[1] - 2 * borderDistance, (int)(maxHeight * density)), MeasureSpec.AT_MOST);
	}
	
	/**
	 * Measures the size of the textfield, using the current layout params.
	 * 
	 * @return an array with two ints: width, height
	 */
	private int[] calculateTextSize(){
		// Measuring outside a layout pass gives the size the TextView would take under the current
		// specs and text.
		toastText.measure(widthMeasureSpec, heightMeasureSpec);
		return new int[]{
				toastText.getMeasuredWidth(),
				toastText.getMeasuredHeight()
		};
	}
	
	/**
	 * Calculates the anchor position for the center of the text in pixels, or the third quarter if no TouchPoint passed.
	 * 
	 * @param touch Touch-point from an unimportant view or null for the default position
	 * @return The location of the toast's anchor point
	 */
	private int[] calculateAnchor(TouchPoint touch){
		final int[] viewPos = new int[2];
		if(touch != null){
			final int[] rootPos = new int[2];
			((View)toastText.getParent()).getLocationOnScreen(rootPos);
			touch.view.getLocationOnScreen(viewPos);
			viewPos[0] -= rootPos[0]; 
			// A negative x (as set by showToast with a View) selects the view's horizontal center;
			// otherwise x is an offset inside the view.
			viewPos[0] += touch.x < 0 ? touch.view.getWidth()/2 : touch.x;
			viewPos[1] -= rootPos[1]; 
			viewPos[1] += touch.y < 0 ? touch.view.getHeight()/2 : touch.y;
		}else{
			viewPos[0] = rootSize[0]/2;
			// The default anchor is the horizontal center at three quarters of the root height.
			viewPos[1] = 3*rootSize[1]/4;
		}
		return viewPos;
	}
	
	
	
	/**
	 * Hides the toast after some time, when it is still visible.
	 */
	@Override
	public void run() {
		// This is run by the delayed post from showToast; hiding the blanket also hides the text
		// inside it.
		blanket.setVisibility(View.GONE);
	}

	/**
	 * Hides the toast, when the user taps on it.
	 */
	@Override
	public void onClick(View v) {
		blanket.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the toast asap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		blanket.setVisibility(View.GONE);
		// Returning false leaves the touch event unconsumed by this listener after the toast has
		// been hidden.
		return false;
	}
	
	
	
	
	
	
	
	
	/**
	 * Interface which should format the toast-textview in the way the user wants it to be. Lets say provide drop-shadow and text size.
	 */
	public static interface ToastFormatter{
		
		/**
		 * This method is called to update the formatting of the textview, used for the Toast.
		 * 
		 * @param toastText the text view showing the toast
		 */
		public void formatToast(TextView toastText);
		
	}
}
