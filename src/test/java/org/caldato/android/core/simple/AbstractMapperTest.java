/*
 * Checks that getLegacySettings(1) matches keys for version 1 exactly, so a key for version 10
 * that starts with the same digit is not picked up.
 */
package org.caldato.android.core.simple;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.caldato.android.pollux.PolluxApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractMapperTest {

	@Test
	public void legacySettingsOfVersion10AreNotThoseOfVersion1() {
		AbstractMapper mapper = ((PolluxApplication) RuntimeEnvironment.getApplication()).getMapper();
		mapper.properties.setProperty("legacy_1_1", "Ca=1");
		// "legacy_10_1" also begins with "legacy_1", so only a match on the whole version number
		// leaves it out.
		mapper.properties.setProperty("legacy_10_1", "Cb=2");
		assertEquals(Arrays.asList("Ca=1"), mapper.getLegacySettings(1));
	}
}
