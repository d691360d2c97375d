package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Memory cache of image bytes keyed by URL. The map and the counters are static, so every instance
 * shares them. Records pushed out of memory are written to the database by a pool thread. Results
 * come back through Handlers made on the calling thread, so callers need a Looper.
 */
public class ImageDataLoader {
	// Image state at this Loader level
	public final static int IMAGE_STATE_EMPTY = 0;
	public final static int IMAGE_STATE_LOADING = 1;
	public final static int IMAGE_STATE_FAIL = 2;
	public final static int IMAGE_STATE_TOBE_DESTROY = 3;
	public final static int IMAGE_STATE_SUCCESS = 4;
	
	private final static int MESSAGE_SUCCESS = 0;
	private final static int MESSAGE_FAIL = 1;
	private final static int NETWORK_THREAD_COUNT = 3;
	private final static int DATABASE_THREAD_COUNT = 3;
	
	
	private static int DB_CACHE_SIZE = 300;				// Max record count of database
	private static int CACHE_UNIT_COUNT = 80;			// Memory level cache record count
	private static int CACHE_REPLACE_UNIT_COUNT = 20;
	
    /**
     * Insertion order only. Eviction picks victims by record index, not by position in this map.
     */
    private static LinkedHashMap<String, ImageDataLoader.ImageDataRecord> mDataCache = null;
    /**
     * True while a DatabaseWriteTask is pending. addRecord then skips eviction, so the map can
     * grow past CACHE_UNIT_COUNT until the handler below clears the batch.
     */
    private boolean mRemoving = false;
    
    /**
     * Shared access counter. Each new record or access takes the next value, so the smallest index
     * is the least recently used.
     */
    private static long mImageIndex = 0;
    private static ExecutorService mImageDownloadThreadPoolService = null;
    private static ExecutorService mDatabaseThreadPoolService = null;
    
	public ImageDataLoader(Context context) {
	}
	
	/**
	 * Runs on the caller's thread. destroyData writes each persistable record synchronously. The
	 * map is then dropped, and the next load builds a new one.
	 */
	public void persistance() {
		if (mDataCache != null) {
			Iterator<String> removeIterator = mDataCache.keySet().iterator();
			String tobeRemoved;
			ImageDataLoader.ImageDataRecord record;
			
			while (removeIterator.hasNext()) {
				tobeRemoved = removeIterator.next();
				record = mDataCache.get(tobeRemoved);
				record.destroyData();
				removeIterator.remove();
			}
			mDataCache = null;
		}
	}

	/**
	 * Does nothing when the cache is gone, the callback is null or the URL is unknown.
	 */
	public void detachImageData(String imageUrl, IImageLoadCallback imageCallback) {
		if (mDataCache != null && imageCallback != null) {
			ImageDataLoader.ImageDataRecord record = mDataCache.get(imageUrl);
			
			if (record != null) {
				record.detachCallback(imageCallback);
			}
		}
	}
	
	public byte[] loadImageData(String imageUrl, IImageLoadCallback imageCallback) {
		return loadImageBytesCommon(imageUrl, imageCallback, true);
	}
	
	public byte[] loadImageDataWithoutCache(String imageUrl, IImageLoadCallback imageCallback) {
		return loadImageBytesCommon(imageUrl, imageCallback, false);
	}
	
	/**
	 * Returns the bytes at once when the record already holds them. Otherwise it returns null and
	 * imageCallback receives the result later.
	 */
	private byte[] loadImageBytesCommon(String imageUrl, IImageLoadCallback imageCallback, boolean imageCache) {
		byte[] data;
		if (mDataCache == null) {
			mDataCache = new LinkedHashMap<String, ImageDataRecord>();
		}
		if (mDataCache.containsKey(imageUrl)) {
			ImageDataLoader.ImageDataRecord record = mDataCache.get(imageUrl);
			data = record.getData(imageCallback);
		} else {
			ImageDataLoader.ImageDataRecord record = new ImageDataRecord(imageUrl, mImageIndex++);
			// With false, eviction never writes this record, but getData still reads it from the
			// database if it is stored there.
			record.setCacheToDb(imageCache);
			addRecord(imageUrl, record);
			data = record.getData(imageCallback);
		}
		
		return data;
	}
		
	private void addRecord(String url, ImageDataRecord record) {
		// if exceed cache unit, remove
		if (!mRemoving) {
			if (mDataCache.size() >= CACHE_UNIT_COUNT) {
				// Aims to leave CACHE_REPLACE_UNIT_COUNT free slots. At 80 entries this removes
				// 20. If the map grew to 95 while a removal was pending, it removes 35; either way
				// 60 remain.
				removeOldest(CACHE_REPLACE_UNIT_COUNT + mDataCache.size() - CACHE_UNIT_COUNT);
			}
		}
		
		mDataCache.put(url, record);
	}
	
	/**
	 * Remove the oldest of input |removeCount|. 
	 * <br>
	 * If database image cache count exceeds |DB_CACHE_SIZE|, cached images are also removed
	 * from database. 
	 */
	private void removeOldest(int removeCount) {
		HistoryLoader loader = LoaderFactory.loaderFactory().historyLoader();
		// Synchronous database query on the caller's thread.
		int dbCount = loader.cacheImageCount();
        boolean removeDb = false;
        if (dbCount > DB_CACHE_SIZE) {
        	removeDb = true;
        }
        int removeDbCount = -1;
        
    	Iterator<String> iterator = mDataCache.keySet().iterator();
    	ArrayList<String> removeList = new ArrayList<String>(removeCount);
    	ArrayList<Long> removeListValue = new ArrayList<Long>(removeCount);
    	String url;
    	long tmpIndex;
    	int maxPos = 0;
    	long maxValue = -1;
    	// One pass that keeps the removeCount smallest indices, with maxPos on the largest kept.
    	// Example, removeCount 2, indices 5, 9, 3: keep {5, 9}; 3 replaces 9; the rescan finds max
    	// 5.
    	while (iterator.hasNext()) {
    		url = iterator.next();
    		tmpIndex = mDataCache.get(url).getIndex();
    		if (removeList.size() < removeCount) {
    			removeList.add(url);
    			removeListValue.add(new Long(tmpIndex));
    			if (maxValue < tmpIndex) {
    				maxValue = tmpIndex;
    				maxPos = removeList.size()-1;
    			}
    		} else {
    			if (tmpIndex < maxValue) {
    				// replace
    				removeList.set(maxPos, url);
    				removeListValue.set(maxPos, tmpIndex);

    				// find the new max Value, because max value will be replaced by tmpIndex if tmpIndex < maxValue
    				maxValue = -1;
    				for (int i = 0; i < removeList.size(); i ++) {
    					if (removeListValue.get(i) > maxValue) {
    						maxValue = removeListValue.get(i);
    						maxPos = i;
    					}
    				}
    			}
    		}
    	}
		Iterator<String> removeIterator = removeList.iterator();
		String tobeRemoved;
		// Records stay in the map, and can still be served, until the write task reports success.
		ArrayList<ImageDataLoader.ImageDataRecord> records = new ArrayList<ImageDataRecord>();
		while (removeIterator.hasNext()) {
			tobeRemoved = removeIterator.next();
			records.add(mDataCache.get(tobeRemoved));
		}
		
		if (mDatabaseThreadPoolService == null) {
			mDatabaseThreadPoolService = Executors.newFixedThreadPool(DATABASE_THREAD_COUNT);
		}

		// Bound to the caller's Looper, so the map is only changed on that thread, never on a pool
		// thread. It removes from the map the records were taken from, which persistance() may have
		// dropped meanwhile.
		final LinkedHashMap<String, ImageDataLoader.ImageDataRecord> cache = mDataCache;
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_SUCCESS) {
					// remove the reference from memory
					Iterator<String> iterator = removeList.iterator();
					while (iterator.hasNext()) {
						cache.remove(iterator.next());
					}
					
					mRemoving = false;
				}
			}
		};
		
		// Set before execute so that adds made in the meantime do not start a second eviction.
		mRemoving = true;
		mDatabaseThreadPoolService.execute(new DatabaseWriteTask(
				removeDb, 
				removeDbCount, 
				records, 
				handler));

	}

	public interface IImageLoadCallback {
		public void imageBytesLoaded(String url, byte[] data);
	}
	
	private class ImageDataRecord {
		private String mUrl = null;
		private int mState = IMAGE_STATE_EMPTY;
		/**
		 * Rewritten on every access by updateAccess.
		 */
		private long mIndex = 0;					// the last access order
		private boolean mCacheToDb = true;				// if NOT mCacheToDb, it will not persistent
		private byte[] mData = null;
		ArrayList<IImageLoadCallback> mObserverSets = null;
		
		public ImageDataRecord(String url, long index) {
			mUrl = url;
			mIndex = index;
			mObserverSets = new ArrayList<IImageLoadCallback>();
		}
		
		public String getUrl() {
			return mUrl;
		}

		public int getState() {
			return mState;
		}
		
	    public long getIndex() {
	    	return mIndex;
	    }

		public void setCacheToDb(boolean cache) {
			mCacheToDb = cache;
		}
		
		/**
		 * Gives data only in SUCCESS or TOBE_DESTROY. Otherwise it registers caller and returns
		 * null. The caller is added on every call, so repeats are notified repeatedly, and
		 * detachCallback removes only one occurrence. A FAIL state starts a new load. Holds the
		 * record's lock, so an eviction on a pool thread never clears the data in between.
		 */
		public synchronized byte[] getData(IImageLoadCallback caller) {
			byte[] data = null;
			if (IMAGE_STATE_SUCCESS == mState || IMAGE_STATE_TOBE_DESTROY == mState) {
				mState = IMAGE_STATE_SUCCESS;
				updateAccess();
				data = mData;
			} else {
				// set latest index
				updateAccess();
				
	        	// load the image data
	        	mObserverSets.add(caller);
	        	
				if (IMAGE_STATE_LOADING == mState) {
					// do nothing, simply set the latest flag
				} else {
					if (isInDatebase()) {
			        	loadFromDB();
					} else {
						loadFromUrl();
					}
				}
			}
			
			return data;
		}
		
		public void detachCallback(IImageLoadCallback caller) {
			mObserverSets.remove(caller);
		}
		
		/**
		 * Called from a pool thread during eviction. Writes only when persistence is on and bytes
		 * exist. EMPTY forces a reload on the next getData. A record still loading is left to its
		 * load, which hands the bytes to its callers.
		 */
		public synchronized void destroyData() {
			if (IMAGE_STATE_LOADING == mState) {
				return;
			}
			if (mCacheToDb && mData != null) {
				saveToDatabase();
			}
			mState = IMAGE_STATE_EMPTY;
			mData = null;
		}
		
		private void updateAccess() {
			mIndex = mImageIndex++;
		}

		private void saveToDatabase() {
			HistoryLoader loader = LoaderFactory.loaderFactory().historyLoader();
			loader.addCacheImageData(mUrl, mData);
		}
		
		private boolean isInDatebase() {
			HistoryLoader loader = LoaderFactory.loaderFactory().historyLoader();

			return loader.cacheImageExist(mUrl);
		}
		
		/**
		 * A database miss falls back to the network, so callbacks are only notified once one of
		 * the two has finished.
		 */
		private void loadFromDB() {
			mState = IMAGE_STATE_LOADING;
			
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					synchronized (ImageDataRecord.this) {
						if (message.what == MESSAGE_SUCCESS) {
							mState = IMAGE_STATE_SUCCESS;
							notifyChanged();
						} else if (message.what == MESSAGE_FAIL) {
							// fall back to the network
							mState = IMAGE_STATE_FAIL;
							loadFromUrl();
						}
					}
				};
			};
			if (mDatabaseThreadPoolService == null) {
				mDatabaseThreadPoolService = Executors.newFixedThreadPool(DATABASE_THREAD_COUNT);
			}
			mDatabaseThreadPoolService.execute(new DatabaseReadTask(this, handler));
			
		}
		
		/**
		 * Notifies on failure too. mData is then null, so callbacks receive null bytes.
		 */
		private void loadFromUrl() {
			mState = IMAGE_STATE_LOADING;
			
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					synchronized (ImageDataRecord.this) {
						if (message.what == MESSAGE_SUCCESS) {
							mState = IMAGE_STATE_SUCCESS;
						} else if (message.what == MESSAGE_FAIL) {
							mState = IMAGE_STATE_FAIL;
						}
						notifyChanged();
					}
				};
			};
			if (mImageDownloadThreadPoolService == null) {
				mImageDownloadThreadPoolService = Executors.newFixedThreadPool(NETWORK_THREAD_COUNT);
			}
			mImageDownloadThreadPoolService.execute(new ImageDownLoadTask(this, handler));
		}
		
		private void notifyChanged() {
			Iterator<IImageLoadCallback> iterator = mObserverSets.iterator();
			IImageLoadCallback callback;
			while (iterator.hasNext()) {
				callback = iterator.next();
				callback.imageBytesLoaded(mUrl, mData);
			}
		}
	}

	private static class ImageDownLoadTask implements Runnable {
		private ImageDataRecord mRecord;
		private Handler mHandler;
		
		public ImageDownLoadTask(ImageDataRecord record, Handler handler) {
			mRecord = record;
			mHandler = handler;
		}
		
		public void run() {
			try {
				URL url = new URL(mRecord.getUrl());
				// Any exception, including a failed cast or a bad URL, ends in MESSAGE_FAIL with
				// mData null.
				InputStream inputStream = (InputStream)url.getContent();
				// Written on the pool thread. It is read by the handler thread only after the
				// message arrives.
				mRecord.mData = ApplicationUtil.getBytesFromInputStream(inputStream);
				mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
			} catch (Exception ex) {
				mRecord.mData = null;
				mHandler.sendEmptyMessage(MESSAGE_FAIL);
				ex.printStackTrace();
			}
		}
	}

	private static class DatabaseWriteTask implements Runnable {
		private boolean mRemoveDb;
		private int mRemoveCount;
		private ArrayList<ImageDataRecord> mRecords;
		private Handler mHandler;
		public DatabaseWriteTask(boolean removeDb, int removeDbCount, ArrayList<ImageDataRecord> removeRecords, Handler handler) {
			mRemoveDb = removeDb;
			mRemoveCount = removeDbCount;
			mRecords = removeRecords;
			mHandler = handler;
		}

		@Override
		public void run() {
			// first remove some from database
			if (mRemoveDb) {
				// Database trimming happens before the evicted records are written.
				LoaderFactory.loaderFactory().historyLoader().removeCacheImage(mRemoveCount);
			}
			
			// persistent to database
			if (mRecords != null) {
				Iterator<ImageDataRecord> removeIterator = mRecords.iterator();
				ImageDataRecord record;
				
				while (removeIterator.hasNext()) {
					record = removeIterator.next();
					record.destroyData();
				}
				
				mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
			}
		}
		
	}
	
	private static class DatabaseReadTask implements Runnable {
		private ImageDataRecord mRecord;
		private Handler mHandler;

		public DatabaseReadTask(ImageDataRecord record, Handler handler) {
			mRecord = record;
			mHandler = handler;
		}
		
		public void run() {
			HistoryLoader loader = LoaderFactory.loaderFactory().historyLoader();
			// A null result means not cached and is reported as MESSAGE_FAIL.
			mRecord.mData = loader.getImageData(mRecord.getUrl(), HistoryLoader.IMAGE_TYPE_CACHE);
			if (mRecord.mData != null) {
				mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(MESSAGE_FAIL);
			}
		}
	}

}
