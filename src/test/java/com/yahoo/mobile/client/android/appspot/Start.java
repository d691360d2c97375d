/*
 * Drives the app from its launcher entry to the home screen on the Robolectric host and captures
 * what that screen shows. start resolves the package's launch intent and builds that activity. It
 * then repeatedly waits for the current activity to queue a start and builds the queued activity,
 * until one has the simple class name MainActivity. Once the trending view is visible with no
 * animation attached, it walks the decor view printing texts and draws the decor view into an ARGB
 * bitmap saved as a PNG.
 */
package com.yahoo.mobile.client.android.appspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the launcher's part on the Robolectric host. It starts the activity that the
 * manifest names for MAIN/LAUNCHER, starts each activity the app asks for next until MainActivity
 * shows its trending wheel, then prints the screen's texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Pointing ShadowLog at standard output before anything starts makes the app's log lines
		// appear in the same stream as the printed texts and the screenshot path.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		AppTestSupport.freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(intent);
		// Only the simple name is compared, so the loop stops at the first activity whose class is
		// called MainActivity, whatever its package.
		while (!activity.getClass().getSimpleName().equals("MainActivity")) {
			final Activity current = activity;
			// The wait uses peek so the intent stays queued; getNextStartedActivity on the next
			// line is what consumes it.
			AppTestSupport.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null);
			activity = launch(shadowOf(current).getNextStartedActivity());
		}
		final View trending = activity.findViewById(R.id.trending_view);
		// Requiring no animation as well as VISIBLE keeps the screenshot from catching the wheel
		// mid-transition.
		AppTestSupport.waitFor(() -> trending.getVisibility() == View.VISIBLE && trending.getAnimation() == null);

		System.out.println("Showing: " + activity.getClass().getName());
		printTexts(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		// The decor view must already have a size from the layout pass run by setup; a zero width
		// or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		// The quality argument has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * The intent must name an explicit component, because its class is loaded by name. setup runs
	 * create, start, resume and visible, and windowFocusChanged(true) then gives the window focus
	 * as a device would once the window is shown.
	 */
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	/**
	 * Depth-first walk that stops at the first view that is not VISIBLE, so texts under an
	 * INVISIBLE or GONE parent are skipped. Buttons and edit fields are TextView subclasses, so
	 * any of them with a non-empty text is printed too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
