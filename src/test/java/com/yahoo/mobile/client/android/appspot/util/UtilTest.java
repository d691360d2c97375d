/*
 * Checks ImageUtil, MetrisUtil and TextUtil rules directly, with graphics mode or density set per
 * test where the result depends on them.
 */
package com.yahoo.mobile.client.android.appspot.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.yahoo.mobile.client.android.appspot.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the screens rest on: star images, image scaling, density and plain text. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void ratingRoundsUpToHalfStarsWithinZeroToFive() {
		// Ratings round up to the next half star and clamp to 0 to 5: 3.2 gives 3.5, 3.5 stays, 6
		// gives 5.0 and -1 gives 0.0.
		assertEquals(R.drawable.rating_big_0_0, ImageUtil.getBigRatingImage(0f));
		assertEquals(R.drawable.rating_big_3_5, ImageUtil.getBigRatingImage(3.2f));
		assertEquals(R.drawable.rating_big_3_5, ImageUtil.getBigRatingImage(3.5f));
		assertEquals(R.drawable.rating_big_5_0, ImageUtil.getBigRatingImage(6f));
		assertEquals(R.drawable.rating_big_0_0, ImageUtil.getBigRatingImage(-1f));
	}

	/**
	 * Native graphics mode makes PNG encoding and decoding real, so the scaled sizes are actual
	 * pixels.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesScaleToHeightAndBadDataGivesNull() {
		Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.PNG, 100, png);

		// Scaling the 200 x 100 image to height 50 keeps its aspect, giving width 100.
		Bitmap scaled = ImageUtil.getFitHeightBitmap(png.toByteArray(), 50);
		assertEquals(50, scaled.getHeight());
		assertEquals(100, scaled.getWidth());
		assertNull(ImageUtil.getFitHeightBitmap(null, 50));
		// Null input and bytes that are not an image both give null.
		assertNull(ImageUtil.getFitHeightBitmap("<html>".getBytes(), 50));

		// The rounded result is a new bitmap of the same width.
		Bitmap rounded = ImageUtil.getRoundedCornerBitmap(scaled);
		assertNotSame(scaled, rounded);
		assertEquals(100, rounded.getWidth());
		assertNull(ImageUtil.getRoundedCornerBitmap(null));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dipAndPixelsFollowTheDensity() {
		Context context = RuntimeEnvironment.getApplication();
		// hdpi is a density of 1.5, so 50 dip is 75 pixels and back again. The context overload
		// scales 45 to 67.5 pixels, rounded to 68.
		assertEquals(75, MetrisUtil.dip2Pixel(context, 50));
		assertEquals(50, MetrisUtil.pixel2Dip(context, 75));
		assertEquals(68, ImageUtil.getFitHeightBitmap(context, pngOfHeight(10), 45).getHeight());
	}

	private static byte[] pngOfHeight(int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(10, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void pureTextDropsMarkupAndDecodesEntities() {
		assertEquals("Block & Puzzle", TextUtil.getPureText("<b>Block</b> &amp; Puzzle"));
		assertNull(TextUtil.getPureText(null));
	}
}
