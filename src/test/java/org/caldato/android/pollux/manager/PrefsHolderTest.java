/*
 * Checks that PrefsHolder reads values the settings screen stored as text in the default
 * preferences file and returns them as the type of the default passed to get. "1.25" becomes a
 * float, "7" a long, and upper-case "FALSE" the boolean false. With a String default the stored
 * text comes back unchanged.
 */
package org.caldato.android.pollux.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.caldato.android.pollux.PolluxApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHolderTest {

	@Test
	public void textWrittenByTheSettingsScreenReadsAsTheTypeAsked() {
		PolluxApplication app = (PolluxApplication) RuntimeEnvironment.getApplication();
		// a ListPreference of the settings screen stores its value as text, in the default file
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scale", "1.25")
				.putString("updateInterval", "7").putString("searchInstant", "FALSE")
				.putString("lastStartedVersionCode", "x").commit();

		PrefsHolder prefs = app.getPrefsHolder();
		assertEquals(1.25f, prefs.get("scale", 1f), 0f);
		assertEquals(7L, prefs.get("updateInterval", 168L));
		assertFalse(prefs.get("searchInstant", true));
		// "x" does not parse as an int, so get returns the default -1 instead of failing.
		assertEquals(-1, prefs.get("lastStartedVersionCode", -1));
		assertEquals("1.25", prefs.get("scale", "1.0"));
	}
}
