package com.yahoo.mobile.client.android.appspot.util;

import android.text.Html;

public class TextUtil {

	/**
	 * Turns a server string into display text: markup is dropped and entities are decoded, as the
	 * assistant loader does. Null stays null.
	 */
	public static String getPureText(String text) {
		if (text == null) {
			return null;
		}
		return Html.fromHtml(text).toString();
	}
}
