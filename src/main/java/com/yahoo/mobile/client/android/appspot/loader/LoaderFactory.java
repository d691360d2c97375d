/*
 * Keeps one process-wide factory holding the application context and lazily creates a single
 * instance of each loader on its first request. Later calls return that same instance, so any
 * state a loader keeps is shared by every caller. loaderFactory(Context) has to run once before
 * the no-argument form, which other loaders such as ImageDataLoader use.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;

public class LoaderFactory {
	private Context mContext;

	private static LoaderFactory mLoaderFactory;
	
	// Loaders
	private ImageDataLoader mImageDataLoader;
	private SimpleProfileLoader mSimpleProfileLoader;
	private DetailProfileLoader mDetailProfileLoader;
	private ListingLoader mListingLoader;
	private AssistantLoader mAssistantLoader;
	private WheelTrendingLoader mWheelTrendingLoader;
	private HistoryLoader mHistoryLoader;
	private YahooReviewLoader mYahooReviewLoader;

	private LoaderFactory(Context context) {
		if (mContext != null) {
			mContext = null;
		}
		// The application context outlives any single activity, so the factory and its loaders do
		// not hold on to a screen's context.
		mContext = context.getApplicationContext();
	}
	
	// Used for the first call
	public static LoaderFactory loaderFactory(Context context) {
		// Once the factory exists, the context passed in later calls is ignored.
		if(mLoaderFactory == null) {
			mLoaderFactory = new LoaderFactory(context);
		}
		return mLoaderFactory;
	}

	// Used for later call
	public static LoaderFactory loaderFactory() {
		// Returns null until the context-taking form has run.
		return mLoaderFactory;
	}
	
	public HistoryLoader historyLoader() {
		if(mHistoryLoader == null) {
			mHistoryLoader = new HistoryLoader(mContext);
		}
		return mHistoryLoader;
	}
	
	public WheelTrendingLoader wheelTrendingLoader() {
		if (mWheelTrendingLoader == null) {
			mWheelTrendingLoader = new WheelTrendingLoader(mContext);
		}
		return mWheelTrendingLoader;
	}

	public AssistantLoader assistantLoader() {
		if(mAssistantLoader == null) {
			mAssistantLoader = new AssistantLoader(mContext);
		}
		return mAssistantLoader;
	}

	public ListingLoader listingLoader() {
		if (mListingLoader == null) {
			mListingLoader = new ListingLoader(mContext);
		}
		return mListingLoader;
	}
	
	public DetailProfileLoader detailProfileLoader() {
		if (mDetailProfileLoader == null) {
			mDetailProfileLoader = new DetailProfileLoader(mContext);
		}
		return mDetailProfileLoader;
	}
	
	public SimpleProfileLoader simpleProfileLoader() {
		if (mSimpleProfileLoader == null) {
			mSimpleProfileLoader = new SimpleProfileLoader(mContext);
		}
		return mSimpleProfileLoader;
	}
	
	public ImageDataLoader imageDataLoader() {
		if (mImageDataLoader == null) {
			mImageDataLoader = new ImageDataLoader(mContext);
		}
		return mImageDataLoader;
	}
	
	public YahooReviewLoader yahooReviewLoader() {
		if (mYahooReviewLoader == null) {
			mYahooReviewLoader = new YahooReviewLoader(mContext);
		}
		return mYahooReviewLoader;
	}
	
	public Context getLoaderContext() {
		return mContext;
	}
}
