/*
 * Checks home-screen behaviour that depends on time, location, analytics logging and the telephony
 * device id. Each test runs in a fresh process with the device id set in setUp. The expiry test
 * first shows that a screen started just after launch relaunches nothing. After the trending
 * history duration is set to 86400 seconds, a day, the next screen started relaunches the splash.
 * The location test follows a simulated network fix into shared preferences and then into the next
 * trending request the backend receives. Analytics are read back from log lines tagged AppSearch.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Expiry, location, usage events and device id. */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {

	/**
	 * Application from the current Robolectric environment, fetched again in each setUp because
	 * freshProcess runs before it.
	 */
	private Context mApp;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mApp = RuntimeEnvironment.getApplication();
		// Set before any screen launches; the analytics and dialog tests compare against this
		// exact string.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("353918051234567");
	}

	@Test
	public void expiredTrendingRelaunchesTheSplashFromOtherScreens() {
		AppTestSupport.launchHome();
		AboutActivity fresh = AppTestSupport.start(AboutActivity.class, new Intent(mApp, AboutActivity.class));
		// The relaunch would be posted 10 ms after the window gains focus.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// With trending just loaded, nothing has been queued even after idling 100 ms, well past
		// the 10 ms delay.
		assertNull(shadowOf(fresh).getNextStartedActivity());

		LoaderFactory.loaderFactory().historyLoader().setWheelTrendingHistoryDurationInSecond(86400);
		AboutActivity stale = AppTestSupport.start(AboutActivity.class, new Intent(mApp, AboutActivity.class));
		assertEquals(SplashActivity.class.getName(), AppTestSupport.nextStarted(stale).getComponent().getClassName());
	}

	@Test
	public void locationWoeidIsStoredAndPostedWithTrending() {
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is switched on before the home screen starts, so it is already
		// enabled while the home screen runs.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AppTestSupport.launchHome();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(37.4);
		here.setLongitude(-122.0);
		// Stamping the fix with the current time keeps it recent.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		final android.content.SharedPreferences prefs = mApp.getSharedPreferences("AppSearchSharedPreference", 0);
		// The wait polls the preference instead of asserting at once, because the woeid arrives
		// some time after the fix.
		AppTestSupport.waitFor(() -> "2502265".equals(prefs.getString("location_woeid", null)));
		long stamp = prefs.getLong("woeid_time_stamp", 0);
		// The stored stamp must fall within 60000 ms, one minute, of now.
		assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 60000);

		// The next trending load, a day later, posts it.
		LoaderFactory.loaderFactory().historyLoader().setWheelTrendingHistoryDurationInSecond(86400);
		AppTestSupport.launchHome();
		// The last matching request is the one taken because the first launchHome already posted a
		// trending request, before any woeid was stored.
		List<BackendServer.Request> posts = BackendServer.received("prop", "trendMob");
		assertEquals("2502265", posts.get(posts.size() - 1).params.get("loc"));
	}

	/** @return the analytics stand-in's log lines that start with the prefix */
	private static List<String> analyticsLog(String prefix) {
		// Matching messages are kept in log order, so index 0 is the earliest.
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSearch")) {
			if (item.msg.startsWith(prefix)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	@Test
	public void sessionsAndNamedEventsReachAnalytics() {
		// The loader factory is initialised by hand because MainActivity is built directly here
		// rather than through launchHome.
		LoaderFactory.loaderFactory(mApp);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, analyticsLog("Flurry session start MainActivity").size());

		ListingTest.open("SearchListingActivityQueryString", "weather");
		String search = analyticsLog("Flurry event search ").get(0);
		// Each parameter whole, as the stand-in logs the map: {name=value, name=value}.
		assertTrue(search, search.matches(".*[{ ]keyword=weather[,}].*"));
		assertTrue(search, search.matches(".*[{ ]device=353918051234567[,}].*"));

		// No session end is logged while the activity is resumed; exactly one appears once it is
		// paused and stopped.
		assertTrue(analyticsLog("Flurry session end MainActivity").isEmpty());
		main.pause().stop();
		assertEquals(1, analyticsLog("Flurry session end MainActivity").size());
	}

	@Test
	public void longPressOnTheAnimalShowsTheDeviceId() {
		MainActivity main = AppTestSupport.launchHome();
		// A long click on the animal image opens a dialog; getLatestDialog returns the one the
		// click showed.
		main.findViewById(R.id.trending_view_animal).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("353918051234567", shadowOf(dialog).getMessage().toString());
	}
}
