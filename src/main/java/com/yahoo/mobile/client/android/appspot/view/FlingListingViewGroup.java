/*
 * Stacks one FlingListingView per listing group inside a frame. Index 0 shows every listing, and a
 * generic search with more than ten results in several categories adds one view per category,
 * largest first, whose headers sit below it. setListings, or setListResult followed by createFirst
 * and createOthers, stores the results and builds the views, and onSizeChanged then sizes them in
 * dip from the group height. The highlighted view shows its content while later views show
 * headers. Header taps and scroll gestures reported by each child's listener move the highlight
 * through translate animations whose margin changes are committed when each one ends, and item
 * clicks and show-more requests pass through to the group listener.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.model.Listing;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FlingListingViewGroup extends FrameLayout{

	/**
	 * The highlighted view plus at most two headers stacked under it; the height code reserves
	 * room for MAX_VISIBLE_VIEWS - 1 headers, and views from this index on start invisible.
	 */
	private static final int MAX_VISIBLE_VIEWS = 3;

	/**
	 * A generic search must return more than this many listings before setListings splits them
	 * into category views; at or below it one view holds everything.
	 */
	private static final int MIN_RESULT_FOR_CATEGORY = 10;

	/**
	 * Children in stacking order: index 0 is the all-listings view and index i shows the i-th key
	 * of mSortedList, so each listener's index addresses this list.
	 */
	private ArrayList<FlingListingView> mFlingListingViews;
	
	/**
	 * Index of the view whose content is shown; views before it sit at top margin 0 under it,
	 * views after it show headers below it.
	 */
	private int mFlingListingViewHighlight;
	
	private OnFlingListingViewGroupListener mFlingListingViewGroupListener;
	
	/**
	 * Group height in dip, set by onSizeChanged; it is 0 until the first size change, and views
	 * built then get WRAP_CONTENT heights.
	 */
	private int mGroupHeight;
	
	private ArrayList<Listing> mAllListings = new ArrayList<Listing>();
	
	/**
	 * Category name to its listings; left empty when setListings does not group.
	 */
	private HashMap<String,ArrayList<Listing>> mCategoriezdListings;
	
	private ArrayList<String> mSortedList;
	
	private String mQuery;
	
	private boolean mNeedShowMore = false;
	
	private boolean mGenericSearch = true;
	
	private int mShowMorePosition = 0;
	
	/**
	 * True only while createFirstListingView runs, so getListNeedShowMore and getLastPosition hand
	 * the show-more settings to the first view alone.
	 */
	private boolean mFirstListViewFlag = true;
	
	private Context mContext;

	public FlingListingViewGroup(Context context) {
		super(context);
		mContext = context;
		createView();
	}

	public FlingListingViewGroup(Context context,AttributeSet arrts) {
		super(context,arrts);
		mContext = context;
		createView();
	}
	
	public FlingListingViewGroup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		createView();
	}
	
	/**
	 * Pauses every child, whereas pauseViews pauses only the highlighted one.
	 */
	public void stopViews() {
		if (mFlingListingViews != null) {
			for (int i = 0; i < mFlingListingViews.size(); i++) {
				FlingListingView view = mFlingListingViews.get(i);
				view.pauseView();
			}
		}
		
	}
	
	public void restartViews() {
		if (mFlingListingViews != null) {
			for (int i = 0; i < mFlingListingViews.size(); i++) {
				FlingListingView view = mFlingListingViews.get(i);
				view.resumeView();
			}
		}		
	}
	
	public void pauseViews() {
		// The highlight is -1 until a first view is built, and stays behind when the views are
		// rebuilt from no listings.
		if (mFlingListingViews != null && mFlingListingViewHighlight >= 0
				&& mFlingListingViewHighlight < mFlingListingViews.size()) {
			FlingListingView flingListingView = mFlingListingViews.get(mFlingListingViewHighlight);
			flingListingView.pauseView();
		}
	}
	/**
	 * Resumes only the highlighted view, under the same range check as pauseViews.
	 */
	public void resumeViews() {
		if (mFlingListingViews != null && mFlingListingViewHighlight >= 0
				&& mFlingListingViewHighlight < mFlingListingViews.size()) {
			FlingListingView flingListingView = mFlingListingViews.get(mFlingListingViewHighlight);
			flingListingView.resumeView();
		}
	}
	
	/**
	 * Shared by every constructor: no height is known and nothing is highlighted until views are
	 * built.
	 */
	private void createView() {
		mGroupHeight = 0;
		mFlingListingViewHighlight = -1;
	}
	
	/**
	 * Create only the first listing view.
	 */
	public void createFirst() {
		// Call after setListResult, then createOthers to add the category views. Old children are
		// paused before removal so none keeps running after it leaves the layout.
		if (mFlingListingViews == null) {
			mFlingListingViews = new ArrayList<FlingListingView>();
		} else {
			for (int i = 0; i < mFlingListingViews.size(); i++) {
				//clean all views.
				FlingListingView view = mFlingListingViews.get(i);
				view.pauseView();
			}
			mFlingListingViews.clear();
			removeAllViews();
			System.gc();
		}
		// With no listings the list stays empty and the highlight keeps its previous value.
		if (mAllListings.size() > 0) {
			createFirstListingView();
			mFlingListingViewHighlight = 0;
		}
	}

	/**
	 * Create the other listing views 
	 */
	public void createOthers() {
		// Does nothing unless createFirst has created the list; category views are appended after
		// the first one.
		if(mFlingListingViews != null) {
			creatOtherListingView();
			
			
			if (mFlingListingViews.size() > 0) {
				FlingListingView firstFlingListingView = mFlingListingViews
						.get(0);
				firstFlingListingView.setContentVisible(true);
				/* Not the first Listing view invisible and no need measured */

				for (int i = 1; i < mFlingListingViews.size(); i++) {
					mFlingListingViews.get(i).setContentVisible(false);
				}
				for (int i = MAX_VISIBLE_VIEWS; i < mFlingListingViews.size(); i++) {
					mFlingListingViews.get(i).setVisibility(View.INVISIBLE);
				}
			}
			
		}
	}
	
	/**
	 * Create all listing views 
	 */
	public void createFlingListingViews() {
		// Rebuilds every view from the stored results, as createFirst and createOthers do
		// together.
		if (mFlingListingViews == null) {
			mFlingListingViews = new ArrayList<FlingListingView>();
		} else {
			for (int i = 0; i < mFlingListingViews.size(); i++) {
				//clean all views.
				FlingListingView view = mFlingListingViews.get(i);
				view.pauseView();
			}
			mFlingListingViews.clear();
			removeAllViews();
			System.gc();
		}
		if (mAllListings.size() > 0) {
			// create the first set of listings
			createFirstListingView();
			// creatOtherListingView also returns when getListViewCount is below 2, for example a
			// generic search of ten or fewer listings.
			if (mCategoriezdListings.size() > 1) {
				creatOtherListingView();
			}
			mFlingListingViewHighlight = 0;
		}
		// Only index 0 starts with content; the headers at index 1 and 2 stay visible under it,
		// and later views stay hidden until a highlight change reveals them.
		if (mFlingListingViews.size() > 0) {
			FlingListingView firstFlingListingView = mFlingListingViews.get(0);
			firstFlingListingView.setContentVisible(true);
			/* Not the first Listing view invisible and no need measured */

			for (int i = 1; i < mFlingListingViews.size(); i++) {
				mFlingListingViews.get(i).setContentVisible(false);
			}
			for (int i = MAX_VISIBLE_VIEWS; i < mFlingListingViews.size(); i++) {
				mFlingListingViews.get(i).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Create the first set of listings
	 * 
	 */
	private void createFirstListingView() {
		mFirstListViewFlag = true;
		// Zero only when there are no listings, in which case nothing is added.
		int listViewCount = getListViewCount();
		if (listViewCount == 0) {
			return;
		}
		int flingListingViewHeight = getListViewHeight(mGroupHeight, 0, listViewCount);
		
		FlingListingView flingListingView = new FlingListingView(mContext);
		
		FlingListingViewListener listener = new FlingListingViewListener(0);
		flingListingView.setOnFlingListViewListener(listener);
		flingListingView.setListings(
				getFirstListingHeader(),
				mAllListings,
				getListNeedShowMore(),
				getLastPosition());
		
		// A height of 0 means the group is not yet measured, so WRAP_CONTENT is used until
		// onSizeChanged lays the views out again.
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT,
				flingListingViewHeight > 0 ? MetrisUtil.dip2Pixel(mContext,
						flingListingViewHeight)
				: LayoutParams.WRAP_CONTENT,
				Gravity.TOP
		);
		layoutParams.setMargins(0, 0, 0, 0);
		addView(flingListingView, layoutParams);
		flingListingView.setArrowVisible(false);
		
		mFlingListingViews.add(flingListingView);
		// Cleared after the first view so later views get no show-more position.
		mFirstListViewFlag = false;
	}

	/**
	 * Create other category set of list result
	 * 
	 */
	private void creatOtherListingView() {
		if (getListViewCount() < 2) {
			return;
		}
		// Category views start at the first view's bottom edge, which is the height that view was
		// given.
		int fistBottomFlingListingViewTopMargin = 
			getListViewHeight(mGroupHeight, 0, getListViewCount());
		int i = 1;
		// The order of mSortedList fixes each view's index i, starting at 1, which its listener
		// later reports back.
		for (Iterator<String> iter = mSortedList.iterator();iter.hasNext();) {
			int flingListingViewHeight = getListViewHeight(
					mGroupHeight,
					i,
					getListViewCount());
			
			String s = iter.next();
			
			FlingListingView flingListingView = new FlingListingView(mContext);
			FlingListingViewListener listener = new FlingListingViewListener(i);
			flingListingView.setOnFlingListViewListener(listener);
			flingListingView.setListings(
					s,
					mCategoriezdListings.get(s),
					getListNeedShowMore(),
					getLastPosition());
			
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT,
					flingListingViewHeight > 0 ? MetrisUtil.dip2Pixel(mContext,
							flingListingViewHeight)
					: LayoutParams.WRAP_CONTENT,
					Gravity.TOP);
			// Views 1 to 3 step down one header height each from that edge: with the first view at
			// group height minus two headers, views 1 and 2 fill the reserved header room and view
			// 3 starts at the group bottom. Views past 3 all get the same 70 dip offset past the
			// edge.
			int topMarginDip = fistBottomFlingListingViewTopMargin;
			if(i > MAX_VISIBLE_VIEWS) {
				topMarginDip += 70;
			} else {
				topMarginDip += (i - 1) * FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT;
			}
			int topMargin = MetrisUtil.dip2Pixel(mContext,
						topMarginDip);
			layoutParams.setMargins(0,topMargin, 0, 0);
			
			i++;
			addView(flingListingView, layoutParams);
			flingListingView.setArrowUp(true);
			mFlingListingViews.add(flingListingView);
			mFirstListViewFlag = false;
		}
	}
	
	/**
	 * get need show more for list view
	 */
	private boolean getListNeedShowMore() {
		// Both helpers return the stored show-more values only while the first view is being
		// built, and false or 0 for every other view.
		return (mFirstListViewFlag ? mNeedShowMore : false);
	}
	
	/**
	 * get show more position for list view and another listing element in list
	 */
	private int getLastPosition() {
		return (mFirstListViewFlag ? mShowMorePosition : 0);
	}
	
	/**
	 * Get the first listing header
	 */
	private String getFirstListingHeader() {
		// A generic search with one category and more than ten listings uses that category's key,
		// the first map entry, as header; otherwise the localized all-category string precedes the
		// query. A non-generic search puts the query before the all-apps string.
		String result = null;
		if (mGenericSearch) {
			if (mCategoriezdListings.size() <= 1 && mAllListings.size() > 10) {
				Set<Map.Entry<String, ArrayList<Listing>>> entrySet = (mCategoriezdListings
						.entrySet());
				Iterator<Map.Entry<String, ArrayList<Listing>>> iter = entrySet
						.iterator();
				Map.Entry<String, ArrayList<Listing>> listingsMapEntry = iter
						.next();
				result = listingsMapEntry.getKey();
			} else {
				result = String.format("%s %s", mContext
						.getString(R.string.search_listing_activity_category_all),
						mQuery);
			}
		} else {
			result = String.format("%s %s", mQuery, mContext
					.getString(R.string.search_listing_activity_apps_all));
		}
		return result;
	}
	
	/**
	 * Number of views to build: a generic search of 25 listings in 4 categories gives 5, one per
	 * category plus the all-listings view, while 8 listings or a single category gives 1, as does
	 * any non-generic search with results.
	 */
	private int getListViewCount() {
		if (mAllListings == null || mAllListings.size() == 0) {
			return 0;
		}
		if (mGenericSearch) {
			return (mCategoriezdListings.size() == 1 || mAllListings.size() <= MIN_RESULT_FOR_CATEGORY ? 1
					: mCategoriezdListings.size() + 1);// one for the default
			// all
		}
		return 1;
	}
	
	/**
	 * Subtracts one header height for each view stacked below viewIndex, at most two. With
	 * listCount 5 and group 400, indexes 0 to 2 get 400 - 2H, index 3 gets 400 - H and index 4
	 * gets 400, H being FLINGLISTINGVIEW_HEADER_HEIGHT. A non-positive group height gives 0.
	 */
	private int getListViewHeight(int groupHeight,int viewIndex,int listCount) {
		int result = groupHeight;
		if (result <= 0) {
			result = 0;
		} else if (viewIndex + MAX_VISIBLE_VIEWS <= listCount) {
			result -= FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT*(MAX_VISIBLE_VIEWS-1);
		} else {
			result -= FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT*(listCount-viewIndex-1);
		}
		return result;
	}

	/**
	 * Update views sizes and layout.
	 */
	private void updateFlingListingViewsLayout() {
		// Recomputes every child's height and margin from mGroupHeight after a size change,
		// without animation, keeping the current highlight.
		if (mFlingListingViews != null && mFlingListingViews.size() > 0) {
			int firstflingListingViewHeight = mGroupHeight;
			int bottomVisibileFlingListingViews = mFlingListingViews.size()
					- 1 - mFlingListingViewHighlight;

			if (bottomVisibileFlingListingViews > 2) {
				bottomVisibileFlingListingViews = 2;
			}
			int fistBottomFlingListingViewTopMargin = firstflingListingViewHeight
					- bottomVisibileFlingListingViews * FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT;

			// Loop through all views to update them.
			// first list view.
			int i = 0;
			for (; i <= mFlingListingViewHighlight; i++) {
				FlingListingView flingListingView = mFlingListingViews.get(i);
				int flingListingViewHeight = getListViewHeight(
						mGroupHeight,
						i,
						mFlingListingViews.size());
				
				LayoutParams layoutParams = (LayoutParams) flingListingView
						.getLayoutParams();
				layoutParams.height = MetrisUtil.dip2Pixel(mContext,
						flingListingViewHeight);
				layoutParams.topMargin = 0;//Restore initial state.
				updateViewLayout(flingListingView, layoutParams);
			}

			for (i = mFlingListingViewHighlight + 1; i < mFlingListingViews
					.size(); i++) {
				int flingListingViewHeight = getListViewHeight(
						mGroupHeight,
						i,
						mFlingListingViews.size());
				FlingListingView flingListingView = mFlingListingViews.get(i);

				LayoutParams layoutParams = (LayoutParams) flingListingView
						.getLayoutParams();

				layoutParams.height = MetrisUtil.dip2Pixel(mContext,
						flingListingViewHeight);
				// Headers stack upward from the group bottom with at most two showing: five views,
				// highlight 1 and group 400 put views 2, 3 and 4 at 400 - 2H, 400 - H and 400.
				int count = i - mFlingListingViewHighlight - 1;
				if (count > 2) {
					count = 2;
				}
				layoutParams.topMargin = MetrisUtil.dip2Pixel(mContext,
						fistBottomFlingListingViewTopMargin + count * FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT);

				updateViewLayout(flingListingView, layoutParams);
			}
		}
	}
	
	/**
	 * This one is used for light up the listing view by tapping.
	 */
	private void highlightFlingListingView(boolean initialize,int newHighlight,boolean byTap) {
		// Ignores the request with no listings, when the index is already highlighted, when it
		// falls outside the views (so index - 1 from view 0 or index + 1 from the last view does
		// nothing) or when byTap is false. Every caller here passes false and true; initialize
		// only picks 400 ms over 500 ms.
		if(mAllListings.size() == 0) return;
		
		if(newHighlight == mFlingListingViewHighlight) return;

		if(newHighlight < 0 || newHighlight >= mFlingListingViews.size()) return;
		
		if (byTap == false) return;
		
		// Moving back to an earlier view: it and the views between it and the old highlight are
		// shown again with only the new highlight's content visible, and the views after it slide
		// down to the bottom headers.
		if (mFlingListingViewHighlight > newHighlight) {//Scroll Down

			mFlingListingViews.get(newHighlight).setVisibility(View.VISIBLE);
			for (int i = newHighlight + 1; i < mFlingListingViewHighlight; i++) {
				FlingListingView view = mFlingListingViews.get(i);
				view.setVisibility(View.VISIBLE);
				view.setContentVisible(false);
			}
			mFlingListingViews.get(newHighlight).setContentVisible(true);

			int lasthighlight = mFlingListingViewHighlight;

			mFlingListingViewHighlight = newHighlight;// update current
			// highlight.

			int bottomVisibileFlingListingViews = mFlingListingViews.size()
					- newHighlight - 1;

			if (bottomVisibileFlingListingViews > 2) {
				bottomVisibileFlingListingViews = 2;
			}
			// Target margin in pixels for the first view after the new highlight, growing one
			// header height per view: five views, new highlight 0 and group 400 give 400 - 2H, 400
			// - H, 400 and 400 + H, and the end listener hides the last two.
			int topBottomFlingListingViewTopMargin = MetrisUtil.dip2Pixel(
					mContext, mGroupHeight - bottomVisibileFlingListingViews
							* FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT);

			FlingViewAnimationListener animationListener;
			// Views more than three past the old highlight are left where they are.
			for (int i = newHighlight + 1; i < mFlingListingViews.size()
					&& i <= lasthighlight + MAX_VISIBLE_VIEWS; i++) {
				FlingListingView flingListingView = mFlingListingViews.get(i);
				flingListingView.setArrowUp(true);
				LayoutParams layoutParams = (LayoutParams) flingListingView
						.getLayoutParams();

				// The animation only draws the shift because fill-after is off; its listener adds
				// flingDistance to the real top margin when it ends.
				int flingDistance = topBottomFlingListingViewTopMargin
						- layoutParams.topMargin;
				topBottomFlingListingViewTopMargin += MetrisUtil.dip2Pixel(
						mContext, FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT);

				TranslateAnimation translateAnimation = new TranslateAnimation(
						0, 0, 0, flingDistance);
				translateAnimation.setDuration(initialize ? 400 : 500);
				translateAnimation.setFillAfter(false);
				translateAnimation.setInterpolator(new LinearInterpolator());
				animationListener = new FlingViewAnimationListener(i,
						lasthighlight, flingDistance);
				translateAnimation.setAnimationListener(animationListener);
				flingListingView.startAnimation(translateAnimation);
			}
		} else if (mFlingListingViewHighlight < newHighlight) {

			mFlingListingViews.get(newHighlight).setContentVisible(true);
			for (int i = newHighlight + 1; i < newHighlight
					+ MAX_VISIBLE_VIEWS && i < mFlingListingViews.size(); i++) {
				FlingListingView view = mFlingListingViews.get(i);
				view.setVisibility(View.VISIBLE);
				view.setContentVisible(false);
			}

			int lasthighlight = mFlingListingViewHighlight;

			mFlingListingViewHighlight = newHighlight;// update current
			// highlight.
			mFlingListingViews.get(newHighlight).setContentVisible(true);
			FlingViewAnimationListener animationListener;
			for (int i = lasthighlight + 1; i <= newHighlight; i++) {
				FlingListingView flingListingView = mFlingListingViews.get(i);
				flingListingView.setArrowUp(false);
				LayoutParams layoutParams = (LayoutParams) flingListingView
						.getLayoutParams();

				// The target margin is 0, so the view moves up by its whole current margin.
				int flingDistance = layoutParams.topMargin;
				TranslateAnimation translateAnimation = new TranslateAnimation(
						0, 0, 0, -flingDistance);
				translateAnimation.setDuration(initialize ? 400 : 500);
				translateAnimation.setFillAfter(false);

				animationListener = new FlingViewAnimationListener(i,
						lasthighlight, -flingDistance);

				translateAnimation.setAnimationListener(animationListener);
				translateAnimation.setInterpolator(new LinearInterpolator());

				flingListingView.startAnimation(translateAnimation);
			}

			// update others
			if (newHighlight < mFlingListingViews.size() - 1) {
				// Following headers move to the new highlight's bottom edge, the height
				// getListViewHeight gives it, then one header height apart; dest stays in dip and
				// is converted for each view.
				int dest = getListViewHeight(mGroupHeight, newHighlight, getListViewCount());
				
				for (int i = newHighlight + 1; i < mFlingListingViews
						.size()
						&& i < newHighlight + MAX_VISIBLE_VIEWS; i++) {
					FlingListingView flingListingView = mFlingListingViews
							.get(i);
					LayoutParams layoutParams = (LayoutParams) flingListingView
							.getLayoutParams();

					int current = layoutParams.topMargin;
					int flingDistance = current
							- MetrisUtil.dip2Pixel(mContext, dest);
					TranslateAnimation translateAnimation = new TranslateAnimation(
							0, 0, 0, -flingDistance);
					translateAnimation.setDuration(initialize ? 400 : 500);
					translateAnimation.setFillAfter(false);
					animationListener = new FlingViewAnimationListener(i,
							lasthighlight, -flingDistance);
					dest += FlingListingView.FLINGLISTINGVIEW_HEADER_HEIGHT;

					translateAnimation.setAnimationListener(animationListener);
					translateAnimation
							.setInterpolator(new LinearInterpolator());

					flingListingView.startAnimation(translateAnimation);
				}
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Layout arithmetic here works in dip and converts to pixels per use, so the new height is
		// stored in dip and existing children are laid out again.
		mGroupHeight = MetrisUtil.pixel2Dip(mContext, h);
		if (!(mFlingListingViews == null || mFlingListingViews.size() <= 0)) {
			updateFlingListingViewsLayout();
		}
	}
	
	public void setFlingListingViewGroupListener(OnFlingListingViewGroupListener listener) {
		this.mFlingListingViewGroupListener = listener;
	}
	
	public ArrayList<Listing> getListings() {
		return mAllListings;
	}
	
	public String getQuery() {
		return mQuery;
	}
	
	public void setEnabled(boolean enabled) {
		super.setClickable(false);
	}
	public interface OnFlingListingViewGroupListener {
		public void onListingViewItemClick(View view,Listing listing);
		public void onShowMore(int fromPos);
	}
	
	/**
	 * Stores results without building views; a null category map or order is derived through
	 * ApplicationUtil. Follow with createFirst and createOthers, or createFlingListingViews.
	 */
	public void setListResult(String query,
			HashMap<String, ArrayList<Listing>> categoriesResult,
			ArrayList<Listing> listings,
			boolean genericSearch,
			boolean needShowMore,
			int startPos,
			ArrayList<String> sortedList) {
		mQuery = query;
		mAllListings = listings;
		mGenericSearch = genericSearch;
		if(categoriesResult != null) {
			mCategoriezdListings = categoriesResult;
		} else {
			mCategoriezdListings = ApplicationUtil.getCategoriesFromListings(mAllListings);
		}
		if (sortedList != null) {
			mSortedList = sortedList;
		} else {
			mSortedList = ApplicationUtil.getSortedListByCategorySize(mCategoriezdListings);
		}
		mNeedShowMore = needShowMore;
		mShowMorePosition = startPos;
	}
	
	/**
	 * Set Listing result after update. Create views of first listing and other's
	 * 
	 * @param listings
	 * @param genericSearch
	 * @param needShowMore
	 * @param startPos
	 */
	public void setListings(
			String query,
			ArrayList<Listing> listings,
			boolean genericSearch,
			boolean needShowMore,
			int startPos) {
		
		mQuery = query;
		mAllListings = listings;
		mGenericSearch = genericSearch;
		// The map object is reused across calls, so a map previously handed in through
		// setListResult is emptied here.
		if (mCategoriezdListings == null) {
			mCategoriezdListings = new HashMap<String,ArrayList<Listing>>();
		} else {
			mCategoriezdListings.clear();
		}
		if (mAllListings != null) {
			
			// Grouping follows the same threshold as getListViewCount; otherwise the map and the
			// sorted order stay empty and only the all-listings view is built.
			if (genericSearch && mAllListings.size() > MIN_RESULT_FOR_CATEGORY) {
				for (Iterator<Listing> iterator = mAllListings.iterator();iterator.hasNext();) {
					Listing listing = iterator.next();
					String category = listing.getCategory();
					ArrayList<Listing> listingsObject;
					if (mCategoriezdListings.containsKey(category)) {
						listingsObject = mCategoriezdListings.get(category);
						listingsObject.add(listing);
						mCategoriezdListings.put(category, listingsObject);
					} else {
						listingsObject = new ArrayList<Listing>();
						listingsObject.add(listing);
						mCategoriezdListings.put(category, listingsObject);
					}
				}
			}
			mSortedList = getSortedListByCategorySize(mCategoriezdListings);
		}
		mNeedShowMore = needShowMore;
		mShowMorePosition = startPos;
		
		createFlingListingViews();
	}
	
	/**
	 * Orders category keys by listing count, largest first: {Games: 5, Tools: 8} gives [Tools,
	 * Games]. The sort is stable, so ties keep the map's key order.
	 */
	private ArrayList<String> getSortedListByCategorySize(final HashMap<String,ArrayList<Listing>> map) 
	{
		ArrayList<String> sortedlist = new ArrayList<String>(map.size()+1);
		Set<String> set = map.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String s = iterator.next();
			sortedlist.add(s);
		}

		Comparator<String> comperator = new Comparator<String>() {
			public int compare(  String object1,    String object2) 
			{
				int size1 = map.get(object1).size();
				int size2 = map.get(object2).size();
				return size2 - size1;
			}
		};

		Collections.sort(sortedlist, comperator);
		return sortedlist;
	}
	
	/**
	 * Maps a child's gestures to its index: tapping or dragging the header of a view below the
	 * highlight raises it, a header at or above the highlight falls back to the view before it,
	 * and scrolling past a list's end moves one step either way.
	 */
	private class FlingListingViewListener implements FlingListingView.OnFlingListingViewListener{
		
		private int mFlingListingViewIndex;
		
		FlingListingViewListener(int index) {
			mFlingListingViewIndex = index;
		}
		@Override
		public void onListingViewHeaderClick(View view) {
			if (mFlingListingViewIndex > mFlingListingViewHighlight) {
				highlightFlingListingView(false,mFlingListingViewIndex, true);
			} else {
				highlightFlingListingView(false,mFlingListingViewIndex - 1, true);
			}
		}
		@Override
		public void onListingViewItemClick(View view, int position, Listing listing) {
			if (mFlingListingViewGroupListener != null) {
				mFlingListingViewGroupListener.onListingViewItemClick(view, listing);
			}
		}
		@Override
		public void onListingViewHeaderScrollUp(View view) {
			if (mFlingListingViewIndex > mFlingListingViewHighlight) {
				highlightFlingListingView(false,mFlingListingViewIndex, true);
			}
		}
		@Override
		public void onListingViewHeaderScrollDown(View view) {
			if (mFlingListingViewIndex <= mFlingListingViewHighlight) {
				highlightFlingListingView(false,mFlingListingViewIndex - 1, true);
			}
		}
		@Override
		public void onListingViewShowMore(int firstVisiblePos) {
			if (mFlingListingViewGroupListener != null) {
				mFlingListingViewGroupListener.onShowMore(firstVisiblePos);
			}
		}
		@Override
		public void onListingViewScrollOverUp() {
			highlightFlingListingView(false, mFlingListingViewIndex - 1, true);
		}
		@Override
		public void onListingViewScrollOverDown() {
			highlightFlingListingView(false, mFlingListingViewIndex + 1, true);
		}
	}
	
	/**
	 * Carries the margin change its animation drew so it can be made real on end, with the
	 * highlight before the move so the view ending the move can finish hiding views.
	 */
	private class FlingViewAnimationListener implements Animation.AnimationListener {
		private int mFlingListingViewIndex;
		private int mHeightChange;
		private int mLastHighLight;
		private boolean mEnded;
		
		FlingViewAnimationListener(
				int index,
				int lastHighLight,
				int heightChange) {
			mFlingListingViewIndex = index;
			mHeightChange = heightChange;
			mLastHighLight = lastHighLight;
			mEnded = false;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// mEnded applies the margin change at most once per listener, and the size check skips
			// views dropped by a rebuild.
			if (!mEnded
					&& mFlingListingViews != null
					&& mFlingListingViewIndex < mFlingListingViews.size()) {
				mEnded = true;
				FlingListingView flingListingView = mFlingListingViews
						.get(mFlingListingViewIndex);
				LayoutParams layoutParams = (LayoutParams) flingListingView.getLayoutParams();
				layoutParams.setMargins(0,
						layoutParams.topMargin + mHeightChange, 0, 0);
				updateViewLayout(flingListingView, layoutParams);
				// The margin is committed before the animation is cleared, so the view stays where
				// the translation left it.
				flingListingView.clearAnimation();
				flingListingView.setAnimationEnd();

				// Cleanup runs once, for the farther of the new and the previous highlight: moving
				// forward that is the new highlight, moving back the previous one, the views
				// after the new highlight being the ones that move. The previous highlight loses
				// its content. Then either the views the new highlight now covers are hidden, or
				// the views pushed three or more below it are.
				if (mFlingListingViewIndex == Math.max(mFlingListingViewHighlight, mLastHighLight)) {
					mFlingListingViews.get(mLastHighLight).setContentVisible(
							false);
					if (mLastHighLight < mFlingListingViewHighlight) {
						for (int i = mLastHighLight; i < mFlingListingViewIndex; i++) {
							mFlingListingViews.get(i).setVisibility(
									View.INVISIBLE);
						}
					} else {
						for (int i = mFlingListingViewHighlight
								+ MAX_VISIBLE_VIEWS; i < mLastHighLight
								+ MAX_VISIBLE_VIEWS
								&& i < mFlingListingViews.size(); i++) {
							mFlingListingViews.get(i).setVisibility(
									View.INVISIBLE);
						}
					}
				}
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			;
		}
	}

}
