package com.yahoo.mobile.client.android.appspot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.yahoo.mobile.client.android.appspot.activity.MainActivity;
import com.yahoo.mobile.client.android.appspot.activity.SplashActivity;
import com.yahoo.mobile.client.android.appspot.appwidget.WidgetProvider;

import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.loader.LocationWoeIdManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What the host and the network give the app in every test: a fresh process and the servers. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Drops the app's process-wide state, starts the backend stand-in and lets sounds play. */
	public static void freshProcess() throws IOException {
		BackendServer.start();
		BackendServer.serveUndecodableImages(false);
		BackendServer.releaseAnswers();
		ReflectionHelpers.setStaticField(LoaderFactory.class, "mLoaderFactory", null);
		ReflectionHelpers.setStaticField(LocationWoeIdManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ImageDataLoader.class, "mDataCache", null);
		for (String widgetState : new String[] {"mContext", "mTrendingItems", "mImageDataLoader", "mWidgets"}) {
			ReflectionHelpers.setStaticField(WidgetProvider.class, widgetState, null);
		}
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Runs the main looper, clock included, until the condition holds or 20 s have passed. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the app's image cache holds the bytes of the image at the URL. */
	public static void waitForImage(final String url) {
		final ImageDataLoader loader = LoaderFactory.loaderFactory().imageDataLoader();
		waitFor(() -> loader.loadImageData(url, (loaded, data) -> { }) != null);
	}

	/** Starts an activity as the host does: created, resumed, visible and focused. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	/** Starts a screen that loads its data and waits until its progress overlay is gone. */
	public static <T extends Activity> T startLoaded(Class<T> type, Intent intent) {
		T activity = start(type, intent);
		final View progress = activity.findViewById(R.id.search_progress_bar_layout);
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
		return activity;
	}

	/** @return the next activity intent the activity starts, once it has */
	public static Intent nextStarted(final Activity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Launches the app from the launcher and follows it to the filled trending wheel. */
	public static MainActivity launchHome() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = start(SplashActivity.class, launcher);
		MainActivity main = start(MainActivity.class, nextStarted(splash));
		final View trending = main.findViewById(R.id.trending_view);
		waitFor(() -> trending.getVisibility() == View.VISIBLE && trending.getAnimation() == null);
		return main;
	}
}
