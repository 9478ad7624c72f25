/*
 * Each hop builds the activity class named by the intent the current screen started, and settle
 * runs before every hop so that background loads can post their results first. The walk ends after
 * five hops or when a screen starts nothing buildable. The last screen is then printed text by
 * text and drawn to a bitmap at its laid-out size.
 */
package com.bravazo.shutterfolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: opens the launcher, SelectAlbumActivity, as the host would, follows the screens
 * it opens, then prints the texts on the screen the user is left on and writes a PNG of its window.
 * Run by the README's start command (JUnitCore), not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		// At most five hops, so screens that open each other cannot loop forever.
		for (int i = 0; i < 5; i++) {
			settle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// An intent without a component, such as a chooser, names no class to build, so the
			// walk stops on the current screen.
			if (next == null || next.getComponent() == null)
				break;
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(next.getComponent().getClassName());
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
		settle();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// The start.png system property overrides the output path; the default is relative to the
		// working directory.
		File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		// A window that was never laid out has zero size, which createBitmap rejects, so each side
		// is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window picture: " + png);
	}

	/**
	 * Twenty rounds of a 100 ms sleep followed by running the main looper give about 2 s for pool
	 * threads to finish and for their results to reach the main thread.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void printTexts(View view) {
		// Invisible or gone views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView)view;
			CharSequence shown = text.getText();
			// An empty field prints its hint in brackets, so input fields still show in the
			// output.
			if (shown.length() == 0 && view instanceof EditText && text.getHint() != null)
				shown = "[" + text.getHint() + "]";
			if (shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
