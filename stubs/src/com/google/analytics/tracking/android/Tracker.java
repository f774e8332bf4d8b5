// Stand-in for the Google Analytics v2 SDK for Android (com.google.analytics.tracking.android),
// which is not served here. Only the members PolluxApplication calls; nothing is sent anywhere.
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	/** Drops the event. */
	public void trackEvent(String category, String action, String label, Long value) {
	}

	public void close() {
	}
}
