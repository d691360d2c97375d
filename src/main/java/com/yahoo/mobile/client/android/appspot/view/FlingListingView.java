/*
 * Shows a header (text plus arrow image) above a ListView of listings, and reports header drags,
 * edge flings, row taps and "show more" taps to one OnFlingListingViewListener. The adapter
 * rebinds each row through FlingListViewItem.setListing, which asks the shared ImageDataLoader for
 * the icon bytes. If the bytes are not ready, the row's position is parked under the icon URL, and
 * mImageLoadCallback later refreshes the list when a parked position is on screen and no touch
 * scroll is under way. Every bitmap shown in an icon is tracked per ImageView so that pauseView
 * can blank and recycle them all, and resumeView rebinds the rows to reload them.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.Listing;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FlingListingView extends LinearLayout {

	/**
	 * Callbacks fired from this view's touch and click handlers. The header scroll methods receive
	 * the header TextView, and onListingViewShowMore receives the list's first visible position.
	 */
	public interface OnFlingListingViewListener {
		void onListingViewHeaderClick(View v);
		void onListingViewHeaderScrollUp(View v);
		void onListingViewHeaderScrollDown(View v);
		void onListingViewScrollOverUp();
		void onListingViewScrollOverDown();
		void onListingViewItemClick(View view, int position, Listing listing);
		void onListingViewShowMore(int position);
	}
	
	public static final int FLINGLISTINGVIEW_HEADER_HEIGHT = 35; 
	/**
	 * Converted to pixels in createView and used as the target height when icon bytes are scaled.
	 */
	private static final int FLINGLISTINGVIEW_IMAGE_ITEM_HEIGHT_DIP = 60;
	
	private ListView mContainerListView;
	private TextView mHeaderTextView;
	private ImageView mHeaderImageView;
	
	private ArrayList<Listing> mListings;
	
	private int mListViewItemHeight;
	
	private OnFlingListingViewListener mFlingListViewListener;
	private GestureDetector mGestureDetector;
	private GestureDetector mListViewGestureDetector;
	
	private ImageDataLoader mImageDataLoader;
	/**
	 * Icon URL mapped to the row positions still waiting for that image; the load callback reads
	 * and clears an entry.
	 */
	private HashMap<String, ArrayList<Integer>> mListViewItemImageLoadMap;
	/**
	 * Bitmap currently shown by each row's icon view; this map owns those bitmaps for recycling in
	 * pauseView and on rebind.
	 */
	private HashMap<ImageView, Bitmap> mListViewItemImageBitmapMap;
	
	private boolean mPaused = false;
	/**
	 * Set from the touch-scroll state and cleared only at idle, so it stays true through a fling;
	 * the load callback skips refreshes while it is set.
	 */
	private boolean mScrolling = false;
	
	private BaseAdapter mListViewAdapter;
	
	public FlingListingView(Context context) {
		super(context);
		mContext = context;
		createView();
	}
	
	public FlingListingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		createView();
	}
	
	public void setContentVisible(boolean visible) {
		if (mContainerListView != null) {
			if (visible) {
				mContainerListView.setVisibility(View.VISIBLE);
			}
			else {
				mContainerListView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private Context mContext;
	
	private void createView() {
		mListViewItemHeight = MetrisUtil.dip2Pixel(mContext, 
				FLINGLISTINGVIEW_IMAGE_ITEM_HEIGHT_DIP);
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.flinglistview, this);
		
		mHeaderTextView = (TextView)v.findViewById(R.id.fling_listview_header);
		mHeaderImageView = (ImageView)v.findViewById(R.id.fling_listview_header_arrow);
		
		// mOnGestureListener is set by its field initializer, which runs before the constructor
		// body calls createView, so it is non-null here.
		mGestureDetector = new GestureDetector(mOnGestureListener);
		mHeaderTextView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				mGestureDetector.onTouchEvent(e);
				
				// Returning false lets the header still receive the event normally, so the click
				// listener below keeps working alongside drag detection.
				return false;
			}
		});
		
		mHeaderTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mFlingListViewListener != null) {
					mFlingListViewListener.onListingViewHeaderClick(v);
				}
			}
		});
		
		mContainerListView = (ListView)v.findViewById(R.id.fling_listview_container);
		
		mListViewAdapter = new ListViewAdapter();
		mContainerListView.setAdapter(mListViewAdapter);
		mContainerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView v, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					mScrolling = true;
				}
				else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mScrolling = false;
					// Rows bound during a scroll may have missed their icon refresh, so all
					// visible rows are rebound once scrolling stops.
					mListViewAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mListViewGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				// A positive velocityY is a downward fling; it counts as overscroll only when the
				// first row is already showing.
				if (velocityY > 0) {
					if (mContainerListView.getFirstVisiblePosition() == 0 && mFlingListViewListener != null) {
						mFlingListViewListener.onListingViewScrollOverUp();
					}
				}
				else if (velocityY < 0) {
					if (mContainerListView.getLastVisiblePosition() == (mContainerListView.getCount() - 1)
							&& mFlingListViewListener != null) {
						mFlingListViewListener.onListingViewScrollOverDown();
					}
				}
				
				// Not consuming the fling leaves the ListView's own scrolling intact.
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		
		mContainerListView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				mListViewGestureDetector.onTouchEvent(e);
				
				return false;
			}
		});
		
		mContainerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mFlingListViewListener != null) {
					// Positions at or past the listing count belong to the extra row added by
					// ShowMoreViewAdapter; with 10 listings, position 10 triggers show more.
					if (mListings == null) return;
					
					if (position < mListings.size()) {
						Listing listing = mListings.get(position);
						mFlingListViewListener.onListingViewItemClick(view, position, listing);
					}
					else {
						mFlingListViewListener.onListingViewShowMore(mContainerListView.getFirstVisiblePosition());
					}
				}
			}
		});
	}
	
	public ArrayList<Listing> getListings() {
		return mListings;
	}
	
	public void setArrowVisible(boolean visible) {
		if (mHeaderImageView != null) {
			mHeaderImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setArrowUp(boolean isUp) {
		if (mHeaderImageView != null) {
			setArrowVisible(true);
			mHeaderImageView.setImageResource(isUp ?
					R.drawable.listing_view_up_arrow :
					R.drawable.listing_view_down_arrow);
		}
	}
	
	public void setListings(String header, ArrayList<Listing> listings, boolean extendable, 
			int lastSelection) {
		// The list is kept by reference and read by the adapters on each bind.
		mListings = listings;
		// header
		mHeaderTextView.setText(header, TextView.BufferType.SPANNABLE);
		
		// listings
		mListViewAdapter = extendable ? 
				new ShowMoreViewAdapter() :
				new ListViewAdapter();
		
		// A fresh adapter is built on each call, and mListViewAdapter is replaced so that the load
		// callback and resumeView notify the adapter now attached.
		mContainerListView.setAdapter(mListViewAdapter);
		((BaseAdapter)mContainerListView.getAdapter()).notifyDataSetChanged();
		// Positive selections are shifted down one row: 5 becomes 6, while 0 and negative values
		// pass through unchanged.
		int lastSelect = lastSelection > 0 ? lastSelection + 1 : lastSelection;
		mContainerListView.setSelection(lastSelect);
	}
	
	public void pauseView() {
		// Does nothing until a row has been bound (the map is created lazily) or if already
		// paused, so repeated calls recycle nothing twice.
		if (mListViewItemImageBitmapMap != null && mPaused == false) {
			Set<ImageView> keySet = mListViewItemImageBitmapMap.keySet();
			Bitmap bitmap;
			for (Iterator<ImageView> iterator = keySet.iterator(); iterator.hasNext();) {
				ImageView imageView = iterator.next();
				// Each view is blanked before its bitmap is recycled so that no view is left
				// drawing a recycled bitmap.
				imageView.setImageResource(R.drawable.blank);
				bitmap = mListViewItemImageBitmapMap.get(imageView);
				
				if (bitmap != null && bitmap.isRecycled() == false)
					bitmap.recycle();
			}
			
			mListViewItemImageBitmapMap.clear();
			mPaused = true;
		}
	}
	
	public void resumeView() {
		if (mPaused == true) {
			mPaused = false;
			// Rebinding every visible row reloads the icons that pauseView released.
			mListViewAdapter.notifyDataSetChanged();
		}
	}
	
	private class FlingListViewItem extends LinearLayout {
		private TextView mTitleTextView;
		private TextView mCategoryTextView;
		private TextView mPriceTextView;
		private ImageView mRatingImageView;
		private ImageView mIconImageView;
		private TextView mReviewTextView;
		private int mItemIndex;
		private Context mContext;
		
		public FlingListViewItem(Context context) {
			super(context);
			mContext = context;
			initView();
		}
		
		public FlingListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			initView();
		}
		
		private void initView() {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.flinglistview_view_item, this);
			
			mIconImageView = (ImageView)
			itemView.findViewById(R.id.flinglistview_icon_imageview);
			mTitleTextView = (TextView)
			itemView.findViewById(R.id.flinglistview_title_textview);
			mCategoryTextView = (TextView)
			itemView.findViewById(R.id.flinglistview_category_textview);
			mPriceTextView = (TextView)
			itemView.findViewById(R.id.flinglistview_price_textview);
			mRatingImageView = (ImageView)
			itemView.findViewById(R.id.flinglistview_rating_imageview);
			mReviewTextView = (TextView)
			itemView.findViewById(R.id.flinglistview_review_textview);
		}
		
		public void setListing(int itemIndex) {
			if (mListViewItemImageLoadMap == null) {
				mListViewItemImageLoadMap = new HashMap<String, ArrayList<Integer>>();
			}
			
			if (mListViewItemImageBitmapMap == null) {
				mListViewItemImageBitmapMap = new HashMap<ImageView, Bitmap>();
			}
			
			mItemIndex = itemIndex;
			// Kept as an Integer so that the remove call below removes this value, not the element
			// at this index.
			Integer itemIndexObject = new Integer(mItemIndex);
			final Listing listing = mListings.get(mItemIndex);
			
			final String imageUrl = listing.getIcon().toString();
			
			// remember which items wait for this image
			ArrayList<Integer> imageViews = mListViewItemImageLoadMap.get(imageUrl);
			if (imageViews == null) {
				imageViews = new ArrayList<Integer>();
			}
			
			// A rebind of the same position adds a duplicate entry; remove drops only the first
			// match.
			imageViews.add(itemIndexObject);
			mListViewItemImageLoadMap.put(imageUrl, imageViews);
			
			if (mImageDataLoader == null) {
				mImageDataLoader = LoaderFactory.loaderFactory().imageDataLoader();
			}
			
			// bitmap to be recycled
			Bitmap lastBitmap = mListViewItemImageBitmapMap.get(mIconImageView);
			
			byte[] imageData = mImageDataLoader.loadImageData(imageUrl, mImageLoadCallback);
			if (imageData != null && imageData.length != 0) {
				// image is available now, no need to wait for the callback
				imageViews.remove(itemIndexObject);
				mListViewItemImageLoadMap.put(imageUrl, imageViews);
				
				// scale it to the item height
				Bitmap bitmap = ImageUtil.getFitHeightBitmap(
					imageData, mListViewItemHeight);
				
				// get round corner bitmap
				Bitmap roundCornerBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
				// Only the rounded bitmap is shown and tracked, so the scaled source is recycled
				// here. Bytes that do not decode give no bitmap.
				if (bitmap != null) {
					bitmap.recycle();
				}
				
				mIconImageView.setImageBitmap(roundCornerBitmap);
				mListViewItemImageBitmapMap.put(mIconImageView,
						roundCornerBitmap);
			}
			else {
				// set blank while loading
				mListViewItemImageBitmapMap.remove(mIconImageView);
				mIconImageView.setImageResource(R.drawable.blank);
			}
			
			String title = listing.getTitle();
			String category = listing.getCategory();
			String price = listing.getPrice();
			int review = listing.getReview();
			float ranking = listing.getRanking();
			
			mTitleTextView.setText(title);
			// Rows grouping several variants show fixed variation strings and hide the rating and
			// review count.
			if (listing.getCount() > 1) {
				mCategoryTextView.setText(String.format("%s", mContext.getString(
						R.string.search_listing_activity_variation)));
				mPriceTextView.setText(mContext.getString(
						R.string.search_listing_activity_show_variation));
				mRatingImageView.setVisibility(View.INVISIBLE);
				mReviewTextView.setVisibility(View.INVISIBLE);
			}
			else {
				// An empty price string is shown as the localized free label.
				price = price.equals("") ? mContext.getString(R.string.price_free) : price;
				mCategoryTextView.setText(category);
				mPriceTextView.setText(price);
				mRatingImageView.setVisibility(View.VISIBLE);
				mRatingImageView.setImageResource(ImageUtil.getBigRatingImage(ranking));
				mReviewTextView.setVisibility(View.VISIBLE);
				// A review count of 12 is shown as "(12)".
				mReviewTextView.setText(String.format("(%d)", review));
			}
			
			// recycle it here
			if (lastBitmap != null && lastBitmap.isRecycled() == false)
				lastBitmap.recycle();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setAnimationEnd() {
		// Exposes the view's protected onAnimationEnd to callers.
		onAnimationEnd();
	}
	
	public void setOnFlingListViewListener(OnFlingListingViewListener l) {
		mFlingListViewListener = l;
	}
	
	private class ListViewAdapter extends BaseAdapter {
		public ListViewAdapter() { }
		
		@Override
		public int getCount() {
			// A null list yields zero rows, so no row is bound before setListings.
			return mListings == null ? 0 : mListings.size();
		}
		
		@Override
		public Object getItem(int position) {
			return (mListings == null || mListings.size() == 0) ? null :
				mListings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Only FlingListViewItem rows are produced here, so a recycled view can be cast
			// directly.
			if (convertView != null) {
				view = convertView;
			}
			else {
				view = new FlingListViewItem(mContext);
			}
			
			((FlingListViewItem)view).setListing(position);
			
			return view;
		}
	}
	
	private ImageDataLoader.IImageLoadCallback mImageLoadCallback =
	new ImageDataLoader.IImageLoadCallback() {
		@Override
		public void imageBytesLoaded(String imageUrl, byte[] imageBytes) {
			// No entry means the URL was already drawn from immediately available bytes, or an
			// earlier callback cleared it.
			ArrayList<Integer> imageViews = mListViewItemImageLoadMap.get(imageUrl);
			if (imageViews == null) return;
			// Returns before removing the entry, so the URL still counts as pending; the refresh
			// at scroll idle rebinds the visible rows.
			if (mScrolling == true) return;
			
			boolean isVisible = false;
			// Any one waiting position within the visible range is enough: with waiting positions
			// 3 and 15 and rows 10 to 18 on screen, 15 triggers a refresh.
			for (Iterator<Integer> iterator = imageViews.iterator(); iterator.hasNext(); ) {
				int index = iterator.next();
				if (index >= mContainerListView.getFirstVisiblePosition() &&
					index <= mContainerListView.getLastVisiblePosition()) {
					isVisible = true;
					break;
				}
			}
			
			// Cleared even when nothing waiting is visible; rows scrolled back into view register
			// again when setListing rebinds them.
			mListViewItemImageLoadMap.remove(imageUrl);
			if (isVisible)
				mListViewAdapter.notifyDataSetChanged();
		}
	};
	
	GestureDetector.OnGestureListener mOnGestureListener =
	new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mFlingListViewListener != null) {
				// distanceY is the previous minus the current position, so a positive value means
				// the finger moved up the header.
				if (distanceY > 0) {
					mFlingListViewListener.onListingViewHeaderScrollUp(mHeaderTextView);
				}
				else if (distanceY < 0) {
					mFlingListViewListener.onListingViewHeaderScrollDown(mHeaderTextView);
				}
			}
			
			// Returning false keeps the header's click handling working.
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	private class ShowMoreButtonView extends LinearLayout {
		private Context mContext;
		
		public ShowMoreButtonView(Context context) {
			super(context);
			mContext = context;
			createView();
		}
		
		public ShowMoreButtonView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			createView();
		}
		
		/**
		 * The row has no state of its own; taps on it are handled by the list's item click
		 * listener.
		 */
		private void createView() {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.flinglistview_view_showmore, this);
		}
	}
	
	private class ShowMoreViewAdapter extends ListViewAdapter {
		public ShowMoreViewAdapter() { }
		
		@Override
		public int getCount() {
			// An empty or null list shows no rows at all, not even the show-more row; otherwise
			// one extra row follows the listings.
			return (mListings == null || mListings.size() == 0) ? 
					0 : mListings.size() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			// getView is only called when getCount is positive, which guarantees mListings is
			// non-null here.
			if (position < mListings.size()) {
				// The recycled view may be a show-more row, so it is reused only when it is a
				// listing row.
				if (convertView == null || (convertView != null &&
						!(convertView instanceof FlingListViewItem))) {
					view = new FlingListViewItem(mContext);
				}
				else {
					view = convertView;
				}
				
				((FlingListViewItem)view).setListing(position);
			}
			else {
				// A new show-more view is built each time rather than reusing convertView.
				view = new ShowMoreButtonView(mContext);
			}
			
			return view;
		}
	}
}
