/*
 * Runs "logcat -v threadtime" as a child process, reads its lines on a daemon thread into a shared
 * list, and has a main-thread runnable move that list into a scrolling TextView every 500 ms. The
 * list is the only state both threads touch, and each access synchronizes on it. start must run
 * before any lines arrive; stop kills the process, cancels the polling and clears the text. The
 * container returned by getContainer holds the scroll view and four buttons, which onClick handles
 * by their tag.
 */
package org.caldato.android.core.ui;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A logger, which shows the logcat on the screen
 * 
 */
public class ScreenLogger implements OnClickListener {

	/**
	 * Binds to the looper of the constructing thread, so filler runs and touches the views there.
	 */
	private final Handler							handler	= new Handler();
	private final TextView							logView;
	private final ScrollView						scrollView;
	private final FrameLayout						container;
	private BufferedReader							bufferedReader;
	private Process									process;
	/**
	 * Filled by the reader thread and drained by filler.
	 */
	private final List<String>						log		= new ArrayList<String>();
	/**
	 * When true, filler scrolls to the bottom after each append; the fourth button toggles it.
	 */
	private boolean									follow	= true;
	private final Runnable							reader	= new Runnable() {

																private final SimpleDateFormat	SDF	= new SimpleDateFormat("MM-dd HH:mm:ss");

																@Override
																public void run() {
																	long start;
																	try {
																		// SDF has no year, so format-then-parse puts now on
																		// the same yearless scale as parsed log times;
																		// subtracting 60000 keeps only lines from the last
																		// minute before start, e.g. 03-05 10:00:30 gives a
																		// cutoff of 03-05 09:59:30.
																		start = SDF.parse(SDF.format(new Date())).getTime() - 60000;
																	} catch (ParseException e) {
																		// A zero cutoff lets every line pass the time test.
																		start = 0l;
																	}
																	while (true) {
																		try {
																			// Blocks until logcat writes; null means the stream
																			// ended, which ends the thread.
																			String line = bufferedReader.readLine();
																			if (line == null) {
																				break;
																			}
																			long logtime = 0l;
																			try {
																				// In threadtime format the first 14 characters are
																				// "MM-dd HH:mm:ss"; a line that fails to parse keeps
																				// logtime 0 and is dropped unless the cutoff is also
																				// 0.
																				logtime = SDF.parse(line.substring(0, 14)).getTime();
																			} catch (Exception e) {
																			}
																			if (logtime >= start && !line.contains("D dalvikvm: GC_")
																					&& !line.contains("D ProgressBar: ")) {
																				synchronized (log) {
																					log.add(line);
																				}
																			}
																		} catch (IOException e) {
																			e.printStackTrace();
																			break;
																		}
																	}
																}
															};

	private final Runnable							filler	= new Runnable() {

																@Override
																public void run() {
																	String[] lines;
																	synchronized (log) {
																		// Copying and clearing under one lock means a line
																		// added meanwhile is neither lost nor shown twice,
																		// while the slower view update runs outside the
																		// lock.
																		lines = log.toArray(new String[0]);
																		log.clear();
																	}
																	StringBuilder sb = new StringBuilder(logView.getText());
																	for (String line : lines) {
																		sb.append("\n").append(line);
																	}
																	logView.setText(sb.toString());
																	if (follow) {
																		// A huge y reaches the bottom because ScrollView
																		// clamps the scroll position to its content.
																		scrollView.scrollTo(0, 100000000);
																	}
																	// Reposts itself, so polling continues until stop
																	// removes it.
																	handler.postDelayed(this, 500);
																}
															};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ScreenLogger(Context context) {
		container = new FrameLayout(context);
		container.setBackgroundColor(0xff000000);
		scrollView = new ScrollView(context);
		container.addView(scrollView);
		scrollView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		scrollView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		logView = new TextView(context);
		scrollView.addView(logView);
		logView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		logView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		LinearLayout buttons = new LinearLayout(context);
		container.addView(buttons);
		buttons.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		buttons.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) buttons.getLayoutParams()).gravity = Gravity.TOP | Gravity.LEFT;
		// Each tag, 11 to 14, selects a case in onClick.
		addButton(context, buttons, "Clear", 11);
		addButton(context, buttons, "Dump", 12);
		addButton(context, buttons, "Copy", 13);
		addButton(context, buttons, "Scroll on", 14);
	}

	/**
	 * Add a button in the given place and text
	 * 
	 * @param context
	 *            - the context
	 * @param container
	 *            - the place
	 * @param title
	 *            - the text
	 * @param tag
	 *            - the encoded functions to be done
	 */
	@SuppressWarnings("deprecation")
	private void addButton(Context context, LinearLayout container, String title, int tag) {
		// Each value is 4 dp converted to pixels and rounded, e.g. 8 at density 2.
		int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
		int margin = Math.round(4 * context.getResources().getDisplayMetrics().density);
		int font = Math.round(4 * context.getResources().getDisplayMetrics().density);
		TextView button = new TextView(context);
		button.setTag(tag);
		button.setText(title);
		button.setTextColor(0xaf000000);
		button.setTextSize(font);
		button.setBackgroundColor(0xafffffff);
		button.setOnClickListener(this);
		button.setPadding(padding, padding, padding, padding);
		container.addView(button);
		button.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		button.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		((LinearLayout.LayoutParams) button.getLayoutParams()).topMargin = margin;
		((LinearLayout.LayoutParams) button.getLayoutParams()).leftMargin = margin;
	}

	/**
	 * Returns a container with all inhabitants of the screen logger
	 * 
	 * @return
	 */
	public FrameLayout getContainer() {
		return container;
	}

	/**
	 * Start capturing logcat
	 */
	public void start() {
		try {
			process = Runtime.getRuntime().exec("logcat -v threadtime");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Thread t = new Thread(reader, "Logreader");
			t.setDaemon(true);
			// Daemon status keeps the blocked reader from holding the JVM open.
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Scheduled even when exec failed, in which case no lines are ever added.
		handler.postDelayed(filler, 500);
	}

	/**
	 * Stop capturing logcat
	 */
	public void stop() {
		// null when start could not run logcat
		if (process != null)
			process.destroy();
		handler.removeCallbacks(filler);
		logView.setText("");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// The Integer tag given in addButton selects the action.
		switch ((Integer) v.getTag()) {
		case 11:
			logView.setText("");
			break;
		case 12:
			try {
				// Name built from the current time, e.g. screenLogger_0305_100030.log.
				String name = "screenLogger_" + new SimpleDateFormat("MMdd_HHmmss").format(new Date()) + ".log";
				dumpToFile(new File(Environment.getExternalStorageDirectory(), name));
				Toast.makeText(v.getContext(), "Dumped into sdcard/" + name, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(v.getContext(), "Dump failed", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			break;
		case 13:
			// Before API 11 only the android.text clipboard exists; later versions take a
			// ClipData.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(logView.getText());
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("screenLogger", logView.getText());
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(v.getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
			break;
		case 14:
			// Flips auto-scroll and relabels the button to match.
			follow = !follow;
			((TextView) v).setText(follow ? "Scroll on" : "Scroll off");
			break;
		}
	}

	/**
	 * Dump the log into a file
	 * 
	 * @param file
	 *            - the file
	 * @throws IOException
	 */
	private void dumpToFile(File file) throws IOException {
		// Writes only the text currently shown; the finally closes the writer even if writing
		// fails, and the exception reaches onClick's toast.
		FileWriter fw = new FileWriter(file);
		try {
			fw.write(logView.getText().toString());
			fw.flush();
		} finally {
			fw.close();
		}
	}
}
