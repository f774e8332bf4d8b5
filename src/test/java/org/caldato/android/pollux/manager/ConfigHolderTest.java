/*
 * Checks two behaviours of the application's shared ConfigHolder. Fetched streams, kept per token,
 * are given out once, and at most five are held unclaimed. Icon tiles wider than an eighth of the
 * screen are scaled down when setup rebuilds the image store from a configuration.
 */
package org.caldato.android.pollux.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.client.ActivityStartTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigHolderTest {

	private final PolluxApplication app = (PolluxApplication) RuntimeEnvironment.getApplication();

	@Test
	public void aClaimedStreamIsGoneAndTheSixthUnclaimedOneEvictsTheOldest() {
		ConfigHolder holder = app.getConfigHolder();
		holder.setStream(1, new ByteArrayInputStream(new byte[] { 1 }));
		// The first read returns the bytes and the next read for the same token gives an empty
		// array, not null.
		assertArrayEquals(new byte[] { 1 }, holder.getFetchedBytes(1));
		assertEquals(0, holder.getFetchedBytes(1).length);
		// Tokens 2 to 7 add six unclaimed streams; the sixth evicts the oldest, 2, which then
		// reads empty while 3 still yields its byte.
		for (int token = 2; token <= 7; token++) {
			holder.setStream(token, new ByteArrayInputStream(new byte[] { (byte) token }));
		}
		assertEquals(0, holder.getFetchedBytes(2).length);
		assertArrayEquals(new byte[] { 3 }, holder.getFetchedBytes(3));
	}

	@Test
	public void iconsLargerThanTheScreenShareAreScaledToIt() throws Exception {
		WrappedBundle config = ActivityStartTest.startReady().getConfigHolder().getConfig();
		// tiles of 64 px, more than an eighth (defaultDiv) of the screen
		config.setString("iconSize", "128");
		// setup is called again so the image store is rebuilt with the changed iconSize.
		app.getConfigHolder().setup(config);
		// The expected tile width is the adjusted screen size divided by 8.
		assertEquals(app.getUiFactory().getAdjustedScreenSize() / 8, app.getConfigHolder().getImageStore().get("0").getWidth());
	}
}
