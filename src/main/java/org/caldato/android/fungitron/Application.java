/*
 * Declares the app's Application class. It inherits all startup and service wiring from
 * PolluxApplication and adds only the crash-report settings that ACRA reads when
 * PolluxApplication.onCreate calls ACRA.init.
 */
package org.caldato.android.fungitron;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.caldato.android.pollux.PolluxApplication;

/**
 * Crash reports are sent to formUri with only the listed fields, and the user sees a toast. The
 * logcat arguments take the last 4000 lines with timestamps, keep the named tags at the given
 * levels, and silence every other tag with "*:S".
 */
@ReportsCrashes(
		formKey = "",
		logcatArguments = {
			"-t", "4000", "-v", "time", 
			"caldato.pollux",
			"GoogleAnalyticsTracker:I", 
			"ActivityManager:I", "dalvikvm:I",			
			"ActivityManager:I", "global:I", "power:I",
			"*:S"},
        formUri = "https://reports.example/pollux/errorReport/Fungitron",
	    customReportContent = {
			ReportField.ANDROID_VERSION,
			ReportField.APP_VERSION_NAME,
			ReportField.APP_VERSION_CODE,
			ReportField.BRAND,
			ReportField.BUILD,
			ReportField.CRASH_CONFIGURATION,
			ReportField.DEVICE_FEATURES,
			ReportField.DEVICE_ID,
			ReportField.DISPLAY,
			ReportField.ENVIRONMENT,
			ReportField.EVENTSLOG,
			ReportField.FILE_PATH,
			ReportField.INITIAL_CONFIGURATION,
			ReportField.LOGCAT,
			ReportField.PACKAGE_NAME,
			ReportField.PHONE_MODEL,
			ReportField.PRODUCT,
			ReportField.SETTINGS_SYSTEM,
			ReportField.SHARED_PREFERENCES,
			ReportField.STACK_TRACE,
			ReportField.THREAD_DETAILS,
			ReportField.USER_APP_START_DATE,
			ReportField.USER_CRASH_DATE,
	    },
	    resToastText = R.string.crash_toast,
	    mode = ReportingInteractionMode.TOAST)
public class Application 
	extends PolluxApplication
{	

}
