/*
 * Starts the app through ActivityStartTest.startReady and walks the window's view tree, printing
 * visible buttons with their enabled state and non-empty texts. It then forces the decor view to
 * 480 x 800, draws it into a bitmap and writes target/start-screen.png. Any failure while drawing
 * is printed instead of failing the run, so the text output still appears.
 */
package org.caldato.android.fungitron;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.caldato.android.pollux.client.ActivityStartTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's command that starts the app as the launcher does (Client with the real
 * Application), waits until the start screen has settled, prints what it shows and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowStartScreen {

	@Test
	public void show() throws Exception {
		Client client = ActivityStartTest.startReady();
		View root = client.getWindow().getDecorView();
		// Printed before the forced layout, so it shows the tree as the activity left it.
		print(root);
		try {
			// EXACTLY specs fix the picture at 480 x 800 whatever size the window had.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start-screen.png");
		} catch (Throwable e) {
			System.out.println("No PNG: Robolectric could not draw here (" + e + ")");
		}
	}

	private static void print(View v) {
		// An invisible or gone view hides its whole subtree, so the walk stops there.
		if (v.getVisibility() != View.VISIBLE) return;
		// Button is tested first because it extends TextView; otherwise buttons would print as
		// plain text without their enabled state.
		if (v instanceof Button) {
			System.out.println("[button] " + ((Button) v).getText() + (v.isEnabled() ? " (enabled)" : " (disabled)"));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("[text] " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
