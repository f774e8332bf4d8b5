/*
 * Start screen. onCreate queues a "status" job, and processResult turns each status result into a
 * version label, download, refresh and buy buttons, a progress bar and an HTML update note. Once
 * configuration is ready, onConfigReady either schedules doContinue to press accept after three
 * seconds or shows the button row. Accept picks browse or search from preferences and closes with
 * the matching result code. onResume lays the screen out as splash, banner or image from the
 * startMode parameter and attaches DebugWindow to the chosen container, which watches for a
 * two-finger tap rhythm and then opens a numeric pad that toggles boolean preferences and restarts
 * the app.
 */
package org.caldato.android.pollux.client;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.ui.ExtendedLinkMovementMethod;
import org.caldato.android.pollux.R;

public abstract class ActivityStart extends ActivityRoot implements View.OnClickListener {
	
	/**
	 * All buttons report to this activity's onClick, which tells them apart by object identity.
	 */
	protected Button acceptButton, downloadButton, exitButton, buyButton, refreshButton, restartButton;
	/**
	 * These containers are shown or hidden as status results arrive; pleaseWait is visible while a
	 * download or refresh job runs.
	 */
	protected View pleaseWait, updateInfo, progressBar, buttonRow;
	/**
	 * Read from the "startMode" parameter, default "normal"; onResume treats "splash" and "banner"
	 * specially and any other value as the image layout.
	 */
	protected String startMode;
	/**
	 * "notFirst" skips waiting only when this version code was already started once, "true" always
	 * skips, and any other value always waits for the user.
	 */
	protected String skipSplash;
	/**
	 * Guards the one-time database check in processResult; it is cleared again when UPDATE_READY
	 * arrives before the configuration is ready.
	 */
	private boolean dbCheckDone = false;
	
	/**
	 * Magic about section...
	 */
	private DebugWindow debugWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_start);
		startMode = m.getParameter("startMode", "normal");
		skipSplash = m.getParameter("skipSplash", "notFirst");
		acceptButton = (Button) findViewById(R.id.commandStartAccept);
		acceptButton.setVisibility(View.VISIBLE);
		acceptButton.setOnClickListener(this);
		downloadButton = (Button) findViewById(R.id.commandStartDownload);
		downloadButton.setOnClickListener(this);
		exitButton = (Button) findViewById(R.id.commandStartExit);
		exitButton.setOnClickListener(this);
		exitButton.setVisibility(View.VISIBLE);
		exitButton.setEnabled(true);
		refreshButton = (Button) findViewById(R.id.commandStartRefresh);
		refreshButton.setOnClickListener(this);
		buyButton = (Button) findViewById(R.id.commandStartBuy);
		buyButton.setOnClickListener(this);
		restartButton = (Button) findViewById(R.id.commandStartRestart);
		restartButton.setOnClickListener(this);
		pleaseWait = findViewById(R.id.startWait);
		updateInfo = findViewById(R.id.startUpdateInfoContainer);
		progressBar = findViewById(R.id.startProgressContainer);
		buttonRow = findViewById(R.id.startButtons);
		buttonRow.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.startText)).setMovementMethod(new ExtendedLinkMovementMethod(this, null));
		// for magic:
		debugWindow = new DebugWindow();
		// The first status job is queued with getUpdate false, while the refresh button queues one
		// with getUpdate true.
		addJob("status", getBundleBuilder().put("getUpdate",false).build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In splash mode the root turns transparent, and the button row copies the current
		// visibility of the update info container instead of staying visible as set in onCreate.
		if ("splash".equals(startMode)) {
			findViewById(R.id.startRoot).setBackgroundResource(android.R.color.transparent);
			findViewById(R.id.startRoot).setOnTouchListener(debugWindow);
			findViewById(R.id.startSplash).setVisibility(View.VISIBLE);
			findViewById(R.id.startDisclaimer).setVisibility(View.INVISIBLE);
			findViewById(R.id.startDisclaimer).setBackgroundResource(R.color.back_semi_light);
			pleaseWait.setVisibility(View.GONE);
			updateInfo.setBackgroundResource(R.color.back_semi_light);
			progressBar.setBackgroundResource(R.color.back_semi_light);
			buttonRow.setBackgroundResource(R.color.back_semi_light);
			buttonRow.setVisibility(updateInfo.getVisibility());
			setLogo();
		} else if ("banner".equals(startMode)) {
			findViewById(R.id.startBannerContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.startBannerContainer).setOnTouchListener(debugWindow);
			getUiFactory().setSize(findViewById(R.id.startBanner), "4h=");
		} else {
			findViewById(R.id.startImageContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.startImageContainer).setOnTouchListener(debugWindow);
			getUiFactory().setSize(findViewById(R.id.startImage), "4");
		}
	}
	
	/**
	 * Sets up given logo.
	 */
	private void setLogo() {
		// The value is pipe-separated as vertical|horizontal|size|margin, e.g. "top|right|80|12"
		// pins the logo top-right with a 12 dp margin on both of those sides and passes "80" to
		// setSize. Fewer than four parts, a bad number or non-FrameLayout params end in the catch,
		// which only logs, so the logo stays hidden.
		String logo = m.getParameter("startLogo");
		try {
			if (logo != null) {
				String[] parts = logo.split("\\|");
				// [0 vertical position] [1 horizontal position] [2 size] [3 margin]
				View logoImage = findViewById(R.id.startSplashLogo);
				int margin = 0;
				if (parts[3].length() > 0) {
					// The margin is given in dp and converted to pixels, e.g. 12 at density 2.0
					// gives 24 px; it is applied only on the side the logo is pinned to, never for
					// center.
					margin = Math.round(Integer.parseInt(parts[3]) * getResources().getDisplayMetrics().density);
				}
				// top, center, bottom
				if ("top".equals(parts[0])) {
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).gravity = Gravity.TOP;
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).topMargin = margin;
				} else if ("center".equals(parts[0])) {
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
				} else {
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).gravity = Gravity.BOTTOM;
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).bottomMargin = margin;
				}
				// left, center, right
				if ("left".equals(parts[1])) {
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).gravity |= Gravity.LEFT;
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).leftMargin = margin;
				} else if ("right".equals(parts[1])) {
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).gravity |= Gravity.RIGHT;
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).rightMargin = margin;
				} else {
					((FrameLayout.LayoutParams) logoImage.getLayoutParams()).gravity |= Gravity.CENTER_HORIZONTAL;
				}
				// size
				if (parts[2].length() > 0) {
					getUiFactory().setSize(logoImage, parts[2]);
				}
				// Reached only after every layout step succeeded, so a partly configured logo is
				// never shown.
				logoImage.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			m.logd("ActivityStart.setLogo", e);
		}
	}

	@Override
	public void onClick(View v) {
		// A pending auto-continue is cancelled so a manual click and the delayed doContinue cannot
		// both proceed.
		getUiFactory().dontDoLater(doContinue); // for sure this...
		v.setPressed(false);
		// startRoot is only given this listener when the button row is hidden, so a tap anywhere
		// on the screen then counts as accept.
		if (v == acceptButton || v.getId() == R.id.startRoot) {
			boolean hasBrowse = getConfigHolder().getConfig().hasKey("browse"),
				hasSearch = getConfigHolder().getConfig().hasKey("search");
			// Without a browse or search key in the configuration there is nothing to open, so
			// accept is disabled instead.
			if (!hasBrowse && !hasSearch) {
				showToast(getText(R.string.appNoRun));
				acceptButton.setEnabled(false);
			} else {
				saveRun();
				// A stored "startMode" preference wins over the "defaultStartMode" parameter,
				// which defaults to "last". "last" resolves to the stored "activeView", falling
				// back to browse if configured, else search. Any other value matches neither check
				// below, and the activity stays open.
				String view = getPrefsHolder().get("startMode",	// Last known
					m.getParameter("defaultStartMode", "last"));
				if ("last".equals(view)) {
					view = getPrefsHolder().get("activeView", (hasBrowse ? "browse" : "search"));
				}
				if ("browse".equals(view)) {
					finish(RESULT_CLOSE_ALL_BROWSE);
				}
				if ("search".equals(view)) {
					finish(RESULT_CLOSE_ALL_SEARCH);
				}
			}
		} else if (v == downloadButton) {
			saveRun();
			// It stays disabled until a later status result with UPDATE_AVAILABLE or
			// UPDATE_CANBERESUMED enables it again.
			downloadButton.setEnabled(false);
			pleaseWait.setVisibility(View.VISIBLE);
			addJob("download", null);
		} else if (v == exitButton) {
			onBackPressed();
		} else if (v == refreshButton) {
			refreshButton.setEnabled(false);
			pleaseWait.setVisibility(View.VISIBLE);
			// Refresh is enabled again when a result carrying an update bundle arrives in
			// processResult.
			addJob("status", getBundleBuilder().put("getUpdate", true).build());
		} else if (v == buyButton) {
			// The "activityBuy" parameter can name another activity class in this package to open
			// instead of ActivityBuy.
			startActivityForResult(new Intent().setClassName(getPackageName(), m.getParameter("activityBuy", ActivityBuy.class.getName())), 0);
		} else if (v == restartButton) {
			finish(RESULT_CLOSE_ALL_RESTART);
		}
	}

	@Override
	protected boolean isRootActivity() {
		return true;
	}
	
	@Override
	protected void onConfigReady() {
		super.onConfigReady();
		pleaseWait.setVisibility(View.GONE);
		// Auto-continue needs the debug pad to be unopened, and either skipSplash "true", or
		// "notFirst" with the stored lastStartedVersionCode equal to the current code. On the
		// first run after install the stored value is -1, so the buttons appear, accept calls
		// saveRun, and the next start continues on its own after 3000 ms.
		if ("notFirst".equals(skipSplash) && getApplicationVersionCode() == getPrefsHolder().get("lastStartedVersionCode", -1) && !debugWindow.isVisible() || "true".equals(skipSplash) && !debugWindow.isVisible()) {
			getUiFactory().doLater(doContinue, 3000);
		} else {
			buttonRow.setVisibility(View.VISIBLE);
		}
		acceptButton.setEnabled(true);
		// If the button row stayed hidden, the whole root view becomes the accept target.
		if (buttonRow.getVisibility() == View.GONE) {
			findViewById(R.id.startRoot).setOnClickListener(this);
		}
		acceptButton.setEnabled(true);
	}
	
	/**
	 * Posted with a delay by onConfigReady and cancelled by onClick and showPad; it simply replays
	 * a click on accept.
	 */
	protected final Runnable doContinue = new Runnable() {
		public void run() {
			onClick(acceptButton);
		}};

	@Override
	protected boolean isConfigNeeded() {
		return false;
	}

	@Override
	protected void processResult(String actionId, Bundle result) {
		if ("status".equals(actionId)) {
			// -1 stands for a result without a "status" entry, which also counts as not OK.
			int dbStatus = result.getInt("status", -1);
			// Runs once until UPDATE_READY resets the flag. If the status is nonzero, another status
			// job is queued, and its result skips this block.
			if (!dbCheckDone) {
				dbCheckDone = true;
				if (dbStatus == DATABASE_OK) {
					checkConfiguration();
					TextView view = (TextView) findViewById(R.id.aboutVersion);
					if (view != null) {
						// The label is the aboutVersion text plus the app version, the version
						// code in brackets in debug mode only, then " / " and the database version
						// and " - " with dbName when the version is nonzero.
						StringBuilder sb = new StringBuilder(getResources().getString(R.string.aboutVersion));
						sb.append(' ').append(getApplicationVersion());
						if (m.isDebug()) sb.append(" (").append(getApplicationVersionCode()).append(')');
						int version = result.getInt("version", 0);
						if (version != 0) {
							sb.append(" / ").append(version);
							String variant = result.getString("dbName");
							if (!Common.isEmptyNull(variant)) sb.append(" - ").append(variant);
						}
						view.setText(sb);
						view.setVisibility(View.VISIBLE);
					}
				} else addJob("status", null);
			}
			Bundle update = result.getBundle("update");
			if (update != null) {
				// The wait indicator stays up only while the database is OK but configuration is
				// still loading; onConfigReady hides it then.
				if ((dbStatus != DATABASE_OK) || (dbStatus == DATABASE_OK && getConfigHolder().isReady())) pleaseWait.setVisibility(View.GONE);
				refreshButton.setEnabled(true);
				switch (update.getInt("status")) {
				case UPDATE_AVAILABLE:
				case UPDATE_CANBERESUMED:
					downloadButton.setVisibility(View.VISIBLE);
					downloadButton.setEnabled(true);
					buttonRow.setVisibility(View.VISIBLE);
					break;
				case UPDATE_INPROGRESS:
					downloadButton.setVisibility(View.VISIBLE);
					downloadButton.setEnabled(false);
					refreshButton.setEnabled(false);
					buyButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					buttonRow.setVisibility(View.VISIBLE);
					ProgressBar pb = (ProgressBar) findViewById(R.id.startProgress);
					pb.setMax(update.getInt("size"));
					// progress can be negative, which composeUpdateText reads as the check phase,
					// so its absolute value is used for the bar.
					pb.setProgress(Math.abs(update.getInt("progress")));
					break;
				case UPDATE_READY:
					// With configuration not yet ready, the database has just become usable: the
					// same result is replayed without its update bundle so the DATABASE_OK branch
					// runs checkConfiguration and fills the version label, then the download
					// controls are hidden. With configuration ready, handleUpdateReady takes over.
					if (!getConfigHolder().isReady()) {
						dbCheckDone = false;
						result.remove("update");
						processResult(actionId, result);
						downloadButton.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					} else {
						handleUpdateReady();
					}
					break;
				case UPDATE_DOWNLOADERROR:
				case UPDATE_NO_LOCALSPACE:
					progressBar.setVisibility(View.GONE);
					break;
				case UPDATE_LOCAL:
					// Returning here skips composeUpdateText, so no update note is shown for this
					// status.
					refreshButton.setVisibility(View.GONE);
					buyButton.setVisibility(View.GONE);
					downloadButton.setVisibility(View.GONE);
					// ...and stop here, no update info is composed.
					return;
				default:
				}
				// Update info
				String updateInfoText = composeUpdateText(dbStatus, update);
				// Null means a quiet state with nothing to report, and the update info container
				// keeps its current visibility.
				if (updateInfoText != null) {
					updateInfo.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.startUpdateInfo)).setText(Html.fromHtml(updateInfoText, getUiFactory(), null));
				}
			}
		}
	}
	
	protected void handleUpdateReady() {
		// Subclasses may override this; by default every activity closes with the restart result.
		finish(RESULT_CLOSE_ALL_RESTART);
	}

	/**
	 * Whether messages for normal update states are shown too, not only for error states.
	 */
	protected boolean showEmptyUpdateMessages() {
		return false;
	}

	/**
	 * Builds HTML: a bold header with a database warning when the status is not OK, then the
	 * update status text. Four states return only the header, or null when the database is OK and
	 * showEmptyUpdateMessages is false. The others add a version line with dbName and, when "size"
	 * is present, the size in MB and what remains.
	 */
	private String composeUpdateText(int dbStatus, Bundle update) {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>");
		if (dbStatus != DATABASE_OK) {
			if (dbStatus == DATABASE_OBSOLETE) {
				sb.append(getText(R.string.updateDatabaseObsolate)).append("<br/>");
			} else {
				sb.append(getText(R.string.updateDatabaseNok)).append("<br/>");
			}
		}
		switch (update.getInt("status")) {
		case UPDATE_NO:
			sb.append(getText(R.string.updateNo));
			if (showEmptyUpdateMessages() || dbStatus != DATABASE_OK) {
				return sb.append("</b>").toString();
			}
			return null;
		case UPDATE_AVAILABLE:
			sb.append(getText(R.string.updateAvailable));
			break;
		case UPDATE_CANBERESUMED:
			sb.append(getText(R.string.updateCanberesumed));
			break;
		case UPDATE_INPROGRESS:
			// A negative progress value selects the checking text instead of the in-progress text.
			sb.append(getText(update.getInt("progress", 0) < 0 ? R.string.updateInprogressCheck : R.string.updateInprogress));
			break;
		case UPDATE_CORRUPT:
			sb.append(getText(R.string.updateCorrupt));
			// Dropping "size" leaves out the size and remaining part below.
			update.remove("size");
			break;
		case UPDATE_READY:
			sb.append(getText(R.string.updateReady));
			// forget about download info...
			update.remove("size");
			break;
		case UPDATE_NO_CONNECTION:
			sb.append(getText(R.string.updateNoConnection));
			if (showEmptyUpdateMessages() || dbStatus != DATABASE_OK) {
				return sb.append("</b>").toString();
			}
			return null;
		case UPDATE_NO_LOCALSPACE:
			sb.append(getText(R.string.updateNoLocalspace));
			if (showEmptyUpdateMessages() || dbStatus != DATABASE_OK) {
				return sb.append("</b>").toString();
			}
			return null;
		case UPDATE_DOWNLOADERROR:
			sb.append(getText(R.string.updateDownloadError));
			if (showEmptyUpdateMessages() || dbStatus != DATABASE_OK) {
				return sb.append("</b>").toString();
			}
			return null;
		}
		sb.append("</b><br/>");
		sb.append(getText(R.string.aboutVersion)).append(' ');
		sb.append(update.getInt("version", 0)).append(" - ");
		sb.append(Common.normText(update.getString("dbName")));
		// Example: size 5242880 and progress 2097152 give 5.00 MB and remains max(0, 5.00 - 2.00)
		// = 3.00 MB; the max keeps a progress above size from showing a negative remainder.
		double size = update.getInt("size", -1);
		if (size != -1) {
			size = size / (1024d*1024d);
			// The application's locale sets the decimal separator, and exactly two fraction digits
			// are always printed.
			NumberFormat nf = NumberFormat.getInstance(getPolluxApplication().getLocale());
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			sb.append("<br/>(").append(getText(R.string.aboutSize)).append(' ');
			sb.append(nf.format(size)).append(" MB");
			double progress = update.getInt("progress", -1);
			if (progress != -1) {
				progress = Math.max(0, size - Math.abs(progress)/(1024d*1024d));
				sb.append(", ").append(getText(R.string.aboutRemains)).append(' ');
				sb.append(nf.format(progress)).append(" MB");
			}
			sb.append(')');
		}
		return sb.toString();
	}
	
	/**
	 * Saves app version to identify next run.
	 */
	private void saveRun() {
		// onConfigReady compares the current version code with this stored value to decide whether
		// to continue without waiting.
		if (getApplicationVersionCode() != getPrefsHolder().get("lastStartedVersionCode", -1)) {
			getPrefsHolder().put("lastStartedVersionCode", getApplicationVersionCode());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not just pop this screen; it closes everything with the kill result.
		finish(RESULT_CLOSE_ALL_KILL);
	}
	
	/**
	 * And now some magic... invisible debug window activated by a touch pattern.
	 */
	protected class DebugWindow implements View.OnTouchListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener {
		
		/**
		 * Pairs of lower and upper limits in ms, one pair per tap: each of three second-finger
		 * taps must last more than 50 and less than 150 ms.
		 */
		private final long[] BOUNDARIES = new long[] { 50, 150, 50, 150, 50, 150 };
		private AlertDialog dialog;
		private EditText input;
		/**
		 * Even values wait for the second finger to go down, odd values time a tap in progress;
		 * reaching 6 means all three taps matched.
		 */
		private int stage = 0;
		/**
		 * Holds the time the finger went down, then is overwritten with the tap's duration.
		 */
		private long time;
		
		/**
		 * Whether the magic pad has been shown.
		 */
		public boolean isVisible() {
			// dialog is never set back to null here, so after the pad has been opened this stays
			// true and onConfigReady no longer auto-continues.
			return dialog != null;
		}

		public boolean onEditorAction(TextView editText, int actionId, KeyEvent keyEvent) {  
			// Input is submitted on the send action or as soon as six characters are present;
			// LengthFilter stops input at six.
			if (EditorInfo.IME_ACTION_SEND == actionId) {
				handleMagic(editText.getText().toString().trim());
			}
			if (editText.getText().length() == 6) {
				handleMagic(editText.getText().toString().trim());
			}
			return true;
		}
		
		public void onClick(View view) {
			handleMagic(input.getText().toString());
		}
		
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
			}
		}
		
		/**
		 * Magic sequence [50-150] [50-150] [50-150]
		 * Works only from Android 2.2.
		 */
		public boolean onTouch(View view, MotionEvent event) {
			// getActionMasked and getActionIndex need API level 8, so on older devices touches are
			// consumed but never counted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
					// Only the second pointer counts, so one finger must stay down while the other
					// taps. Example: down at 1000 ms sets stage 1, up at 1100 ms gives 100 ms,
					// inside 50 to 150, so stage becomes 2.
					if (event.getActionIndex() == 1) {
						if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
							if (stage % 2 == 0) {
								stage++;
								time = event.getEventTime();
								return true;
							}
						} else {
							if (stage % 2 == 1) {
								time = event.getEventTime() - time;
								System.out.println(time);
								if (time > BOUNDARIES[stage-1] && time < BOUNDARIES[stage]) {
									stage++;
									if (stage == BOUNDARIES.length) {
										showPad();
									} else {
										return true;
									}
								}
							}
						}
					}
					// A pointer event out of order, a tap outside its limits, or the completed
					// pattern after showPad all reset stage, so the sequence starts over.
					stage = 0;
				} else { // start retry no matter what...
					if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
						// Lifting the last finger or a cancelled gesture also restarts the
						// pattern.
						stage = 0;
					}
				}
			}
			return true;
		}
		
		private void showPad() {
			// The pending auto-continue is cancelled so the screen does not move on while the pad
			// is open.
			getUiFactory().dontDoLater(doContinue); // for sure this...
			input = new EditText(ActivityStart.this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setImeOptions(EditorInfo.IME_ACTION_SEND);
			input.setOnEditorActionListener(this);
			input.setOnFocusChangeListener(this);
			input.setSingleLine();
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			// The field is 180 pixels wide, not dp, so its size on screen depends on density.
			input.setLayoutParams(new ViewGroup.LayoutParams(180, ViewGroup.LayoutParams.WRAP_CONTENT));
			input.setOnClickListener(this);
			dialog = new AlertDialog.Builder(ActivityStart.this).setView(input).create();
			dialog.show();
		}
		
		private void handleMagic(String text) {
			// The pad is closed before the code is checked; each known code toggles one preference
			// through setPreference, and any other input shows a toast and leaves the app running.
			dialog.dismiss();
			if ("2013".equals(text)) {
				setPreference("debug");
			} else if ("2014".equals(text)) {
				setPreference("debugLog");
			} else if ("1492".equals(text)) {
				setPreference("showroom");
			} else if ("1526".equals(text)) {
				setPreference("multiDatabase");
			} else if ("8001".equals(text)) {
				setPreference("tabletFull");
			} else if ("8002".equals(text)) {
				setPreference("tabletHalf");
			} else if ("9000".equals(text)) {
				setPreference("searchNegative");
			} else if ("1111".equals(text)) {
				throw new NullPointerException("Test ACRA!");
			} else {
				Toast.makeText(getApplicationContext(), "Unknown magic!", Toast.LENGTH_SHORT).show();
			}
		}
		
		private void setPreference(String key) {
			// A stored true is removed rather than set to false, so readers fall back to their
			// default; otherwise true is stored.
			boolean isSet = getPolluxApplication().getPrefsHolder().get(key, false);
			if (isSet) {
				getPolluxApplication().getPrefsHolder().remove(key);
			} else {
				getPolluxApplication().getPrefsHolder().put(key, true);
			}
			// The toast shows the key in upper case and whether it was set or cleared.
			Toast.makeText(getApplicationContext(), "Magic: " + key.toUpperCase() + " mode " + (isSet ? "cleared!" : "set!"), Toast.LENGTH_SHORT).show();
			// Reload whole app from scratch...
			finish(RESULT_CLOSE_ALL_RESTART);
		}
	}
	
}
