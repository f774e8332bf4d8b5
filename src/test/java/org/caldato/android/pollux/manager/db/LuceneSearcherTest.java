/*
 * Runs criteria bundles against the sample database that the app opens at boot, and checks which
 * entry ids come back and in what order. The database helper waits until the holder reports status
 * 0, so every search runs only after the boot has opened the database. The browse helper builds
 * the "~field" key with normalized text. The search helper pairs its arguments into keys and
 * values and passes no sort field.
 */
package org.caldato.android.pollux.manager.db;

import static org.junit.Assert.assertArrayEquals;

import android.os.Bundle;

import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.PolluxApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The query rules of LuceneSearcher, through the running app's database: entries 1 Red Rose (New
 * York, color 1, size 10-30), 2 Blue Bell (Berlin, color 2, 40-80), 3 Tulip Parade (Bern, colors
 * 1 3, 20-50), 4 Rosemary (New Delhi, color 2, 60-100); hits come sorted by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LuceneSearcherTest {

	/** The sample database, once the app's boot has opened it. */
	static ZipDatabase database() throws Exception {
		final PolluxApplication app = (PolluxApplication) RuntimeEnvironment.getApplication();
		AppSteps.waitFor("database", () -> app.getDatabaseHolder().getStatus() == 0);
		return app.getDatabaseHolder().getDatabase();
	}

	/** The criteria FragmentBrowse sends for text typed in a mode searching one field. */
	static Bundle browse(String field, String text) {
		Bundle criteria = new Bundle();
		criteria.putString("~" + field, Common.normText(text));
		return criteria;
	}

	private static int[] search(String... keysAndValues) throws Exception {
		Bundle criteria = new Bundle();
		// The arguments alternate key and value, so they must come in even numbers; an odd count
		// reads past the end of the array.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			criteria.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		// No sort field is passed, yet the results below still come in name order.
		return database().search(criteria, null);
	}

	@Test
	public void browseTextBecomesFoldedPrefixWordsThatMustAllMatch() throws Exception {
		ZipDatabase db = database();
		// The prefix ros matches Red Rose and Rosemary, so the result is 1 and 4; Blue Bell and
		// Tulip Parade have no word starting with ros.
		assertArrayEquals(new int[] {1, 4}, db.search(browse("name", " ros "), "name"));
		// Both words must match: new matches New York and New Delhi, but yo matches only York,
		// which leaves entry 1.
		assertArrayEquals(new int[] {1}, db.search(browse("city", "new YO"), "city"));
		// folded to ASCII; a word of wildcards only is dropped
		assertArrayEquals(new int[] {2, 3}, db.search(browse("city", "B\u00e9r *"), "city"));
	}

	@Test
	public void propertyValuesAreWantedBeforeTheSemicolonAndExcludedAfterIt() throws Exception {
		// The values 1 and 2 are alternatives, so all four entries qualify at first; entry 3 also
		// has color 3, which the part after the semicolon excludes.
		assertArrayEquals(new int[] {2, 1, 4}, search("+color", "1 2;3"));
		// With nothing before the semicolon every entry is wanted, and color 2 then removes
		// entries 2 and 4.
		assertArrayEquals(new int[] {1, 3}, search("+color", ";2"));
	}

	@Test
	public void invalidRangesAreIgnored() throws Exception {
		// The whole size criterion is dropped, so all four entries come back in name order.
		assertArrayEquals(new int[] {2, 1, 4, 3}, search("=size", "000.0/050.0/040.0/100.0"));
		// The size criterion is dropped here as well, so only color 1 applies and entries 1 and 3
		// remain.
		assertArrayEquals(new int[] {1, 3}, search("=size", "000.0/100.0", "+color", "1"));
	}

	@Test
	public void criteriaAreJoinedWithAndAndEmptyOnesAddNothing() throws Exception {
		// Each criterion narrows the previous result: color 2 gives 2 and 4, city new keeps only
		// 4, and the size criterion keeps it.
		assertArrayEquals(new int[] {4}, search("+color", "2", "~city", "new", "=size", "000.0/000.0/100.0/100.0"));
		// A city text of * alone adds no condition, so only color 2 applies.
		assertArrayEquals(new int[] {2, 4}, search("+color", "2", "~city", "*"));
	}
}
