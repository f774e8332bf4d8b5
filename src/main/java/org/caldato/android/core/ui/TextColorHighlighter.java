/*
 * Animates the text color of several TextViews by posting itself on a Handler, once per entry of
 * levels. Each run blends okColor toward topColor by the current level, channel by channel,
 * applies the result to every view, and posts itself again after stepTime until the last level is
 * reached. The index field carries progress between runs: it is 0 when idle, and it is left at
 * levels.length after a finished pass. start, stop and every setter cancel any pending step and
 * reset index, so changes never apply halfway through a pass.
 */
package org.caldato.android.core.ui;

import android.os.Handler;
import android.widget.TextView;

/**
 * Utility class which highlights TextViews by blending their text color
 * step by step towards a top color and then back to the ok color.
 * @see  {@link #start()}
 */
public class TextColorHighlighter implements Runnable {

	/**
	 * the final color of the TextView-text.
	 */
	private int okColor = 0xff000000;
	/**
	 * the target color, which is reached at the top level.
	 */
	private int topColor = 0xffffffff;
	/**
	 * the time in milliseconds between two steps. Default: 40
	 */
	private int stepTime = 40;
	/**
	 * blend level of each step between okColor (0) and topColor (1). The last value must be 0.
	 */
	private float[] levels = new float[]{0.1f, 0.3f, 0.7f, 0.9f, 1f, 1f, 0.9f, 0.7f, 0.3f, 0.1f, 0f};
	/**
	 * index of the current step.
	 * (if set to 0 means start highlight, else process is running)
	 */
	private int index = 0;
	/**
	 * list of views to be affected by the highlighting process
	 */
	private final TextView[] views;
	/**
	 * handler to process the delayed repaint
	 */
	private final Handler handler;
	
	/**
	 * Initiates the TextColorHighlighter, using the given handler and TextView list.
	 * 
	 * @param handler handler used to run the steps
	 * @param views views whose text color is highlighted
	 */
	public TextColorHighlighter(Handler handler, TextView... views){
		// The varargs array is kept as given, and every step recolors all of its views.
		this.views = views;
		this.handler = handler;
	}
	
	
	
	/**
	 * Posted by start and then by itself; each call applies one level and schedules the next.
	 */
	public void run() {
		// After a finished pass, index equals levels.length, so a stray run restarts the sequence
		// from the first level.
		if(index >= levels.length)
			index = 0;
		int color;
		if(levels[index] == 0f) color = okColor;
			else color = topColor;
		// Only a level of exactly 1 skips blending. For example, blending 0xff000000 toward
		// 0xffffffff at 0.3 gives each RGB channel (int)(0.3*255)=76, producing 0xff4c4c4c.
		if(levels[index] != 1f){
			color = calculateChannel(okColor, topColor, 24) | 
					calculateChannel(okColor, topColor, 16) | 
					calculateChannel(okColor, topColor, 8) | 
					calculateChannel(okColor, topColor, 0);
		}
		for(TextView tx : views){
			tx.setTextColor(color);
		}
		// The post is skipped after the last level, which setup requires to be 0, so the views end
		// on okColor.
		if(++index != levels.length) handler.postDelayed(this, stepTime);
	}

	
	/**
	 * Starts the highlighting process based on the set parameters.
	 * Please specify the levels and steps with {@link #setup(int, float[])}, if you don't want to use the default values.
	 * You may want to change the {@link #okColor} or {@link #topColor}, if the default highlighting looks ugly.
	 * <p>You may want to call {@link #stop()} in the onPause-Method or onStop-Method of the Activity,
	 * if you can predict, that the user will change the Activity.
	 * Otherwise the colors may get stuck in an unreadable state.</p>
	 */
	public void start(){
		// A running or finished pass is cancelled and index reset to 0, so the new pass starts
		// from the first level.
		if(index != 0) stop();
		handler.post(this);
	}
	
	/**
	 * Stops the highlighting process and avoids it to be started through an old call to {@link #start()}.
	 */
	public void stop(){
		// Removing callbacks cancels the next pending step, but the views keep whatever color the
		// last step set.
		handler.removeCallbacks(this);
		index = 0;
	}
	
	/**
	 * Blends one color channel according to the current level.
	 * 
	 * @param okColor color of the text after the processing is finished
	 * @param topColor color to be blended with one of the levels from {@link #levels}
	 * @param channel offset by which the color of the channel shall be right-shifted
	 * @return	the blended channel, shifted back to its position
	 */
	private int calculateChannel(int okColor, int topColor, int channel){
		final int okC = (okColor >>> channel) & 0xff;
		final int topC = (topColor >>> channel) & 0xff;
		// The channel moves from okC by level times the difference, truncated toward zero; for
		// example, okC 0, topC 255 and level 0.7 give 178.
		final int newC = ((int)(levels[index] * (topC - okC))) + okC;
		return newC << channel;
	}
	
	/**
	 * Returns the color the text has after the process is finished
	 * @return 32bit final text color
	 */
	public int getOkColor() {
		return okColor;
	}


	/**
	 * Returns the color the text is blended with at the top level
	 * @return 32bit color the text is blended with
	 */
	public int getTopColor() {
		return topColor;
	}


	/**
	 * Sets the final text color of the process.
	 * The highlighter is stopped if it is running.
	 * @see  {@link #setup(int, float[])}
	 * @param finalColor the 32-bit color value of the final text color (alpha + rgb)
	 */
	public void setOkColor(int finalColor) {
		// Stopping first keeps a running pass from mixing the old and new colors.
		if(index != 0) stop();
		okColor = finalColor;
	}


	/**
	 * Sets the color which is used in each step to blend the text color with.
	 * The highlighter is stopped if it is running.
	 * @see  {@link #setup(int, float[])}
	 * @param toColor the 32-bit color value of the top color (alpha + rgb)
	 */
	public void setTopColor(int toColor) {
		if(index != 0) stop();
		topColor = toColor;
	}
	
	/**
	 * sets the level-values and the step-time, which allows to define the speeds, how the process is running.
	 * The highlighter is stopped if it is running.
	 * 
	 * @param stepTime time between two steps in milliseconds (must be between 10 and 1000)
	 * @param levels array containing the different blend parameters (count must be between 2 and 100, last level must be 0)
	 */
	public void setup(int stepTime, float[] levels) {
		if(levels == null || levels.length < 2 || levels.length > 100)
			throw new IllegalArgumentException("level count must be between 2 and 100");
		// The last level must be 0, because the final step's color is what remains on the views.
		if(levels.length == 0 || levels[levels.length - 1] != 0f)
			throw new IllegalArgumentException("last level must be 0");
		if(stepTime < 10 || stepTime > 1000)
			throw new IllegalArgumentException("step time must between 10 and 1000");
		// Validation happens before stopping, so invalid arguments leave a running pass and the
		// old settings untouched.
		if(index != 0) stop();
		this.stepTime = stepTime;
		// The array is stored by reference, so later changes to it by the caller alter the levels
		// used.
		this.levels = levels;
	}
	
}
