/*
 * Runs as a Robolectric test so that the manifest, resources and native graphics are available. It
 * prints the application's class and label, looks up -Dscreen (default Audio598169) among the
 * manifest's launcher entries and, if the class exists, launches it through ScreenHost, prints
 * every visible text and saves a PNG of the window. Both early returns still pass through finally,
 * so the host and its services are always closed.
 */
package com.evnevio.cakmadae;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host here (not part of the test suite): boots the application through
 * its manifest under Robolectric, opens the launcher screen named by -Dscreen, prints what it
 * shows and writes target/screen-NAME.png. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application started: " + app.getClass().getName() + " \"" + app.getString(app.getApplicationInfo().labelRes) + "\"");
		String screen = System.getProperty("screen", "Audio598169");
		ScreenHost screens = new ScreenHost();
		try {
			String activityName = "com.evnevio.cakmadae." + screen;
			// Checked before the class is loaded, so a screen the manifest lacks is told apart
			// from one whose class isn't compiled.
			if (screens.launcherIntent(activityName) == null) {
				System.out.println("The manifest has no launcher screen " + screen + ".");
				return;
			}
			Class<? extends Activity> activityClass;
			try {
				activityClass = Class.forName(activityName).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println("Screen " + screen + " is not in the build yet: only the application was started.");
				return;
			}
			Activity activity = screens.launch(activityClass).get();
			System.out.println("Screen " + screen + ":");
			View root = activity.getWindow().getDecorView();
			print(root, "  ");
			// Math.max keeps the bitmap at least 1x1, because createBitmap throws on a zero width
			// or height, as a window that was never laid out would give.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen-" + screen + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// The quality of 100 has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			screens.close();
		}
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with its whole subtree, and an empty text
		// prints nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// A view with no id (NO_ID is -1) prints only its text; one with an id prints, for
			// example, "track_title_row: Intro".
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
			System.out.println(indent + id + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list, depth first, in
				// child order.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
