package com.yahoo.uda.yi13n;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * YI13N -- the tracking library's settings: the context it reports from, its config values and the
 * cookies sent with each batch.
 */
public class YI13N {
	public enum DevMode { PROD, STAGING, DEBUG }

	private static YI13N _instance = new YI13N();

	public Context parentActivity = null;
	private final Map<String, String> config = new HashMap<String, String>();
	private final Map<String, String> cookieJar = new LinkedHashMap<String, String>();

	public static YI13N getInstance() {
		return _instance;
	}

	/*
	 * getConfigValue - the value set for key, or null when unset
	 */
	public synchronized String getConfigValue(String key) {
		return config.get(key);
	}

	public synchronized void setConfigValue(String key, String value) {
		config.put(key, value);
	}

	public Map<String, String> getCookieJar() {
		return cookieJar;
	}
}
