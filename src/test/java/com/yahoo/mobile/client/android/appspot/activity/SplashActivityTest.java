/*
 * Launches SplashActivity under Robolectric with the package's launcher intent and checks what it
 * leaves behind: the intent for MainActivity, trendMob posts counted at BackendServer, stored
 * trending history, a broadcast and the first-launch yodel. launch() keeps the activity in mSplash
 * so tests can read its private fields by reflection. Each test starts from
 * AppTestSupport.freshProcess().
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application mApp;
	private SplashActivity mSplash;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mApp = RuntimeEnvironment.getApplication();
	}

	private Intent launch() {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		mSplash = AppTestSupport.start(SplashActivity.class, launcher);
		return AppTestSupport.nextStarted(mSplash);
	}

	@Test
	public void firstLaunchLoadsTrendingStoresItAndOpensMain() {
		// Counts earlier trendMob posts first, so the asserts below see exactly one new post, and
		// that post carries pf=android.
		int posts = BackendServer.received("prop", "trendMob").size();

		Intent next = launch();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("MainActiviyTrendingUpdatedBoolean", false));
		assertEquals(posts + 1, BackendServer.received("prop", "trendMob").size());
		assertEquals("android", BackendServer.received("prop", "trendMob").get(posts).params.get("pf"));
		assertTrue(LoaderFactory.loaderFactory().historyLoader().hasWheelTrendingHistory());
		assertEquals(6, LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistory().size());
		assertTrue(hasBroadcast("com.yahoo.mobile.client.android.appspot.appwidget.action.TRENDING_DATA_UPDATE"));
		// The yodel is played on the first launch only.
		assertEquals("SplashYodelSoundStamp", mApp.getSharedPreferences("AppSearchSharedPreference", 0)
				.getString("SplashYodelSoundStamp", ""));
		// Reads the private player by reflection; PLAYBACK_COMPLETED means the yodel ran to its
		// end.
		MediaPlayer yodel = ReflectionHelpers.getField(mSplash, "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(yodel).getState());
	}

	@Test
	public void freshHistoryIsReadWithoutPosting() throws Exception {
		launch();
		int posts = BackendServer.received("prop", "trendMob").size();
		// The history written by the first launch outlives this reset, so the second launch reads
		// it and the post count stays the same.
		AppTestSupport.freshProcess();

		Intent next = launch();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(posts, BackendServer.received("prop", "trendMob").size());
		assertEquals(6, LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistory().size());
	}

	@Test
	public void failedLoadStillOpensMainAndRetriesWithinAnHour() {
		ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the load fails, yet MainActivity still opens.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		Intent next = launch();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// 82800 seconds is 23 hours; the delta of 5 allows for time passing while the test runs.
		assertEquals(82800, LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistoryDurationInSecond(), 5);
	}

	@Test
	public void aLoadDoneBeforeFocusEndsTheFramesWithTheSplash() {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		// setup() takes the activity through its start-up callbacks without the wait for a started
		// intent that launch() does.
		mSplash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		final Handler frames = ReflectionHelpers.getField(mSplash, "mSplashImageViewHandler");
		final int finish = ReflectionHelpers.getStaticField(SplashActivity.class, "SPLASH_IMAGE_MESSAGE_FINISH");
		// Waits for the finish message to be queued, so the load is done before the window gets
		// focus below.
		AppTestSupport.waitFor(() -> frames.hasMessages(finish));

		mSplash.onWindowFocusChanged(true);
		AppTestSupport.nextStarted(mSplash);
		// After five seconds of looper time no frame message is left queued, so the frames have
		// stopped along with the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(frames.hasMessages((Integer) ReflectionHelpers.getStaticField(SplashActivity.class, "SPLASH_IMAGE_MESSAGE_PROCESS")));
	}

	/**
	 * Matches by action alone, over every broadcast the application sent.
	 */
	private boolean hasBroadcast(String action) {
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
