/*
 * Tests HttpClientUtil.getFile against a local UpdateServer started with port 0. The first test
 * covers resuming from a byte offset, falling back along a ';'-separated URL list, and treating a
 * 200 reply to a Range request as a restart. The second checks that repeated 404s don't use up the
 * connection pool. Each test stops the server in finally, so a failed assertion still shuts it
 * down.
 */
package org.caldato.android.core.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.stubs.UpdateServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilTest {

	/**
	 * Drains the stream into a byte array and closes it before returning, so no response is left
	 * open between requests.
	 */
	private static byte[] read(HttpClientUtil.CloserInputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Common.copy(in, out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void resumeAsksForTheRestAndA200MeansStartAgain() throws Exception {
		UpdateServer server = new UpdateServer(new File(".")).start(0);
		try {
			HttpClientUtil http = new HttpClientUtil(((PolluxApplication) RuntimeEnvironment.getApplication()).getMapper(), server.getBase(), new String[0]);
			// The reference bytes from the server's database file; the resumed download must equal
			// them from offset 10000 on.
			byte[] file = Files.readAllBytes(server.getDatabaseFile().toPath());
			String url = server.getBase() + "db/sample-2.zip";
			String missing = server.getBase() + "db/none.zip";

			// The first URL answers 404, so the second one is asked, from byte 10000 on: 206.
			HttpClientUtil.CloserInputStream rest = http.getFile(missing + ";" + url, 10000);
			assertFalse(rest.isRestart());
			assertArrayEquals(Arrays.copyOfRange(file, 10000, file.length), read(rest));
			// The server logs on its own thread, so the entry is polled rather than checked at
			// once; it records the Range header sent and the 206 status returned.
			AppSteps.waitFor("the request in the server's log", () -> server.requests().contains("/db/sample-2.zip bytes=10000- -> 206"));

			// The media files are served whole whatever the Range: 200 means starting again.
			HttpClientUtil.CloserInputStream whole = http.getFile(server.getBase() + "media/2/3/000040", 100);
			// isRestart is true because the body starts at byte 0, as the whole-file comparison
			// below confirms, so a caller must drop the bytes it already had.
			assertTrue(whole.isRestart());
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets/3/000040").toPath()), read(whole));
			AppSteps.waitFor("the request in the server's log", () -> server.requests().contains("/media/2/3/000040 bytes=100- -> 200"));

			// With a single URL there is nothing to fall back to, so the 404 surfaces as
			// FileNotFoundException.
			try {
				http.getFile(missing, 0);
				fail("404 of the last URL");
			} catch (FileNotFoundException e) {
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The 30 s timeout turns a request stuck waiting for a pooled connection into a failure
	 * instead of a hang.
	 */
	@Test(timeout = 30000)
	public void moreMissesThanThePoolHoldsLeaveRoomForTheNextRequest() throws Exception {
		UpdateServer server = new UpdateServer(new File(".")).start(0);
		try {
			HttpClientUtil http = new HttpClientUtil(((PolluxApplication) RuntimeEnvironment.getApplication()).getMapper(), server.getBase(), new String[0]);
			// two connections per server are pooled, so a third request waits for a missed one
			for (int i = 0; i < 3; i++) {
				try {
					http.getFile(server.getBase() + "db/none.zip", 0);
					fail("404");
				} catch (FileNotFoundException e) {
				}
			}
		} finally {
			server.stop();
		}
	}
}
