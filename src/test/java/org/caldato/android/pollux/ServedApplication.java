/*
 * Extends the app's Application so it writes a config file naming the test UpdateServer's base URL
 * and only then runs the normal start-up. The app thus reads that server as its content source.
 */
package org.caldato.android.pollux;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.caldato.android.fungitron.Application;
import org.caldato.android.stubs.UpdateServer;

/**
 * The app as a user points it at a content server: before the real start it writes the config file
 * the Mapper reads (urls=http://127.0.0.1:port/ of {@link #server}). Use with
 * {@code @Config(application = ServedApplication.class)}; calling onCreate again starts the app anew,
 * as the next process does after a restart.
 */
public class ServedApplication extends Application {

	/** Started by the test class (e.g. in @BeforeClass) before the app is created. */
	public static UpdateServer server;

	@Override
	public void onCreate() {
		File config = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/config");
		// The result of mkdirs is ignored; if the folder is still missing, FileWriter throws and
		// onCreate fails with IllegalStateException.
		config.getParentFile().mkdirs();
		// FileWriter without append replaces any earlier file, so each onCreate writes this
		// server's URL alone.
		try (FileWriter w = new FileWriter(config)) {
			w.write("urls=" + server.getBase() + "\n");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Called last, so the config exists before the app's start-up reads it.
		super.onCreate();
	}
}
