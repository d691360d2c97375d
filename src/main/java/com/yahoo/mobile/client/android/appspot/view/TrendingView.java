/*
 * Lays out a horizontal, paged strip of trending categories, three per page, each shown as a
 * TrendingItemView with divider images between them and placeholder views padding the last page.
 * setTrendings stores the list and rebuilds the strip through createItemsViews, which starts a
 * TrendingViewUpdateTask. The task's progress callbacks cache bitmaps in BitmapManager, hand them
 * to the matching item view, and reveal a page once its last category, or the last category
 * overall, arrives. onSizeChanged derives item width and spacing from the view width, so that one
 * item plus its spacing is one pager step, and then resizes the existing children. Several paths
 * call the outer listener without a null check, so setTrendingViewListener has to come before
 * setTrendings.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.util.ApplicationSettings;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

import java.util.ArrayList;

public class TrendingView extends RelativeLayout implements
		PagedHScrollView.PagedScrollListener, BitmapManager.BitmapListener {
	
	/**
	 * Height of the title strip. onSizeChanged subtracts it, along with the animal image's height,
	 * from the view height. The progress placeholder also uses it as a top spacer.
	 */
	private static final float TRENDING_VIEW_TITLE_HEIGHT_DIP = 45;  // in dip
	/**
	 * Initial item width. It and the height and spacing below hold only until the first
	 * onSizeChanged replaces them with pixel values derived from the view width.
	 */
	private static final float TRENDING_VIEW_SCROLL_VIEW_ITEM_WIDTH_DIP = 96;
	private static final float TRENDING_VIEW_SCROLL_VIEW_ITEM_HEIGHT_DIP = 220;
	private static final float TRENDING_VIEW_SCROLL_VIEW_SPACING_X_DIP = 10;
	private static final int IMAGE_VIEW_HEIGHT = 100;
	
	/**
	 * Categories per page. Page count, placeholder padding, progress-bar slots and page reveal all
	 * divide or step by this.
	 */
	private static final int VISIBLE_TRENDING_ITEM = 3;
	

	private Context mContext;  // context

	private TextView mHeaderView;
	private PagedHScrollView mItemsScrollView;
	private LinearLayout mItemsScrollViewLayout;
	private ImageView mAnimalView;
	private Button mLeftButton;
	private Button mRightButton;
	private View mEmptyInstructionView;
	
	private ArrayList<WheelTrending> mWheelTrendings;  // wheel trendings (call setTrendings, else it is NULL)
	private ArrayList<TrendingItemView> mTrendingItemViews;  // trending item views (call setTrendings before append it)
	private ArrayList<View> mEmptyViews;
	private ITrendingViewListener mTrendingViewListener;  // trending view listener
	private TrendingViewUpdateTask mTrendingViewUpdateTask;
	
	/**
	 * Pixel margin for the outer edges of the strip. Only the first item's left side and the last
	 * item's right side receive it.
	 */
	private int mItemViewMarginX = 0;
	private int mItemViewMarginY = 0;
	private int mItemViewSpacingX = 0;
	private int mItemViewWidth = 0;
	private int mItemViewHeight = 0;
	
	private int mScrollViewWidth = 0;
	private int mScrollViewHeight = 0;
	/**
	 * One pager step, equal to item width plus spacing. It is passed to
	 * PagedHScrollView.setItemWidth and used as the width of every placeholder.
	 */
	private int mScrollViewStep = 0;
	
	private int mCurrentCenterizedItemIndex = -1;  // the centerized trending item index
	private boolean mScrollOffsetOutdated = false;  // the flag of whether scroll offset is outdated (used for updating scroll offset)
	
	private SoundPool mSoundPool;
	private int mSoundTick = -1;
	private boolean mSoundTickEnabled;
	private SharedPreferences.OnSharedPreferenceChangeListener mSoundTickListener;
    protected static final String TELEPHONY_SERVICE = null;
	
	/**
	 * Forwards item-view events to the outer listener. Selection is dropped while the pager
	 * reports it is scrolling, so touches during a scroll do not count as a choice.
	 */
	private TrendingItemView.ITrendingItemViewListener mTrendingItemViewListener = new TrendingItemView.ITrendingItemViewListener() {
		@Override
		public void onSelectTrendingItemView(TrendingItemView v, int itemIndex)
		{
			if (mTrendingViewListener != null)
			{
				if (!mItemsScrollView.isScrolling()) {
					// Passes the category index, taken from the item view, together with the item
					// index inside that category.
					mTrendingViewListener.onSelectTrendingItemView(
						TrendingView.this, v.getItemIndex(), itemIndex);
				}
			}
		}
		
		@Override
		public void onHighlightTrendingItemView(TrendingItemView v, int itemIndex)
		{
		}
		
		@Override
		public void onRejectTrendingItemView(TrendingItemView v, int itemIndex) {
		}
		
		@Override
		public void onClickeHeaderView(TrendingItemView itemView) {
			// A header click becomes a search request for the whole category, identified by the
			// item view's own index.
			int itemViewIndex = itemView.getItemIndex();
			if (mTrendingViewListener != null) {
				mTrendingViewListener.onSearchTrendingItemView(TrendingView.this, itemViewIndex);
			}
		}
	};
	
	/**
	 * Receives updates from the load task. Each callback compares the task with
	 * mTrendingViewUpdateTask, so a task that createItemsViews cancelled or replaced cannot touch
	 * the rebuilt views.
	 */
	private TrendingViewUpdateTask.ITrendingViewUpdateTaskListener mTrendingViewUpdateTaskListener = new TrendingViewUpdateTask.ITrendingViewUpdateTaskListener() {
		@Override
		public void onTrendingViewUpdateTaskStart(TrendingViewUpdateTask task) {
			if (task == mTrendingViewUpdateTask) {
				
			}
		}
		
		@Override
		public void onTrendingViewUpdateTaskFinish(TrendingViewUpdateTask task) {
			if (task == mTrendingViewUpdateTask) {
				
			}
		}
		
		@Override
		public void onTrendingViewUpdateTaskProgress(
				TrendingViewUpdateTask task,
				int categoryIndex,
				ArrayList<String> urls,
				ArrayList<byte[]> bytes,
				ArrayList<Bitmap> bitmaps,
				ArrayList<Integer> status) {
			if (task == mTrendingViewUpdateTask) {
				// Null bitmaps are left out of the cache but still passed on in the list, so urls
				// and bitmaps stay aligned by index for the item view.
				for (int i = 0; i < bitmaps.size(); i++) {
					Bitmap b = bitmaps.get(i);
					if (b != null) {
						BitmapManager.addBitmap(urls.get(i), b);
					}
				}
				mTrendingItemViews.get(categoryIndex).initialImageBitmaps(
						urls,
						bitmaps);
				// Reveals a page when its last slot or the last category arrives. With 7
				// categories, index 2 reveals page 0, index 5 reveals page 1, and index 6, the
				// last one, reveals page 2.
				if (((categoryIndex % VISIBLE_TRENDING_ITEM) == (VISIBLE_TRENDING_ITEM - 1)) || (categoryIndex == mWheelTrendings.size() - 1)) {
					makePageVisible(categoryIndex / VISIBLE_TRENDING_ITEM, true);
				}
				// The owner is notified only when index 2 arrives, the point at which the first
				// page is complete.
				if (categoryIndex == VISIBLE_TRENDING_ITEM - 1) {
					mTrendingViewListener.onUpdateTrendingItemView(
							TrendingView.this);
				}
			}
		}
	};
	
	/**
	 * Callbacks to the owner. trendingIndex is a position in the list given to setTrendings, and
	 * itemIndex is a position inside that category.
	 */
	public interface ITrendingViewListener {
		void onSelectTrendingItemView(TrendingView v, int trendingIndex, int itemIndex);
		void onRejectTrendingItemView(TrendingView v, int trendingIndex, int itemIndex);
		void onSearchTrendingItemView(TrendingView v, int itemIndex);
		void onUpdateTrendingItemView(TrendingView v);
		void onLongClickTrendingAnimalView(TrendingView v);
	}
	
	public TrendingView(Context context) {
		super(context);
		createView(context);
	}
	
	public TrendingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView(context);
	}
	
	/**
	 * Setup shared by both constructors. It inflates the layout into this view, wires the child
	 * views and buttons, converts the default sizes to pixels and reads the sound preference.
	 */
	private void createView(Context context) {
		mContext = context;  // save the context
		
		// inflate the trending view
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.trendingview, this);
		
		// parse the child views
		mHeaderView = (TextView)v.findViewById(R.id.trending_item_view_title_textview);
		mItemsScrollView = (PagedHScrollView)v.findViewById(R.id.trending_view_scrollview);
		// This view becomes the pager's PagedScrollListener and receives onPageChanged, onFinished
		// and onCurrentChanged from it.
		mItemsScrollView.setScrollListener(this);
		mItemsScrollViewLayout = (LinearLayout)v.findViewById(R.id.trending_view_scrollview_layout);
		mTrendingItemViews = new ArrayList<TrendingItemView>();
		mEmptyViews = new ArrayList<View>();
		mAnimalView = (ImageView)v.findViewById(R.id.trending_view_animal);
		mAnimalView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				mTrendingViewListener.onLongClickTrendingAnimalView(TrendingView.this);
				return true;
			}
		});
		mEmptyInstructionView = v.findViewById(R.id.trending_view_empty_instruction_view);
		mLeftButton = (Button) v.findViewById(R.id.home_trending_left);
		// The strip starts on page 0, so this button starts disabled; onPageChanged toggles it
		// afterwards.
		mLeftButton.setEnabled(false);
		mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rightScroll();
			}
		});
		mRightButton = (Button) v.findViewById(R.id.home_trending_right);
		mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				leftScroll();
			}
		});

		// initialize space x
		mItemViewSpacingX = MetrisUtil.dip2Pixel(mContext, TRENDING_VIEW_SCROLL_VIEW_SPACING_X_DIP);
		mItemViewWidth = MetrisUtil.dip2Pixel(mContext, TRENDING_VIEW_SCROLL_VIEW_ITEM_WIDTH_DIP);
		mItemViewHeight = MetrisUtil.dip2Pixel(mContext, TRENDING_VIEW_SCROLL_VIEW_ITEM_HEIGHT_DIP);
		
		// check for sound preference; the field holds the listener, which the preferences keep
		// only weakly
		SharedPreferences prefs = mContext.getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE);
		// Keeps mSoundTickEnabled in step with preference changes made while the view exists. The
		// line below reads the starting value, which defaults to false.
		prefs.registerOnSharedPreferenceChangeListener(mSoundTickListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if (key.equals(ApplicationSettings.SOUND_TICK_ENABLED)) {
					mSoundTickEnabled = sharedPreferences.getBoolean(key, false);
				}
			}
		});
		mSoundTickEnabled = prefs.getBoolean(ApplicationSettings.SOUND_TICK_ENABLED, false);
	}
	
	private void rightScroll() {
		mItemsScrollView.rightScroll();
	}
	
	private void leftScroll() {
		mItemsScrollView.leftScroll();
	}
	
	/**
	 * Rebuilds the strip from mWheelTrendings and does nothing for a null list. A running task is
	 * cancelled and the field cleared, so any late progress from that task fails the identity
	 * check.
	 */
	private void createItemsViews() {
		// clear the items views
		if (mWheelTrendings != null) {
			mEmptyViews.clear();
			mItemsScrollViewLayout.removeAllViews();
			mTrendingItemViews.clear();
			if (mTrendingViewUpdateTask != null) {
				if (mTrendingViewUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTrendingViewUpdateTask.cancel(true);
				}
				mTrendingViewUpdateTask = null;
			}
			// build the items views
			int itemsScrollViewContentWidth = 0;
			for (int i = 0; i < mWheelTrendings.size(); i++) {
				TrendingItemView trendingItemView = new TrendingItemView(mContext);
				trendingItemView.setItemIndex(i);
				trendingItemView.setTrendingItemViewListener(mTrendingItemViewListener);
				LinearLayout.LayoutParams itemViewLayoutParams = new LinearLayout.LayoutParams(mItemViewWidth, mItemViewHeight);

				// add item view.
				itemsScrollViewContentWidth += mItemViewWidth;
				// Only the first item carries a left margin. Every later item is preceded by a
				// separator whose width equals the spacing.
				if (i == 0) {
					itemsScrollViewContentWidth += mItemViewMarginX;
					itemViewLayoutParams.leftMargin = mItemViewMarginX;
				} else {
					itemsScrollViewContentWidth += mItemViewSpacingX;
					itemViewLayoutParams.leftMargin = 0; 
				}
				if (i == mWheelTrendings.size() - 1) {
					itemsScrollViewContentWidth += mItemViewMarginX;
					itemViewLayoutParams.rightMargin = mItemViewMarginX;
				}
				itemViewLayoutParams.topMargin = mItemViewMarginY;
				mItemsScrollViewLayout.addView(trendingItemView, itemViewLayoutParams);
				mTrendingItemViews.add(trendingItemView);
				// Only the centred item gets details. setTrendings sets that index to size/2, so
				// with 5 categories index 2 gets them.
				boolean showDetail = (mCurrentCenterizedItemIndex == i);
				trendingItemView.setTrending(mWheelTrendings.get(i), showDetail);
				
				// add separator
				if (i < mWheelTrendings.size() - 1) {
					ImageView seperatorView = new ImageView(mContext);
					seperatorView.setImageResource(R.drawable.trending_divider);
					LinearLayout.LayoutParams seperatorViewLayoutParams = new LinearLayout.LayoutParams(mItemViewSpacingX, LinearLayout.LayoutParams.MATCH_PARENT);
					seperatorViewLayoutParams.gravity = Gravity.CENTER;
					mItemsScrollViewLayout.addView(seperatorView, seperatorViewLayoutParams);
				}
				// The middle slot of each page, at indexes 1, 4, 7 and so on, shows a spinner
				// until makePageVisible clears it.
				if ((i % VISIBLE_TRENDING_ITEM) == 1) {
					trendingItemView.makeProgressVisible(true);
				}
			}
			
			int pageCount = getPageCount();
			// Pad with placeholders up to a multiple of three, so the last page is full and the
			// scroll count matches pageCount * 3. Placeholders use mScrollViewStep, which stays 0
			// until the first onSizeChanged resizes them.
			for (int i = mWheelTrendings.size(); i < pageCount * VISIBLE_TRENDING_ITEM; i++) {
				LinearLayout.LayoutParams itemViewLayoutParams = new LinearLayout.LayoutParams(mScrollViewStep, LinearLayout.LayoutParams.MATCH_PARENT);
				// Placeholders follow the same slot rule. With 4 categories there are 2 pages and
				// placeholders at slots 4 and 5; slot 4 is the middle of page 1 and gets the
				// spinner.
				if ((i % VISIBLE_TRENDING_ITEM) != 1) {
					View emptyView = new View(getContext());
					mItemsScrollViewLayout.addView(emptyView, itemViewLayoutParams);
					mEmptyViews.add(emptyView);
				} else {
					View emptyProgress = buildEmptyProgressView();
					mItemsScrollViewLayout.addView(emptyProgress, itemViewLayoutParams);
					mEmptyViews.add(emptyProgress);

				}
			}
			
			// An empty list hides the strip, starts no task and notifies the listener at once.
			if (mWheelTrendings.size() > 0) {
				mItemsScrollViewLayout.setVisibility(View.VISIBLE);
				TrendingViewUpdateTask.Params params = new TrendingViewUpdateTask.Params(mWheelTrendings);
				mTrendingViewUpdateTask = new TrendingViewUpdateTask(mContext);
				mTrendingViewUpdateTask.setTrendingViewUpdateTaskListener(mTrendingViewUpdateTaskListener);
				mTrendingViewUpdateTask.execute(new TrendingViewUpdateTask.Params[]{params});
			} else{
				mItemsScrollViewLayout.setVisibility(View.INVISIBLE);
				mTrendingViewListener.onUpdateTrendingItemView(TrendingView.this);
			}
		}
	}
	
	/**
	 * Builds the middle placeholder: a blank spacer as tall as the title, followed by a large
	 * centred spinner that fills the remaining height.
	 */
	private View buildEmptyProgressView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		View emptyCategory = new View(getContext());
		linearLayout.addView(emptyCategory,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						MetrisUtil.dip2Pixel(mContext, TRENDING_VIEW_TITLE_HEIGHT_DIP)));
		FrameLayout progressLayout = new FrameLayout(getContext());
		ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		progressLayout.addView(progress, param);
		linearLayout.addView(progressLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return linearLayout;
	}
	
	/**
	 * Called from onSizeChanged. It relies on each item except the last being followed directly by
	 * its separator, as createItemsViews adds them.
	 */
	private void updateItemsViews() {
		int viewCount = mTrendingItemViews.size();
		for (int i = 0; i < viewCount; i++) {
			TrendingItemView itemView = mTrendingItemViews.get(i);
			// Sizes, margins and the separator after each item are given again as
			// createItemsViews gives them, so the items keep in step with the pager's step.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)itemView.getLayoutParams();
			layoutParams.height = mItemViewHeight;
			layoutParams.width = mItemViewWidth;
			layoutParams.leftMargin = (i == 0) ? mItemViewMarginX : 0;
			layoutParams.rightMargin = (i == viewCount - 1) ? mItemViewMarginX : 0;
			if (i < viewCount - 1) {
				mItemsScrollViewLayout.getChildAt(mItemsScrollViewLayout.indexOfChild(itemView) + 1).getLayoutParams().width = mItemViewSpacingX;
			}
		}
		for (int i = 0; i < mEmptyViews.size(); i++) {
			mEmptyViews.get(i).getLayoutParams().width = mScrollViewStep;
		}
		// This runs inside a layout pass that has already measured the items, so the new sizes
		// take a layout of their own, asked for once the pass is over.
		post(new Runnable() {
			public void run() {
				mItemsScrollViewLayout.requestLayout();
			}
		});
	}
	
	/**
	 * Sizes follow the width. For w=960 the item width is 302 (960*0.315 = 302.4, truncated),
	 * spacing is 320-302=18, margin is 9 and the step is 320. Three steps then equal the full
	 * width, so one page fills the screen.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// update scroll view sizes
		mScrollViewWidth = w;
		// The scroll area height excludes the title strip and the animal image's measured height.
		// The item height then subtracts this view's vertical padding.
		mScrollViewHeight = h - MetrisUtil.dip2Pixel(mContext, TRENDING_VIEW_TITLE_HEIGHT_DIP) - mAnimalView.getMeasuredHeight();
		
		// update the calculated sizes
		mItemViewHeight = mScrollViewHeight - getPaddingBottom() - getPaddingTop();
		mItemViewWidth = (int)(mScrollViewWidth * 0.315f);
		mItemViewSpacingX = (int)(mScrollViewWidth / 3.0f - mItemViewWidth);
		mItemViewMarginX = (int)(mItemViewSpacingX / 2.0f);
		mItemViewMarginY = 0;
		mScrollViewStep = mItemViewWidth + mItemViewSpacingX;
		if (mItemsScrollView != null) {
			mItemsScrollView.setItemWidth(mScrollViewStep);
		}
		// Existing children are resized only when there are items; otherwise the new sizes wait
		// for the next createItemsViews.
		if (mWheelTrendings != null && mWheelTrendings.size() > 0) {
			updateItemsViews();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Entry point for new data. A non-empty list sets the pager to whole pages and shows the
	 * arrows only when there is more than one page. An empty non-null list reaches
	 * onUpdateTrendingItemView both through createItemsViews and again here; a null list reaches
	 * it only here, since createItemsViews skips null.
	 */
	public void setTrendings(ArrayList<WheelTrending> trendings) {
		mWheelTrendings = trendings;
		if (mWheelTrendings != null && mWheelTrendings.size() > 0) {
			mScrollOffsetOutdated = true;
			// With 7 categories the centred index is 3.
			mCurrentCenterizedItemIndex = mWheelTrendings.size() / 2;
			createItemsViews();  // build the items views
			int pageCount = getPageCount();
			// The pager count includes the placeholders. For example, 7 categories make 3 pages,
			// which gives a count of 9.
			mItemsScrollView.setItemCount(pageCount * VISIBLE_TRENDING_ITEM);
			mHeaderView.setVisibility(View.VISIBLE);
			mEmptyInstructionView.setVisibility(View.INVISIBLE);
			if (mWheelTrendings.size() > VISIBLE_TRENDING_ITEM) {
				mLeftButton.setVisibility(View.VISIBLE);
				mRightButton.setVisibility(View.VISIBLE);
			} else {
				mLeftButton.setVisibility(View.INVISIBLE);
				mRightButton.setVisibility(View.INVISIBLE);
			}
			onCurrentChanged(mCurrentCenterizedItemIndex);
		} else {
			mScrollOffsetOutdated = true;
			mCurrentCenterizedItemIndex = -1;
			// With no data the pager still gets one full page, matching getPageCount's minimum of
			// 1.
			mItemsScrollView.setItemCount(VISIBLE_TRENDING_ITEM);
			createItemsViews();
			mTrendingViewListener.onUpdateTrendingItemView(TrendingView.this);
			mHeaderView.setVisibility(View.INVISIBLE);
			mEmptyInstructionView.setVisibility(View.VISIBLE);
			mLeftButton.setVisibility(View.INVISIBLE);
			mRightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean hasTrendings() {
		if (mWheelTrendings != null && mWheelTrendings.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setTrendingViewListener(ITrendingViewListener listener) {
		mTrendingViewListener = listener;
	}
	
	/**
	 * Delegates to the centred item view. It relies on mCurrentCenterizedItemIndex having been set
	 * by setTrendings for a non-empty list.
	 */
	public void performAutoScroll() {
		if (mWheelTrendings != null && mWheelTrendings.size() > 0) {
			TrendingItemView itemView = mTrendingItemViews.get(mCurrentCenterizedItemIndex);
			itemView.performAutoScroll();
		}
	}

	
	/// scroll view listener for currently centralized item
	/// @param 	currentCenter	the index of centralized trending item
	public void onCurrentChanged(int currentCenter) {
	}
	
	@Override
	public void onFinished(int center) {
		// Reports the category at the centre index to tracking. Out-of-range values, such as -1 or
		// placeholder slots past the list end, are ignored.
		if (center >= 0 && mWheelTrendings != null && center < mWheelTrendings.size()) {
			ApplicationUtil.trackScrolTrendingCategoryEvent(mWheelTrendings.get(center).getCategory());
		}
	}
	
	/**
	 * Arrow state follows the page. With 3 pages, page 0 disables left and enables right, while
	 * page 2 enables left and disables right.
	 */
	@Override
	public void onPageChanged(int currentPage) {
		if (currentPage > 0) {
			mLeftButton.setEnabled(true);
		} else {
			mLeftButton.setEnabled(false);
		}
		
		if (currentPage < getPageCount() - 1) {
			mRightButton.setEnabled(true);
		} else {
			mRightButton.setEnabled(false);
		}
	}

	@Override
	public void onBitmapPrepared(String url, Bitmap bitmap) {
	}
	
	/**
	 * id is a page index. urls and bitmaps form one flat list covering that page's categories in
	 * order, each taking as many entries as it has items. For page 1 with categories of 2, 3 and 1
	 * items, the slices are [0,2), [2,5) and [5,6).
	 */
	@Override
	public void onBitmapListPrepared(
			int id,
			ArrayList<String> urls,
			ArrayList<Bitmap> bitmaps) {
		int startCategory = id * VISIBLE_TRENDING_ITEM;
		int endCategory = (id + 1) * VISIBLE_TRENDING_ITEM;
		// Clamps the range for a last page that is only partly filled.
		if (endCategory >= mWheelTrendings.size()) {
			endCategory = mWheelTrendings.size();
		}
		int current = 0;
		for (int category = startCategory; category < endCategory; category++) {
			int end = current + mWheelTrendings.get(category).getItems().size();
			ArrayList<String> cateUrls = new ArrayList<String>();
			ArrayList<Bitmap> cateBitmaps = new ArrayList<Bitmap>();
			for (; current < end; current++) {
				cateUrls.add(urls.get(current));
				cateBitmaps.add(bitmaps.get(current));
			}
			mTrendingItemViews.get(category).initialImageBitmaps(
					cateUrls,
					cateBitmaps);
			Log.d("AppSearch", String.format("category %d", category));
		}
		
		Log.d("AppSearch", String.format("image visible page %d", id));
		makePageVisible(id, true);
	
	}
	
	/**
	 * Rounds up the division by three, with a minimum of 1. Seven categories give 3 pages, 6 give
	 * 2, and a null or empty list gives 1.
	 */
	public final int getPageCount() {
		int pageCount = 1;
		if (!(mWheelTrendings == null || mWheelTrendings.size() == 0)) {
			int itemSize = mWheelTrendings.size();
			pageCount = itemSize / VISIBLE_TRENDING_ITEM;
			pageCount = (itemSize % VISIBLE_TRENDING_ITEM == 0) ? pageCount : (pageCount + 1);
		}
		return pageCount;
	}
	
	/**
	 * Slots beyond the real items map into mEmptyViews at i - itemSize, because the placeholders
	 * follow the items in order. With 4 categories, page 1 covers item 3 and placeholders 0 and 1.
	 * Real items lose their spinner and take the visible flag, while placeholder slots are hidden
	 * either way.
	 */
	public void makePageVisible(int page, boolean visible) {
		int start = page * VISIBLE_TRENDING_ITEM;
		int itemSize = mTrendingItemViews.size();
		for (int i = start; i < start + VISIBLE_TRENDING_ITEM; i++) {
			if (i < itemSize) {
				mTrendingItemViews.get(i).makeProgressVisible(false);
				mTrendingItemViews.get(i).makeWheelVisible(visible);
			} else {
				mEmptyViews.get(i - itemSize).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Appends each entry of urls, bytes and status to the page lists index by index. bytes and
	 * status must therefore be at least as long as urls.
	 */
	private void buildPageBytes(
			ArrayList<String> pageUrls,
			ArrayList<byte[]> pageBytes,
			ArrayList<Integer> pageStatus,
			ArrayList<String> urls,
			ArrayList<byte[]> bytes,
			ArrayList<Integer> status) {
		for (int i = 0; i < urls.size(); i++) {
			pageUrls.add(urls.get(i));
			pageBytes.add(bytes.get(i));
			pageStatus.add(status.get(i));
		}
	}
}
