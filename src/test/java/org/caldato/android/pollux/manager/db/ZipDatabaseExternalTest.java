/*
 * Serves a copy of the sample assets whose directory file 0f marks the database as not free, and
 * lets the app's download job fetch it. The test then opens the downloaded temporary file with
 * ZipDatabaseExternal under two fake device ids. startServer must run first, because it hands the
 * server to ServedApplication.server, the application class this runner uses. The open under the
 * device id that was set at download time gives status 0 with the sample's version, stream and
 * name. After that id is changed, the same file gives -2.
 */
package org.caldato.android.pollux.manager.db;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.caldato.android.pollux.AppSteps;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.ServedApplication;
import org.caldato.android.stubs.UpdateServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The trailer the download appends, read back by ZipDatabaseExternal, with a database that is not free. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServedApplication.class)
public class ZipDatabaseExternalTest {

	private static UpdateServer server;

	/** Serves the sample database with free="false" in its directory. */
	@BeforeClass
	public static void startServer() throws Exception {
		// This is a relative path, so the test must run with the project root as its working
		// directory.
		Path assets = new File("src/main/assets").toPath();
		Path copy = Files.createTempDirectory("paid");
		try (Stream<Path> files = Files.walk(assets)) {
			// Files.walk lists a directory before its contents, so each directory is created
			// before any file is copied into it.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = copy.resolve(assets.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to);
				}
			}
		}
		// Only the copy's 0f is changed, by a plain text replace, so the file must contain exactly
		// free="true" for the database to become not free.
		Path directory = copy.resolve("0f");
		Files.write(directory, new String(Files.readAllBytes(directory), StandardCharsets.UTF_8)
				.replace("free=\"true\"", "free=\"false\"").getBytes(StandardCharsets.UTF_8));
		server = ServedApplication.server = new UpdateServer(copy.toFile(), new File("stubs/tool/server")).start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void downloadedPaidDatabaseOpensOnlyWithThisDevicesTag() throws Exception {
		PolluxApplication app = (PolluxApplication) RuntimeEnvironment.getApplication();
		// This is the device id in effect while the download runs, which the later opens are
		// compared against.
		app.getPrefsHolder().put("fakeDeviceId", "device-A");
		final Bundle[] update = new Bundle[1];
		// The handler runs on the main looper and keeps the last update bundle that the download
		// job posts to it.
		Handler screen = new Handler(Looper.getMainLooper(), msg -> {
			update[0] = msg.getData().getBundle("update");
			return true;
		});
		app.getExecutor().addJob("download", null, screen);
		// update[0] stays null until the handler has run once, so the null check comes before the
		// status is read.
		AppSteps.waitFor("the update to be ready", () -> update[0] != null && update[0].getInt("status") == 4);

		// The download leaves its file under the app's directory in external storage.
		File temp = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/pollux.db.temp");
		ZipDatabaseExternal db = new ZipDatabaseExternal(app.getDatabaseHolder(), temp, false);
		assertEquals(0, db.getStatus());
		assertEquals(2, db.getVersion());
		assertEquals("std", db.getStream());
		assertEquals("Sample database", db.getName());

		app.getPrefsHolder().put("fakeDeviceId", "device-B");
		assertEquals(-2, new ZipDatabaseExternal(app.getDatabaseHolder(), temp, false).getStatus());
	}
}
