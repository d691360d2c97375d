package com.yahoo.mobile.client.android.appspot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.loader.LocationWoeIdManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
		ReflectionHelpers.setStaticField(LoaderFactory.class, "mLoaderFactory", null);
		ReflectionHelpers.setStaticField(LocationWoeIdManager.class, "mInstance", null);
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
}
