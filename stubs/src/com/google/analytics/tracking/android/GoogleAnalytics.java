// Stand-in for the Google Analytics v2 SDK for Android (com.google.analytics.tracking.android),
// which is not served here. Only the members PolluxApplication calls; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Ignored here; the SDK's setDebug turns on debug logging.
	 */
	public void setDebug(boolean debug) {
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker();
	}
}
