/*
 * Persists three kinds of local history in one SQLite database, reached through a private
 * SQLiteOpenHelper: trending items flattened into rows tagged with their category, image blobs
 * keyed by URL and type, and search keywords with their last-used time. Trending groups are also
 * held in memory, together with the bytes of each item's big icon keyed by URL, while the set of
 * cached image URLs is loaded from the database on first need. Most methods synchronize on the
 * loader, open a database from the helper and close it before returning. A shared-preferences
 * timestamp records when trending items were last stored, and the age of that history is computed
 * from it.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class HistoryLoader {
	/**
	 * Columns of the image table; a row is identified by the pair of URL and type, so one URL can
	 * hold a trending copy and a cache copy at once.
	 */
	private static final String IMAGE_URL = "url";
	private static final String IMAGE_DATA = "data";
	private static final String IMAGE_TYPE = "type";

	/**
	 * Columns of the trending table, one row per item, with its group's category repeated on every
	 * row.
	 */
	private static final String CATEGORY = "category";
	private static final String ITEM_INDEX = "itemindex";
	private static final String GROUPID = "groupid";
	private static final String APPID = "appid";
	private static final String TITLE = "title";
	private static final String BIG_ICON = "bigicon";
	private static final String SMALL_ICON = "smallicon";
	private static final String PRICE = "price";
	private static final String RATING = "rating";
	private static final String TIME_STAMP = "timestamp";

	private static final String SEARCH_KEYWORD = "keyword";

	private static final String WHEELTRENDING_HISTORY_TABLE_NAME = "WheelTrendingTable";
	/**
	 * Item index is a running counter across all categories, so this order restores the exact
	 * sequence in which items were stored.
	 */
	private static final String WHEELTRENDING_HISTRORY_SELECT = "SELECT * FROM " + WHEELTRENDING_HISTORY_TABLE_NAME + " ORDER BY " + ITEM_INDEX;
	
	private static final String WHEELTRENDING_HISTORY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + WHEELTRENDING_HISTORY_TABLE_NAME + " (" 
		+ CATEGORY + " TEXT, "
		+ ITEM_INDEX + " INTEGER, "
		+ GROUPID + " TEXT, "
		+ APPID + " TEXT, "
		+ TITLE + " TEXT, " 
		+ BIG_ICON + " TEXT, " 
		+ SMALL_ICON + " TEXT, "
		+ PRICE + " TEXT, " 
		+ RATING + " REAL, " 
		+ TIME_STAMP + " LONG)";

	private static final String IMAGE_HISTORY_TABLE_NAME = "ImageTable";
	private static final String IMAGE_HISTORY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + IMAGE_HISTORY_TABLE_NAME + " (" 
		+ IMAGE_URL + " TEXT, " 
		+ IMAGE_DATA + " BLOB, "  
		+ IMAGE_TYPE + " TEXT, " 
		+ TIME_STAMP + " LONG)";

	private static final String SEARCH_HISTORY_TABLE_NAME = "SearchHistoryTable";
	private static final String SEARCH_HISTORY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + SEARCH_HISTORY_TABLE_NAME + " ("
		+ SEARCH_KEYWORD + " TEXT, "
		+ TIME_STAMP + " LONG)";

	/**
	 * Newest search first, because the timestamp is refreshed each time a keyword is used again.
	 */
	private static final String SEARCH_HISTRORY_SELECT = "SELECT * FROM " + SEARCH_HISTORY_TABLE_NAME + " ORDER BY " + TIME_STAMP + " DESC";
	
	private static final String HISTORY_TABLE_DROP = "DROP TABLE ";

	 
	/**
	 * Preferences key holding the wall-clock millisecond time when trending history was last
	 * stored.
	 */
	private static final String WHEELTRENDING_HISTORY_TIMESTAMP = "WheelTrendingHistoryTimeStamp";
    private static final String DB_NAME  = "History.db";

    
    /**
     * Raising this makes the helper call onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 2;
    
    /**
     * Values for the image type column that keep trending previews apart from general cached
     * images.
     */
    public static final String IMAGE_TYPE_TRENDING = "trending";
    public static final String IMAGE_TYPE_CACHE    = "cache";

	private static final String PREFERENCE_NAME = "AppSearchSharedPreference";
	
	/**
	 * Null means not loaded; getWheelTrendingHistory and prepareWheelTrendingHistory fill it from
	 * the table.
	 */
	private ArrayList<WheelTrending> mWheelTrendings;
    /**
     * Big-icon bytes keyed by icon URL, filled by prepareWheelTrendingHistory and
     * addWheelTrendingImageData and checked before the database.
     */
    private HashMap<String, byte[]> mWheelTrendingImages;
    /**
     * URLs of all cache-type rows; null until first needed, and reset to null after cache rows are
     * deleted so the next check reloads it.
     */
    private HashSet<String> mCacheImages;
	

    private HistoryDatabseHelper mDatabaseHelper;
    private Context mContext;
    
    public HistoryLoader(Context context) {
    	// The application context lives as long as the process, so the preference and database
    	// calls below never depend on a finished screen.
    	mContext = context.getApplicationContext();
    	
    	mDatabaseHelper = new HistoryDatabseHelper(context, DB_NAME, null, DB_VERSION);
    }
    
	/**
	 * Integer division truncates: stored 1,000,000 ms and now 1,061,500 ms give 61 seconds. With
	 * no stored key the default 0 makes the result the seconds since the epoch, a very large age.
	 */
	public long getWheelTrendingHistoryDurationInSecond() {
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		long lastRecTimestamp = preferences.getLong(WHEELTRENDING_HISTORY_TIMESTAMP, 0);
		long nowStamp = getTimeStamp();
		long deltaSecond = (nowStamp - lastRecTimestamp)/1000; 
		
		return deltaSecond;
	}
	
	/**
	 * Back-dates the stored time so the next duration read returns this value: a duration of 300
	 * stores now minus 300,000 ms.
	 */
	public void setWheelTrendingHistoryDurationInSecond(long duration) {
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(WHEELTRENDING_HISTORY_TIMESTAMP, getTimeStamp() - duration*1000);
		editor.commit();
	}

	/**
	 * Replaces both the in-memory list and every table row; the image map is emptied but not
	 * reloaded here.
	 */
	public synchronized void setWheelTrendingHistory(ArrayList<WheelTrending> wheelTrendings) {
		if (mWheelTrendingImages != null) {
			mWheelTrendingImages.clear();
		}
		mWheelTrendings = wheelTrendings;
		
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
	
		// All old rows go first, so the table holds only the new list.
		db.delete(WHEELTRENDING_HISTORY_TABLE_NAME, null, null);
		
		int itemIndex = 0;
		try {
			int iSizeTrending = wheelTrendings.size();
			for (int i = 0; i < iSizeTrending; ++i) {
	  	        WheelTrending wheelTrending = wheelTrendings.get(i);
	  	        String category = wheelTrending.getCategory();
	  	        ArrayList<WheelTrendingItem> trendingItems = wheelTrending.getItems();
	  	        
	  	        for (int j = 0; j < trendingItems.size(); ++j) {
	  	        	WheelTrendingItem trendingItem = trendingItems.get(j);
	  		        ContentValues cv = new ContentValues();
	  	        
	  		        cv.put(CATEGORY, category);
	  	        	// Pre-increment starts the index at 1 and keeps counting across categories:
	  	        	// groups of 2 and 3 items get indexes 1 to 5.
	  	        	cv.put(ITEM_INDEX, ++itemIndex);
	  	        	cv.put(GROUPID, trendingItem.getGroupId());
	  	        	cv.put(APPID, trendingItem.getAppId());
	  	        
	  	        	cv.put(TITLE, trendingItem.getTitle());
	  	        	cv.put(BIG_ICON, trendingItem.getBigIcon());
	  	        	cv.put(SMALL_ICON, trendingItem.getSmallIcon());
	  	        
	  	        	cv.put(PRICE, trendingItem.getPrice());
	  	        	// The item's ranking is stored in the rating column and read back into ranking
	  	        	// by prepareWheelTrendingHistory.
	  	        	cv.put(RATING, trendingItem.getRanking());

	  	        	cv.put(TIME_STAMP, getTimeStamp());
	  	        	
	  	        	db.insert(WHEELTRENDING_HISTORY_TABLE_NAME, null, cv);
	  	        }
			}
			// An empty list still empties the table but leaves the stored time unchanged.
			if (iSizeTrending > 0) {
				SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putLong(WHEELTRENDING_HISTORY_TIMESTAMP, getTimeStamp());
				editor.commit();			
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();  
	}
	
	/**
	 * True when the trending table holds at least one row; the in-memory list is not consulted.
	 */
	public synchronized  boolean hasWheelTrendingHistory() {
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();	
		String query = "SELECT  count(*) FROM " + WHEELTRENDING_HISTORY_TABLE_NAME;
		Cursor cursor = database.rawQuery(query, null);

		int cnt = 0;
		if(cursor.moveToNext()) {
			cnt = cursor.getInt(0);
		}
		cursor.close();
		database.close();
		
		if (cnt > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the set from the database on first call, then answers from memory.
	 */
	public int cacheImageCount() {
		if (mCacheImages == null) {
			mCacheImages = getAllCacheImages();
		}
		return mCacheImages.size();
	}
	/**
	 * Builds the list from the table when none is held; with no rows the result is an empty list,
	 * not null.
	 */
	public ArrayList<WheelTrending> getWheelTrendingHistory() {
		if (mWheelTrendings == null) {
			prepareWheelTrendingHistory();
		}
		return mWheelTrendings;
	}
	
	/**
	 * Drops only the image map; the trending list, table rows and stored time are kept.
	 */
	public synchronized void cleanWheelTrendingHistory() {
		if (mWheelTrendingImages != null) {
			mWheelTrendingImages.clear();
			mWheelTrendingImages = null;
		}
	}
	/**
	 * Empties the list, the table rows and the stored time, but leaves trending image rows in the
	 * image table.
	 */
	public synchronized void clearWheelTrendingHistory() {
		if (mWheelTrendingImages != null) {
			mWheelTrendingImages.clear();
		}
		mWheelTrendings = null;
		
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
	
		db.delete(WHEELTRENDING_HISTORY_TABLE_NAME, null, null);

		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.remove(WHEELTRENDING_HISTORY_TIMESTAMP);
		editor.commit();
		
		db.close(); 
	}

	/**
	 * Does nothing if the list is already held. Rows are read in index order and each run of
	 * consecutive rows sharing a category becomes one group, so a category that reappears after
	 * another starts a second group.
	 */
	public synchronized void prepareWheelTrendingHistory() {
		if (mWheelTrendings == null) {
			SQLiteDatabase database = null;
			
			WheelTrending wheelTrending = null;
			ArrayList<WheelTrendingItem> trendingItems = null;
			Cursor cursor = null;
			try {
				mWheelTrendings = new ArrayList<WheelTrending>();
				
				database = mDatabaseHelper.getReadableDatabase();
				cursor = database.rawQuery(WHEELTRENDING_HISTRORY_SELECT, null);

				// null, so the first row starts a group even when its category is empty.
				String preCategory = null;
				while(cursor.moveToNext()) {
					String category = cursor.getString(cursor.getColumnIndex(CATEGORY));
					if (!category.equals(preCategory)) {
						// A change of category closes the group built so far before starting a new
						// one.
						if (wheelTrending != null) {
							wheelTrending.setItems(trendingItems);
							wheelTrending.setCategory(preCategory);
							mWheelTrendings.add(wheelTrending);
						}
						wheelTrending = new WheelTrending();
						trendingItems = new ArrayList<WheelTrendingItem>();
						preCategory = category;
					} 
					
					WheelTrendingItem trendingItem = new WheelTrendingItem();
					trendingItem.setCategory(cursor.getString(cursor.getColumnIndex(CATEGORY)));
					trendingItem.setAppId(cursor.getString(cursor.getColumnIndex(APPID)));
					trendingItem.setGroupId(cursor.getString(cursor.getColumnIndex(GROUPID)));
					trendingItem.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
					trendingItem.setBigIcon(cursor.getString(cursor.getColumnIndex(BIG_ICON))); 
					trendingItem.setSmallIcon(cursor.getString(cursor.getColumnIndex(SMALL_ICON))); 
					trendingItem.setPrice(cursor.getString(cursor.getColumnIndex(PRICE)));
					trendingItem.setRanking(cursor.getFloat(cursor.getColumnIndex(RATING)));
					
					trendingItems.add(trendingItem);
				}
				// The last group has no following row to close it, so it is added here.
				if (wheelTrending != null && trendingItems != null) {
					wheelTrending.setItems(trendingItems);
					wheelTrending.setCategory(preCategory);
					
					mWheelTrendings.add(wheelTrending);
				}
				
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();	
				if (cursor != null)
					cursor.close();
				if (database != null)
					database.close();
			}
			
			//load all preview images into memory
			if (mWheelTrendingImages == null) {
				mWheelTrendingImages = new HashMap<String, byte[]>();
			}
			// Preloads each item's big icon; icons with no stored trending row are simply left out
			// of the map.
			for (int i = 0; i < mWheelTrendings.size(); ++i) {
				wheelTrending = mWheelTrendings.get(i);
				trendingItems = wheelTrending.getItems();
				for (int j = 0; j < trendingItems.size(); ++j) {
					WheelTrendingItem trendItem = trendingItems.get(j);
					String imageUrl = trendItem.getBigIcon();
					byte[] imageData = getImageData(imageUrl, IMAGE_TYPE_TRENDING);
					if (imageData != null) {
						mWheelTrendingImages.put(imageUrl, imageData);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps one row per keyword: a new keyword is inserted, a known one only has its timestamp
	 * refreshed so it moves to the top of the history.
	 */
	public synchronized void addSearchRecord(String keyword) {
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		try {
			// String.valueOf turns a null keyword into the text "null".
			String[] whereArgs = new String[] { String.valueOf(keyword) };
			boolean ifNew = resultEmpty("SELECT * FROM " 
							+ SEARCH_HISTORY_TABLE_NAME  
							+ " WHERE " + SEARCH_KEYWORD + "=?", whereArgs, database);
			
			ContentValues cv = new ContentValues();
			
			cv.put(SEARCH_KEYWORD, keyword);
        	cv.put(TIME_STAMP, getTimeStamp());
        	
        	if (ifNew) {
        		database.insert(SEARCH_HISTORY_TABLE_NAME, null, cv);
        	} else {
            	database.update(SEARCH_HISTORY_TABLE_NAME, cv, SEARCH_KEYWORD + "=?", whereArgs);
        	}
        	
		} catch (Exception e) {
			e.printStackTrace();	
			database.close();
		}
		database.close();
	}

	/**
	 * Returns keywords newest first; on a query failure the list holds whatever was read before
	 * it.
	 */
	public synchronized ArrayList<String> getSearchHistory() {
		ArrayList<String> searchKeywords = new ArrayList<String>();
		
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();	
		
		try {
			Cursor cursor = database.rawQuery(SEARCH_HISTRORY_SELECT, null);
			while(cursor.moveToNext()) {
				searchKeywords.add(cursor.getString(cursor.getColumnIndex(SEARCH_KEYWORD)));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		database.close();
		
		return searchKeywords;
	}

	public synchronized void clearSearchHistory() {
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		
		database.delete(SEARCH_HISTORY_TABLE_NAME, null, null);
		
		database.close(); 
	}

	/**
	 * Writes the database row first, then the memory map, so a later getWheelTrendingImageData
	 * finds the bytes in either place.
	 */
	public synchronized void addWheelTrendingImageData(String url, byte[] imageData) {
		if (mWheelTrendingImages == null) {
			mWheelTrendingImages = new HashMap<String, byte[]>();
		}
		addImageBlob(url, imageData, IMAGE_TYPE_TRENDING);
		mWheelTrendingImages.put(url, imageData);
	}

	/**
	 * The set is loaded after the write, so it already holds this URL from the database; adding it
	 * again has no effect on a set.
	 */
	public synchronized void addCacheImageData(String url, byte[] imageData) {
		addImageBlob(url, imageData, IMAGE_TYPE_CACHE);
		if (mCacheImages == null) {
			mCacheImages = getAllCacheImages();
		}
		mCacheImages.add(url);
	}
	
	/**
	 * Updates the row with the same URL and type when one exists, otherwise inserts one, so
	 * repeated calls never duplicate a pair.
	 */
	private synchronized void addImageBlob(String url, byte[] imageData, String type) {
		long timestamp = getTimeStamp();
		// imageExist opens and closes its own database, so it runs before the writable one is
		// opened here.
		boolean flag = imageExist(url, type);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
	        	    	
			cv.put(IMAGE_URL, url);
			cv.put(TIME_STAMP, timestamp);
			cv.put(IMAGE_DATA, imageData);  
			cv.put(IMAGE_TYPE, type);
        
			if (flag) {
				db.update(IMAGE_HISTORY_TABLE_NAME, cv, IMAGE_URL + "=? AND " + IMAGE_TYPE  + "=?",
						new String[] { String.valueOf(url), String.valueOf(type) });
			} else {
				db.insert(IMAGE_HISTORY_TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
       
		db.close();	
	}
	
	/**
	 * Answers from the memory map when it holds the URL, otherwise reads the trending row from the
	 * database.
	 */
	public byte[] getWheelTrendingImageData(String url) {
		if (mWheelTrendingImages != null) {
			byte[] data = mWheelTrendingImages.get(url);
			if (data != null) 
				return data;
		}
		return getImageData(url, IMAGE_TYPE_TRENDING);
	}
	
	/**
	 * Returns null when no row of this type exists, or when reading fails; otherwise the blob
	 * bytes read through a stream.
	 */
	public synchronized byte[] getImageData(String url, String type) {
		if (!imageExist(url, type)) {
			return null;
		}
		byte[] returnBytes = null;
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();	
		try {
			Cursor cursor = database.rawQuery("SELECT " + IMAGE_DATA 
					+ " FROM " + IMAGE_HISTORY_TABLE_NAME
					+ " WHERE " + IMAGE_URL + "=?" 
					+ " AND " + IMAGE_TYPE + "=?", new String[] { String.valueOf(url), String.valueOf(type) });
    
			// Only the first matching row is read.
			if(cursor.moveToNext()) {
				ByteArrayInputStream blobIn = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(IMAGE_DATA)));
				cursor.close();
				database.close();
	        	
				returnBytes = ApplicationUtil.getBytesFromInputStream(blobIn);

				blobIn.close();
			    
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();	
			database.close();
		}
	       
		return returnBytes;
	}

	/**
	 * Deletes every cache-type row and drops the set so the next check rebuilds it from the
	 * database.
	 */
	public synchronized void removeCacheImage(int count) {
		clearImage(IMAGE_TYPE_CACHE, 0);
		if (mCacheImages != null) {
			mCacheImages.clear();
			mCacheImages = null;
		}
	}
	public synchronized boolean cacheImageExist(String url) {
		if (mCacheImages == null) {
			mCacheImages = getAllCacheImages();
		}
		return mCacheImages.contains(url);
	}
	
	/**
	 * A duration of 0 deletes all trending image rows.
	 */
	public synchronized void clearWheelTrendingImage() {
		clearWheelTrendingImage(0);
	}
	/**
	 * The memory map is emptied whatever the duration, even when only older rows are deleted from
	 * the table.
	 */
	public synchronized void clearWheelTrendingImage(long duration) {
		if (mWheelTrendingImages != null) {
			mWheelTrendingImages.clear();
		}
		clearImage(IMAGE_TYPE_TRENDING, duration); 
	}
	
	/**
	 * For the trending type a hit in the memory map answers without a query; any other type always
	 * queries the table.
	 */
	public synchronized boolean imageExist(String url, String type) {
		if (mWheelTrendingImages != null && type.equals(IMAGE_TYPE_TRENDING) 
				&& mWheelTrendingImages.containsKey(url)) {
			return true;
		}
		
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();	

		boolean flag = resultEmpty("SELECT " + IMAGE_URL + " FROM " 
				+ IMAGE_HISTORY_TABLE_NAME 
				+ " WHERE " + IMAGE_URL + "=?" 
				+ " AND " + IMAGE_TYPE + "=?", new String[] { String.valueOf(url), String.valueOf(type) }, database);

		database.close();
		
		return !flag;
	}
	//duration in millsecond; 0 or less removes all images of the type
	private synchronized void clearImage(String type, long duration) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			if (duration <= 0) {
				db.delete(IMAGE_HISTORY_TABLE_NAME, 
						IMAGE_TYPE + "='" + type + "'", null);
			} else {
				long current = getTimeStamp();
				// With now at 10,000,000 ms and a duration of 3,600,000, rows stamped before
				// 6,400,000 are deleted.
				long critical = current - duration;
				db.delete(IMAGE_HISTORY_TABLE_NAME, 
						IMAGE_TYPE + "='" + type + "' AND " + TIME_STAMP + "<" + String.format("%d", critical), null);
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
		db.close();	
	}

	/**
	 * Wall-clock time in milliseconds, used for every stored timestamp.
	 */
	private long getTimeStamp() {
		Calendar cal = Calendar.getInstance();
	
		return cal.getTimeInMillis();
	}
	
	//true if the query returns no rows
	private synchronized boolean resultEmpty(String sql, String[] selectionArgs, SQLiteDatabase database) {
		boolean result = false;
		Cursor cursor = database.rawQuery(sql, selectionArgs);
	    
		if(cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
	    
		return !result;
	}

	/**
	 * Builds a new set on each call; callers keep it in mCacheImages.
	 */
	public synchronized HashSet<String> getAllCacheImages() {
		String sql = "SELECT " + IMAGE_URL + " FROM " 
				+ IMAGE_HISTORY_TABLE_NAME  
				+ " WHERE " + IMAGE_TYPE + "='" + IMAGE_TYPE_CACHE + "'";
		
		HashSet<String> cacheImages = new HashSet<String>();
		
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		try {
			Cursor cursor = database.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				String url = cursor.getString(cursor.getColumnIndex(IMAGE_URL));
				cacheImages.add(url);
			}
			cursor.close();
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
			database.close();
		}
		return cacheImages;
	}
	/**
	 * Creates the three tables on a new database and handles version changes.
	 */
	private class HistoryDatabseHelper extends SQLiteOpenHelper {

        public HistoryDatabseHelper(Context c, String name, CursorFactory factory, int version) {
            super(c, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
           
        	// CREATE TABLE IF NOT EXISTS lets this run even where a table is already present.
        	db.execSQL(WHEELTRENDING_HISTORY_TABLE_CREATE);
        	db.execSQL(IMAGE_HISTORY_TABLE_CREATE);
        	db.execSQL(SEARCH_HISTORY_TABLE_CREATE);
        	
        }
        

        /**
         * Tables and rows are left as they are; removing the stored time makes trending history
         * read as very old afterwards.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.remove(WHEELTRENDING_HISTORY_TIMESTAMP);
			editor.commit();
        }
    }
}
