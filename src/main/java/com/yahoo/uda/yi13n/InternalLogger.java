/*
 * Sends each message to the Android debug log under one fixed tag.
 */
package com.yahoo.uda.yi13n;

import android.util.Log;

public class InternalLogger {
	public static void log(String message) {
		Log.d("AppSearch", message);
	}
}
