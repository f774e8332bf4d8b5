/*
 * Gives tests two ways to advance. waitFor polls a condition in real time and idles the main
 * looper between tries, for results that other threads post. idleFor moves the looper's clock
 * forward to run posted and delayed tasks without real waiting.
 */
package org.caldato.android.pollux;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;

/**
 * Waits for the app's own threads (Executor, check, download): their replies reach the activities
 * through the main looper, which Robolectric runs only when asked.
 */
public final class AppSteps {

	private AppSteps() {
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Twenty seconds of wall time, after which the assertion fails, naming the condition
		// awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The sleep gives the other threads time to post; idle() then runs what they posted,
			// so the next check can see it.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper's delayed tasks (doLater) that fall within the given time. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
