/*
 * Application-wide configuration and logging base. It gathers key/value settings into one shared
 * Properties object from three sources: a raw properties resource, an XML resource and a file on
 * external storage. It answers typed lookups with defaults, and maps setting names to fields of
 * the app's generated R class by reflection. Log text is built by Tracer.appendMessages and sent
 * to Android Log, and also to a file once setDebug has opened one. Subclasses call the loaders
 * after construction; each later load replaces keys already present, so the order of calls sets
 * precedence.
 */
package org.caldato.android.core.simple;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractMapper extends Tracer implements TracerHead {

	private final String	logtag;
	/**
	 * Gates logi and logd only; loge ignores it. It stays false until setDebug is called.
	 */
	private boolean			debug;

	/**
	 * Non-null only after setDebug opened a log file; writeToFile sets it back to null after a
	 * write error.
	 */
	private FileWriter		fw;

	protected final Properties properties = new Properties();
	/**
	 * Caches nested R classes by simple name, such as "drawable". The null key holds the
	 * application's top-level R class, which guessResource searches.
	 */
	protected final Map<String, Class<?>>	resources = new HashMap<String, Class<?>>();

	public AbstractMapper(Context context, String logtag) {
		this.logtag = logtag;
		try {
			// Finds the R class from the package name; on failure the error is logged and the null
			// key stays absent.
			resources.put(null, Class.forName(context.getPackageName() + ".R"));
		} catch (ClassNotFoundException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		}
		logd("AbstractMapper.<init> should be the first line of application");
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			loge("Not an ERROR! VerionName", pi.versionName, " versionCode", pi.versionCode);
		} catch (Exception e) {
			loge(e);
		}
	}

	protected void loadResProperties(Context context, int resId) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Resources.NotFoundException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		} catch (IOException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		}
	}

	/**
	 * Stores each element's text under its tag name, e.g. <timeout>30</timeout> sets timeout=30.
	 * Only the latest start tag is remembered, so <a><b>x</b></a> stores only b=x and the end of a
	 * is ignored. Text is cleared only when a value is stored.
	 */
	protected void loadResXml(Context context, int resId) {
		XmlResourceParser xmlParser = null;
		try {
			xmlParser = context.getResources().getXml(resId);
			int eventType = xmlParser.getEventType();
			String key = null;
			String text = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					key = xmlParser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					text += xmlParser.getText();
				} else if (eventType == XmlPullParser.END_TAG) {
					if( xmlParser.getName().equals(key)) {
						properties.setProperty(key, text);
						text = "";
					}
				}
				eventType = xmlParser.next();
			}
		} catch (Resources.NotFoundException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		} catch (XmlPullParserException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		} catch (IOException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		} finally {
			if (xmlParser != null) {
				xmlParser.close();
			}
		}
	}

	/**
	 * Reads the named file relative to the external storage root. A missing file is skipped
	 * without logging; keys found in it override earlier loads.
	 */
	protected void loadFileProperties(Context context, String config) {
		try {
			File extConfig = new File(Environment.getExternalStorageDirectory(), config);
			if (extConfig.exists()) {
				FileInputStream in = new FileInputStream(extConfig);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			loge("AbstractMapper.<init> Something very wrong!!! ", e);
		}
	}

	protected void setDebug(String holderDir, boolean debug) {
		this.debug = debug;
		// The log file is created only when Build.DEVICE equals the single name checked. If the
		// file cannot be opened, fw stays null and messages go to Log only.
		if (debug && "PlayBook".equals(Build.DEVICE)) {
			try {
				fw = new FileWriter(new File(Environment.getExternalStorageDirectory(), holderDir +
						"/log" + System.currentTimeMillis()));
			} catch (IOException ignore) {
			}
		}
	}

	protected void dumpProperties() {
		for (Object key : properties.keySet()) {
			logd("AbstractMapper.<init> dumpConfig ", key, properties.get(key));
		}
	}

	protected Properties getProperties() {
		return properties;
	}

	public void logi(Object ... msg) {
		if (debug) {
			StringBuilder sb = new StringBuilder();
			appendMessages(sb, msg);
			Log.i(logtag,sb.toString());
			writeToFile(sb, 'I');
		}
	}

	public void logd(Object ... msg) {
		if (debug) {
			StringBuilder sb = new StringBuilder();
			appendMessages(sb, msg);
			Log.d(logtag,sb.toString());
			writeToFile(sb, 'D');
		}
	}

	/**
	 * Unlike logi and logd, errors are logged whether or not debug is set.
	 */
	public void loge(Object ... msg) {
		StringBuilder sb = new StringBuilder();
		appendMessages(sb, msg);
		Log.e(logtag,sb.toString());
		writeToFile(sb, 'E');
	}

	/**
	 * Returns the values of keys starting with legacy_<version>_, ordered by key.
	 */
	public List<String> getLegacySettings(int version) {
		List<String> keys = new ArrayList<String>();
		String prefix = "legacy_" + version + "_";
		for(Object key:properties.keySet()) {
			if ( ((String)key).startsWith(prefix)) {
				keys.add((String) key);
			}
		}
		// String order, not numeric: legacy_1_10 sorts before legacy_1_2.
		Collections.sort(keys);
		List<String> result = new ArrayList<String>();
		for(String key:keys) {
			result.add(properties.getProperty(key));
		}
		return result;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Runtime and native heap figures in KiB, since shifting by 10 divides by 1024, e.g. a
	 * maxMemory of 67108864 shows as RM:65536.
	 */
	public String memInfo() {
		StringBuilder sb = new StringBuilder();
		Runtime runtime = Runtime.getRuntime();
		sb.append("RM:").append(runtime.maxMemory() >>> 10).append('/');
		sb.append("RT:").append(runtime.totalMemory() >>> 10).append('/');
		sb.append("RF:").append(runtime.freeMemory() >>> 10).append('/');

		sb.append("DH:").append(Debug.getNativeHeapSize() >>> 10).append('/');
		sb.append("DA:").append(Debug.getNativeHeapAllocatedSize() >>> 10).append('/');
		sb.append("DF:").append(Debug.getNativeHeapFreeSize() >>> 10);
		return sb.toString();
	}

	public void dumpView(View view) {
		dumpView("", view);
	}

	/**
	 * Logs one line per view, depth first, adding "-+" to the indent at each nesting level. Output
	 * appears only in debug mode because it goes through logd.
	 */
	private void dumpView(String indent, View view) {
		int visibility = view.getVisibility();
		logd(indent, view.getClass().getSimpleName(), Integer.toHexString(view.getId()),
				(visibility == View.GONE) ? "gone" : (visibility == View.INVISIBLE) ? "invisible" : "visible",
				view.getPaddingTop(),view.getPaddingRight(), view.getPaddingBottom(), view.getPaddingLeft(),
				view.getWidth(), view.getHeight());
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i=0;i<vg.getChildCount();i++) {
				dumpView(indent+"-+", vg.getChildAt(i));
			}
		}
	}

	public int getParameter(String parameter, int def) {
		String property = properties.getProperty(parameter);
		try {
			// A missing key makes parseInt throw, as does non-decimal text, so both fall back to
			// def.
			def = Integer.parseInt(property, 10);
		} catch (Exception skipIt) {
		}
		return def;
	}

	public long getParameter(String parameter, long def) {
		String property = properties.getProperty(parameter);
		try {
			def = Long.parseLong(property, 10);
		} catch (Exception skipIt) {
		}
		return def;
	}

	public float getParameter(String parameter, float def) {
		String ret = properties.getProperty(parameter);
		try {
			def = Float.parseFloat(ret);
		} catch (Exception skipIt) {
		}
		return def;
	}

	public boolean getParameter(String parameter, boolean def) {
		String ret = properties.getProperty(parameter);
		// Accepts true/yes and false/no in any letter case; anything else, including a missing
		// key, keeps def.
		if ("true".equalsIgnoreCase(ret) || "yes".equalsIgnoreCase(ret)) {
			def = true;
		} else if ("false".equalsIgnoreCase(ret) || "no".equalsIgnoreCase(ret)) {
			def = false;
		}
		return def;
	}

	public String getParameter(String parameter, String def) {
		return properties.getProperty(parameter, def);
	}

	public String getParameter(String parameter) {
		return properties.getProperty(parameter);
	}

	/**
	 * A missing key is logged as an error and then passed to Common.normText with the fallback
	 * text.
	 */
	public String getParameterStrict(String parameter) {
		String s = properties.getProperty(parameter);
		if (s == null) {
			loge("Mapper.getParameterStrict Something very wrong!!! ", parameter);
		}
		return Common.normText(s, "XXXXXXX");
	}

	/**
	 * Resolves a drawable by setting name through guessResource, returning -1 when it is not
	 * found.
	 */
	public int guessDrawableId(String drawable) {
		return guessResource("drawable", drawable, true);
	}

	public int guessId(String id) {
		return guessResource("id", id, true);
	}

	public int guessString(String string) {
		return guessResource("string", string, true);
	}

	/**
	 * Turns the message into a file line such as "12:03:04.567 D text" plus a newline. It edits
	 * the caller's builder, so it runs after the Log call that used the original text.
	 */
	private void writeToFile(StringBuilder sb, char tag) {
		if (fw != null) {
			// prefix
			sb.insert(0, ' ');
			sb.insert(0, tag);
			sb.insert(0, ' ');
			sb.insert(0, new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
			// new line
			sb.append('\n');
			try {
				fw.append(sb);
				fw.flush();
			} catch (IOException e) {
				// After one failed write, file logging stops for the rest of this instance's life.
				fw = null;
			}
		}
	}

	/**
	 * Finds the R nested class for type and caches it in resources. It then reads the static int
	 * field named by the setting for resource, or by resource itself when no such setting exists.
	 * With icon=logo, guessResource("drawable", "icon", true) returns R.drawable.logo. Any failure
	 * yields -1, logged as an error only when guess is false.
	 */
	private int guessResource(String type, String resource, boolean guess) {
		Class<?> resourceClass = resources.get(type);
		if (resourceClass == null) {
			for(Class<?> candidate: resources.get(null).getDeclaredClasses()) {
				if (candidate.getSimpleName().equals(type)) {
					resourceClass = candidate;
					break;
				}
			}
			if (resourceClass != null) {
				resources.put(type, resourceClass);
			} else {
				loge("Mapper.guessResource Something very wrong!!! ");
			}
		}

		int value = -1;
		try {
			value = resourceClass.getDeclaredField(properties.getProperty(resource, resource)).getInt(null);
		} catch (Exception e) {
			if (!guess) {
				loge("Mapper.guessResource Something very wrong!!! ", e);
			} else {
				logd("Mapper.guessResource Not found", type, resource);
			}
		}
		return value;
	}
}
