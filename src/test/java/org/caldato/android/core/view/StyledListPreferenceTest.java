/*
 * Opens a StyledListPreference's dialog inside a bare PreferenceActivity and taps an entry. The
 * value must be saved both with the custom dialog and item layouts over a long list and with the
 * stock AlertDialog list. Entries and values are the same strings, so the saved value equals the
 * tapped index.
 */
package org.caldato.android.core.view;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyledListPreferenceTest {

	/**
	 * Empty, public and static, so Robolectric can create it by reflection as the preference's
	 * host.
	 */
	public static class Host extends PreferenceActivity {
	}

	/** Opens the dialog of a list preference with entries "0" to "count - 1". */
	private static StyledListPreference open(int count, boolean styled) {
		PreferenceActivity a = Robolectric.buildActivity(Host.class).setup().get();
		PreferenceScreen screen = a.getPreferenceManager().createPreferenceScreen(a);
		StyledListPreference pref = new StyledListPreference(a);
		pref.setKey("choice");
		String[] entries = new String[count];
		for (int i = 0; i < count; i++) {
			entries[i] = Integer.toString(i);
		}
		pref.setEntries(entries);
		pref.setEntryValues(entries);
		if (styled) {
			pref.setDialogLayoutId(R.layout.d_list);
			pref.setDialogItemLayoutId(R.layout.d_listitem);
		}
		screen.addPreference(pref);
		a.setPreferenceScreen(screen);
		// Clicking position 0 of the screen's list clicks its only preference, which opens the
		// dialog.
		screen.onItemClick(a.getListView(), null, 0, 0);
		// The dialog is shown through the main looper, so its tasks are run before the preference
		// is returned.
		AppSteps.idleFor(100);
		return pref;
	}

	@Test
	public void aTapInALongListSavesTheEntry() {
		// 50 entries make the list longer than its view; row 1 sits at the top, so getChildAt(1)
		// is that entry.
		StyledListPreference pref = open(50, true);
		ListView list = (ListView) pref.getDialog().findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppSteps.idleFor(100);
		assertEquals("1", pref.getValue());
	}

	@Test
	public void theStockDialogSavesTheTappedEntry() {
		StyledListPreference pref = open(3, false);
		// Without dialog layouts the stock AlertDialog is used, and its list is reached through
		// getListView.
		ListView list = ((AlertDialog) pref.getDialog()).getListView();
		list.performItemClick(list.getChildAt(2), 2, 2);
		AppSteps.idleFor(100);
		assertEquals("2", pref.getValue());
	}
}
