/*
 * Drives the launcher activity, Client, through its start screen: wait for the configuration, then
 * accept, refuse, or open a code pad. startReady is the shared way for other tests to get a
 * settled launcher. The refusal test empties the live configuration of both browse and search just
 * before the click. The gesture test builds multi-pointer touch events with touch() to open the
 * pad. It then follows the app through finish, destroy, an alarm that restarts the launcher, and a
 * background stop that kills the process.
 */
package org.caldato.android.pollux.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

	/** Starts the launcher activity and waits until the asset database's configuration is ready. */
	public static Client startReady() throws Exception {
		// setup runs create, start, resume and visible, but the configuration loads in the
		// background, so readiness has to be awaited.
		final Client client = Robolectric.buildActivity(Client.class).setup().get();
		// Also waiting for the wait view to be gone means the start buttons are in their final
		// state when the caller inspects or clicks them.
		AppSteps.waitFor("configuration ready", () -> client.getConfigHolder().isReady()
				&& client.findViewById(R.id.startWait).getVisibility() == View.GONE);
		return client;
	}

	@Test
	public void launcherOpensAssetDatabaseAndAcceptGoesToBrowse() throws Exception {
		Client client = startReady();
		// Status 0 is the value the shown tests wait for when they need an open database.
		assertEquals(0, client.getDatabaseHolder().getDatabase().getStatus());
		TextView version = (TextView) client.findViewById(R.id.aboutVersion);
		assertEquals("Version 1.0", version.getText().toString());
		assertTrue(client.findViewById(R.id.commandStartAccept).isEnabled());

		client.findViewById(R.id.commandStartAccept).performClick();
		Intent next = shadowOf(client).getNextStartedActivity();
		assertEquals(ActivityBrowse.class.getName(), next.getComponent().getClassName());
		// Accept both starts the browse activity and finishes the launcher.
		assertTrue(client.isFinishing());
	}

	@Test
	public void configWithoutBrowseOrSearchCannotRun() throws Exception {
		Client client = startReady();
		// The keys are removed from the live configuration after it is ready, so the refusal is
		// decided at click time. Accept then disables itself and the launcher stays open.
		client.getConfigHolder().getConfig().getHolder().remove("browse");
		client.getConfigHolder().getConfig().getHolder().remove("search");

		client.findViewById(R.id.commandStartAccept).performClick();
		assertFalse(client.findViewById(R.id.commandStartAccept).isEnabled());
		assertFalse(client.isFinishing());
	}

	/**
	 * Pointer ids equal their indexes and every coordinate is zero, so only the event time, action
	 * and pointer count set the events apart. Down time is 0, and precision values are 1 so the
	 * event is valid.
	 */
	private static MotionEvent touch(long time, int action, int pointers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		return MotionEvent.obtain(0, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void debugPadCodeTogglesItsPreferenceAndRestartsTheApp() throws Exception {
		ActivityController<Client> start = Robolectric.buildActivity(Client.class).setup();
		final Client client = start.get();
		AppSteps.waitFor("configuration ready", () -> client.getConfigHolder().isReady());
		// one finger down, then three taps of a second finger, 100 ms each
		View image = client.findViewById(R.id.startImageContainer);
		image.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 1));
		// The pointer index is shifted into the action bits; with index 1, the POINTER_DOWN and
		// POINTER_UP events name the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// t runs 200, 500, 800: three taps, each going down at t and up at t + 100, while the
		// first finger stays down from time 0.
		for (long t = 200; t < 1000; t += 300) {
			image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | second, 2));
			image.dispatchTouchEvent(touch(t + 100, MotionEvent.ACTION_POINTER_UP | second, 2));
		}
		// The gesture opened the latest dialog; the pad is the first child of its custom frame.
		EditText pad = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		pad.setText("2014");
		// IME_ACTION_SEND submits the typed code as the keyboard's send key would.
		pad.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("Magic: DEBUGLOG mode set!", ShadowToast.getTextOfLatestToast());
		assertTrue(client.getPrefsHolder().get("debugLog", false));
		assertTrue(client.isFinishing());

		// The launcher is destroyed before the alarm is read, and the pending intent saved in that
		// alarm must name the launcher class.
		start.pause().stop().destroy();
		AlarmManager alarms = (AlarmManager) client.getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Client.class.getName(), restart.getComponent().getClassName());
		// The process is killed from a background job, so the kill is awaited rather than asserted
		// at once.
		AppSteps.waitFor("stop job", () -> ShadowProcess.wasKilled(Process.myPid()));
	}
}
