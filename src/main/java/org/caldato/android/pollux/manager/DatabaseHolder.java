/*
 * Keeps the app's zipped database on external storage up to date. It picks the bundled asset or
 * the file in the app's external data folder as the active database, asks a server for newer
 * versions, downloads them resumably into a temp file, verifies and seals them, and swaps them in.
 * Results reach callers as Bundles in Messages sent to a Handler, built from fillSimpleStatus plus
 * an "update" bundle. Check, download and refresh work runs on daemon threads that share
 * localUpdateStatus, remoteUpdateStatus, downloadedCount and activeDatabase. initDatabase(int,
 * boolean) and checkDownloads must run before fillStatus or downloadUpdate, because those two read
 * activeDatabase and localUpdateStatus directly.
 */
package org.caldato.android.pollux.manager;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.caldato.android.core.net.Base64;
import org.caldato.android.core.net.HttpClientUtil;
import org.caldato.android.core.net.Md5Crypt;
import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.manager.db.ZipDatabase;
import org.caldato.android.pollux.manager.db.ZipDatabaseApk;
import org.caldato.android.pollux.manager.db.ZipDatabaseExternal;
import org.caldato.android.pollux.util.CipherUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHolder extends ResourceAdapter implements PolluxConstants {
	
	/**
	 * Folder named after the package under external storage; holds pollux.db and the download
	 * target pollux.db.temp.
	 */
	private final File holderDir;
	/**
	 * Server offers: a status, the first offer's keys copied to the top level, and each offer
	 * under "update0", "update1" and so on; stays null until the first remote check.
	 */
	private Bundle remoteUpdateStatus;
	/**
	 * State of the temp file, with the keys status, stream, dbName, version, size and progress; it
	 * is null until updateLocalUpdateStatus first runs.
	 */
	private Bundle localUpdateStatus;
	private Thread downloadThread;
	/**
	 * Bytes hashed so far in the current download, including a resumed part; reported as progress
	 * while the download thread runs.
	 */
	private long downloadedCount;
	private DownloadRunnable downloadRunnable;
	private ZipDatabase activeDatabase;
	private Thread checkThread;
	private Thread additionalThread;
	
	public DatabaseHolder(ResourceHolder holder) {
		
		super(holder);
		m.logd("DatabaseManager.<init>");
		// If mkdirs fails, updateLocalUpdateStatus later reports UPDATE_NO_LOCALSPACE because the
		// folder is still missing.
		holderDir = new File(Environment.getExternalStorageDirectory(), "Android/data/"+getApplicationContext().getPackageName());
		if(!holderDir.exists()) holderDir.mkdirs();
		
	}
	
	public ZipDatabase getDatabase() { return activeDatabase; }

	public void close() {
		
		m.logd("DatabaseManager.close");
		if(activeDatabase != null) activeDatabase.close();
		
	}

	/**
	 * Uses the bundled asset only when no downloaded file exists and the asset opens and yields a
	 * byte. Otherwise, or on any failure, it builds the external database even for a missing file,
	 * so activeDatabase is never null afterwards.
	 */
	private void initDatabase(File dbFile) {
	
		if(!dbFile.exists()) {
			m.logd("DatabaseManager.initDatabase Database file missing, trying to use asset");
			try {
				
				// Probe the bundled asset by reading one byte before using it
				InputStream is = getApplicationContext().getAssets().open("0f");
				// The probe consumes a byte, so a stream that cannot reset is closed and reopened;
				// either way it is closed before ZipDatabaseApk is built.
				if(is.markSupported()) {
					is.mark(2);
					is.read();
					is.reset();
				} else {
					is.read();
					is.close();
					is = getApplicationContext().getAssets().open("0f");
				}
				is.close();
				activeDatabase = new ZipDatabaseApk(this);
			} catch(FileNotFoundException fnfe) {
				m.logd("DatabaseManager.initDatabase No DB in assets");
			} catch(Exception e) {
				m.logd("DatabaseManager.initDatabase Unable to use asset", e);
			}
		}
		if(activeDatabase == null) activeDatabase = new ZipDatabaseExternal(this, dbFile, false);
		
	}

	/**
	 * Rebuilds localUpdateStatus from the temp file and the preferences saved when a download
	 * began. The checks run in order: remote updates off gives UPDATE_LOCAL, a missing folder
	 * gives UPDATE_NO_LOCALSPACE, and no temp file leaves UPDATE_NO. A running download gives
	 * INPROGRESS, a file shorter than the saved size gives CANBERESUMED, and any other file is
	 * opened and judged READY or CORRUPT.
	 */
	private void updateLocalUpdateStatus() {
		
		m.logd("DatabaseManager.updateLocalUpdateStatus");
		localUpdateStatus = new Bundle();
		localUpdateStatus.putInt("status", UPDATE_NO);
		if(!getPrefsHolder().checkRemoteUpdatable()) {
			localUpdateStatus.putInt("status", UPDATE_LOCAL);
			return;
		}
		if(!holderDir.exists()) {
			localUpdateStatus.putInt("status", UPDATE_NO_LOCALSPACE);
			return;
		}
		File tempFile = new File(holderDir, "pollux.db.temp");
		if(tempFile.exists()) {
			
			localUpdateStatus.putString("stream", getPrefsHolder().get("updateStream", ""));
			localUpdateStatus.putString("dbName", getPrefsHolder().get("updateDbName", ""));
			localUpdateStatus.putInt("version", getPrefsHolder().get("updateVersion", 0));
			int size = getPrefsHolder().get("updateSize", 0);
			localUpdateStatus.putInt("size", size);
			if(downloadThread == null) {
				localUpdateStatus.putInt("progress", (int) tempFile.length());
				// Example: saved size 5000000 and a 3000000-byte temp file give CANBERESUMED with
				// progress 3000000; a file at least as long as the size is validated instead.
				if(size > tempFile.length()) {
					localUpdateStatus.putInt("status", UPDATE_CANBERESUMED);
					return;
				}
				ZipDatabase tempDb = new ZipDatabaseExternal(this, tempFile, false);
				localUpdateStatus.putInt("status", tempDb.getStatus() == DATABASE_OK ? UPDATE_READY : UPDATE_CORRUPT);
				localUpdateStatus.remove("progress");
				// A valid temp file replaces an unusable active database at once rather than
				// waiting for checkDownloads, and locations and campaign are reloaded for the new
				// version.
				if(tempDb.getStatus() == DATABASE_OK && activeDatabase != null && activeDatabase.getStatus() != DATABASE_OK) {
					
					tempDb.close();
					int oldVersion = activeDatabase.getVersion();
					activeDatabase.close();
					File dbFile = new File(holderDir, "pollux.db");
					deleteFile(dbFile, oldVersion);
					tempFile.renameTo(dbFile);
					activeDatabase = new ZipDatabaseExternal(this, dbFile, false);
					activeDatabase.setRemoteLocations(getLocations(activeDatabase));
					activeDatabase.setCampaign(getCampaign(activeDatabase));
					
				} else {
					
					tempDb.close();
					
				}
				
			} else {
				
				localUpdateStatus.putInt("progress", (int) downloadedCount);
				localUpdateStatus.putInt("status", UPDATE_INPROGRESS);
				
			}
			
		}
		
	}

	/**
	 * Deletes the file and, for a version above 0, empties and removes that version's cache folder
	 * and drops its stored locations and campaign. Returns true when the file was already absent,
	 * otherwise the result of the delete. Example: version 12 clears cache12, locationsFor12 and
	 * campaignFor12; temp files are passed version 0 so no cache is touched.
	 */
	private boolean deleteFile(File db, int version) {
		
		boolean rv = true;
		if(db.exists()) {
			if(version > 0) {
				File cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/"+getApplicationContext().getPackageName()+"/cache"+version);
				File[] files = cacheDir.listFiles();
				if(files != null) {
					for(File f : files) f.delete();
				}
				cacheDir.delete();
				getPrefsHolder().remove("locationsFor"+version);
				getPrefsHolder().remove("campaignFor"+version);
			}
			rv = db.delete();
		}
		return rv;
		
	}

	/**
	 * Loads the JSON array from the "get/db" URL. The status starts as UPDATE_NO_CONNECTION, so
	 * any exception leaves that value; an empty array gives UPDATE_NO. Each element is stored as
	 * "update"+index, and the first is also flattened to the top level, so reading "version" or
	 * "urls" gives the first offer.
	 */
	private void updateRemoteUpdateStatus() {
		
		m.logd("DatabaseManager.updateRemoteUpdateStatus");
		remoteUpdateStatus = new Bundle();
		if(!getPrefsHolder().checkRemoteUpdatable()) {
			remoteUpdateStatus.putInt("status", UPDATE_LOCAL);
			return;
		}
		remoteUpdateStatus.putInt("status", UPDATE_NO_CONNECTION);
		try {
			JSONArray data = new JSONArray(getPolluxApplication().getHttpClientUtil().getData(getPrefsHolder().getUrl("get/db")));
			if(data.length() > 0) {
				int p = 0;
				for(int i=0; i<data.length(); i++) {
					Bundle bundle = new Bundle();
					// An element that is not an object throws and lands in the last catch, keeping
					// the offers stored so far but leaving the status at UPDATE_NO_CONNECTION.
					JSONObject obj = (JSONObject) data.get(i);
					bundle.putString("dbName", obj.getString("dbName"));
					bundle.putInt("version", obj.getInt("version"));
					bundle.putInt("size", obj.getInt("size"));
					bundle.putString("stream", obj.getString("stream"));
					bundle.putString("urls", obj.getString("urls"));
					bundle.putString("checksum", obj.getString("checksum"));
					if(p == 0) remoteUpdateStatus.putAll(bundle);
					remoteUpdateStatus.putBundle("update"+(p++), bundle);
				}
				if(!remoteUpdateStatus.containsKey("version")) remoteUpdateStatus.putAll(remoteUpdateStatus.getBundle("update0"));
				remoteUpdateStatus.putInt("status", UPDATE_AVAILABLE);
			} else remoteUpdateStatus.putInt("status", UPDATE_NO);
		} catch(FileNotFoundException e) {
			m.logd("DatabaseManager.updateRemoteUpdateStatus, result not found");
		} catch(JSONException je) {
			m.loge("DatabaseManager.updateRemoteUpdateStatus, json error", je);
		} catch(IOException ioe) {
			m.loge("DatabaseManager.updateRemoteUpdateStatus, io error", ioe);
		} catch(Exception e) {
			m.loge("DatabaseManager.updateRemoteUpdateStatus", e);
		}
		
	}
	
	/**
	 * Fetches location data and caches it per database version; when the fetch returns null or
	 * throws, the cached text for that version is returned instead, which may itself be null.
	 */
	private String getLocations(ZipDatabase db) {
		
		m.logd("DatabaseManager.getLocations");
		String rv = null;
		try {
			rv = getPolluxApplication().getHttpClientUtil().getData(getPrefsHolder().getUrl("get/loc"));
			if(rv != null) getPrefsHolder().put("locationsFor"+db.getVersion(), rv);
			else rv = getPrefsHolder().get("locationsFor"+db.getVersion(), null);
		} catch(Exception e) {
			m.loge("DatabaseManager.getLocations", e);
			rv = getPrefsHolder().get("locationsFor"+db.getVersion(), null);
		}
		return rv;
		
	}
	
	/**
	 * Same pattern as getLocations, for the "get/ad" data under "campaignFor"+version.
	 */
	private String getCampaign(ZipDatabase db) {
		
		m.logd("DatabaseManager.getCampaign");
		String rv = null;
		try {
			rv = getPolluxApplication().getHttpClientUtil().getData(getPrefsHolder().getUrl("get/ad"));
			if(rv != null) getPrefsHolder().put("campaignFor"+db.getVersion(), rv);
			else rv = getPrefsHolder().get("campaignFor"+db.getVersion(), null);
		} catch(Exception e) {
			m.loge("DatabaseManager.getCampaign", e);
			rv = getPrefsHolder().get("campaignFor"+db.getVersion(), null);
		}
		return rv;
		
	}
	
	/**
	 * Base of every callback: action "status", the active database status or DATABASE_MISSING, and
	 * version and dbName only when the database is OK.
	 */
	private Bundle fillSimpleStatus() {
		
		BundleBuilder output = getBundleBuilder();
		output.put("action", "status");
		if(activeDatabase == null) {
			
			output.put("status", DATABASE_MISSING);
			
		} else {
			
			output.put("status", activeDatabase.getStatus());
			if(activeDatabase.getStatus() == DATABASE_OK) output.put("version", activeDatabase.getVersion()).put("dbName", activeDatabase.getName());
			
		}
		return output.build();
		
	}
	
	/**
	 * Points a running download's progress messages at this callback. With an active database and
	 * remote updates possible, it starts one CheckRunnable at a time and returns, leaving the
	 * reply to that thread. In every other case it replies at once.
	 */
	public void fillStatus(Bundle input, BundleBuilder output, Handler callback) {
		
		if(downloadRunnable != null) downloadRunnable.setCallback(callback);
		if(activeDatabase != null) {
			
			// localUpdateStatus must already be filled here, which checkDownloads does.
			if(localUpdateStatus.getInt("status") == UPDATE_NO_LOCALSPACE || localUpdateStatus.getInt("status") == UPDATE_LOCAL) {
				
				sendCallback(callback, localUpdateStatus);
				
			} else {
				
				if(input.getBoolean("getUpdate", true) && checkThread == null) {
					
					boolean force = input.getBoolean("getUpdate", false);
					m.logd("DatabaseManager.getStatus", force);
					checkThread = new Thread(new CheckRunnable(force, callback), "Check");
					checkThread.setDaemon(true);
					checkThread.start();
					// Returning here keeps the caller from receiving a second, immediate reply.
					return;
					
				}
				
			}
			
		}
		sendCallback(callback, null);
		
	}

	/**
	 * Creates a new Message per call and returns it so DownloadRunnable.sendCallback can look at
	 * its arg1.
	 */
	private Message sendCallback(Handler callback, Bundle update) {
		
		Bundle data = fillSimpleStatus();
		if(update != null) data.putBundle("update", update);
		Message msg = new Message();
		msg.setData(data);
		callback.sendMessage(msg);
		return msg;
	
	}
	
	/**
	 * Starts a download only when no download thread exists and nothing is downloaded yet or the
	 * file can be resumed. Ready, in-progress, corrupt and local states are ignored, and progress
	 * and the result arrive through the callback.
	 */
	public void downloadUpdate(Bundle input, BundleBuilder output, Handler callback) {

		m.logd("DatabaseManager.downloadUpdate");
		// After a failed download the files on disk tell again whether to start anew or resume
		if(localUpdateStatus.getInt("status") == UPDATE_DOWNLOADERROR) updateLocalUpdateStatus();
		if((localUpdateStatus.getInt("status") == UPDATE_NO || localUpdateStatus.getInt("status") == UPDATE_CANBERESUMED) && downloadThread == null) {
			
			downloadRunnable = new DownloadRunnable(callback);
			downloadThread = new Thread(downloadRunnable, "Download");
			downloadThread.setDaemon(true);
			downloadThread.start();
			
		}
		
	}
	
	/**
	 * Finishes a pending temp file: a READY file replaces pollux.db after the old file and its
	 * version's cache are deleted, and a CORRUPT one is deleted with its version's cache. Each
	 * branch recomputes the local state afterwards, so the status matches the files on disk.
	 */
	public void checkDownloads() {
		
		updateLocalUpdateStatus();
		if(localUpdateStatus.getInt("status") == UPDATE_READY) {
			
			File newDb = new File(holderDir, "pollux.db.temp");
			File oldDb = new File(holderDir, "pollux.db");
			// The old file is opened only to learn its version, so deleteFile can clear the
			// matching cache and preferences.
			ZipDatabase oldDatabase = new ZipDatabaseExternal(this, oldDb, true);
			int oldVersion = oldDatabase.getVersion();
			oldDatabase.close();
			deleteFile(oldDb, oldVersion);
			newDb.renameTo(oldDb);
			updateLocalUpdateStatus();
			
		} else if(localUpdateStatus.getInt("status") == UPDATE_CORRUPT) {
			
			File tempFile = new File(holderDir, "pollux.db.temp");
			if(deleteFile(tempFile, localUpdateStatus.getInt("version")))  updateLocalUpdateStatus();
			
		}
		
	}
	
	/**
	 * Loads the active database once. When it is OK, this starts the location and campaign refresh
	 * and, if requested, passes the database config to the config holder. Returns the resulting
	 * status.
	 */
	public int initDatabase(int version, boolean importSettings) {
		
		File dbFile = new File(holderDir, "pollux.db");
		if(activeDatabase == null) initDatabase(dbFile);
		if(activeDatabase.getStatus() == DATABASE_OK) {
			
			additionalThread = new Thread(new AdditionalRunnable(), "Download");
			additionalThread.setDaemon(true);
			additionalThread.start();
			if(importSettings) getConfigHolder().setup(activeDatabase.getConfig());
			
		}
		return getStatus();
		
	}
	
	public int getStatus() { return activeDatabase == null ? DATABASE_MISSING : activeDatabase.getStatus(); }

	
	/**
	 * Asks the server when the caller forces it, the active database is not OK, the update
	 * interval has passed, or a temp download is recorded. It then reports the local temp state if
	 * it still matches an offer, otherwise the remote offers, or UPDATE_NO when nothing is newer
	 * or in a different stream. It clears checkThread at the end so fillStatus can start another
	 * check.
	 */
	private class CheckRunnable implements Runnable {
	
		private final Handler callback;
		private boolean forceUpdate;
	
		public CheckRunnable(boolean forceUpdate, Handler callback) {
	
			this.forceUpdate = forceUpdate;
			this.callback = callback;
			
		}
		
		@Override
		public void run() {
			
			try {
				
				forceUpdate = forceUpdate || activeDatabase.getStatus() != DATABASE_OK;
				Bundle status;
				if(!forceUpdate) {
					
					// Interval is given in days
					long updateInterval = getPrefsHolder().get("updateInterval", m.getParameter("updateInterval", 7L));
					// Example: 7 days is 604800000 ms, so with the last check at T the server is
					// asked again after T + 604800000.
					forceUpdate = System.currentTimeMillis() > getPrefsHolder().get("lastDownloadcheck", 0L) + updateInterval * 1000L * 60L * 60L * 24L;
					m.logd("DatabaseManager.CheckRunnable.run prefUpdateinterval = ", updateInterval);
					
				}
				int localVersion = localUpdateStatus.getInt("version", 0);
				// A local version above 0 means download details were saved in preferences, so the
				// server is always asked.
				forceUpdate = forceUpdate || localVersion > 0;
				if(forceUpdate) {
					
					updateRemoteUpdateStatus();
					if(remoteUpdateStatus.getInt("status") != UPDATE_AVAILABLE) {
						
						status = remoteUpdateStatus;
						
					} else {
						
						// Only a successful check with offers records the time, so failed checks
						// are retried on the next call.
						getPrefsHolder().put("lastDownloadcheck", System.currentTimeMillis());
						String checkStream = remoteUpdateStatus.getString("stream");
						int checkVersion = remoteUpdateStatus.getInt("version", 0);
						String activeStream = activeDatabase.getStream();
						int activeVersion = activeDatabase.getVersion();
						String fileStream = localUpdateStatus.getString("stream");
						if(localVersion > activeVersion || !Common.myEqual(Common.normText(fileStream, activeStream), Common.normText(activeStream, fileStream))) {
							
							// A partial download exists: report it if it still matches one of the offered updates
							int p = 0;
							status = remoteUpdateStatus;
							// Walks the top-level offer, then update0, update1 and so on, until
							// one matches the temp file's version and stream or the offers run
							// out. Example: temp file 5/beta with offers [6/stable, 5/beta]: the
							// top level and update0 fail, update1 matches, and the local state is
							// reported.
							while(localVersion != checkVersion || !Common.myEqual(Common.normText(checkStream, fileStream), Common.normText(fileStream, checkStream))) {
								
								if(!remoteUpdateStatus.containsKey("update"+p)) break;
								checkStream = remoteUpdateStatus.getBundle("update"+p).getString("stream");
								checkVersion = remoteUpdateStatus.getBundle("update"+(p++)).getInt("version", 0);
								
							}
							if(localVersion == checkVersion && Common.myEqual(Common.normText(checkStream, fileStream), Common.normText(fileStream, checkStream))) {
								status = localUpdateStatus;
							}
							
						} else if(checkVersion > activeVersion || !Common.myEqual(Common.normText(checkStream, activeStream), Common.normText(activeStream, checkStream))) {
							
							status = remoteUpdateStatus;
							
						} else {
							
							status = remoteUpdateStatus;
							// This changes remoteUpdateStatus itself, so a download started
							// afterwards sees no available offer and gets no urls.
							status.putInt("status", UPDATE_NO);
							
						}
						if(activeDatabase.getStatus() == DATABASE_OK ) {
							activeDatabase.setRemoteLocations(getLocations(activeDatabase));
							activeDatabase.setCampaign(getCampaign(activeDatabase));
						}
						
					}
					
				} else {
					
					status = new Bundle();
					status.putInt("status", UPDATE_NO);
					
				}
				// During shutdown the result is dropped instead of sent.
				if(!getExecutor().shouldStop()) sendCallback(callback, status);
				
			} catch(Throwable t) {
				
				// Catching Throwable ensures the checkThread reset below still runs.
				m.loge("DatabaseManager.CheckRunnable.run This should not happen", t);
				
			}
			checkThread = null;
			
		}

	}

	/**
	 * Performs the download and also serves as the listener for Common.copy. copy() hashes each
	 * chunk, counts bytes, reports progress and saves the hash state for a later resume. The field
	 * download tells copy whether bytes come from the network (true) or from re-reading the
	 * existing file (false).
	 */
	private class DownloadRunnable extends Common.CopyAdapter implements Runnable {

		private long lastCount;
		private boolean download;
		private Md5Crypt crypt;
		private Handler callback;
		
		public DownloadRunnable(Handler callback) {
			
			this.callback = callback;
			
		}
		
		public void setCallback(Handler callback) { this.callback = callback; }

		@Override
		public void run() {
			
			m.logd("DatabaseManager.DownloadRunnable.run");
			int rv = UPDATE_DOWNLOADERROR;
			File df = new File(holderDir, "pollux.db.temp");
			// When the server now offers a different dbName or version than the partial file
			// holds, the partial file is discarded and the download starts from zero.
			if(localUpdateStatus.getInt("status") == UPDATE_CANBERESUMED) {
				
				if(remoteUpdateStatus == null) updateRemoteUpdateStatus();
				if(remoteUpdateStatus.getInt("status") == UPDATE_AVAILABLE) {
					
					if(!remoteUpdateStatus.getString("dbName").equals(localUpdateStatus.getString("dbName")) ||
							remoteUpdateStatus.getInt("version") != localUpdateStatus.getInt("version")) {
				
						deleteFile(df, 0);
						localUpdateStatus.putInt("status", UPDATE_NO);
					
					}
					
				}
				
			}
			// These preferences outlive the process, so updateLocalUpdateStatus can describe the
			// temp file later.
			if(localUpdateStatus.getInt("status") == UPDATE_NO) {
				
				if(remoteUpdateStatus == null) updateRemoteUpdateStatus();
				getPrefsHolder().put("updateStream", remoteUpdateStatus.getString("stream"));
				getPrefsHolder().put("updateDbName", remoteUpdateStatus.getString("dbName"));
				getPrefsHolder().put("updateVersion", remoteUpdateStatus.getInt("version"));
				// A missing size is stored as -1, so a finished file of any length is validated
				// rather than resumed.
				getPrefsHolder().put("updateSize", remoteUpdateStatus.getInt("size", -1));
				localUpdateStatus.putAll(remoteUpdateStatus);
		
			}
			// A failed update check leaves no urls to try, so the download fails
			List<String> urls = Arrays.asList(remoteUpdateStatus.getInt("status") == UPDATE_AVAILABLE ? remoteUpdateStatus.getString("urls").split(";") : new String[0]);
			Collections.shuffle(urls);
			// Up to three rounds over the shuffled urls. Anything other than DOWNLOADERROR
			// (success, stop, no space) ends the loop; two always-failing urls mean six attempts.
			urlLoop: for(int i=1; i<=3; i++) for(String url : urls) {
				
				rv = download(url, df);
				if(rv == UPDATE_DOWNLOADERROR) m.logd("DatabaseManager.DownloadRunnable.run retry", i, url);
				else break urlLoop;
				
			}
			// On success download() has already cleared these; clearing them again lets a failed
			// run report DOWNLOADERROR rather than INPROGRESS.
			downloadThread = null;
			downloadRunnable = null;
			if(rv == UPDATE_DOWNLOADERROR) {
				
				localUpdateStatus.putInt("status", rv);
				sendCallback();
				
			}
		
		}
	
		@Override
		public void copy(byte[] buffer, int n) throws IOException {
			
			crypt.update(buffer, n);
			downloadedCount+= n;
			// Progress is reported, and the hash state saved as "tempChecksum", each time more
			// than 0x20000 bytes have passed since the last report, so a resume only re-hashes
			// from the stored offset.
			if(downloadedCount > lastCount + 0x20000L) {
				
				// Negative progress while re-hashing the already downloaded part
				localUpdateStatus.putInt("progress", (download ? 1 : -1) * (int) downloadedCount);
				m.logd("DatabaseManager.DownloadRunnable.copy", downloadedCount);
				sendCallback();
				lastCount = downloadedCount;
				getPrefsHolder().put("tempChecksum", crypt.store());
				
			}
			// A stop request aborts the copy with the "stopreceived" message, which download()
			// treats as a quiet stop.
			if(getExecutor().shouldStop()) throw new IOException("stopreceived");
			
		}
		
		/**
		 * First rebuilds the hash over the existing temp bytes: it restores the stored state,
		 * skips to its start offset and feeds the rest through copy() into a NullOutputStream. It
		 * then requests the url from the current file length, appends the body, verifies it and
		 * seals the file. Example: a 3000000-byte file with start 2883584 re-hashes 116416 bytes
		 * and then requests from 3000000.
		 */
		private int download(String url, File df) {
			
			m.logd("DatabaseManager.DownloadRunnable.download");
			try {
				
				localUpdateStatus.putInt("status", UPDATE_INPROGRESS);
				download = false;
				if(df.length() > 0) {
					
					crypt = new Md5Crypt(getPrefsHolder().get("tempChecksum", null));
					FileInputStream fis = new FileInputStream(df);
					try {
						
						fis.skip(crypt.getStart());
						downloadedCount = crypt.getStart();
						Common.copy(fis, new NullOutputStream(), this);
						
					} finally {
						
						fis.close();
						
					}
					
				} else {
					
					downloadedCount = 0;
					crypt = new Md5Crypt();
					
				}
				download = true;
				m.logd("DatabaseManager.DownloadRunnable.download", downloadedCount, df.length());
				HttpClientUtil.CloserInputStream in = getPolluxApplication().getHttpClientUtil().getFile(url, df.length());
				// If the stream reports a restart while bytes were already counted, the partial
				// file and hash are reset so the whole body goes into an empty file.
				if(in.isRestart() && downloadedCount > 0) {
					
					m.logd("DatabaseManager.DownloadRunnable.download restart");
					deleteFile(df, 0);
					downloadedCount = 0;
					crypt = new Md5Crypt();
					
				}
				FileOutputStream fos = new FileOutputStream(df, true);
				try {
					
					Common.copy(in, fos, this);
					fos.flush();
					
				} catch(IOException ioe) {
					
					fos.close();
					throw ioe;
					
				} finally {
					
					in.close();
					
				}
				// The final progress uses the real file length.
				downloadedCount = df.length();
				sendCallback();
				try {
					
					// A checksum mismatch or sealing failure deletes the temp file, so the next
					// attempt starts from zero.
					checkAndFinish(fos);
					fos.close();
					
				} catch(IOException ioe) {
					
					fos.close();
					deleteFile(df, 0);
					throw ioe;
					
				}
				downloadThread = null;
				downloadRunnable = null;
				// downloadThread is already null, so the temp file is now judged READY or CORRUPT
				// rather than INPROGRESS.
				updateLocalUpdateStatus();
				if(localUpdateStatus.getInt("status") == UPDATE_READY) getExecutor().setUpdateReady();
				sendCallback();
				
			} catch(IOException ioe) {
				
				if("stopreceived".equals(ioe.getMessage())) {
					
					m.logd("DatabaseManager.DownloadRunnable.download stop received");
					
				} else if(Common.normText(ioe.getMessage()).toLowerCase().contains("no space")) {
					
					m.loge("DatabaseManager.DownloadRunnable.download no space left on device");
					localUpdateStatus.putInt("status", UPDATE_NO_LOCALSPACE);
					sendCallback();
					
				} else {
					
					m.loge("DatabaseManager.DownloadRunnable.download", ioe);
					return UPDATE_DOWNLOADERROR;
					
				}
				
			} catch(Exception e) {
				
				// Other exceptions are logged and fall through to return the current status,
				// usually INPROGRESS, which also ends the retry loop.
				m.loge("DatabaseManager.DownloadRunnable.download", e);
				
			}
			return localUpdateStatus.getInt("status");
			
		}
		
		/**
		 * Compares the string form of the finished MD5 with the server checksum, then appends a
		 * Base64 info block and the encrypted device check. Fields are version zero-padded to 4,
		 * stream to 10, dbName to 48, then 40 spaces; only the first 72 bytes are copied, so
		 * version 7 starts the block with "0007". Any encryption failure becomes an IOException,
		 * which makes download() delete the file.
		 */
		private void checkAndFinish(FileOutputStream fos) throws IOException {
			
			m.logd("DatabaseManager.downloadUpdate.checkAndFinish");
			String checkCode = Common.fromByteArray(crypt.end());
			String md5 = remoteUpdateStatus.getString("checksum");
			if(!checkCode.equals(md5)) {
				
				m.logd("DatabaseManager.downloadUpdate.checkAndFinish");
				throw new IOException("MD5 checksum does not match");
				
			}
			// Append a fixed-width info block and the encrypted device check to the database file
			String version = Common.lPad(remoteUpdateStatus.getInt("version"), 4, "0");
			String stream = Common.rPad(remoteUpdateStatus.getString("stream"), 10, " ");
			String dbName = Common.rPad(remoteUpdateStatus.getString("dbName"), 48, " ");
			String debugString = Common.rPad("", 40, " ");
			byte[] newChecksum = new byte[72];
			System.arraycopy((version+stream+dbName+debugString).getBytes("UTF-8"), 0, newChecksum, 0, 72);
			Base64.codeBase64(new ByteArrayInputStream(newChecksum), fos, -1);
			try {
				
				CipherUtil.encrypt(Common.rPad(Common.normText(getPrefsHolder().getDeviceId(), "784a4f4b455221212178"), 31, " "), m.getParameterStrict("cipherKeys"), remoteUpdateStatus.getInt("version"), fos);
				
			} catch(Exception e) {
				
				m.logd("DatabaseManager.downloadUpdate.checkAndFinish", e);
				throw new IOException("Setting check on database problematic");
				
			}
			fos.flush();
			
		}
		
		/**
		 * Sends the local state; if the handler set arg1 to -1, further progress messages stop
		 * until setCallback supplies a new handler.
		 */
		private void sendCallback() {
			
			if(callback != null) {
				
				Message msg = DatabaseHolder.this.sendCallback(callback, localUpdateStatus);
				if(msg.arg1 == -1) callback = null;
				
			}
			
		}
		
	}
	
	/**
	 * Refreshes locations when the version is above 0, and the campaign when the "campaign"
	 * parameter is set or the version is above 0. It runs at most once per 604800000 ms since
	 * lastAdditionalcheck.
	 */
	private class AdditionalRunnable implements Runnable {
		
		@Override
		public void run() {
			
			long last = getPrefsHolder().get("lastAdditionalcheck", 0L);
			// Refresh at most once a week (604800000 ms)
			if(System.currentTimeMillis() > 604800000L + last) {
				
				if(activeDatabase.getVersion() > 0) activeDatabase.setRemoteLocations(DatabaseHolder.this.getLocations(activeDatabase));
				if(m.getParameter("campaign") != null || activeDatabase.getVersion() > 0) activeDatabase.setCampaign(DatabaseHolder.this.getCampaign(activeDatabase));
				getPrefsHolder().put("lastAdditionalcheck", System.currentTimeMillis());
				
			}
			
		}

	}
	
	/**
	 * Discards everything written to it, so Common.copy can drive copy() over the existing file
	 * purely for hashing.
	 */
	private class NullOutputStream extends OutputStream {

		@Override
		public void write(int v) throws IOException {}
		
		@Override
		public void write(byte[] buffer, int offset, int len) throws IOException {}

	}
	
}
