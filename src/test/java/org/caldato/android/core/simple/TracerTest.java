/*
 * Tests Tracer.appendMessages. It names control characters and collapses runs of spaces, and it
 * skips null elements of a String array. Formatting Dates from two threads at once must give the
 * same text as formatting them alone.
 */
package org.caldato.android.core.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Test;

public class TracerTest {

	/**
	 * A new Tracer is made for every call, so the two threads share only what Tracer holds beyond
	 * a single instance.
	 */
	private static String messages(Object... messages) {
		StringBuilder sb = new StringBuilder();
		new Tracer().appendMessages(sb, messages);
		return sb.toString();
	}

	@Test
	public void controlCharactersAreNamedAndSpacesCollapsed() {
		assertEquals("a<HT>b c", messages("a\tb   c"));
	}

	@Test
	public void nullInAStringArrayIsSkipped() {
		assertEquals("a b", messages((Object) new String[] { "a", null, "b" }));
	}

	@Test
	public void datesLoggedByTwoThreadsAtOnceStayWhole() throws Exception {
		final Date[] dates = { new Date(0), new Date(1000000000000L) };
		// The expected texts are built on this thread before the others start, so no other
		// formatting can disturb them.
		final String[] expected = { messages(dates[0]), messages(dates[1]) };
		// A one-element array lets the lambdas set the flag; join() below makes their writes
		// visible before the assertion.
		final boolean[] garbled = new boolean[1];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int n = t;
			threads[t] = new Thread(() -> {
				// Each thread stops early once a mismatch is seen, and an exception from the
				// formatting counts as a failure too.
				for (int i = 0; i < 100000 && !garbled[0]; i++) {
					try {
						if (!messages(dates[n]).equals(expected[n])) {
							garbled[0] = true;
						}
					} catch (RuntimeException e) {
						garbled[0] = true;
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertFalse(garbled[0]);
	}
}
