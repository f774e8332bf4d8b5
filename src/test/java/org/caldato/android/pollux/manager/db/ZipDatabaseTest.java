/*
 * Waits for the app's boot to open the sample database, then sends an empty browse text for one
 * field and checks that every entry comes back sorted by that field.
 */
package org.caldato.android.pollux.manager.db;

import static org.junit.Assert.assertArrayEquals;

import android.os.Bundle;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.PolluxApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipDatabaseTest {

	/** An empty browse text in the mode of this field, as FragmentBrowse sends it. */
	private static int[] emptyBrowse(ZipDatabase db, String field) {
		Bundle criteria = new Bundle();
		criteria.putString("~" + field, "");
		// The browsed field is also passed as the sort field, so an empty text lists all entries
		// in that field's order.
		return db.search(criteria, field);
	}

	@Test
	public void emptySearchListsEveryEntryInTheOrderOfItsMode() throws Exception {
		final PolluxApplication app = (PolluxApplication) RuntimeEnvironment.getApplication();
		AppSteps.waitFor("database open", () -> app.getDatabaseHolder().getStatus() == 0);
		ZipDatabase db = app.getDatabaseHolder().getDatabase();

		// By name: Blue Bell, Red Rose, Rosemary, Tulip Parade.
		assertArrayEquals(new int[] { 2, 1, 4, 3 }, emptyBrowse(db, "name"));
		// Berlin, Bern, New Delhi, New York
		assertArrayEquals(new int[] { 2, 3, 4, 1 }, emptyBrowse(db, "city"));
		// each order keeps its own list
		assertArrayEquals(new int[] { 2, 1, 4, 3 }, emptyBrowse(db, "name"));
	}
}
