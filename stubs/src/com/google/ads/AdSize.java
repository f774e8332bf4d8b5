// Stand-in for the legacy AdMob SDK (com.google.ads), which is not served here. Only what
// manager/UIFactory calls: the standard banner sizes in dp.
package com.google.ads;

import android.content.Context;
import android.util.TypedValue;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Width in dp. */
	public int getWidth() {
		return width;
	}

	public int getHeightInPixels(Context context) {
		return toPixels(context, height);
	}

	static int toPixels(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
