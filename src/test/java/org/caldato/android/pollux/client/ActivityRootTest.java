/*
 * Covers ActivityRoot's action-bar menu and the debug-log screen. browse accepts the start screen
 * and builds the listing that it launched. menu reads the activity's private menu field, pick
 * fires an overflow item and returns the started intent, and ids lists item ids in menu order. The
 * tests change the mapper's purchasable property, the config bundle and the screen width, then
 * compare which items end up on the bar and which in the overflow.
 */
package org.caldato.android.pollux.client;

import static org.caldato.android.pollux.client.ActivityRoot.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityRootTest {

	/** Accepts the start screen and builds the browse listing it starts. */
	static ActivityController<ActivityBrowse> browse(Client client) {
		// The client must be showing its start screen, as ActivityStartTest.startReady leaves it,
		// for this button to exist.
		client.findViewById(R.id.commandStartAccept).performClick();
		return Robolectric.buildActivity(ActivityBrowse.class, shadowOf(client).getNextStartedActivity()).setup();
	}

	/** The action-bar menu the framework had the activity build. */
	static Menu menu(ActivityRoot activity) {
		// This depends on ActivityRoot keeping its built menu in a field named exactly menu.
		return (Menu) ReflectionHelpers.getField(activity, "menu");
	}

	/** Picks an item of the overflow submenu and returns the activity it starts. */
	static Intent pick(ActivityRoot activity, int item) {
		// The item is fired on the overflow submenu, not on the bar. The result is null when the
		// item started no activity.
		menu(activity).findItem(MENU_OVERFLOW).getSubMenu().performIdentifierAction(item, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<Integer> ids(Menu menu) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	/**
	 * getProperties is reached by reflection and the purchasable flag is set on the object it
	 * returns, before the menu is built.
	 */
	private static void setPurchasable(Client client) {
		((Properties) ReflectionHelpers.callInstanceMethod(client.getMapper(), "getProperties")).setProperty("purchasable", "true");
	}

	@Test
	public void phoneMenuDropsGuideWithoutGuideAndBuyForAPaidDatabase() throws Exception {
		Client client = ActivityStartTest.startReady();
		setPurchasable(client);
		// Without guide the Guide item drops out. Without free, Buy drops out, which the expected
		// phone overflow list below shows.
		Bundle config = client.getConfigHolder().getConfig().getHolder();
		config.remove("guide");
		config.remove("free");

		Menu menu = menu(browse(client).get());
		assertEquals(Arrays.asList(MENU_OVERFLOW), ids(menu));
		assertEquals(Arrays.asList(MENU_SEARCH, MENU_SETTINGS, MENU_LOCATION, MENU_ABOUT, MENU_EXIT),
				ids(menu.findItem(MENU_OVERFLOW).getSubMenu()));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void wideMenuPutsSearchAndBuyOfAFreeDatabaseOnTheBar() throws Exception {
		Client client = ActivityStartTest.startReady();
		setPurchasable(client);

		Menu menu = menu(browse(client).get());
		// On a wide screen Search, Location and Buy move onto the bar, and Guide stays in the
		// overflow because the config is left whole.
		assertEquals(Arrays.asList(MENU_SEARCH, MENU_LOCATION, MENU_BUY, MENU_OVERFLOW), ids(menu));
		assertEquals(Arrays.asList(MENU_SETTINGS, MENU_GUIDE, MENU_ABOUT, MENU_EXIT),
				ids(menu.findItem(MENU_OVERFLOW).getSubMenu()));
	}

	@Test
	public void debugLogPreferenceAddsTheScreenLogWhichPausesWithoutLogcat() throws Exception {
		((PolluxApplication) RuntimeEnvironment.getApplication()).getPrefsHolder().put("debugLog", true);
		ActivityController<Client> start = Robolectric.buildActivity(Client.class).setup();
		ViewGroup content = (ViewGroup) start.get().findViewById(android.R.id.content);
		// The debug log adds a second child to the content view. Its second child's first child is
		// the Clear button.
		assertEquals(2, content.getChildCount());
		assertEquals("Clear", ((TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(1)).getChildAt(0)).getText());
		// this host has no logcat program to read
		start.pause();
	}
}
