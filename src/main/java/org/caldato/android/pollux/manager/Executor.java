/*
 * Runs one low-priority daemon thread that takes jobs from a queue, dispatches them by action name
 * and replies through each job's Handler. addJob enqueues a job and wakes the thread. run first
 * checks downloads and initializes the database, then polls, waiting up to five seconds when the
 * queue is empty. execute fills a BundleBuilder and returns whether the generic reply is sent.
 * Data actions need the database status to be DATABASE_OK, and binary results are left in
 * ConfigHolder under a token.
 */
package org.caldato.android.pollux.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.PolluxConstants;

public class Executor extends ResourceAdapter implements Runnable, PolluxConstants {

	/**
	 * Used only for wait/notify; jobQueue is guarded by its own lock.
	 */
	private final Object syncObject = new Object();
	private final Queue<Job> jobQueue = new LinkedList<Job>();
	private final Thread backgroundThread = new Thread(this, "BackgroundThread");
	private boolean stopped;
	/**
	 * Set from other threads and read by the worker; it is attached to the next reply sent and
	 * then reset.
	 */
	private volatile boolean updateReady;
	/**
	 * Read and written only on the worker thread, inside execute.
	 */
	private long lastToken;

	public Executor(ResourceHolder resourceHolder) {
		super(resourceHolder);
		backgroundThread.setDaemon(true);
		backgroundThread.setPriority(Thread.MIN_PRIORITY + 1);
		backgroundThread.start();
	}

	public Job addJob(String action, Bundle parameters, Handler callback) {
		m.logd("Executor.addJob >>", action, parameters);
		// A missing bundle becomes empty so execute can read defaults from it.
		if (parameters == null) {
			parameters = new Bundle();
		}
		Job job = new Job(action, parameters, callback);
		if (job != null) {
			synchronized (jobQueue) {
				jobQueue.add(job);
			}
			// Wakes the worker at once instead of leaving the job until the five-second wait ends.
			synchronized (syncObject) {
				syncObject.notifyAll();
			}
		}
		m.logd("Executor.addJob <<", job.getAction());
		return job;
	}

	public void setUpdateReady() {
		updateReady = true;
	}
	
	public boolean shouldStop() {
		return stopped;
	}

	@Override
	public void run() {
		getDatabaseHolder().checkDownloads();
		getDatabaseHolder().initDatabase(-1, false);
		while (!stopped) {
			Job job = null;
			synchronized (jobQueue) {
				job = jobQueue.poll();
			}
			if (job == null) {
				// The timed wait also rechecks stopped and the queue when no notify arrives.
				waitOnObject(5000);
			} else {
				try {
					m.logd("Executor.execute >>", job.getAction(), job.getParameters());
					BundleBuilder bb = getBundleBuilder();
					bb.putAll(job.getParameters());
					// A false result (status, download, unknown action) sends no reply here; those
					// handlers use the callback themselves.
					if (execute(job, bb)) {
						if (updateReady) {
							bb.put("updateReady", true);
							updateReady = false;
						}
						job.callback(bb);
					}
					m.logd("Executor.execute <<", job.getAction());
				} catch (Throwable t) {
					m.loge("Executor.run Error on execute Job", t);
				}
			}
		}
	}

	private void waitOnObject(int delay) {
		synchronized (syncObject) {
			try {
				syncObject.wait(delay);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Branch order matters: stop, status, download and setup come before the database check so
	 * they work while it is not OK. Example: "search" with a bad status replies with action
	 * "status" and the current status. The action placed in the output doubles as the return flag.
	 */
	private boolean execute(Job job, BundleBuilder output) {
		String action = job.getAction();
		Bundle input = job.getParameters();
		if ("stop".equals(action)) {
			stopped = true;
			getPolluxApplication().onTerminate();
			// Gives other work a short pause before the process kills itself.
			waitOnObject(500);
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if ("status".equals(action)) {
			getDatabaseHolder().fillStatus(input, output, job.getCallback());
			action = null;
		} else if ("download".equals(action)) {
			getPolluxApplication().trackEvent("download", null);
			getDatabaseHolder().downloadUpdate(input, output, job.getCallback());
			action = null;
		} else if ("setup".equals(action)) {
			output.put("status", getDatabaseHolder().initDatabase(input.getInt("version", -1), true));
		} else if(getDatabaseHolder().getStatus() != DATABASE_OK) {
			m.logd("Executor.execute not STOP, STATUS or DOWNLOAD but database is not ok");
			action = "status";
			output.put("status", getDatabaseHolder().getStatus());
		} else if ("offers".equals(action)) {
			output.put("device", getPrefsHolder().getDeviceId());
			try {
				output.put("offers", getPolluxApplication().getHttpClientUtil().getData(getPrefsHolder().getUrl("get/buy")));
			} catch (IOException e) {
				m.logd("Executor.execute getOffers throw an error", e);
			}
		} else if ("searchPredictive".equals(action)) {
			getPolluxApplication().trackEvent("searchPredictive", input.getString("key") + "=" + input.getString("criteria"));
			output.put("result",
			    getDatabaseHolder().getDatabase().searchPredictive(
			        input.getString("key"), input.getString("criteria"),
			        input.getBoolean("full", false)));
		} else if ("search".equals(action)) {
			getPolluxApplication().trackEvent("search", input.getBundle("criteria").toString());
			output.put("result",
			    getDatabaseHolder().getDatabase().search(
			        input.getBundle("criteria"),
			        input.getString("order")));
		} else if ("fetch".equals(action)) {
			fetchHits(input, output, false);
		} else if ("fetchDetail".equals(action)) {
			fetchHits(input, output, true);
		} else if ("fetchBinary".equals(action)) {
			int id = input.getInt("id", -1);
			int index = input.getInt("mediaindex", -1);
			// The token is returned to the caller, who claims the result from ConfigHolder with
			// it. Two jobs within one millisecond still get tokens of their own.
			long token = lastToken = Math.max(SystemClock.elapsedRealtime(), lastToken + 1);
			output.put("token", token);
			getPolluxApplication().trackEvent("media", String.valueOf(id) + "-" + String.valueOf(index));
			if (input.getBoolean("fetchBitmap")) {
				getConfigHolder().setBitmap(token, getDatabaseHolder().getDatabase().fetchBitmap(id, index, false));
			} else {
				getConfigHolder().setStream(token, getDatabaseHolder().getDatabase().fetchStream(id, index, false));
			}
		} else {
			action = null;
		}
		output.put("action", action);
		return action != null;
	}

	/**
	 * Each id in "result" becomes an entry keyed by Common.lPad(id, 5, "0"). Detailed fetches add
	 * a thumbnail for each of the "pc" images plus the details; plain ones add only the first
	 * thumbnail when pc is positive. A failing id is logged and skipped, though a detail event is
	 * still tracked for it.
	 */
	private void fetchHits(Bundle input, BundleBuilder output, boolean detailed) {
		long startTime = SystemClock.uptimeMillis();
		for (int id : input.getIntArray("result")) {
			try {
				WrappedBundle entry = getDatabaseHolder().getDatabase().getEntry(id);
				if (detailed) {
					for (int i = 0; i < entry.getInt(0, "pc"); i++) {
						entry.setByteArray("image" + i, getDatabaseHolder().getDatabase().fetchThumb(id, i));
					}
					entry.putAll(getDatabaseHolder().getDatabase().getDetails(id));
				} else if (entry.getInt(0, "pc") > 0) {
					entry.setByteArray("image", getDatabaseHolder().getDatabase().fetchThumb(id, 0));
				}
				output.put(Common.lPad(id, 5, "0"), entry);
			} catch (Throwable t) {
				m.loge("Executor.fetchHits error", t);
			}
			if (detailed) {
				getPolluxApplication().trackEvent("detail", String.valueOf(id));
			}
		}
		// Tops up the ad queues for the number of results requested.
		getConfigHolder().checkEnoughAdImages(input.getIntArray("result").length);
		m.logd("Executor.fetchHits in ", SystemClock.uptimeMillis() - startTime);
	}

	private class Job {

		private final String action;
		private final Bundle parameters;
		private final Handler callback;

		public Job(String action, Bundle parameters, Handler callback) {
			this.action = action;
			this.parameters = parameters;
			this.callback = callback;
		}

		public String getAction() {
			return action;
		}

		public Bundle getParameters() {
			return parameters;
		}

		public Handler getCallback() {
			return callback;
		}
		
		/**
		 * Wraps the built bundle in a Message; with a null handler this call throws.
		 */
		public void callback(BundleBuilder bb) {
			Message msg = new Message();
			msg.setData(bb.build());
			callback.sendMessage(msg);
		}
		
	}

}
