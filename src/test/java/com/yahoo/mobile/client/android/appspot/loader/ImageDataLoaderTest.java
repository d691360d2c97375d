package com.yahoo.mobile.client.android.appspot.loader;

import static org.junit.Assert.assertNotNull;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The image cache that the profile, listing and suggestion screens load their pictures through. */
@RunWith(RobolectricTestRunner.class)
public class ImageDataLoaderTest {

	@Test
	public void persistanceDuringAnEvictionLeavesTheCacheWorking() throws Exception {
		AppTestSupport.freshProcess();
		final ImageDataLoader loader = LoaderFactory.loaderFactory(RuntimeEnvironment.getApplication()).imageDataLoader();
		ImageDataLoader.IImageLoadCallback ignored = (url, data) -> { };
		// 80 records fill the memory cache; the next one starts an eviction on a pool thread.
		for (int i = 0; i <= 80; i++) {
			loader.loadImageData(BackendServer.IMAGE_HOST + "icons/x" + i + ".png", ignored);
		}
		loader.persistance();
		AppTestSupport.waitFor(() -> !(Boolean) ReflectionHelpers.getField(loader, "mRemoving"));

		final byte[][] icon = new byte[1][];
		loader.loadImageData(BackendServer.IMAGE_HOST + "icons/a01.png", (url, data) -> icon[0] = data);
		AppTestSupport.waitFor(() -> icon[0] != null);
		assertNotNull(icon[0]);
	}
}
