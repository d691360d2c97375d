package com.yahoo.mobile.client.android.appspot.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.yahoo.mobile.client.android.appspot.R;

/**
 * Bitmap helpers shared by the screens and the background image tasks. Every method is stateless.
 */
public class ImageUtil {

	private static final int[] RATING_BIG_DRAWABLES = {
		R.drawable.rating_big_0_0,
		R.drawable.rating_big_0_5,
		R.drawable.rating_big_1_0,
		R.drawable.rating_big_1_5,
		R.drawable.rating_big_2_0,
		R.drawable.rating_big_2_5,
		R.drawable.rating_big_3_0,
		R.drawable.rating_big_3_5,
		R.drawable.rating_big_4_0,
		R.drawable.rating_big_4_5,
		R.drawable.rating_big_5_0};

	/**
	 * Decodes image bytes and scales them to the given pixel height, keeping the aspect ratio.
	 * @return null for null or undecodable data
	 */
	public static Bitmap getFitHeightBitmap(byte[] data, int height) {
		if (data == null || height <= 0) {
			return null;
		}
		Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (decoded == null) {
			return null;
		}
		int width = Math.max(1, Math.round(decoded.getWidth() * (float) height / decoded.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
		if (scaled != decoded) {
			decoded.recycle();
		}
		return scaled;
	}

	/**
	 * Like getFitHeightBitmap(byte[], int), with the height given in dip.
	 */
	public static Bitmap getFitHeightBitmap(Context context, byte[] data, int height) {
		return getFitHeightBitmap(data, MetrisUtil.dip2Pixel(context, height));
	}

	/**
	 * @return a new bitmap of the image with rounded corners, sharing no pixels with src; null for
	 *         a null src
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src) {
		if (src == null) {
			return null;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, width, height);
		float radius = Math.min(width, height) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return output;
	}

	public static Bitmap getScaledBitmap(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * @return the big star drawable for a rating, rounded up to the next half star as the widget
	 *         does and kept within 0 to 5 stars
	 */
	public static int getBigRatingImage(float rating) {
		int index = (int) (rating / 0.5);
		if ((index * 0.5) < rating) {
			index++;
		}
		index = Math.max(0, Math.min(index, RATING_BIG_DRAWABLES.length - 1));
		return RATING_BIG_DRAWABLES[index];
	}
}
