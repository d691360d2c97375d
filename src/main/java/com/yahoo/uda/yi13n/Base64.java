package com.yahoo.uda.yi13n;

public class Base64 {
	/*
	 * encode - standard Base64 text of data, on one line
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
