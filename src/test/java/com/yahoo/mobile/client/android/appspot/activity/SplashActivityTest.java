package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mApp = RuntimeEnvironment.getApplication();
	}

	private Intent launch() {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		final SplashActivity splash = controller.get();
		AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstLaunchLoadsTrendingStoresItAndOpensMain() {
		int posts = BackendServer.received("prop", "trendMob").size();

		Intent next = launch();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("MainActiviyTrendingUpdatedBoolean", false));
		assertEquals(posts + 1, BackendServer.received("prop", "trendMob").size());
		assertEquals("android", BackendServer.received("prop", "trendMob").get(posts).params.get("pf"));
		assertTrue(LoaderFactory.loaderFactory().historyLoader().hasWheelTrendingHistory());
		assertEquals(6, LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistory().size());
		assertTrue(hasBroadcast("com.yahoo.mobile.client.android.appspot.appwidget.action.TRENDING_DATA_UPDATE"));
	}

	private boolean hasBroadcast(String action) {
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
