/*
 * Static helpers for the app. A comma-joined list of rejected package names is stored in
 * SharedPreferences. There are also a query for installed non-system packages, price formatting,
 * and Flurry event tracking. startTrackSesstion caches the device id in static state, and every
 * track method sends it as the "device" parameter, so it should run before any event is logged.
 * Otherwise that parameter is null. The remaining helpers parse icon sizes from file names, read a
 * stream into bytes, and group listings by category with categories ordered by size.
 */
package com.yahoo.mobile.client.android.appspot.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.yahoo.mobile.client.android.appspot.model.Listing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplicationUtil {
	/**
	 * This name matches ApplicationSettings.SHARED_PREFERNECE_NAME, so the rejected-app key lives
	 * in that same preferences file.
	 */
	private static final String SHARED_PREFERNECE_NAME = "AppSearchSharedPreference";
	private static final String SHARED_PREFERNECE_KEY_REJECTED_APPS = "AppSearchSharedPreferenceKeyRejectedApps";
	
	private static final String EVENT_NAME_KEYWORD_SEARCH = "search";
	private static final String EVENT_NAME_CATEGORY_CLICK = "hcategory";
	private static final String EVENT_NAME_ENTER_DETAIL = "details";
	private static final String EVENT_NAME_GET_IT_NOW = "getitnow";
	private static final String EVENT_NAME_ENTER_VARIATIONS = "variations";
	private static final String EVENT_NAME_SCROLL_TRENDING_ITEM = "hvscroll";
	private static final String EVENT_NAME_SCROLL_TRENDING_CATEGORY = "hhscroll";
	private static final String EVENT_NAME_ENTER_REVIEWS = "review";
	private static final String EVENT_NAME_ENTER_DESCRIPTION = "description";
	private static final String EVENT_NAME_ERROR = "error";
	
	private static final String EVENT_PARAMETER_DEVICE = "device";
	private static final String EVENT_PARAMETER_KEYWORD = "keyword";
	private static final String EVENT_PARAMETER_APP_ID = "app id";
	private static final String EVENT_PARAMETER_GROUP_ID = "app gid";
	private static final String EVENT_PARAMETER_CATEGORY = "category name";
	private static final String EVENT_PARAMETER_SOURCE = "source";
	private static final String EVENT_PARAMETER_ERROR_NAME = "name";
	private static final String EVENT_PARAMETER_ERROR_SUMMARY = "summary";
	private static final String EVENT_PARAMETER_ERROR_LOG = "log";
	
	/**
	 * Filled by startTrackSesstion and then kept for the life of the process. It stays null until
	 * that call succeeds.
	 */
	private static String mDeviceId;
	private static String mVersion;
	
	public static final String EVENT_ID_MAIN = "954007943";
	private static final int EVENT_ID_KEYWORD_SEARCH = 954007945;
	private static final int EVENT_ID_CATEGORY_CLICK = 954007946;
	private static final int EVENT_ID_ENTER_DETAIL = 954007947;
	private static final int EVENT_ID_GET_IT_NOW = 954007948;
	private static final int EVENT_ID_ENTER_VARIATIONS = 954007949;
	private static final int EVENT_ID_SCROLL_TRENDING_ITEM = 954007950;
	private static final int EVENT_ID_SCROLL_TRENDING_CATEGORY = 954007951;
	private static final int EVENT_ID_ENTER_REVIEWS = 954007952;
	private static final int EVENT_ID_ENTER_DESCRIPTION = 954007953;
	private static final int EVENT_ID_ERROR = 954007954;
	
	/**
	 * Stores the list as one comma-joined string: ["a", "b"] becomes "a,b", and an empty list
	 * becomes "". Names must not contain commas, or getRejectsApps will split them into several
	 * entries.
	 */
	public static void saveRejectsApps(final Context context, final ArrayList<String> rejectsApps) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String strRejectedApps = "";

		for (int i = 0; i < rejectsApps.size(); i++) {
			// A separator goes only between items, so the string has no leading or trailing comma.
			if (i > 0) {
				strRejectedApps = strRejectedApps.concat(",");
			}
			strRejectedApps = strRejectedApps.concat(rejectsApps.get(i));
		}

		editor.putString(SHARED_PREFERNECE_KEY_REJECTED_APPS, strRejectedApps);
		// commit writes to disk before returning, so a read straight after this call sees the new
		// list.
		editor.commit();
	}
	
	/**
	 * Reverses saveRejectsApps. A missing key gives the default "", which becomes an empty list.
	 */
	public static ArrayList<String> getRejectsApps(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE);
		String strApps = prefs.getString(SHARED_PREFERNECE_KEY_REJECTED_APPS, "");
		ArrayList<String> rejectedApps = new ArrayList<String>();

		// Without this check, "".split(",") would give one empty element and the list would hold
		// [""] instead of nothing.
		if (!strApps.equals("")) {
			// For example, "a,b" becomes [a, b]. Empty strings at the end are dropped by split,
			// but empty ones in the middle are kept: "a,,b" gives three entries.
			String[] appArray = strApps.split(",");
			for (int i = 0; i < appArray.length; i++) {
				rejectedApps.add(appArray[i]);
			}
		}

		return rejectedApps;
	}
	
	public static void clearRejectsApps(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removing the key makes the next getRejectsApps return an empty list.
		editor.remove(SHARED_PREFERNECE_KEY_REJECTED_APPS);
		editor.commit();
	}
	
	public static ArrayList<String> getInstalledApps(final Context context) {
		ArrayList<String> installedApps= new ArrayList<String>();
		// Flags 0 asks for no extra metadata; only the package names are used.
		final List<ApplicationInfo> applicationInfos = context.getPackageManager().getInstalledApplications(0);
		for (int i = 0; i < applicationInfos.size(); i++) {
			ApplicationInfo applicationInfo = applicationInfos.get(i);
			// ANDing with FLAG_SYSTEM leaves either 0 or that flag, which equals 1. The test
			// therefore keeps only packages that lack the system flag.
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
				installedApps.add(applicationInfo.packageName);
			}
		}
		return installedApps;
	}

    // Returns "" for a free price, otherwise the currency symbol followed by the amount
    public static String priceCheck(final String s) {
        String result;
        // Matches prices that count as free: any run of non-digits, then only zeros with at most
        // one dot up to the end. "USD0.00", "$0", "Free" and "" all match and give "". "USD10"
        // does not, because ^ anchors the match and a 1 cannot follow the letters.
        Pattern freePattern = Pattern.compile("(^\\D{0,})(0*\\.{0,1}0*$)");
        Matcher m = freePattern.matcher(s);
        if (m.find()) {
            result = "";
        } else if (s.length() > 3) {
            ParsePosition p = new ParsePosition(3);
            try {
                // An unknown code such as "XYZ5" makes getInstance throw, and the catch returns
                // the input unchanged.
                final Currency currency = java.util.Currency.getInstance(s
                        .substring(0, 3));
                // parse stops at the first character it cannot read, so "USD1.99x" gives 1.99. If
                // no number is found, parse returns null, and the call to doubleValue throws into
                // the catch below.
                final Double amount = NumberFormat.getInstance().parse(s, p)
                        .doubleValue();
                // Tiny non-zero amounts, for example "USD0.00001", are shown as free too.
                if (amount.isNaN() || amount < 0.0001) {
                    result = "";
                } else {
                    result = currency.getSymbol() + amount.toString();
                }
            } catch (Exception e) {
                result = s;
            }
        } else {
            // Strings of three characters or fewer that are not free, such as "1.9", are passed
            // through as they are.
            result = s;
        }
        return result;
    }
    
    /**
     * Starts a Flurry session on every call. The device id and version name are fetched only while
     * their fields are still null, so a null result is retried on the next call.
     */
    public static void startTrackSesstion(final Context context) {
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
		if (mDeviceId == null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = telephonyManager.getDeviceId();
		}
		if (mVersion == null) {
			try {
				mVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void stopTrackSesstion(final Context context) {
		// Ends the Flurry session that startTrackSesstion opened for this context.
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * Each track method builds a new map, so no parameters carry over between events. HashMap
	 * accepts a null device id when tracking has not been started.
	 */
	public static void trackKeywordSearchEvent(final String keyword) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_KEYWORD, keyword);
		
		FlurryAgent.onEvent(EVENT_NAME_KEYWORD_SEARCH, map);
	}
	
	public static void trackCategoryClickEvent(final String category) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_CATEGORY, category);
		
		FlurryAgent.onEvent(EVENT_NAME_CATEGORY_CLICK, map);
	}
	
	public static void trackEnterProfileEvent(final String source, final String appId, final String groupId) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		// This is the only event that records where the user entered the detail screen from.
		map.put(EVENT_PARAMETER_SOURCE, source);
		map.put(EVENT_PARAMETER_APP_ID, appId);
		map.put(EVENT_PARAMETER_GROUP_ID, groupId);
		
		FlurryAgent.onEvent(EVENT_NAME_ENTER_DETAIL, map);
	}
	
	public static void trackGetItNowEvent(final String appId, final String groupId) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_APP_ID, appId);
		map.put(EVENT_PARAMETER_GROUP_ID, groupId);
		
		FlurryAgent.onEvent(EVENT_NAME_GET_IT_NOW, map);
	}
	
	public static void trackEnterVariationsEvent(final String appId, final String groupId) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_APP_ID, appId);
		map.put(EVENT_PARAMETER_GROUP_ID, groupId);
		
		FlurryAgent.onEvent(EVENT_NAME_ENTER_VARIATIONS, map);
	}
	
	public static void trackScrolTrendingItemEvent() {
		final Map<String, String> map = new HashMap<String, String>();
		
		// This event carries the device id and nothing else.
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		
		FlurryAgent.onEvent(EVENT_NAME_SCROLL_TRENDING_ITEM, map);
	}
	
	public static void trackScrolTrendingCategoryEvent(final String category) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_CATEGORY, category);
		
		FlurryAgent.onEvent(EVENT_NAME_SCROLL_TRENDING_CATEGORY, map);
	}
	
	public static void trackEnterReviewsEvent(final String appId, final String groupId) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_APP_ID, appId);
		map.put(EVENT_PARAMETER_GROUP_ID, groupId);
		
		FlurryAgent.onEvent(EVENT_NAME_ENTER_REVIEWS, map);
	}
	
	public static void trackEnteDescriptionEvent(final String appId, final String groupId) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_APP_ID, appId);
		map.put(EVENT_PARAMETER_GROUP_ID, groupId);
		
		FlurryAgent.onEvent(EVENT_NAME_ENTER_DESCRIPTION, map);
	}
	
	/**
	 * The exception must not be null. Its toString gives the class name and the message for
	 * "name".
	 */
	public static void trackErrorEvent(final String summary, final Exception exception) {
		final Map<String, String> map = new HashMap<String, String>();
		
		map.put(EVENT_PARAMETER_DEVICE, mDeviceId);
		map.put(EVENT_PARAMETER_ERROR_NAME, exception.toString());
		map.put(EVENT_PARAMETER_ERROR_SUMMARY, summary);
		String errorLog = new String();
		StackTraceElement[] elements = exception.getStackTrace();
		// Stack frames are joined with no separator between them, so the log is one unbroken
		// string.
		for (int i = 0; i < elements.length; i++) {
			errorLog += elements[i].toString();
		}
		map.put(EVENT_PARAMETER_ERROR_LOG, errorLog);
		
		FlurryAgent.onEvent(EVENT_NAME_ERROR, map);
	}
	
	/**
	 * Expects a name such as "icon_320x240.png". The text between the last '_' and the last '.' is
	 * split on 'x', and 320 > 240 gives true. With no '_', parsing starts at index 0. A missing
	 * '.', a missing 'x' or a non-number throws an unchecked exception.
	 */
	public static boolean isLandScapeImage(final String icon) {
		int resolutionEnd = icon.lastIndexOf('.');
		int resolutionStart = icon.lastIndexOf('_') + 1;
		String str = icon.substring(resolutionStart, resolutionEnd);
		String[] strings = str.split("x");
		int width = Integer.parseInt(strings[0]);
		int height = Integer.parseInt(strings[1]);
		return width > height;
	}

	/**
	 * Returns null for a null stream, and also when a read fails, because data is assigned only
	 * after the loop finishes. The stream is read one byte at a time and is not closed here.
	 */
	public static byte[] getBytesFromInputStream(final InputStream inputStream) {
		byte[] data = null;
		if (inputStream == null) {
			return null;
		}
		
		try {
			final ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = inputStream.read()) != -1) {
				bytestream.write(ch);
			}
			data = bytestream.toByteArray();
			bytestream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Returns the category keys ordered by list size, largest first. Sizes are never negative, so
	 * the difference of two sizes cannot overflow. Keys with equal sizes keep the HashMap iteration order,
	 * which is unspecified.
	 */
	public static ArrayList<String> getSortedListByCategorySize(final HashMap<String, ArrayList<Listing>> map) {
		ArrayList<String> sortedlist = new ArrayList<String>(map.size() + 1);
		final Set<String> set = map.keySet();
		final Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			sortedlist.add(iterator.next());
		}

		Comparator<String> comperator = new Comparator<String>() {
			public int compare(final String object1, final String object2) {
				// Subtracting in this order puts larger lists first. For example, sizes 5 and 2
				// give 2 - 5 = -3, so the key with five listings sorts first. Every key comes from
				// the map, so get never misses.
				return map.get(object2).size() - map.get(object1).size();
			}
		};

		Collections.sort(sortedlist, comperator);

		return sortedlist;
	}
	
	/**
	 * Groups listings by getCategory and keeps their input order within each category. An empty
	 * input gives an empty map, and a null category becomes a null key.
	 */
	public static HashMap<String, ArrayList<Listing>> getCategoriesFromListings(final ArrayList<Listing> listings) {
		HashMap<String, ArrayList<Listing>> categorizedListings = new HashMap<String, ArrayList<Listing>>();
		
		Iterator<Listing> iterator = listings.iterator();
		while (iterator.hasNext()) {
			Listing listing = iterator.next();
			String category = listing.getCategory();
			if (categorizedListings.containsKey(category)) {
				// The stored list is changed in place, so the put below only stores the same
				// reference again.
				ArrayList<Listing> listingsObject = categorizedListings.get(category);
				listingsObject.add(listing);
				categorizedListings.put(category, listingsObject);
			} else {
				ArrayList<Listing> listingsObject = new ArrayList<Listing>();
				listingsObject.add(listing);
				categorizedListings.put(category, listingsObject);
			}
		}
		
		return categorizedListings;
	}
}
