/*
 * Shows search results for either a keyword query or a category, loaded one page at a time through
 * a ListingLoader. The loader's callback posts messages to mListingHandler. The handler appends
 * each page to mAllListings, splits the total into free and paid lists and gives it to the fling
 * view group. A second, queued message then hides the progress overlay and builds the remaining
 * views. The segmented control switches the view group between the all, free and paid lists, and
 * asking for more results shows the overlay and queries the loader again.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.ListingLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.Listing;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.view.FlingListingViewGroup;
import com.yahoo.mobile.client.android.appspot.view.SegmentedView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search Result List Activity.
 * 
 */
public class SearchListingActivity extends BaseActivity {

	// Segmented view.
	private SegmentedView mSegmentedView;

	// Fling Listing View Group
	private FlingListingViewGroup mFlingListingViewGroup;

	// search progress bar.
	private RelativeLayout mSearchProgressBarLayout;
	private ProgressBar mSearchProgressBar;

	// Bottom Cancel Search Button.
	private ImageButton mHomeButton;

	// Query String.
	private String mQuery;

	// App Loader.
	private ListingLoader mListingLoader;
	/**
	 * True when the intent carries a query string and false when it carries a category; it is
	 * passed to the view group on every list change.
	 */
	private boolean mIsGenericSearch;

	// List position control.
	private int mFirstVisiblePos = 0;

	// Listings.
	private ArrayList<Listing> mAllListings = new ArrayList<Listing>();
	/**
	 * Both lists are rebuilt from scratch by setFreeOrPaid each time a page arrives, so they hold
	 * the split of mAllListings as of the last handled page.
	 */
	private ArrayList<Listing> mFreeListings = new ArrayList<Listing>();
	private ArrayList<Listing> mPaidListings = new ArrayList<Listing>();

	/**
	 * LISTINGS_SHOW carries a ListResult in Message.obj; PROGRESS_HIDE and LOAD_FAILED carry no
	 * payload.
	 */
	private static final int SEARCH_LISTING_VIEW_MESSAGE_LISTINGS_SHOW = 0;
	private static final int SEARCH_LISTING_VIEW_MESSAGE_PROGRESS_HIDE = 1;
	private static final int SEARCH_LISTING_VIEW_MESSAGE_LOAD_FAILED = 2;

	/**
	 * Listing Loader Handler.
	 */
	private Handler mListingHandler = new Handler() {
		// The handler is created with the activity, so its messages run on that thread and may
		// touch views.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == SEARCH_LISTING_VIEW_MESSAGE_LISTINGS_SHOW) {
				ListResult lr = (ListResult) msg.obj;
				// The null branch adopts the page's own list; otherwise pages are appended, e.g. a
				// first page of 20 and a second of 20 leave 40 entries.
				if (mAllListings == null) {
					mAllListings = lr.mListings;
				} else {
					for (Listing listing : lr.mListings) {
						mAllListings.add(listing);
					}
				}

				// Categories and sorted list are null when the message comes from onSucess.
				setFreeOrPaid(mAllListings);
				// The more-available flag is the negation of noMoreList, and mFirstVisiblePos
				// restores the position recorded by onShowMore before the load.
				mFlingListingViewGroup.setListResult(mQuery, lr.mCategories,
						mAllListings, mIsGenericSearch,
						!mListingLoader.noMoreList(), mFirstVisiblePos,
						lr.mSortedList);
				mFlingListingViewGroup.createFirst();
				// A zero delay still queues the hide step behind the current message, so hiding
				// the overlay and createOthers run on a later pass of the message loop, after
				// createFirst.
				mListingHandler
						.sendEmptyMessageDelayed(
								SEARCH_LISTING_VIEW_MESSAGE_PROGRESS_HIDE, 0);

			} else if (msg.what == SEARCH_LISTING_VIEW_MESSAGE_PROGRESS_HIDE) {
				hideProgressView();
				mFlingListingViewGroup.createOthers();

			} else if (msg.what == SEARCH_LISTING_VIEW_MESSAGE_LOAD_FAILED) {
				hideProgressView();
			}
		}
	};

	/**
	 * Listing Loader Call Back.
	 */
	ILoaderCallBack mListingLoaderCallback = new ILoaderCallBack() {
		@SuppressWarnings("unchecked")
		public void onSucess() {
			// The loader's result is cast to a listing list and wrapped with null categories and
			// sorted list.
			ArrayList<Listing> listings = (ArrayList<Listing>) mListingLoader
					.getResult();

			Message message = Message.obtain();
			message.what = SEARCH_LISTING_VIEW_MESSAGE_LISTINGS_SHOW;
			ListResult lr = new ListResult(listings, null, null);
			message.obj = lr;
			mListingHandler.sendMessage(message);
		}

		public void onCancel() {
		}

		public void onFail() {
			mListingHandler
					.sendEmptyMessage(SEARCH_LISTING_VIEW_MESSAGE_LOAD_FAILED);
		}
	};

	/**
	 * Return class.
	 *
	 */
	public class ListResult {
		public ArrayList<Listing> mListings;
		public ArrayList<String> mSortedList;
		public HashMap<String, ArrayList<Listing>> mCategories;

		public ListResult(ArrayList<Listing> listings,
				ArrayList<String> sortedList,
				HashMap<String, ArrayList<Listing>> categories) {
			mListings = listings;
			mSortedList = sortedList;
			mCategories = categories;
		}

		public void setCategories(HashMap<String, ArrayList<Listing>> categories) {
			mCategories = categories;
		}

		public void setSortList(ArrayList<String> sortedList) {
			mSortedList = sortedList;
		}

		public void setListings(ArrayList<Listing> listings) {
			mListings = listings;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchlistingactivity);

		// Segmented view: left = all, middle = free, right = paid.
		mSegmentedView = (SegmentedView) findViewById(R.id.search_listing_segmentedview);
		mSegmentedView.setSegmentedItemText(SegmentedView.SEGMENTED_VIEW_ITEM_LEFT,
				getString(R.string.search_listing_activity_all));
		mSegmentedView.setSegmentedItemText(SegmentedView.SEGMENTED_VIEW_ITEM_MIDDLE,
				getString(R.string.search_listing_activity_free));
		mSegmentedView.setSegmentedItemText(SegmentedView.SEGMENTED_VIEW_ITEM_RIGHT,
				getString(R.string.search_listing_activity_paid));
		// The all segment starts selected, matching the list the handler first hands to the view
		// group.
		mSegmentedView.setSelectedSegmentedItem(SegmentedView.SEGMENTED_VIEW_ITEM_LEFT);
		mSegmentedView
				.setOnSegmentedViewListener(new SegmentedView.OnSegmentedViewListener() {
					@Override
					public void onSegmentedItemSelect(View view, int item) {
						// Only the all segment passes the loader's more-available flag; free and
						// paid pass false, so more results can only be requested from the all
						// list. Every switch resets the position to 0.
						switch (item) {
						case SegmentedView.SEGMENTED_VIEW_ITEM_LEFT:
							mFlingListingViewGroup.setListings(mQuery,
									mAllListings, mIsGenericSearch,
									!mListingLoader.noMoreList(), 0);
							break;
						case SegmentedView.SEGMENTED_VIEW_ITEM_MIDDLE:
							mFlingListingViewGroup.setListings(mQuery,
									mFreeListings, mIsGenericSearch, false, 0);
							break;
						case SegmentedView.SEGMENTED_VIEW_ITEM_RIGHT:
							mFlingListingViewGroup.setListings(mQuery,
									mPaidListings, mIsGenericSearch, false, 0);
							break;
						}
					}
				});

		// app list view group view.
		mFlingListingViewGroup = (FlingListingViewGroup) findViewById(R.id.search_listing_fling_group);
		mFlingListingViewGroup
				.setFlingListingViewGroupListener(new FlingListingViewGroup.OnFlingListingViewGroupListener() {
					@Override
					public void onListingViewItemClick(View view, Listing listing) {
						// A count of zero or less opens the profile screen directly; otherwise the
						// variations screen opens with the listing's category.
						if (listing.getVariationCount() <= 0) {
							showProfileActivity(listing.getAppId(),
									listing.getGroupId());
						} else {
							showVariationActivity(listing.getAppId(),
									listing.getGroupId(), listing.getCategory());
						}
					}

					@Override
					public void onShowMore(int firstVisiblePos) {
						// The position is stored so the next LISTINGS_SHOW message can restore it
						// after the new page is appended.
						showProgressView();
						mListingLoader.queryForMore();
						mFirstVisiblePos = firstVisiblePos;
					}
				});

		// Search Progress View.
		mSearchProgressBarLayout = (RelativeLayout) findViewById(R.id.search_progress_bar_layout);
		mSearchProgressBar = (ProgressBar) findViewById(R.id.search_progress_bar);

		// Home button.
		mHomeButton = (ImageButton) findViewById(R.id.search_listing_cancel_buttom);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = new Intent(SearchListingActivity.this,
						MainActivity.class);
				intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL,
						IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_HOME);
				startActivity(intent);
			}
		});

		// Initialize data and analytics.
		Intent intent = getIntent();
		mQuery = intent
				.getStringExtra(IntentExtraKeys.SEARCH_LISTING_ACTIVITY_QUERY_STRING);
		// The presence of the query extra decides the search kind; without it the category extra
		// is read into mQuery instead.
		if (mQuery != null) {
			// Generic Search.
			mIsGenericSearch = true;
		} else {
			// Category Search.
			mIsGenericSearch = false;
			mQuery = intent
					.getStringExtra(IntentExtraKeys.SEARCH_LISTING_ACTIVITY_CATEGORY_STRING);
		}

		// Disable Segmented View at the beginning.
		mSegmentedView.setEnabled(false);

		// start listing loader.
		mListingLoader = LoaderFactory.loaderFactory().listingLoader();
		// The callback is set before the query starts, so the loader's result reaches
		// mListingHandler.
		mListingLoader.setCallback(mListingLoaderCallback);
		if (mIsGenericSearch) {
			ApplicationUtil.trackKeywordSearchEvent(mQuery);
			mListingLoader.newQuery(mQuery);
		} else {
			// Both branches report mQuery as a keyword search event.
			ApplicationUtil.trackKeywordSearchEvent(mQuery);
			mListingLoader.newCategory(mQuery);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the view group's views when the activity is hidden; onRestart restarts them.
		mFlingListingViewGroup.stopViews();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mFlingListingViewGroup.restartViews();
	}

	/**
	 * Show Search Progress View.
	 */
	private void showProgressView() {
		// Acts only when the overlay is invisible, so repeated calls do not restart the fade. Both
		// controls are disabled while loading.
		if (mSearchProgressBarLayout.getVisibility() == View.INVISIBLE) {
			mSearchProgressBar.setVisibility(View.VISIBLE);
			mSearchProgressBarLayout.setVisibility(View.VISIBLE);
			mSegmentedView.setEnabled(false);
			mFlingListingViewGroup.setEnabled(false);
			mSearchProgressBar.bringToFront();
			mSearchProgressBarLayout.bringToFront();

			// Animation listener.
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			animation.setAnimationListener(new ProgressViewAnimationListener(
					true));
			mSearchProgressBarLayout.startAnimation(animation);
		}
	}

	/**
	 * Hide Search Progress View.
	 */
	private void hideProgressView() {
		// Acts only when the overlay is visible. The 50 ms fade-out's listener sets the overlay
		// invisible when it ends.
		if (mSearchProgressBarLayout.getVisibility() == View.VISIBLE) {
			// make progress layout invisible.
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animation.setDuration(50);
			animation.setAnimationListener(new ProgressViewAnimationListener(
					false));
			mSearchProgressBarLayout.startAnimation(animation);

			// check search listings.
			if (mAllListings != null && mAllListings.size() > 0) {
				// enable segmented view and fling view group.
				mSegmentedView.setEnabled(true);
				mFlingListingViewGroup.setEnabled(true);
			} else {
				// empty search result.
				mSegmentedView.setEnabled(false);
				// With no listings, the toast tells a missing network apart from an empty result.
				if (!mListingLoader.isNetworkAvailable()) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.network_check),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.empty_result), Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Set Free or Paid List.
	 * 
	 * @param allList
	 *            App list.
	 */
	private void setFreeOrPaid(ArrayList<Listing> allList) {
		// New lists are made on each call, so earlier free and paid lists are replaced, not
		// extended.
		mFreeListings = new ArrayList<Listing>();
		mPaidListings = new ArrayList<Listing>();

		// A null argument resets mAllListings to an empty list. The loop then reads mAllListings,
		// not the argument; the handler passes mAllListings itself.
		if (allList == null) {
			mAllListings = new ArrayList<Listing>();
		}

		for (Listing listing : mAllListings) {
			// An empty price string counts as free and any other price counts as paid.
			if (listing.getPrice().equals("")) {
				mFreeListings.add(listing);
			} else {
				mPaidListings.add(listing);
			}
		}
	}

	/**
	 * Start profile activity.
	 * 
	 * @param appId
	 *            App ID.
	 * @param groupId
	 *            App Group ID.
	 */
	private void showProfileActivity(String appId, String groupId) {
		// "srp" is passed as the source of the profile visit.
		ApplicationUtil.trackEnterProfileEvent("srp", appId, groupId);

		// start profile activity.
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_APPID_STRING, appId);
		intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_GROUPID_STRING, groupId);
		startActivity(intent);
	}

	/**
	 * Start variation activity.
	 * 
	 * @param appId
	 *            App ID.
	 * @param groupId
	 *            App Group ID.
	 */
	private void showVariationActivity(String appId, String groupId,
			String category) {
		ApplicationUtil.trackEnterVariationsEvent(appId, groupId);

		// start variation activity.
		Intent intent = new Intent(this, MoreActivity.class);
		intent.putExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_APP_ID, appId);
		intent.putExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_APP_GROUP, groupId);
		intent.putExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_PRIME_CATEGORY, category);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key opens the main activity in search mode and consumes the event; other keys
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			final Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL,
					IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
			startActivity(intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Progress view animation listener.
	 * 
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {
		/**
		 * True for the fade-in listener, which does nothing at the end; false for the fade-out
		 * listener, which hides the overlay when the animation ends.
		 */
		boolean mIsShow;

		ProgressViewAnimationListener(boolean show) {
			mIsShow = show;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mSearchProgressBar.setVisibility(View.INVISIBLE);
				mSearchProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
