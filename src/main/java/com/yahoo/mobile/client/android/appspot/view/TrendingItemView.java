/*
 * A LinearLayout that shows one trending category: a header with the category name, a cyclic wheel
 * showing three cells, and the current cell's title and rating image below it. setTrending
 * installs an adapter and resets the wheel to item 0. The wheel's change and scroll-finished
 * callbacks both feed currentCellChanged, which refreshes the name and the rating. A tap on the
 * name, on the rating or on the centered wheel cell clicks that cell and plays a shrink animation,
 * and the selection reaches the listener only when that animation stops. Cell bitmaps are pushed
 * in by URL tag, first in bulk through initialImageBitmaps and afterwards through the adapter's
 * load callback.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;
import com.yahoo.mobile.client.android.appspot.view.wheel.LinearWheelGroup.WheelItemScaleAnimation;
import com.yahoo.mobile.client.android.appspot.view.wheel.LinearWheelGroup.WheelItemScaleAnimation.IWheelItemScaleAnimationListener;
import com.yahoo.mobile.client.android.appspot.view.wheel.OnWheelChangedListener;
import com.yahoo.mobile.client.android.appspot.view.wheel.OnWheelClickedListener;
import com.yahoo.mobile.client.android.appspot.view.wheel.OnWheelScrollListener;
import com.yahoo.mobile.client.android.appspot.view.wheel.WheelView;
import com.yahoo.mobile.client.android.appspot.view.wheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;

public class TrendingItemView extends LinearLayout {

	/* LayoutParameters Start */
    private static final int DEFAULT_WHEEL_EDGE_COUNT = 8;
	/**
	 * Duration passed to the one-step wheel scroll that runs when a side cell is tapped.
	 */
	private static final int DEFAULT_WHEEL_SCROLL_TIME = 500;
	/**
	 * Dip and sp limits for the header and name text; createView turns the dip widths into pixels,
	 * and adjustHeaderTextView scales its sp size down from the header maximum.
	 */
	private static final float TRENDING_ITEM_VIEW_HEADER_TEXTVIEW_WIDTH_MAX_DIP = 96.0f;
	private static final float TRENDING_ITEM_VIEW_HEADER_TEXTVIEW_TEXTSIZE_MAX_SP = 16.0f;
	private static final float TRENDING_ITEM_VIEW_NAME_TEXTVIEW_WIDTH_MAX_DIP = 96.0f;
	private static final float TRENDING_ITEM_VIEW_NAME_TEXTVIEW_TEXTSIZE_MAX_SP = 20.0f;
	/**
	 * Maximum scale given to every tap animation, whichever of the three tap paths starts it.
	 */
	private static final float TRENDING_ITEM_VIEW_TAP_ANIMATION_SCALE_MAX = 0.85f;	
	/* LayoutParameters End */
	
	private Context mContext;
	private ITrendingItemViewListener mTrendingItemViewListener;	
	private TextView mHeaderTextView;
	private ImageView mRatingImageView;
	private TextView mNameTextView;
	private boolean mHighlighted;
	private WheelView mWheelView;
	private ViewGroup mWheelNameLayout;
	private boolean mAutoScrolling;
	private WheelTrending mWheelTrending;
	/**
	 * Pixel widths derived in createView from the dip constants; both stay 0 until createView has
	 * run.
	 */
	private float mHeaderTextMaxWidth = 0.0f;
	private float mNameTextMaxWidth = 0.0f;
	/**
	 * Becomes true only after initialImageBitmaps; until then the adapter shows cached bitmaps but
	 * queues no loads for missing ones.
	 */
	private boolean mInitialed;
	private View mLoadingView;
	/**
	 * Holds -1 until setItemIndex is called; it is only stored here for callers to read back.
	 */
	private int mItemIndex = -1;
	
	public TrendingItemView(Context context) {
        super(context);        
        createView(context);
    }
	
	public TrendingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);        
        createView(context);
    }
	
	public void invalidateWheel() {
	    if (this.mWheelView != null) {
	        this.mWheelView.invalidate();
	    }
	}
    
    /**
     * Inflating with this view as root attaches the layout's children here, so findViewById on the
     * result finds them; the wheel is wired first, and the wheel-name layout and progress bar
     * start hidden until makeWheelVisible or makeProgressVisible shows them.
     */
    private void createView(Context context) {
    	mInitialed = false;
    	mContext = context;
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
    	
    	View v = inflater.inflate(R.layout.trendingitemview, this); 
    	mHeaderTextView = (TextView) v.findViewById(R.id.trending_item_view_header_textview);
    	mHeaderTextView.setOnClickListener(new OnClickListener() {            
			@Override
			public void onClick(View v) {
			    if (mTrendingItemViewListener != null) {
			        mTrendingItemViewListener.onClickeHeaderView(TrendingItemView.this);
			    }
			}
        });
    	
    	createWheelView(v);
    	
    	mNameTextView = (TextView) v.findViewById(R.id.trending_item_view_name_textview);    	
    	mRatingImageView = (ImageView) v.findViewById(R.id.trending_item_view_rating_imageview);
    	
    	mWheelNameLayout = (ViewGroup)v.findViewById(R.id.trending_wheel_name_layout);
    	mWheelNameLayout.setVisibility(INVISIBLE);
    	
    	mLoadingView = v.findViewById(R.id.trending_progress_bar);       
    	mLoadingView.setVisibility(INVISIBLE);
    	
    	mNameTextView.setOnClickListener(new OnClickListener() {            
			@Override
			public void onClick(View v) {
				// With no trending, or an empty one, the wheel has no adapter and no cell to
				// click, so the tap is ignored.
				if (mWheelTrending != null && mWheelTrending.getItems().size() > 0) {
					TrendingCellView cellView = (TrendingCellView)mWheelView.getViewByItemIndex(mWheelView.getCurrentItem());
					
					// Taps are ignored while the wheel is still moving, so the cell that is
					// clicked and animated is the one settled in the center.
					if (cellView != null && !mWheelView.isScrolling()) {
						cellView.performClick();
						
						//Invoke TrendingItem tapped animation
						WheelItemScaleAnimation animation = new WheelItemScaleAnimation();
						animation.setMaxScale(TRENDING_ITEM_VIEW_TAP_ANIMATION_SCALE_MAX);
						animation.setIWheelItemScaleAnimationListener(new IWheelItemScaleAnimationListener() {								
							@Override
							public void onAnimationStop(WheelItemScaleAnimation animation) {
								//After the item scale animation was invoked, the onSelectTrendingItemView will be called  
								mTrendingItemViewListener.onSelectTrendingItemView(TrendingItemView.this, mWheelView.getCurrentItem());
							}							
							@Override
							public void onAnimationStart(WheelItemScaleAnimation animation) {								
							}
						});
						
						// The animation runs on the wheel's current item, the same index the stop
						// callback reports as the selection.
						mWheelView.startItemScaleAnimation(mWheelView.getCurrentItem(), animation);
					}
				}
			}
        });
    	
    	// A tap on the rating image follows exactly the same path as a tap on the name.
    	mRatingImageView.setOnClickListener(new OnClickListener() {            
			@Override
			public void onClick(View v) {
				if (mWheelTrending != null && mWheelTrending.getItems().size() > 0) {			    
				    TrendingCellView cellView = (TrendingCellView)mWheelView.getViewByItemIndex(mWheelView.getCurrentItem());
					
					if (cellView != null && !mWheelView.isScrolling()) {
						cellView.performClick();
						
						//Invoke TrendingItem tapped animation
						WheelItemScaleAnimation animation = new WheelItemScaleAnimation();
						animation.setMaxScale(TRENDING_ITEM_VIEW_TAP_ANIMATION_SCALE_MAX);
						animation.setIWheelItemScaleAnimationListener(new IWheelItemScaleAnimationListener() {								
							@Override
							public void onAnimationStop(WheelItemScaleAnimation animation) {
								//After the item scale animation was invoked, the onSelectTrendingItemView will be called
								mTrendingItemViewListener.onSelectTrendingItemView(TrendingItemView.this, mWheelView.getCurrentItem());
							}							
							@Override
							public void onAnimationStart(WheelItemScaleAnimation animation) {								
							}
						});
						
						mWheelView.startItemScaleAnimation(mWheelView.getCurrentItem(), animation);																
					}
				}
			}
        });
    	
    	// Converted to pixels because adjustHeaderTextView compares them with measureText, which
    	// measures in pixels.
    	mHeaderTextMaxWidth = MetrisUtil.dip2Pixel(mContext, TRENDING_ITEM_VIEW_HEADER_TEXTVIEW_WIDTH_MAX_DIP);    
    	mNameTextMaxWidth = MetrisUtil.dip2Pixel(mContext, TRENDING_ITEM_VIEW_NAME_TEXTVIEW_WIDTH_MAX_DIP);
    }
        
    /**
     * itemIndex must be a valid index into the item list. The method runs on every onChanged and
     * again when scrolling finishes, so it often gets the same index twice; the title check then
     * skips the redundant update.
     */
    private void currentCellChanged(int itemIndex) {
    
    	WheelTrendingItem trendingItem = mWheelTrending.getItems().get(itemIndex);
		String title = trendingItem.getTitle();
				
		if (!title.equals(mNameTextView.getText())) {
			adjustNameTextView(title);
			mNameTextView.setText(title);								
			// The rating image is chosen from the item's ranking through ImageUtil, and only when
			// the title has changed.
			mRatingImageView.setImageResource(ImageUtil.getBigRatingImage(trendingItem.getRanking()));
		}    	
    }
    
    /**
     * Makes the wheel cyclic with three visible items and attaches its click, change and scroll
     * listeners; createView calls it before looking up the name and rating views.
     */
    private void createWheelView(View v) {
    	mWheelView = (WheelView)v.findViewById(R.id.trending_item_view_wheel);
    	mWheelView.setCyclic(true);
    	mWheelView.setEdgeCount(DEFAULT_WHEEL_EDGE_COUNT);
    	mWheelView.setVisibleItems(3);
    	mWheelView.addClickingListener(new OnWheelClickedListener() {			
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// A tap on a side cell only moves the wheel one step toward it. For example, with
				// current item 4, a tap on 5 scrolls +1 and a tap on 3 scrolls -1; only a tap on
				// the centered item reaches the select path.
				int currentIndex = mWheelView.getCurrentItem();				
				if (currentIndex > itemIndex) {
					mWheelView.scroll(-1, DEFAULT_WHEEL_SCROLL_TIME);
				} else if (currentIndex < itemIndex) {
					mWheelView.scroll(1, DEFAULT_WHEEL_SCROLL_TIME);
				} else {
					if (mWheelTrending != null && mWheelTrending.getItems().size() > 0) {
						TrendingCellView cellView = (TrendingCellView)mWheelView.getViewByItemIndex(currentIndex);
						
						if (cellView != null && !mWheelView.isScrolling()) {
							cellView.performClick();
							
							//Invoke TrendingItem tapped animation
							WheelItemScaleAnimation animation = new WheelItemScaleAnimation();
							animation.setMaxScale(TRENDING_ITEM_VIEW_TAP_ANIMATION_SCALE_MAX);
							animation.setIWheelItemScaleAnimationListener(new IWheelItemScaleAnimationListener() {								
								@Override
								public void onAnimationStop(WheelItemScaleAnimation animation) {
									//After the item scale animation was invoked, the onSelectTrendingItemView will be called
									mTrendingItemViewListener.onSelectTrendingItemView(TrendingItemView.this, mWheelView.getCurrentItem());
								}								
								@Override
								public void onAnimationStart(WheelItemScaleAnimation animation) {									
								}
							});
							
							// Here itemIndex equals currentIndex, so this animates the same cell
							// the name and rating taps would.
							mWheelView.startItemScaleAnimation(itemIndex, animation);
						}
					}
				}
			}
		});
		mWheelView.addChangingListener(new OnWheelChangedListener() {			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Fires as the current item changes, including during a scroll, so the name and
				// rating follow the wheel before it stops.
				currentCellChanged(newValue);
			}
		});
		
		mWheelView.addScrollingListener(new OnWheelScrollListener() {			
			@Override
			public void onScrollingStarted(WheelView wheel) {
			    
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// When the wheel settles, the listener is told which item is highlighted before
				// the name and rating are refreshed and a scroll event is tracked.
				int itemIndex = wheel.getCurrentItem();
				mTrendingItemViewListener.onHighlightTrendingItemView(TrendingItemView.this, itemIndex);
				currentCellChanged(itemIndex);
				
				// Track scroll trending item event
				ApplicationUtil.trackScrolTrendingItemEvent();
			}
		});
    }
    
	public void setHighlighted(boolean highlighted) {
	}
	
	public boolean isHighlighted() {
		return mHighlighted;
	}
	
	public void scrollTrendingItemUp() {
	}
	
	public void scrollTrendingItemDown() {
	}
	
	/**
	 * Set this before the wheel can finish a scroll or a tap animation can end, because those
	 * callbacks call the listener without checking it.
	 */
	public void setTrendingItemViewListener(ITrendingItemViewListener itemViewListener) {
		mTrendingItemViewListener = itemViewListener;		
	}
	
	/**
	 * Each non-empty trending gets a new adapter, and the wheel restarts at its first item, with
	 * the header and the item-0 name and rating filled in directly.
	 */
	public void setTrending(WheelTrending wheelTrending, boolean needProgress) {		
		mWheelTrending = wheelTrending;
		
		// With a null or empty trending, the wheel is emptied, so it neither turns nor reports
		// changes, and the header is left as it was. Because the tap handlers check mWheelTrending,
		// taps then do nothing.
		if (mWheelTrending != null && mWheelTrending.getItems().size() > 0) {
			TrendingItemAdapter adapter = new TrendingItemAdapter(this, mWheelTrending);			
			mWheelView.setViewAdapter(adapter);
			mWheelView.setCurrentItem(0);
			
			adjustHeaderTextView(mWheelTrending.getCategory());			
			mHeaderTextView.setText(mWheelTrending.getCategory());
			
			currentCellChanged(0);																
		} else {
			mWheelView.setViewAdapter(null);
		}
	}
	
	public void performAutoScroll() {
	}
		
	public void setItemIndex(int index) {
	    mItemIndex = index;
	}

	public int getItemIndex() {
	    return mItemIndex;
	}
	
	//Shrinks the header text, wrapping to two lines if needed, so it fits the header width
	private void adjustHeaderTextView(String text) {
		// The size is reset to the maximum first, so every measurement starts from full size and
		// not from the size an earlier, longer header left behind.
		mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TRENDING_ITEM_VIEW_HEADER_TEXTVIEW_TEXTSIZE_MAX_SP);					
		
		float textWidth = mHeaderTextView.getPaint().measureText(text);		
		
		// Example: with a 192 px limit, text up to 172.8 px keeps 16sp. Text 200 px wide gives
		// scale 153.6/200 = 0.768, one line at about 12.3sp. Text 300 px wide gives 0.512, which
		// is clamped to 0.75, so two lines at 12sp. When the text fits, the line limits from an
		// earlier call stay as they were.
		if (textWidth <= mHeaderTextMaxWidth * 0.9f) return;
		
		float scale = mHeaderTextMaxWidth * 0.8f / textWidth;		
		
		if (scale < 0.75f) {
			mHeaderTextView.setMinLines(1);
			mHeaderTextView.setMaxLines(2);
			scale = 0.75f;
		} else {
			mHeaderTextView.setMinLines(1);
			mHeaderTextView.setMaxLines(1);	
		}
		
		mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TRENDING_ITEM_VIEW_HEADER_TEXTVIEW_TEXTSIZE_MAX_SP*scale);		
	}
		
	private void adjustNameTextView(String text) {		
	}	
	
	public void fadeOut() {
	}
	
	public void fadeIn() {				
	}
		
	/**
	 * Both lists are paired by position, so imageBitmaps needs at least as many entries as
	 * imageUrls. Every wheel cell tagged with a URL gets that URL's bitmap, and only then does the
	 * adapter start queuing loads for bitmaps it cannot find.
	 */
	public void initialImageBitmaps(ArrayList<String> imageUrls, ArrayList<Bitmap> imageBitmaps) {
		int imageUrlCount = imageUrls.size();
    	for (int i=0; i<imageUrlCount; i++) {
    		String imageUrl = imageUrls.get(i);
    		Bitmap imageBitmap = imageBitmaps.get(i);
    		
    		ArrayList<View> views = mWheelView.getViewsByTag(imageUrl);
    		 
    		for (int j=0; j<views.size(); j++) {
    			TrendingCellView itemView = (TrendingCellView)views.get(j);    			
    			itemView.setBitmap(imageUrl, imageBitmap);
    		}
    	}
    	mInitialed = true;
	}	
	
	/**
	 * Shows or hides the wheel together with the name and rating, which share one layout.
	 */
	public void makeWheelVisible(boolean isVisible) {
		mWheelNameLayout.setVisibility(isVisible ? VISIBLE : INVISIBLE);		
	}
	
	public void makeProgressVisible(boolean isVisible) {
		mLoadingView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
	}
	
	/**
	 * Select fires when a tap animation stops, highlight fires when a wheel scroll settles, and
	 * the header callback fires on a header tap; each call passes this view and, where given, the
	 * wheel's current item index.
	 */
	public interface ITrendingItemViewListener {
		public void onSelectTrendingItemView(TrendingItemView trendingItemView, int itemIndex);
		public void onRejectTrendingItemView(TrendingItemView trendingItemView, int itemIndex);
		public void onHighlightTrendingItemView(TrendingItemView trendingItemView, int itemIndex);
		public void onClickeHeaderView(TrendingItemView trendingItemView);	
	}
	
	/**
	 * Static adapter that reads and writes state through its owning view: mInitialed decides
	 * whether to queue loads, and mWheelView is searched for the cells to update when a load
	 * completes.
	 */
	private static class TrendingItemAdapter extends AbstractWheelAdapter {
		private static final int IMAGE_VIEW_HEIGHT = 100;
		private TrendingItemView mItemView;
		private ArrayList<WheelTrendingItem> mWheelTrendingItems;
    	
        public TrendingItemAdapter(TrendingItemView trendingItemView, WheelTrending wheelTrending) {            
        	mWheelTrendingItems = wheelTrending.getItems();        	
        	mItemView = trendingItemView;
        }
        
        @Override
        public int getItemsCount() {
        	// A null item list counts as zero items.
        	return mWheelTrendingItems == null ? 0 : mWheelTrendingItems.size();
        }
        
        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
        	TrendingCellView cellView;
        	
        	// Recycled cells keep their owner from when they were created; only new cells need
        	// setTrendingItemView.
        	if (convertView != null) {
        		cellView = (TrendingCellView)convertView;        		
        	} else {
        		cellView = new TrendingCellView(mItemView.getContext());        		
        		cellView.setTrendingItemView(mItemView);        		
        	}
        	
        	cellView.setTrendingItem(mWheelTrendingItems.get(index));
        	
        	String imageUrl = mWheelTrendingItems.get(index).getBigIcon();        	
        	// The cache may return null; the cell still gets the URL, so a later load can find it
        	// by tag.
        	Bitmap bitmap = BitmapManager.getBitmap(imageUrl);
        	
        	cellView.setBitmap(imageUrl, bitmap);        	
        	
        	// Before initialImageBitmaps has run, a missing bitmap is left alone and no load is
        	// queued.
        	if (mItemView.mInitialed && bitmap == null) {        	
	        	BitmapManager.addLoadTask(imageUrl, mListener, IMAGE_VIEW_HEIGHT);
        	}	
        	
        	return cellView;
        }
        
        /**
         * A finished load updates every wheel cell tagged with its URL, not just the cell that
         * asked for it.
         */
        BitmapManager.BitmapListener mListener = new BitmapManager.BitmapListener() {        	
        	@Override
        	public void onBitmapPrepared(String imageUrl, Bitmap bitmap) {
        		ArrayList<View> views = mItemView.mWheelView.getViewsByTag(imageUrl);
        		 
        		for (int i=0; i<views.size(); i++) {
        			TrendingCellView cellView = (TrendingCellView)views.get(i);    			
        			cellView.setBitmap(imageUrl, bitmap);
        		}
        	}
        	
        	@Override
        	public void onBitmapListPrepared(int orderId, ArrayList<String> imagUrls, ArrayList<Bitmap> bitmaps) { 		
        	}
        };
    }       
}
