// Stand-in for the legacy AdMob SDK (com.google.ads), which is not served here. Only what
// manager/UIFactory calls: a plain box with the word "Ad" at the size's dimensions. It loads
// nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private final int widthPixels;
	private final int heightPixels;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		widthPixels = AdSize.toPixels(activity, adSize.getWidth());
		heightPixels = adSize.getHeightInPixels(activity);
		GradientDrawable box = new GradientDrawable();
		box.setColor(Color.LTGRAY);
		box.setStroke(1, Color.GRAY);
		setBackgroundDrawable(box);
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(heightPixels, MeasureSpec.EXACTLY));
	}

	/**
	 * No AdListener callback ever follows, unlike the SDK, whose loadAd reports a received or
	 * failed ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
