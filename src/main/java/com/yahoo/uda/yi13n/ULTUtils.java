package com.yahoo.uda.yi13n;

import java.util.Collection;

public class ULTUtils {
	/*
	 * isNumber - true for a non-empty string of decimal digits
	 */
	public static boolean isNumber(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/*
	 * join - the items separated by sep; "" for none
	 */
	public static String join(Collection<String> items, char sep) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String item : items) {
			if (!first) {
				sb.append(sep);
			}
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}
}
