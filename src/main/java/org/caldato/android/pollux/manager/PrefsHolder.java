/*
 * Reads and writes the app's settings in one SharedPreferences file. Getters fetch the raw value
 * with getAll() and convert it themselves, so a key stored as text and a key stored as a number
 * read the same way. Besides plain get and put, it builds the device id and the identifying query
 * used for server requests.
 */
package org.caldato.android.pollux.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.manager.db.ZipDatabase;

/**
 * The user and internal preferences, kept in the default preferences file (package name +
 * PREFERENCES) that the settings screen writes too. A ListPreference stores its value as a String,
 * so every getter reads the raw value and converts it; a missing or unconvertible value gives the
 * default. Writes are committed synchronously, because they come from background threads and the
 * "stop" job kills the process shortly after.
 */
public class PrefsHolder extends ResourceAdapter implements PolluxConstants {

	/**
	 * Opened in the constructor and replaced only by restart.
	 */
	private SharedPreferences prefs;

	public PrefsHolder(ResourceHolder resourceHolder) {
		super(resourceHolder);
		prefs = open(getApplicationContext());
	}

	private static SharedPreferences open(Context context) {
		return context.getSharedPreferences(context.getPackageName() + PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Read before the Mapper exists; the pref has the same name as the "debug" parameter.
	 */
	public static boolean isDebug(Context context) {
		// Static, so it works before any PrefsHolder exists; it opens the file itself on each
		// call.
		return toBoolean(open(context).getAll().get(P_DEBUG), false);
	}

	/**
	 * Called after the settings screen has written the file directly: takes the preferences anew.
	 * Nothing else is cached here.
	 */
	public void restart() {
		prefs = open(getApplicationContext());
	}

	private Object getValue(String key) {
		// getAll() avoids the ClassCastException that typed getters such as getInt throw when the
		// stored type differs, for example a ListPreference String read as an int.
		return prefs.getAll().get(key);
	}

	public String get(String key, String def) {
		Object v = getValue(key);
		// A value of another type is returned as its text, so a stored Boolean reads as "true".
		return v == null ? def : String.valueOf(v);
	}

	/**
	 * The value as a number, also when it was stored as text; null when missing or not a number.
	 */
	private Number getNumber(String key) {
		Object v = getValue(key);
		try {
			// Examples: " 12 " gives 12.0. "abc" throws NumberFormatException and a stored Boolean
			// fails the cast; both are caught and give null.
			return v instanceof String ? Double.valueOf(((String) v).trim()) : (Number) v;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public int get(String key, int def) {
		Number n = getNumber(key);
		// Fractions are cut off: a stored "1.7" reads as 1.
		return n == null ? def : n.intValue();
	}

	public long get(String key, long def) {
		Number n = getNumber(key);
		return n == null ? def : n.longValue();
	}

	public float get(String key, float def) {
		Number n = getNumber(key);
		return n == null ? def : n.floatValue();
	}

	public boolean get(String key, boolean def) {
		return toBoolean(getValue(key), def);
	}

	/**
	 * A Boolean, or the String "true" or "false" in any case; anything else gives def.
	 */
	private static boolean toBoolean(Object v, boolean def) {
		if (v instanceof Boolean) {
			// Only these forms replace def: " TRUE " counts as true, while "yes" or a number
			// leaves def unchanged.
			def = (Boolean) v;
		} else if (v instanceof String) {
			if ("true".equalsIgnoreCase(((String) v).trim())) {
				def = true;
			} else if ("false".equalsIgnoreCase(((String) v).trim())) {
				def = false;
			}
		}
		return def;
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		// Each put opens its own editor and commits one key, so several puts mean several writes
		// of the file.
		prefs.edit().putString(key, value).commit();
	}

	public void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void put(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}

	/**
	 * The "fakeDeviceId" pref if set, otherwise ANDROID_ID. May be null; the callers handle that.
	 */
	public String getDeviceId() {
		String id = get(PREF_FAKEDEVICEID, (String) null);
		// An empty pref also falls back to ANDROID_ID.
		if (Common.isEmptyNull(id)) {
			id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/**
	 * false when the "remoteUpdate" parameter turns the remote update check off.
	 */
	public boolean checkRemoteUpdatable() {
		return m.getParameter(P_REMOTEUPDATE, true);
	}

	/**
	 * The path plus the query that identifies app, device and database to the server, for
	 * example "get/db?o=android&a=3&i=...&d=12&h=64&s=std&p=&c=". HttpClientUtil appends it to
	 * each base URL. Without a database yet, the version is 0 and the stream empty.
	 */
	public String getUrl(String path) {
		ZipDatabase db = getDatabaseHolder().getDatabase();
		// Every value goes through encode, so spaces and reserved characters cannot break the
		// query, and a null value leaves its parameter empty.
		return path + GP_PLATFORM
				+ GP_APPVERSION + encode(String.valueOf(getVersionCode()))
				+ GP_DEVICE + encode(getDeviceId())
				+ GP_DBVERSION + encode(String.valueOf(db == null ? 0 : db.getVersion()))
				+ GP_HEAPSIZE + encode(m.getParameter(P_HEAPSIZE))
				+ GP_STREAM + encode(db == null ? null : db.getStream())
				+ GP_PRODUCT + encode(m.getParameter(P_PRODUCT))
				+ GP_CAMPAIGN + encode(m.getParameter(P_CAMPAIGN));
	}

	/**
	 * 0 when the package info is not found, as ActivityRoot.getApplicationVersionCode does.
	 */
	private int getVersionCode() {
		int versionCode = 0;
		try {
			Context c = getApplicationContext();
			// The versionCode of the installed package, read from the package manager.
			versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * URL-encodes a value; null becomes empty.
	 */
	private static String encode(String value) {
		// A missing value gives an empty parameter: with no device id, nothing follows the
		// parameter's name.
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

}
