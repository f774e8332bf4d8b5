/*
 * Runs the database update flow through the launcher and About screens against an UpdateServer
 * started once for the whole class. Each test builds the launcher, opens About above it, and
 * drives Refresh, Download and Restart through helpers that wait for the background jobs. An app
 * restart is imitated in three steps: destroy the screens, wait until the executor and the holder
 * stop, then run the same Application's onCreate again. After every test the server is set back to
 * offering version 2, since tests change what it offers or cut its replies.
 */
package org.caldato.android.pollux.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.caldato.android.fungitron.Client;
import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.ServedApplication;
import org.caldato.android.pollux.client.ActivityAbout;
import org.caldato.android.pollux.client.ActivityImage;
import org.caldato.android.pollux.client.ActivityRoot;
import org.caldato.android.pollux.manager.db.ZipDatabaseExternal;
import org.caldato.android.stubs.UpdateServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The database update jobs through the start and About screens, against the stand-in content
 * server: check, download, resume, and the remote media of the new database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServedApplication.class)
public class DatabaseHolderTest {

	/**
	 * Static so that one server serves every test; it is also stored in ServedApplication.server,
	 * where the application reaches it.
	 */
	private static UpdateServer server;
	private PolluxApplication app;
	/**
	 * The app's directory on external storage, where the tests look for the download's temp file
	 * and the picture cache.
	 */
	private File holderDir;
	/**
	 * The controllers are kept so the helpers can pause, stop and destroy the screens later; about
	 * is null when no About screen is open.
	 */
	private ActivityController<Client> client;
	private ActivityController<ActivityAbout> about;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port the server gets here is read back with getPort whenever a test restarts it, so
		// the app keeps the same address.
		server = ServedApplication.server = new UpdateServer(new File(".")).start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = (PolluxApplication) RuntimeEnvironment.getApplication();
		// Built from the external storage root and the package name, the way the tests expect the
		// holder to place its files.
		holderDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
	}

	@After
	public void offerAgain() {
		// Runs after every test, because some tests switch the offer to version 3 or set cuts.
		server.offer(2);
	}

	@Test
	public void refreshShowsTheOfferedUpdateOrNoConnection() throws Exception {
		startClient();
		openAbout();
		assertEquals("A database update is available.\nVersion 2 - Sample database\n(Size 0.02 MB)", refresh());
		assertEquals(View.VISIBLE, about.get().findViewById(R.id.commandStartDownload).getVisibility());
		assertTrue(about.get().findViewById(R.id.commandStartDownload).isEnabled());

		// With the server stopped the next check fails. The finally block restarts it on the same
		// port even if an assertion throws, so later tests still reach it.
		server.stop();
		try {
			assertEquals("No connection to the update server.", refresh());
		} finally {
			server.start(server.getPort());
		}
	}

	@Test
	public void downloadAfterAFailedCheckFailsAndCanBeStartedAgain() throws Exception {
		startClient();
		openAbout();
		refresh();
		server.stop();
		try {
			assertEquals("No connection to the update server.", refresh());
			// Download stays clickable after the failed check but ends in the download error. Once
			// the server is back, a new check and download succeed.
			about.get().findViewById(R.id.commandStartDownload).performClick();
			AppSteps.waitFor("the download error", () -> updateInfo().equals("The update download failed."));
		} finally {
			server.start(server.getPort());
		}
		refresh();
		download();
	}

	@Test
	public void downloadIsCheckedTaggedAndUsedAfterTheRestart() throws Exception {
		startClient();
		openAbout();
		refresh();
		download();
		ProgressBar progress = (ProgressBar) about.get().findViewById(R.id.startProgress);
		assertEquals(View.VISIBLE, about.get().findViewById(R.id.startProgressContainer).getVisibility());
		// The progress bar counts bytes, so its maximum is the length of the served file.
		assertEquals(server.getDatabaseFile().length(), progress.getMax());
		// The temp file holds 128 bytes more than the served file.
		assertEquals(server.getDatabaseFile().length() + 128, new File(holderDir, "pollux.db.temp").length());

		Client next = restartFromAbout();
		assertEquals("Version 1.0 / 2 - Sample database", ((TextView) next.findViewById(R.id.aboutVersion)).getText().toString());
		// After the restart the holder opens the downloaded database as a ZipDatabaseExternal, and
		// the temp name is gone.
		assertTrue(app.getDatabaseHolder().getDatabase() instanceof ZipDatabaseExternal);
		assertEquals("std", app.getDatabaseHolder().getDatabase().getStream());
		assertFalse(new File(holderDir, "pollux.db.temp").exists());

		openAbout();
		// A new check finds nothing newer, because version 2 is now in use.
		assertEquals("The database is up to date.", refresh());
	}

	@Test
	public void downloadCutOffResumesWithARangeAfterTheNextStart() throws Exception {
		// The server stops sending after 10000 bytes, so the download halts part way and the temp
		// file keeps that part.
		server.cutAfter(10000, 1, true);
		startClient();
		openAbout();
		refresh();
		about.get().findViewById(R.id.commandStartDownload).performClick();
		final File temp = new File(holderDir, "pollux.db.temp");
		// 8192 bytes on disk show the download is under way before the app is closed.
		AppSteps.waitFor("the first part", () -> temp.length() >= 8192);
		// The app ends while the line hangs, then the line drops.
		about.get().finish();
		// Exit on the start screen ends the app. stopApp waits for the background jobs, and only
		// then does release let the line drop.
		client.get().findViewById(R.id.commandStartExit).performClick();
		stopApp();
		server.release();
		// The temp file ends with exactly the 10000 bytes sent before the cut.
		AppSteps.waitFor("the part sent", () -> temp.length() == 10000);

		Client next = startAgain();
		// The cut download was not used, so the version line still names only the app.
		assertEquals("Version 1.0", ((TextView) next.findViewById(R.id.aboutVersion)).getText().toString());
		openAbout();
		// The check sees the partial file and reports the rest still to fetch, 0.01 of the 0.02
		// MB.
		assertEquals("The update download can be resumed.\nVersion 2 - Sample database\n(Size 0.02 MB, remaining 0.01 MB)", refresh());
		download();
		// The resumed request asks for bytes from 10000 onward and gets 206 Partial Content, so
		// only the rest is sent.
		AppSteps.waitFor("the request in the server's log", () -> server.requests().contains("/db/sample-2.zip bytes=10000- -> 206"));
		// Opening the temp file as a database and reading version 2 shows that the two parts join
		// into the whole file.
		assertEquals(2, new ZipDatabaseExternal(app.getDatabaseHolder(), temp, false).getVersion());
	}

	@Test
	public void truncatedDownloadFailsTheChecksumAndIsDeleted() throws Exception {
		// Here the reply ends short of the full file. The download fails its check, the temp file
		// is deleted and the progress panel hides.
		server.cutAfter(10000, 3, false);
		startClient();
		openAbout();
		refresh();
		about.get().findViewById(R.id.commandStartDownload).performClick();
		AppSteps.waitFor("the download error", () -> updateInfo().equals("The update download failed."));
		assertFalse(new File(holderDir, "pollux.db.temp").exists());
		assertEquals(View.GONE, about.get().findViewById(R.id.startProgressContainer).getVisibility());
	}

	@Test
	public void remotePictureUsesTheLocationsOfItsVersionAndItsCacheGoesWithTheDatabase() throws Exception {
		startClient();
		openAbout();
		refresh();
		download();
		restartFromAbout();
		openAbout();
		refresh();
		// After the update, the check stores the media locations and the campaign under keys that
		// carry the version, 2.
		assertEquals(server.getBase() + "media/2", app.getPrefsHolder().get("locationsFor2", (String) null));
		assertEquals("{}", app.getPrefsHolder().get("campaignFor2", (String) null));
		about.get().finish();
		client.get().findViewById(R.id.commandStartExit).performClick();
		// A full stop and start, so the picture is fetched by a new launch of the app.
		stopAndStartAgain();

		// Entry 4's picture is "remote": fetched from the locations stored for version 2, cached.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + ".image://4:1/0"));
		ActivityImage image = Robolectric.buildActivity(ActivityImage.class, view).create().start().postCreate(null).visible().resume().get();
		ImageView ivt = (ImageView) image.findViewById(R.id.detailImageBig);
		// The viewer slides the picture in with tasks that post themselves again until time has
		// passed, so the looper runs one task at a time while the clock moves.
		long end = System.currentTimeMillis() + 20000;
		// The loop ends when the viewer shows a FastBitmapDrawable and its left padding is back to
		// 0, which marks the end of the slide-in.
		while (!(ivt.getDrawable() instanceof FastBitmapDrawable && ivt.getPaddingLeft() == 0)) {
			assertTrue("timed out waiting for the remote picture", System.currentTimeMillis() < end);
			// The fake clock moves 1 ms per step so the self-posting tasks see their time pass.
			// When the looper is idle the loop sleeps briefly so the background fetch can go on.
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(2);
			}
		}
		assertNull(image.getSupportActionBar().getSubtitle());
		// The decoded picture must be 640 px wide.
		assertEquals(640, ((FastBitmapDrawable) ivt.getDrawable()).getBitmap().getWidth());
		// The request path under media/2 shows that the locations stored for version 2 were used.
		AppSteps.waitFor("the request in the server's log", () -> server.requests().contains("/media/2/3/000040 -> 200"));
		// The cache keeps the whole picture file, also the bytes the decoder left unread.
		File cached = new File(holderDir, "cache2/3x000040");
		// The cached file must match the asset byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/3/000040").toPath()), Files.readAllBytes(cached.toPath()));
		assertTrue(app.getPrefsHolder().get("cachedFileFor3x000040", false));

		// The next update takes the cache and the stored data of version 2 away.
		server.offer(3);
		// With version 3 offered, the next download and restart must drop cache2 and both stored
		// keys of version 2.
		openAbout();
		refresh();
		download();
		Client next = restartFromAbout();
		assertEquals("Version 1.0 / 3 - Sample database", ((TextView) next.findViewById(R.id.aboutVersion)).getText().toString());
		// The parent of the cached file is cache2, which must be gone as a whole.
		assertFalse(cached.getParentFile().exists());
		assertNull(app.getPrefsHolder().get("locationsFor2", (String) null));
		assertNull(app.getPrefsHolder().get("campaignFor2", (String) null));
	}

	/** Starts the launcher and waits until the start screen has settled. */
	private Client startClient() throws Exception {
		// The condition is the same as in ActivityStartTest.startReady, read through the
		// application's holder. The controller is kept for later shutdown.
		client = Robolectric.buildActivity(Client.class).setup();
		AppSteps.waitFor("the start screen", () -> app.getConfigHolder().isReady()
				&& client.get().findViewById(R.id.startWait).getVisibility() == View.GONE);
		return client.get();
	}

	/** About, opened above the launcher, until its update buttons show. */
	private void openAbout() throws Exception {
		// About is started for a result from the launcher, and the intent the launcher recorded
		// builds it, so restartFromAbout can route the result back.
		client.get().startActivityForResult(new Intent(client.get(), ActivityAbout.class), 0);
		about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(client.get()).getNextStartedActivity()).setup();
		// Refresh becoming visible signals that About's update panel is set up.
		AppSteps.waitFor("About", () -> about.get().findViewById(R.id.commandStartRefresh).getVisibility() == View.VISIBLE);
	}

	/** Refresh on About: the answer of the update check, as the update panel shows it. */
	private String refresh() throws Exception {
		final View refresh = about.get().findViewById(R.id.commandStartRefresh);
		refresh.performClick();
		// Refresh is disabled while a check runs, so once it is enabled again the answer is shown.
		AppSteps.waitFor("the update check", () -> refresh.isEnabled());
		return updateInfo();
	}

	private String updateInfo() {
		return ((TextView) about.get().findViewById(R.id.startUpdateInfo)).getText().toString();
	}

	/** Download on About, until the update is ready and only Restart is left. */
	private void download() throws Exception {
		about.get().findViewById(R.id.commandStartDownload).performClick();
		// Restart becoming visible means the download and its check have ended.
		AppSteps.waitFor("the update to be ready", () -> about.get().findViewById(R.id.commandStartRestart).getVisibility() == View.VISIBLE);
	}

	/** Restart on About: the result reaches the launcher, which schedules its own start and ends the app. */
	private Client restartFromAbout() throws Exception {
		about.get().findViewById(R.id.commandStartRestart).performClick();
		assertTrue(about.get().isFinishing());
		// receiveResult hands About's result to the launcher by hand.
		shadowOf(client.get()).receiveResult(about.getIntent(), shadowOf(about.get()).getResultCode(), null);
		// The launcher answers with RESULT_CLOSE_ALL_RESTART as its own result. After the stop and
		// start, the alarm must hold an intent for the launcher.
		assertEquals(ActivityRoot.RESULT_CLOSE_ALL_RESTART, shadowOf(client.get()).getResultCode());
		Client next = stopAndStartAgain();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Client.class.getName(), launch.getComponent().getClassName());
		return next;
	}

	/**
	 * The finished screens are destroyed, the launcher stops the app (Robolectric keeps the process)
	 * and the next process starts: a new start of the same Application and the launcher.
	 */
	private Client stopAndStartAgain() throws Exception {
		stopApp();
		return startAgain();
	}

	private void stopApp() throws Exception {
		// About is destroyed first when one is open, and cleared so later helpers do not use a
		// destroyed screen.
		if (about != null) {
			about.pause().stop().destroy();
			about = null;
		}
		// After the launcher is destroyed, the executor and the holder are awaited, because they
		// stop in the background. A status of -1 is the closed state these tests wait for.
		client.pause().stop().destroy();
		final Executor executor = app.getExecutor();
		final DatabaseHolder holder = app.getDatabaseHolder();
		AppSteps.waitFor("the app to stop", () -> executor.shouldStop() && holder.getStatus() == -1);
	}

	private Client startAgain() throws Exception {
		// Calling onCreate again on the same Application object takes the place of a new process;
		// the launcher is then awaited as at first start.
		app.onCreate();
		return startClient();
	}
}
