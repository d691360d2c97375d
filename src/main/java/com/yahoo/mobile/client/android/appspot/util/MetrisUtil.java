package com.yahoo.mobile.client.android.appspot.util;

import android.content.Context;

/**
 * Converts between density independent pixels and screen pixels with the display density.
 */
public class MetrisUtil {

	/**
	 * @return dip times the density, rounded: 50 dip at density 1.5 gives 75 px
	 */
	public static int dip2Pixel(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * @return px divided by the density, rounded
	 */
	public static int pixel2Dip(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}
}
