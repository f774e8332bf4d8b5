/*
 * Application singleton that builds the shared service objects once at startup and hands them out
 * through the ResourceHolder getters. onCreate creates the Mapper first, because every later step
 * logs through it or reads parameters from it. It then creates the config, database, UI, prefs and
 * executor holders, picks the UI language, and sets up analytics trackers. The language choice
 * combines a stored preference, the device language and the configured language list from
 * getEnabledLanguages. The HTTP client is built lazily on first request, and onTerminate closes
 * the database and every cached tracker.
 */
package org.caldato.android.pollux;

import android.app.Application;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;
import org.caldato.android.core.net.HttpClientUtil;
import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.manager.ConfigHolder;
import org.caldato.android.pollux.manager.DatabaseHolder;
import org.caldato.android.pollux.manager.Executor;
import org.caldato.android.pollux.manager.PrefsHolder;
import org.caldato.android.pollux.manager.ResourceHolder;
import org.caldato.android.pollux.manager.UIFactory;
import org.caldato.android.pollux.util.Mapper;

public class PolluxApplication 
	extends Application
	implements ResourceHolder
{
	/**
	 * Created first in onCreate; a call into this class before onCreate finds it null.
	 */
	private Mapper mapper;
	private ConfigHolder configHolder;
	private PrefsHolder prefsHolder;
	private Executor executor;
	private UIFactory uiFactory;

	private DatabaseHolder databaseHolder;
	/**
	 * Holds the device default until updateLanguage replaces it with the chosen language.
	 */
	private Locale locale = Locale.getDefault();
	/**
	 * Stays null until the first getHttpClientUtil call, which is synchronized so only one
	 * instance is ever built.
	 */
	private HttpClientUtil httpClientUtil;


	@Override
	public void onCreate()
	{
		// Runs before the rest of startup so that crashes during setup are reported too.
		ACRA.init(this);
		super.onCreate();

		mapper = new Mapper(this, PrefsHolder.isDebug(this));

		mapper.logd("PolluxApplication.onCreate >>");
		
		configHolder = new ConfigHolder(this);

		databaseHolder = new DatabaseHolder(this);
		
		uiFactory = new UIFactory(this);
		// Must exist before updateLanguage on the next lines, which reads the "language"
		// preference from it.
		prefsHolder = new PrefsHolder(this);
		
		executor = new Executor(this);
		
		updateLanguage();
		
		// Assigned before any trackEvent call. Without an "analytics" parameter the map stays
		// empty, and default-tracker events are dropped silently.
		trackers = new HashMap<String, Tracker>();
		final String analyticsId = mapper.getParameter("analytics");
		if (analyticsId != null) {
			final GoogleAnalytics ga = GoogleAnalytics.getInstance(getApplicationContext());
			ga.setDebug(mapper.isDebug());
			// The default tracker is stored under the null key, which HashMap allows.
			// trackEvent(key, value) always uses this key.
			trackers.put(null, ga.getTracker(analyticsId));
			trackEvent("start", null);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mapper.logd("PolluxApplication.onConfigurationChanged");
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapper.logd("PolluxApplication.onLowMemory");
	}


	@Override
	public void onTerminate()
	{
		mapper.logd("PolluxApplication.onTerminate");
		
		// Releases the database before the trackers are closed and the map is emptied.
		getDatabaseHolder().close();
		
		for (final Tracker t : trackers.values()) {
			t.close();
		}
		trackers.clear();
	}

	@Override
	public Mapper getMapper()
	{
		return mapper;
	}

	/**
	 * Lets code that holds only a ResourceHolder reach application-only methods such as trackEvent
	 * and getHttpClientUtil.
	 */
	@Override
	public PolluxApplication getPolluxApplication()
	{
		return this;
	}


	@Override
	public PrefsHolder getPrefsHolder()
	{
		return prefsHolder;
	}

	@Override
	public UIFactory getUiFactory()
	{
		return uiFactory;
	}


	@Override
	public Executor getExecutor()
	{
		return executor;
	}


	@Override
	public ConfigHolder getConfigHolder()
	{
		return configHolder;
	}




	@Override
	public DatabaseHolder getDatabaseHolder()
	{
		return databaseHolder;
	}
	
	
	/**
	 * Builds a new builder on every call, so callers never share its state.
	 */
	@Override
	public BundleBuilder getBundleBuilder()
	{
		return new BundleBuilder();
	}
	
	
	/**
	 * Maps a tracker ID to its tracker; the null key is the default tracker. Other IDs are added
	 * on first use by trackEvent.
	 */
	private Map<String, Tracker> trackers;
	
	/**
	 * A cached tracker is used directly. An unknown non-null ID gets a new tracker that is cached
	 * for later calls. A null key with no default tracker does nothing.
	 */
	private void trackEvent(final String trackerKey, final String cat, final String key, final String value)
	{		
		Tracker t = trackers.get(trackerKey);
		if (t != null) {
			t.trackEvent(cat, key, value, null);
		} else if (trackerKey != null) 
		{
			final GoogleAnalytics ga = GoogleAnalytics.getInstance(getApplicationContext());
			ga.setDebug(mapper.isDebug());
			t = ga.getTracker(trackerKey);
			trackers.put(trackerKey, t);
			t.trackEvent(cat, key, value, null);
		}
	}
		
	/**
	 * Expects "tracker:category:action:label", where "event" selects the default tracker. For
	 * example, "event:ads:click:top" becomes trackEvent(null, "ads", "click", "top"), while
	 * "abc:ads:click:top" creates and caches tracker "abc". Any other part count is ignored,
	 * including a trailing empty label, since split drops trailing empty strings.
	 */
	public void trackAdvertEvent(final String track)
	{
		final String[] parts = track.split(":");
		if (parts.length == 4) {
			if ("event".equals(parts[0])) {
				parts[0] = null;
			}
			trackEvent(parts[0], parts[1], parts[2], parts[3]);
		}
	}
	
	/**
	 * Sends a "STD" category event to the default tracker.
	 */
	public void trackEvent(final String key, final String value)
	{		
		trackEvent(null, "STD", key, value);
	}
	
	public synchronized HttpClientUtil getHttpClientUtil()
	{
		if (httpClientUtil == null) 
		{
			final String additionalCertificateTag = mapper.getParameter("trustedCertificates");
			final String[] additionalCertificates;
			// Without the parameter, only the two built-in certificates are trusted.
			if (additionalCertificateTag == null) {
				additionalCertificates = new String[] {};
			} else {
				// Semicolon-separated. For "A;B", trusted ends up with length 4: [db, gd, A, B].
				additionalCertificates = additionalCertificateTag.split(";");
			}
			String db = "3082038d30820275a00302010202043cbfe2b6300d06092a864886f70d01010b05003042310b30090603550406130248553111300f060355040713084275646170657374310f300d060355040a1306506f6c6c7578310f300d060355040313064d6173746572301e170d3132303430383035333432325a170d3232303430363035333432325a3042310b30090603550406130248553111300f060355040713084275646170657374310f300d060355040a1306506f6c6c7578310f300d060355040313064d617374657230820122300d06092a864886f70d01010105000382010f003082010a0282010100a4160028fa310072a65f52a9967c20dd6afa19ef2687efc8fdf238d8cad5b49ac00632bfa5f386ccabff2c4ef19f6dc6d67ba9df77b23eacf7d6a96a127e5ba7004742a7ae71e7cdfe9a716920f33c9cb6cbe239154db364749336d7c7e53567971596cb29704a51eaeb3a4593f72852a612cf73065716a34b11fd9e51957bd2956fd9db7a10e6b3d700d35f6979bf4f2e0dba38be3776529d8f8413e0d21b4549a92851ffcb716ca8596e01ffc8655f7052a161d550354de4162267dfc2a343fe8339b9b3e781930b7f5e2bb012075043da843e64cee717b16372aa6c86e079b1b61e13254f989585bd590a9a3c5818767d0fc16fefd1c7bf0f2f16e8891bbd0203010001a3818a308187301d0603551d0e041604145db0c76e123d3248c6ded67a2b7b861a82ac87c230660603551d11045f305d8704c0a8014087044d6f5f248216706f6c6c75782e64796e646e732d776f726b2e636f6d820763656c736975738216646f776e6c6f61642e68756e676966756e67692e68758216646f776e6c6f61642e66756e676974726f6e2e636f6d300d06092a864886f70d01010b0500038201010094be98f2e06d80f84f7344a7e9b12209808169df6bdda5fca0facbc50edd20449c5da904bfb0b708dbd0ab28642ff7d7b6b4de36a006233652502cc254b671c890e92bbefcee90f4900e26b57ce6a30a43255429d97918ce7dc292de0dea966e3672e5c199e67a36c1782a20f53771655c96f247e50ef0e125cb9be32608b09a72acdf9f8b81b2405cf26abc2ab933978b4cea7aaf66afbab6eb1f5c01abb1144c36188adf1cafd2ad0e7b4533f3b45f8ba1176157db42237c88506c1f1774d9f3b1faf76ad01fbd5d3a83b610a1d16af113df041ab4bde32c758381a6ec0afe4ff48a33622cee0f3ae2a3dc013556da2594fee5dcfb88e24a3f554489234f7c";
			String gd = "308203563082023ea00302010202047fdb7443300d06092a864886f70d01010b05003042310b30090603550406130248553111300f060355040713084275646170657374310f300d060355040a1306506f6c6c7578310f300d060355040313064d6173746572301e170d3132313032343030343332365a170d3232313032323030343332365a3042310b30090603550406130248553111300f060355040713084275646170657374310f300d060355040a1306506f6c6c7578310f300d060355040313064d617374657230820122300d06092a864886f70d01010105000382010f003082010a028201010082f6f066a8d3cb806519fba7dd8e219f5af853277ad1374c8475db65bd9bbed43310e3e57e7397f12442d7a057d6f986adbc4afeb49879442462c6cf2f32df6ce933043160768e9d3defc03558806e11ee041091c7b51b428021c80c64ebb8b70eec4012189d4c25e7cbca240cb81ace67add47d63afefb6fd1381a6a9e504fe0d140494041a2c95772facab0b8160a883388798ba86e1c4560f9918786840c7c9d53f9c6e97584b0e87aba65f21dbc5e5c8253a7c6f185d5c4b598116a72e42f0ac3f4fd07e45c142d9d6f6901e24db67ac6c87b2a0c044c22dd21ad9f743572f62820c1cbaaa904cc89f77ec99d68fedf2221e0ea360bd75982d8c96d540250203010001a3543052301d0603551d0e04160414d459ed756ca709b3a352904730a0e6eea7ba5b0930310603551d11042a30288704c0a8380187044d6f5f24820763656c73697573821161707030312e61707074656e742e6e6574300d06092a864886f70d01010b050003820101007a676f2ecec2b4301ee63196dfb2fb4434b3fe693c371937dfaa69c7d8c9fabe58be2d7dc6bb004e4e326b144599dc8a9d0df11d21a818fa799bafedaff565d6c583d0827dd4ddc8e78dacb4839ad4cb0d011a8e00a681828d7ba0f001cf2f52a952e0dd5a45869f024c92ede05b9d4a5b61eb3489375d5d1dac668eb773fccd3425acc9f8e61d9af072b5494829b6ccdc887f803adb9c9927e04d6e1390d57dbba3112ef59f1994c950f6c58527f6b6341c6e75b86c1be9aca9922216646a161faef86b1adeb994e65204c5c10fe2c13dbdf4678bffd069afaa2ecbe7f8403045f0d927f2001f335366a1819df7359829d180aad82b4cebff2e0960f05879a4";
			// built-in certificates first, then the configured ones
			final String[] trusted = new String[additionalCertificates.length + 2];
			trusted[0] = db;
			trusted[1] = gd;
			System.arraycopy(additionalCertificates, 0, trusted, 2, additionalCertificates.length);
		
			// The "urls" parameter goes to the client together with the full trust list.
			httpClientUtil = new HttpClientUtil(getMapper(), mapper.getParameter("urls"), trusted);
			// The client is registered as a broadcast receiver so it hears connectivity changes
			// for as long as the application lives.
			registerReceiver(httpClientUtil, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		return httpClientUtil;	
	}

	
	public Locale getLocale()
	{
		return locale;
	}


	public void updateLanguage()
	{
		mapper.logd("PolluxApplication.updateLanguage previous", locale.getLanguage());
		
		// Falls back to "en" when the "locale" parameter is absent. It is lowercased so it
		// compares equal to the codes in the enabled set.
		final String apkDefault = mapper.getParameter("locale", "en").toLowerCase();		
		
		// An empty string means no language preference has been stored.
		String prefLang = prefsHolder.get("language", "").toLowerCase();		
		String devDefault = Locale.getDefault().getLanguage().toLowerCase();
				
		// This set always contains apkDefault, so the fallback can never be rejected.
		final Set<String>  enabledLanguages = convEnabledLanguages(apkDefault);
		mapper.logd("PolluxApplication.updateLanguage apkDefault", apkDefault, "prefLang", prefLang, "devDefault", devDefault, "enabledLanguages", enabledLanguages);
				
		// Clearing values that are not enabled lets the choice below only test for empty strings.
		if (!enabledLanguages.contains(prefLang)) {
			prefLang = "";
		}
		if (!enabledLanguages.contains(devDefault)) {
			devDefault = "";
		}
		
		// preference wins, then device language, then the apk default
		final String chosenLang;
		// Example: enabled "en,hu", apk default "en", no preference, device "de". The device
		// language "de" is not enabled and is cleared, so "en" is chosen. With the device set to
		// "hu", "hu" would be chosen instead.
		if ("".equals(prefLang)) {
			if ("".equals(devDefault)) {
				chosenLang = apkDefault;
			} else {
				chosenLang = devDefault;
			}
		} else {
			chosenLang = prefLang;
		}
		
		mapper.logd("PolluxApplication.updateLanguage choosenLang", chosenLang);
		
		// The field is replaced even when the resource configuration below is left alone.
		locale = new Locale(chosenLang);
		
		// The resource configuration is pushed only when its language differs from the chosen one,
		// so repeated calls with no change leave resources untouched.
		if (!chosenLang.equals(getResources().getConfiguration().locale.getLanguage().toLowerCase())) 
		{
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, null);
			mapper.logd("PolluxApplication.updateLanguage updateConfiguration");
		}
	}


	/**
	 * Returns pairs of [display label, lowercase code] built from the comma-separated
	 * "enabledLanguages" parameter. Returns null when no language is listed or when any step
	 * throws.
	 */
	public List<String[]> getEnabledLanguages()
	{
		List<String[]> entries;
		
		try
		{
			final String el = mapper.getParameter("enabledLanguages", "");
			// The HashSet removes exact duplicates and does not keep the parameter's order.
			// "en,EN" still yields two entries, both with code "en".
			final Set<String>  enabledLanguages = new HashSet<String>(Arrays.asList(el.split(",")));
			 
			entries = new LinkedList<String[]>();
 			
			for(final String enabledLanguage : enabledLanguages) {
				// Skips empty pieces, such as those from "en,,hu" or an empty parameter, whose
				// split gives a single empty string.
				if (!Common.isEmptyNull(enabledLanguage)) {
					// For "hu" this looks up preferencesLanguageHU. -1 means no such string
					// exists, and the label becomes "hu-----".
					final int txtId = mapper.guessString("preferencesLanguage" + enabledLanguage.toUpperCase());
					entries.add(new String[] {
						txtId == -1 
							? enabledLanguage + "-----" 
							: getText(txtId).toString(), 
						enabledLanguage.toLowerCase()});
				}
			}
			
			// An empty list becomes null so callers have only one "no languages" case to test.
			if (entries.isEmpty()) {
				mapper.logd("PolluxApplication.getLanguageEntries no language prefs from", el);
				entries = null;
			}
		} catch (Exception x) {
			entries = null;
			mapper.logd("PolluxApplication.getLanguageEntries error getting enabled languages");
		}
		
		return entries;
	}


	/**
	 * Collects the lowercase codes from getEnabledLanguages and adds apkDefault. Even with no
	 * parameter the result is {apkDefault}.
	 */
	private Set<String> convEnabledLanguages(final String apkDefault)
	{
		final List<String[]> entries = getEnabledLanguages();
		
		final Set<String> result = new HashSet<String>();
		if (entries != null) 
		{
			for(final String[] entry : entries) {
				result.add(entry[1]);
			}
		}
		result.add(apkDefault);
		
		return result;
	}
	
}
