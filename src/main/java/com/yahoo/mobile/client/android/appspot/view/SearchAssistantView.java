/*
 * Shows a list under a search field in two modes: recent search history with a clear row at the
 * end, or suggestions for the current query made of query, category and app entries. Callers push
 * data through setSearchHistory or setAssistants. Each call puts the matching adapter on the
 * ListView, notifies it and may set a fade-and-slide layout animation. Row clicks go to the
 * OnSearchAssistantViewListener, chosen by the row's view class. App icons come from an
 * ImageDataLoader. Rows waiting on an icon URL are tracked in mImageViewLoadMap, and the loader
 * callback refreshes the list when such a URL arrives.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.AppAssistant;
import com.yahoo.mobile.client.android.appspot.model.Assistant;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchAssistantView extends LinearLayout
{		
	/**
	 * Kept so the inner row views and adapters can inflate layouts and read resources through the
	 * outer instance.
	 */
	private Context mContext;		
	/**
	 * Stays null until the first setAssistants call, so AssistAdapter treats null as an empty
	 * list.
	 */
	private ArrayList<Assistant> mAssistants;
	/**
	 * Query last given to setAssistants; rows make the first case-insensitive match of it bold in
	 * their titles.
	 */
	private String mQuery = new String();
	/**
	 * Stays null until setSearchHistory is called; HistoryAdapter shows no rows while it is null
	 * or empty.
	 */
	private ArrayList<String> mHistory;
	/**
	 * Cap on history entries shown; the clear row comes on top of this, so the list can have up to
	 * 11 rows.
	 */
	private static final int SHOW_SEARCH_HISTORY_COUNTS = 10;
	private GestureDetector mGestureDetector;	
	private static final float QUERY_ICON_IMAGE_VIEW_WIDTH_DIP = 20;
	private static final float QUERY_ICON_IMAGE_VIEW_HEIGHT_DIP = 20;
	private static final float APP_ICON_VIEW_HEIGHT_DIP = 43;
	/**
	 * Decoded once in createView and shared by every query and category row, so it is never placed
	 * in a row's mBitmap and never recycled by setAssistant.
	 */
	private Bitmap mMagnifierBitmap;
	
	private ListView mListView;	
	private AssistAdapter mAssistAdapter;
	private HistoryAdapter mHistoryAdapter;
	/**
	 * Target height in pixels for app icons, used to pick the power-of-two sample size when
	 * decoding icon bytes.
	 */
	private int mAppIconViewHeight;	
	private ImageDataLoader mImageDataLoader;	
	/**
	 * Maps an icon URL to the image views still waiting for its bytes; the load callback reads it
	 * to decide whether a refresh is needed.
	 */
	private HashMap<String, ArrayList<ImageView>> mImageViewLoadMap; // Image Loading
	
	private OnSearchAssistantViewListener mSearchAssistantViewListener;
	
	
	/**
	 * Listener for AssistantView
	 */
	public interface OnSearchAssistantViewListener
	{
		/**
		 * Call back when an entry of assistants is selected
		 * 
		 * @param assist
		 */
		public void onAssistantSelect(Assistant assist);		
		
		/**
		 * Call back when an entry of search history is selected
		 *
		 */
		public void onSearchHistorySelect(String history);
		
		/**
		 * Call back when the clearButton is clicked
		 */
		public void onClearHistoryBtnClick();
		public void onAssistantTouch();
	}
	
	public SearchAssistantView(Context context)
	{
		super(context);
		mContext = context;
		createView();
	}
	
	public SearchAssistantView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		createView();
	}
	
	/**
	 * Create the View
	 * 
	 */
	private void createView()
	{
		// Get the app icon view height
		mAppIconViewHeight = MetrisUtil.dip2Pixel(mContext, APP_ICON_VIEW_HEIGHT_DIP);
		
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children to this view, so the list is
        // looked up from the result.
        ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.searchassistant, this);
        mListView = (ListView) viewGroup.findViewById(R.id.search_assistant_list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Both adapters share this listener, so the row's view class tells which mode was
			// clicked, and position indexes into the list that mode shows.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mSearchAssistantViewListener != null)
				{
					if (view instanceof AssistItemView)
					{
						mSearchAssistantViewListener.onAssistantSelect(mAssistants.get(position));
					}
					else if (view instanceof HistoryItemView)
					{
						mSearchAssistantViewListener.onSearchHistorySelect(mHistory.get(position));
					}
					else if (view instanceof HistoryClearButtonView)
					{
						mSearchAssistantViewListener.onClearHistoryBtnClick();
					}					
				}
			}
		});
        
        mGestureDetector = new GestureDetector(mOnGestureListener);
        mListView.setOnTouchListener(new OnTouchListener()
		{
			// Returning false lets the ListView still scroll and handle clicks; the detector is
			// only used to report onDown as onAssistantTouch.
			public boolean onTouch(View v, MotionEvent event)
			{
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
        mHistoryAdapter = new HistoryAdapter();
        mAssistAdapter = new AssistAdapter();
        // The list starts in history mode, showing nothing until history is set.
        mListView.setAdapter(mHistoryAdapter);
        
        mMagnifierBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.magnifier);
        // Scales the magnifier icon to 20 by 20 dip so query and category rows share one small
        // bitmap.
        mMagnifierBitmap = ImageUtil.getScaledBitmap(mMagnifierBitmap, 
        							MetrisUtil.dip2Pixel(mContext, QUERY_ICON_IMAGE_VIEW_WIDTH_DIP), 
        							MetrisUtil.dip2Pixel(mContext, QUERY_ICON_IMAGE_VIEW_HEIGHT_DIP));
        
        performListViewAnimation();
	}
	
	/**
	 * Get the list of assistants
	 * 
	 * @return list of assistants
	 */
	public ArrayList<Assistant> getAssistants()
	{
		return mAssistants;
	}
	
	/**
	 * Get the query string
	 * 
	 * @return query string
	 */
	public String getQuery()
	{
		return mQuery;
	}
	
	/**
	 * Set the search history to show
	 * 
	 * @param searchHistory
	 */
	public void setSearchHistory(ArrayList<String> searchHistory)
	{
		// Animates only when the list had no history before. For example, going from null or 0
		// entries to 5 replays the slide-in, but going from 5 to 6 does not.
		boolean isAnimated = false;
		
		if (mHistory == null || mHistory.size() == 0)
		{
			isAnimated = true;
		}
		mHistory = searchHistory;
		// Setting the adapter again switches the list back from suggestion mode if setAssistants
		// was called last.
		mListView.setAdapter(mHistoryAdapter);
		((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		
		if (isAnimated)
		{
			performListViewAnimation();
		}
	}	
	
	/**
	 * Set the query and the assistants to show
	 * 
	 * @param query
	 * @param assistants
	 */
	public void setAssistants(String query, ArrayList<Assistant> assistants)
	{
		boolean isAnimated = false;
		
		// Animates only when the list had no suggestions before and the new call has a non-empty
		// query and at least one assistant. An empty query with results, or any update to a list
		// that is not empty, changes rows without animating.
		if (mAssistants == null || mAssistants.size() == 0)
		{
			if (!query.equals("") && assistants.size() > 0)
			{
				isAnimated = true;
			}
		}
		
		mAssistants = assistants;
		mQuery = query;				
		mListView.setAdapter(mAssistAdapter);		
		((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		
		if (isAnimated)
		{
			performListViewAnimation();
		}		
	}		
	
	/**
	 * Set OnSearchAssistantViewListener
	 * 
	 * @param listener the listener which will be set
	 */
	public void setOnSearchAssistantViewListener(OnSearchAssistantViewListener listener)
	{
		mSearchAssistantViewListener = listener;
	}
	
	
	/**
	 * Each row fades from transparent to opaque while sliding down from one row height above, both
	 * over 100 ms. The 0.2 delay staggers rows by 20 ms each (0.2 of 100 ms).
	 */
	private void performListViewAnimation()
	{
		AnimationSet set = new AnimationSet(true);

	    Animation animation = new AlphaAnimation(0.0f, 1.0f);
	    animation.setDuration(100);
	    set.addAnimation(animation);

	    animation = new TranslateAnimation(
	        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
	    );
	    animation.setDuration(100);
	    set.addAnimation(animation);

	    LayoutAnimationController controller =
	        new LayoutAnimationController(set, 0.2f);
	    mListView.setLayoutAnimation(controller);	    
	}
	
	private class AssistItemView extends LinearLayout
	{
		private ImageView mIconImageView;
		private TextView mNameTextView;
		private Context mContext;
		
		private Bitmap mBitmap;
		
		private Assistant mAssistant;
		
		public AssistItemView(Context context)
		{
			super(context);
			
			mContext = context;		    
		    initView();
		}
		
		public AssistItemView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			mContext = context;
			initView();
		}
		
		private void initView()
		{
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.searchassistant_view_item, this);
			
			mIconImageView = (ImageView) view.findViewById(R.id.assistant_iconview);
			mNameTextView = (TextView) view.findViewById(R.id.assistant_textview);
		}
		
		/**
		 * Binds one suggestion to this row, which may be reused. The bitmap from the previous
		 * binding is saved first and recycled only at the end, after the image view has been given
		 * its new image.
		 */
		public void setAssistant(Assistant assistant)
		{			
			mAssistant = assistant;
			Bitmap oldBitmap = mBitmap;
			
			// Resets the base text style, since a reused row keeps any spans and styles from its
			// last binding.
			mNameTextView.setTextAppearance(mContext, R.style.TextAppearance_Theme_SearchAssistentListViewText);
			
			if (mAssistant.getType() == Assistant.TYPE_QUERY)
			{
				mBitmap = null;
				
				mIconImageView.setScaleType(ImageView.ScaleType.CENTER);
				mIconImageView.setImageBitmap(mMagnifierBitmap);
				
				String nameText = mAssistant.getTitle(); 
				mNameTextView.setText(nameText, TextView.BufferType.SPANNABLE);
				
				Spannable wordtoSpan = (Spannable)mNameTextView.getText();
				// Case-insensitive match: a title "Weather Now" with query "wea" gives start 0 and
				// end 3, so "Wea" is bold. No match gives -1, and no span is set.
				int start = nameText.toLowerCase().indexOf(mQuery.toLowerCase());
				int end = start + mQuery.length();
				if (start >= 0 && end <= wordtoSpan.length())
				{
					wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mNameTextView.setText(wordtoSpan);
			}
			else if (mAssistant.getType() == Assistant.TYPE_APP)
			{
				// TYPE_APP is cast, so any assistant of that type must be an AppAssistant.
				AppAssistant appAssistant = (AppAssistant) mAssistant;
				String imageUrl = appAssistant.getIcon();
				
				// Adds this row's image view to the URL's waiting list before asking the loader,
				// so the callback can tell the URL still has a row to refresh.
				mIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// Set the image to icon view
				if (mImageViewLoadMap == null)
				{
					mImageViewLoadMap = new HashMap<String, ArrayList<ImageView>>();
				}
				
				ArrayList<ImageView> imageViewList = mImageViewLoadMap.get(imageUrl);
				if (imageViewList == null)
				{
					imageViewList = new ArrayList<ImageView>();
				}
				imageViewList.add(mIconImageView);		
				mImageViewLoadMap.put(imageUrl, imageViewList);
				
				if (mImageDataLoader == null)
				{
					mImageDataLoader = LoaderFactory.loaderFactory().imageDataLoader();
				}
				// Passes the shared callback; an empty or null result means the bytes are not
				// ready yet, and the blank image is shown until the callback refreshes the list.
				byte[] imageData = mImageDataLoader.loadImageData(imageUrl, mImageLoadCallback);
				
				if (imageData == null || imageData.length == 0)
				{
					mBitmap = null;
					mIconImageView.setImageResource(R.drawable.blank);
				}
				else
				{
					// The bytes are here, so this view no longer waits on the URL.
					imageViewList.remove(mIconImageView);
					mImageViewLoadMap.put(imageUrl, imageViewList);						
										
					// Get the image desired height and calculate the scale
					BitmapFactory.Options preOption = new BitmapFactory.Options();
					// First pass reads only the bounds, to get the image height without decoding
					// pixels.
					preOption.inJustDecodeBounds = true;							
					BitmapFactory.decodeByteArray(imageData, 0, imageData.length, preOption);					
					int desireHeight = mAppIconViewHeight;
					int actualHeight = preOption.outHeight;					
					int inSampleSize = 1;
					// Halves until a further halving would drop below the target. For example,
					// with a 400-pixel image and a target of 86: 200 with sample 2, then 100 with
					// sample 4, and then 50 would be too small, so it decodes at sample 4, about
					// 100 pixels high.
					while ((actualHeight/2) >= desireHeight)
					{
						actualHeight /= 2;
						inSampleSize *= 2;
					}
					
					BitmapFactory.Options postOption = new BitmapFactory.Options();
					postOption.inSampleSize = inSampleSize;
					
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, postOption);
					Bitmap scaledBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
					// Bytes that do not decode give no bitmap.
					if (bitmap != null)
					{
						bitmap.recycle();
					}
					mBitmap = scaledBitmap;					
					mIconImageView.setImageBitmap(mBitmap);
				}
				
				// Two spaces and "app" are added to the title; the final three characters are
				// styled as the app label below.
				String nameText = String.format("%s  app", mAssistant.getTitle());
				mNameTextView.setText(nameText, TextView.BufferType.SPANNABLE);

				// Set query bold
				Spannable wordtoSpan = (Spannable)mNameTextView.getText();
				int start = nameText.toLowerCase().indexOf(mQuery.toLowerCase());
				int end = start + mQuery.length();
				if (start >= 0 && end <= wordtoSpan.length())
				{
					wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);						
				}
				// Style the trailing "app" label
				wordtoSpan.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_Theme_SearchAssistentListViewTextApp), wordtoSpan.length() -3, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mNameTextView.setText(wordtoSpan);				
			}
			else if (mAssistant.getType() == Assistant.TYPE_CATEGORY)
			{		
				mBitmap = null;
				
				mIconImageView.setScaleType(ImageView.ScaleType.CENTER);
				mIconImageView.setImageBitmap(mMagnifierBitmap);
				
				String nameText = mAssistant.getTitle(); 
				mNameTextView.setText(nameText, TextView.BufferType.SPANNABLE);
				
				Spannable wordtoSpan = (Spannable)mNameTextView.getText();
				int start = nameText.toLowerCase().indexOf(mQuery.toLowerCase());
				int end = start + mQuery.length();
				if (start >= 0 && end <= wordtoSpan.length())
				{
					wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mNameTextView.setText(wordtoSpan);					
			}

			if (oldBitmap != null && !oldBitmap.isRecycled())
			{
				oldBitmap.recycle();
			}			
		}		
	}
	
	private class AssistAdapter extends BaseAdapter
	{
		
		public AssistAdapter()
		{
			
		}
		
		public int getCount()
		{			
			// Null means setAssistants has not been called, so there are no rows.
			return (mAssistants == null) ? 0 : mAssistants.size();
		}

		
		public Object getItem(int position)
		{
			return (mAssistants == null) ? null : mAssistants.get(position);    	
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView by casting it, which relies on the recycled view having come from
		 * this adapter.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			AssistItemView assistItemView = null;
			if (convertView == null)
			{
				assistItemView = new AssistItemView(mContext);
			}
			else
			{
				assistItemView = (AssistItemView) convertView;
			}
			// Binding on each call runs setAssistant again, and that is also how rows pick up
			// icons after the load callback refreshes the list.
			assistItemView.setAssistant(mAssistants.get(position));
			
			return assistItemView;
		}
	}
	
	/**
	 * History row showing one past query as plain text.
	 */
	private class HistoryItemView extends LinearLayout
	{
		private Context mContext;
		private TextView mTextView;
		
		public HistoryItemView(Context context)
		{
			super(context);
			
			mContext = context;
			initView();
		}
		
		public HistoryItemView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			mContext = context;
			initView();
		}
		
		public void setText(String text)
		{
			mTextView.setText(text);
		}
		
		private void initView()
		{
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.searchassistant_view_history_item, this);
		    mTextView = (TextView) view.findViewById(R.id.search_history_textview);
		}
	}
	
	/**
	 * Last row of history mode; clicking it calls onClearHistoryBtnClick.
	 */
	private class HistoryClearButtonView extends LinearLayout
	{
		private Context mContext;
		
		public HistoryClearButtonView(Context context)
		{
			super(context);
			
			mContext = context;
			initView();
		}
		
		public HistoryClearButtonView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			mContext = context;
			initView();
		}
		
		private void initView()
		{		
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    layoutInflater.inflate(R.layout.searchassistant_view_history_clear_item, this);
		}
	}
	
	private class HistoryAdapter extends BaseAdapter
	{	
		public int getCount()
		{		
			// One row per entry plus the clear row, capped at 10 entries. For example, 3 entries
			// give 4 rows, and 15 entries give min(16, 11) = 11 rows, with the clear row at
			// position 10.
			return (mHistory == null || mHistory.size() == 0) ? 0 : Math.min((mHistory.size() + 1), SHOW_SEARCH_HISTORY_COUNTS + 1);
		}
		
		public Object getItem(int position)
		{
			// The last position is the clear row and has no history string, so it returns null,
			// the same as an out-of-range position.
			return ((position < 0) || (position >= getCount() - 1)) ? null : mHistory.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
			
		/**
		 * Builds a new view on every call instead of reusing convertView. The last position gets
		 * the clear row and every other position gets an entry.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;

			if (position == getCount() - 1)
			{
				view = new HistoryClearButtonView(mContext);
			}
			else
			{
				view = new HistoryItemView(mContext);
				((HistoryItemView)view).setText(mHistory.get(position));
			}		
			return view;
		}
	}
	
	/**
	 * Only onDown does anything: it tells the listener the list was touched. Every other gesture
	 * returns false, so no gesture is consumed.
	 */
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener()
	{
		public boolean onDown(MotionEvent e)
		{
			if (mSearchAssistantViewListener != null)
			{
				mSearchAssistantViewListener.onAssistantTouch();
			}
			return false;
		}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			return false;
		}

		public void onLongPress(MotionEvent e)
		{
			
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY)
		{
			return false;
		}
	
		public void onShowPress(MotionEvent e)
		{
			
		}
	
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
	};
	
	/**
	 * Called by the loader when a URL's bytes arrive. If rows were still waiting on that URL, the
	 * whole list is refreshed so visible rows bind again, and the URL entry is dropped. Bytes for
	 * a URL with no waiting rows are ignored.
	 */
	private ImageDataLoader.IImageLoadCallback mImageLoadCallback = new ImageDataLoader.IImageLoadCallback()
	{		
		public void imageBytesLoaded(String url, byte[] imageBytes)
		{								
			ArrayList<ImageView> imageViewList = mImageViewLoadMap.get(url);
			if (imageViewList != null)
			{
				((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
				mImageViewLoadMap.remove(url);
			}				
		}
	};
}
