/*
 * Shows one app profile, passed in as a DetailProfile parcel: a header with its icon, title, price
 * and rating sits above a list of its reviews, and the user can page in more Yahoo! reviews.
 * onCreate fills the header, decodes the icon at a reduced sample size, and builds one list in
 * which ListViewAdapter lays out a Google section and a Yahoo! section, each with its own title
 * row. The Yahoo! section first gets whatever room the Google reviews leave in a ten-item page. A
 * "view more" footer then runs YahooReviewLoader, whose callback posts messages to
 * mProfileReviewsHandler; the handler appends the results, advances mYahooReviewsOffset, drops the
 * footer after a short page and fades out the progress overlay. The title bar and the search key
 * both return to MainActivity, each with a different control signal.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.loader.YahooReviewLoader;
import com.yahoo.mobile.client.android.appspot.model.DetailProfile;
import com.yahoo.mobile.client.android.appspot.model.Review;
import com.yahoo.mobile.client.android.appspot.model.YahooReview;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;
import com.yahoo.mobile.client.android.appspot.view.GenericTitleBar;

import java.util.ArrayList;

public class ProfileReviewActivity extends BaseActivity {
	
	/**
	 * Page size used by two rules: the first screen holds at most this many reviews across both
	 * sections, and a later Yahoo! load that returns fewer than this is taken as the last page.
	 */
	private final static int PROFILE_REVIEWS_NUM_PER_PAGE = 10;
	private static final float PROFILE_ICON_VIEW_HEIGHT_DIP = 55;
	
	/**
	 * Message codes for mProfileReviewsHandler; the loader callback sends the first two, and the
	 * handler sends the third to itself.
	 */
	private static final int PROFILE_REVIEWS_MESSAGE_LOAD_SUCCESS = 1;
	private static final int PROFILE_REVIEWS_MESSAGE_LOAD_FAIL = 2;
	private static final int PROFILE_REVIEWS_MESSAGE_PROGRESS_HIDE = 3;
	
	/**
	 * Target icon height in pixels, from MetrisUtil.dip2Pixel for 55 dip; the icon decode keeps
	 * halving the sample while the result stays at or above this.
	 */
	private int mProfileIconViewHeight;
	
	private DetailProfile mProfile;
	private ArrayList<Review> mGoogleReviews;
	private ArrayList<YahooReview> mYahooReviews;
	private ListViewAdapter mListViewAdapter;
	private View mFooterView;
	/**
	 * Count of Yahoo! reviews shown so far, or -1 when the profile has none; the next page request
	 * starts one past it.
	 */
	private int mYahooReviewsOffset;
	
	private View mGoogleReviewsHeader;
	private View mYahooReviewsHeader;
	
	private ImageView mProfileIconImageView;
	private TextView mProfileTitleTextView;
	private TextView mProfilePriceTextView;
	private Button mProfileBuyButton;
	private ImageView mProfileRatingImageView;
	private TextView mProfileReviewTextView;
	private ListView mProfileReviewContentListView;
	
	private RelativeLayout mSearchProgressBarLayout;
	
	private ImageDataLoader mImageDataLoader;
	/**
	 * Created only on the first footer click, then reused with the same callback for every later
	 * page.
	 */
	private YahooReviewLoader mYahooReviewLoader;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Must run before setContentView below, because window features cannot be requested once
    	// content has been set.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        mProfileIconViewHeight = MetrisUtil.dip2Pixel(this, PROFILE_ICON_VIEW_HEIGHT_DIP);
        
        setContentView(R.layout.profilereviewactivity);
        
        GenericTitleBar titlebar = (GenericTitleBar) findViewById(R.id.profilereview_titlebar);
        titlebar.setTitle(getString(R.string.profilereview_activity_title));
        // Home button: starts MainActivity with the signal that asks it to show its home view.
        titlebar.setListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(ProfileReviewActivity.this, MainActivity.class);
				intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_HOME);
				startActivity(intent);
			}
		});
        
        Intent intent = getIntent();
        // Without this extra mProfile stays null, so the header keeps its inflated defaults and no
        // adapter is set on the list.
        if (intent.hasExtra(IntentExtraKeys.PROFILE_REVIEW_ACTIVITY_DETAIL_PROFILE_OBJECT)) {
        	mProfile = (DetailProfile) intent.getParcelableExtra(IntentExtraKeys.PROFILE_REVIEW_ACTIVITY_DETAIL_PROFILE_OBJECT);
        }
        
        mProfileIconImageView = (ImageView) findViewById(R.id.profilereviewview_icon_imageview);
        mProfileTitleTextView = (TextView) findViewById(R.id.profilereviewview_title_textview);
        mProfilePriceTextView = (TextView) findViewById(R.id.profilereviewview_price_textview);
        mProfileBuyButton = (Button) findViewById(R.id.profilereviewview_buy_button);
        mProfileBuyButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The market link is rewritten from its web form to the market: scheme so that the
				// store app handles it. If the rewrite or startActivity throws, for example
				// ActivityNotFoundException when nothing handles market:, the untouched URL is
				// opened instead.
				ApplicationUtil.trackGetItNowEvent(mProfile.getId(), mProfile.getGroup());
				String marketString = "";
				try{
					marketString = mProfile.getAppUrl().replaceAll("https://market.android.com/", 
							"market://").trim();
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketString));
					startActivity(browserIntent);
				}catch(Exception e){
					marketString = mProfile.getAppUrl().trim();
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketString));
					startActivity(browserIntent);
				}
			}
		});
        mProfileRatingImageView = (ImageView) findViewById(R.id.profilereviewview_rating_imageview);
        mProfileReviewTextView = (TextView) findViewById(R.id.profilereviewview_review_textview);
        mProfileReviewContentListView = (ListView) findViewById(R.id.profilereviewview_review_content_listview);
        // The list itself does not take focus, and its rows are also disabled through
        // ListViewAdapter.isEnabled.
        mProfileReviewContentListView.setFocusable(false);
        mSearchProgressBarLayout = (RelativeLayout) findViewById(R.id.search_progress_bar_layout);
        
        mImageDataLoader = LoaderFactory.loaderFactory(getApplicationContext()).imageDataLoader();
        
        // Starts from "no Yahoo! reviews"; the profile branch below replaces this value when there
        // are some.
        mYahooReviewsOffset = -1;
        if (mProfile != null) {
        	String icon = mProfile.getIcon();
        	// When no bytes come back yet, the blank drawable is shown; mImageLoadCallback is
        	// passed along so that the real icon can be set once bytes for this URL arrive.
        	byte [] imageBytes = mImageDataLoader.loadImageData(icon, mImageLoadCallback);
        	if (imageBytes == null || imageBytes.length == 0) {
        		mProfileIconImageView.setImageResource(R.drawable.blank);
        	}
        	else {
        		Bitmap bm;
        		BitmapFactory.Options preOption = new BitmapFactory.Options();
        		// Bounds-only decode: this fills outHeight without allocating pixels, so bm is
        		// null here and only the size is used.
        		preOption.inJustDecodeBounds = true;
        		bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);
        		
        		int heightExpected = mProfileIconViewHeight;
        		int heightActual = preOption.outHeight;
        		
        		// Picks the largest power-of-two sample size that keeps the image at least the
        		// target height. For a 400 px icon and a 55 px target, 200 gives scale 2 and 100
        		// gives scale 4; 50 is below 55, so the icon is decoded 100 px tall.
        		int scale = 1;
        		while(heightActual / 2 >= heightExpected) {
        			heightActual /= 2;
        			scale *= 2;
        		}
        		
        		BitmapFactory.Options postOption = new BitmapFactory.Options();
        		postOption.inSampleSize = scale;
        		bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, postOption);
        		// bm is recycled after ImageUtil.getRoundedCornerBitmap returns, and only
        		// roundedBm goes to the view; the null check covers bytes the decoder could not
        		// read.
        		Bitmap roundedBm = ImageUtil.getRoundedCornerBitmap(bm);
        		if (bm != null) {
        			bm.recycle();
        		}
        		
        		mProfileIconImageView.setImageBitmap(roundedBm);
        	}
        	mProfileTitleTextView.setText(mProfile.getTitle());
        	 
        	String priceDisplay = mProfile.getPrice();
        	String categoryDisplay = mProfile.getCategory();
        	// Without a category, the price line shows the price, or the free label when the price
        	// is empty. With a category, the price moves onto the buy button and the price line
        	// shows the category.
        	if (categoryDisplay == null || categoryDisplay.equals("")) {
        		mProfilePriceTextView.setText(priceDisplay.equals("") ? 
        				getString(R.string.price_free) : priceDisplay);
        	}
        	else {
        		mProfileBuyButton.setText(priceDisplay.equals("") ? 
        				getString(R.string.price_free) : priceDisplay);
        		mProfilePriceTextView.setText(categoryDisplay);
        	}
        	mProfileRatingImageView.setImageResource(ImageUtil.getBigRatingImage(mProfile.getRanking()));
        	// Shows the total rating count in parentheses, for example "(42)".
        	mProfileReviewTextView.setText(String.format("(%d)", mProfile.getRatingCount()));
        	
        	// Copied into a new list, so the adapter reads its own list rather than the profile's.
        	mGoogleReviews = new ArrayList<Review>(mProfile.getReviews());
        	ArrayList<YahooReview> yahooReviews = mProfile.getYahooReviews();
        	if (yahooReviews.size() == 0) {
        		//* No Yahoo! reviews available
        		mYahooReviewsOffset = -1;
        	}
        	else {
        		// Number of Yahoo reviews that fit on the first page next to the Google ones. With
        		// 3 Google reviews this is 10 - 3 = 7; 12 Yahoo reviews then show 7 plus a "view
        		// more" footer, while 5 show all 5 and no footer. When offset equals the list
        		// size, the footer is still added. Ten or more Google reviews leave no room, and
        		// the Yahoo reviews start behind the footer.
        		int offset = Math.max(0, PROFILE_REVIEWS_NUM_PER_PAGE - mGoogleReviews.size());
        		// There is more room than reviews, so all of them fit: the offset becomes their
        		// count and no footer is added.
        		if (offset > yahooReviews.size()) {
        			//* All Yahoo! reviews available
        			mYahooReviewsOffset = yahooReviews.size();
        		}
        		else {			
        			mYahooReviewsOffset = offset;
        			
        			//* ViewMore
        			LayoutInflater inflater = LayoutInflater.from(this);
                    // Footer row that loads the next page of Yahoo! reviews; it stays until a load
                    // returns a short or empty page.
                    mFooterView = inflater.inflate(R.layout.profilereviewlistview_view_more, null);
        			mProfileReviewContentListView.addFooterView(mFooterView);
        			
        			mFooterView.setOnClickListener(new OnClickListener() {
        				@Override
        				public void onClick(View view) {
        					// The overlay fades in before the request starts.
        					// mProfileReviewsHandler fades it out after success, failure or
        					// cancel.
        					showProgressView();
        					
        					if (mYahooReviewLoader == null) {
        						mYahooReviewLoader = 
        							LoaderFactory.loaderFactory(getApplicationContext()).yahooReviewLoader();
        						mYahooReviewLoader.setCallback(mYahooReviewLoaderCallback);
        					}
        					// Asks for reviews starting one after the last one shown: with 7 shown
        					// the request passes 8, and after a further full page of 10 the next
        					// request passes 18.
        					mYahooReviewLoader.setAppId(mProfile.getId(), mYahooReviewsOffset + 1);
        					mYahooReviewLoader.execute();
        				}
        			});
        		}
        	}
    		// subList takes the first mYahooReviewsOffset reviews. An offset of 0 gives an empty
    		// list, so the Yahoo! section and its title appear only after the footer loads some.
    		if (mYahooReviewsOffset != -1) {
    			//* First page of Yahoo! reviews
    			mYahooReviews = new ArrayList<YahooReview>(yahooReviews.subList(0, mYahooReviewsOffset));
    		}
    		else {
    			mYahooReviews = new ArrayList<YahooReview>();
    		}
    		mListViewAdapter = new ListViewAdapter();
	       	mProfileReviewContentListView.setAdapter(mListViewAdapter);
	       	
	       	// Only installs the animation controller; the list runs it when it lays out its rows.
	       	performListViewAnimation();
	       	
        }
    }
    
    /**
     * Runs wherever the loader reports and only posts a code, so that list and footer changes
     * happen on the thread that owns mProfileReviewsHandler. Cancel and failure are handled the
     * same way.
     */
    private ILoaderCallBack mYahooReviewLoaderCallback = new ILoaderCallBack() {
		@Override
		public void onSucess() {
			mProfileReviewsHandler.sendEmptyMessage(PROFILE_REVIEWS_MESSAGE_LOAD_SUCCESS);
		}
		
		@Override
		public void onCancel() {
			mProfileReviewsHandler.sendEmptyMessage(PROFILE_REVIEWS_MESSAGE_LOAD_FAIL);
		}
		
		@Override
		public void onFail() {
			mProfileReviewsHandler.sendEmptyMessage(PROFILE_REVIEWS_MESSAGE_LOAD_FAIL);
		}
	};
    
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper
     * and its handleMessage may touch views.
     */
    private Handler mProfileReviewsHandler = new Handler() {
    	@Override
    	public void handleMessage (Message msg) {
    		super.handleMessage(msg);
    		if (msg.what == PROFILE_REVIEWS_MESSAGE_LOAD_SUCCESS) {
    			ArrayList<YahooReview> yahooReviews = (ArrayList<YahooReview>)mYahooReviewLoader.getResult();
    			// A null or empty result means there is nothing more to load, so the footer goes.
    			// Otherwise the offset grows by the number received: from 7, a page of 10 makes 17
    			// and keeps the footer, and a following page of 4 makes 21 and removes it.
    			if (yahooReviews == null || yahooReviews.size() == 0) {
    				mProfileReviewContentListView.removeFooterView(mFooterView);
    			}
    			else {
    				mYahooReviewsOffset += yahooReviews.size();
    				mYahooReviews.addAll(yahooReviews);
    				if (yahooReviews.size() < PROFILE_REVIEWS_NUM_PER_PAGE) {
    					mProfileReviewContentListView.removeFooterView(mFooterView);
    				}
    				mListViewAdapter.notifyDataSetChanged();
    			}
    			// On success the overlay starts fading out 200 ms later; on failure or cancel it
    			// is hidden at once.
    			mProfileReviewsHandler.sendEmptyMessageDelayed(PROFILE_REVIEWS_MESSAGE_PROGRESS_HIDE, 200);
    		}
    		else if (msg.what == PROFILE_REVIEWS_MESSAGE_LOAD_FAIL) {
    			mProfileReviewsHandler.sendEmptyMessage(PROFILE_REVIEWS_MESSAGE_PROGRESS_HIDE);
    		}
    		else if (msg.what == PROFILE_REVIEWS_MESSAGE_PROGRESS_HIDE) {
    			hideProgressView();
    		}
    	}
    };
    
    private ImageDataLoader.IImageLoadCallback mImageLoadCallback = new ImageDataLoader.IImageLoadCallback() {
    	@Override
    	public void imageBytesLoaded(String urlString, byte[] imageBytes) {
    		// Ignores bytes for any URL other than the current icon, and decodes matching ones
    		// with the same power-of-two sampling used in onCreate.
    		if (mProfile == null || imageBytes == null) {
    			return;
    		}
    		String icon = mProfile.getIcon();
    		if (icon.equals(urlString)) {
    			Bitmap bm;
        		BitmapFactory.Options preOption = new BitmapFactory.Options();
        		preOption.inJustDecodeBounds = true;
        		bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);
        		
        		int heightExpected = mProfileIconViewHeight;
        		int heightActual = preOption.outHeight;
        		
        		int scale = 1;
        		while(heightActual / 2 >= heightExpected) {
        			heightActual /= 2;
        			scale *= 2;
        		}
        		
        		BitmapFactory.Options postOption = new BitmapFactory.Options();
        		postOption.inSampleSize = scale;
        		bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, postOption);
        		Bitmap roundedBm = ImageUtil.getRoundedCornerBitmap(bm);
        		if (bm != null) {
        			bm.recycle();
        		}
        		mProfileIconImageView.setImageBitmap(roundedBm);
    		}
    	}
	};
	
	/**
	 * In the hide case, visibility changes only when the fade-out ends, so the overlay stays on
	 * screen while it fades. In the show case, visibility is set before the fade-in starts.
	 */
	private class ProgressViewAnimationListener implements AnimationListener {
		boolean mIsShow;
		
		ProgressViewAnimationListener (boolean isShow) {
			mIsShow = isShow;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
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
	
	private void showProgressView() {
		// Acts only from INVISIBLE, so a second click while the overlay is showing does not
		// restart the fade-in.
		if (mSearchProgressBarLayout.getVisibility() == View.INVISIBLE) {
			mSearchProgressBarLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(
					ProfileReviewActivity.this, android.R.anim.fade_in);
			animation.setAnimationListener(new ProgressViewAnimationListener(true));
			mSearchProgressBarLayout.startAnimation(animation);
		}
	}
	
	private void hideProgressView() {
		// Only starts the fade-out; visibility becomes INVISIBLE in ProgressViewAnimationListener
		// when the fade-out ends.
		if (mSearchProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(
					ProfileReviewActivity.this, android.R.anim.fade_out);
			animation.setAnimationListener(new ProgressViewAnimationListener(false));
			mSearchProgressBarLayout.startAnimation(animation);
		}
	}
	
	private void performListViewAnimation() {
		// Each row fades in over 50 ms while sliding into place over 100 ms from one row height
		// above. Passing true makes both parts share the set's interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(50);
		set.addAnimation(alphaAnimation);
		
		Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f,
				Animation.RELATIVE_TO_SELF, 0.f,Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.f);
		translateAnimation.setDuration(100);
		set.addAnimation(translateAnimation);

		// A delay of 0.5 starts each row half the animation's length after the one before it, so
		// rows appear one after another from the top.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		mProfileReviewContentListView.setLayoutAnimation(controller);
	}
	
	private class ListViewAdapter extends BaseAdapter {
    	public ListViewAdapter() {
    	}
		@Override
		public int getCount() {
			if (mProfile == null) {
				return 0;
			}
			int count = 0;
			int googleReviewsCount = mGoogleReviews.size();
			int yahooReviewsCount = mYahooReviews.size();
			if (googleReviewsCount > 0) {
				count += 1;
			}
			if (yahooReviewsCount > 0) {
				count += 1;
			}
			count += (googleReviewsCount + yahooReviewsCount);
			return count;
		}
		@Override
		public Object getItem(int position) {
			if (mProfile == null) {
				return null;
			}
			
			Object object = null;
			
			int googleReviewsCount = mGoogleReviews.size();
			
			// The Yahoo! header follows the Google reviews and their header, if any
			int yahooReviewsHeader = googleReviewsCount;
			if (googleReviewsCount > 0) {
				yahooReviewsHeader += 1;
			}
			
			if (position < yahooReviewsHeader) {
				if (position == 0) {
					object = position;
				}
				else {
					object = mGoogleReviews.get(position - 1);
				}
			}
			else { 
				if (position == yahooReviewsHeader) {
					object = position;
				}
				else {
					object = mYahooReviews.get(position - yahooReviewsHeader - 1);
				}
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int googleReviewsCount = mGoogleReviews.size();
			
			// The Yahoo! header follows the Google reviews and their header, if any
			int yahooReviewsHeader = googleReviewsCount;
			if (googleReviewsCount > 0) {
				yahooReviewsHeader += 1;
			}
			if (position < yahooReviewsHeader) {
				if (position == 0) {
					if (mGoogleReviewsHeader == null) {
			    		LayoutInflater inflater = LayoutInflater.from(ProfileReviewActivity.this);
			            mGoogleReviewsHeader = inflater.inflate(R.layout.profilereviewlistview_view_title, null);
						TextView titleTextView = (TextView) mGoogleReviewsHeader
								.findViewById(R.id.profilereview_title_textview);
						titleTextView.setText(R.string.profilereview_activity_google_reviews_title);
			    	}
			    	view = mGoogleReviewsHeader;
				}
				else {
					ReviewItemView itemView;
					if ((convertView == null) || !(convertView instanceof ReviewItemView)) {
						itemView = new ReviewItemView(ProfileReviewActivity.this);
						itemView.setGoogleReview(mGoogleReviews.get(position - 1));
					}
					else {
						itemView = (ReviewItemView)convertView;
						itemView.setGoogleReview(mGoogleReviews.get(position - 1));
					}
					view = itemView;
				}
			}
			else { 
				if (position == yahooReviewsHeader) {
					if (mYahooReviewsHeader == null) {
			    		LayoutInflater inflater = LayoutInflater.from(ProfileReviewActivity.this);
			            mYahooReviewsHeader = inflater.inflate(R.layout.profilereviewlistview_view_title, null);
						TextView titleTextView = (TextView) mYahooReviewsHeader
								.findViewById(R.id.profilereview_title_textview);
						titleTextView.setText(R.string.profilereview_activity_yahoo_reviews_title);
			    	}
			    	view = mYahooReviewsHeader;
				}
				else {
					ReviewItemView itemView;
					if ((convertView == null) || !(convertView instanceof ReviewItemView)) {
						itemView = new ReviewItemView(ProfileReviewActivity.this);
						itemView.setYahooReview(mYahooReviews.get(position - yahooReviewsHeader - 1));
					}
					else {
						itemView = (ReviewItemView)convertView;
						itemView.setYahooReview(mYahooReviews.get(position - yahooReviewsHeader - 1));
					}
					view = itemView;
				}
			}
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
	}
	
	/**
	 * One review row, inflated from a layout into this LinearLayout. The same instance may show a
	 * Google review and later a Yahoo! review as the list recycles it.
	 */
	private class ReviewItemView extends LinearLayout {
		private Context mContext;
		private ImageView mRatingImageView;
		private TextView mUserTextView;
		private TextView mContentTextView;
		private LinearLayout mProsLayout;
		private LinearLayout mConsLayout;
		private TextView mProsTextView;
		private TextView mConsTextView;
		
		public ReviewItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.mContext = context;
			initView();
		}
		
		public ReviewItemView(Context context) {
			super(context);
			this.mContext = context;
			initView();
		}
		
		private void initView() {
			LayoutInflater layoutInflater = 
				(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as the root attaches the inflated layout to this view, so the lookups
			// below search its children.
			View view = layoutInflater.inflate(R.layout.profilereviewlistview_view_item, this);
			mRatingImageView = (ImageView)view.findViewById(R.id.profilereview_rating_imageview);
			mUserTextView = (TextView)view.findViewById(R.id.profilereview_user_textview);
			mContentTextView = (TextView)view.findViewById(R.id.profilereview_content_textview);
			mProsLayout = (LinearLayout)view.findViewById(R.id.profilereview_pros_title_layout);
			mConsLayout = (LinearLayout)view.findViewById(R.id.profilereview_cons_title_layout);
			mProsTextView = (TextView)view.findViewById(R.id.profilereview_pros_content_textview);
			mConsTextView = (TextView)view.findViewById(R.id.profilereview_cons_content_textview);
		}
		
		public void setGoogleReview(Review review) {
			mRatingImageView.setImageResource(ImageUtil.getBigRatingImage(review.getRating()));
			mUserTextView.setText(String.format("by %s", review.getUser()));
			mContentTextView.setText(String.format("\"%s\"", review.getContent()));
			// Google reviews have no pros or cons. Hiding both matters because a recycled row may
			// still show them from an earlier Yahoo! review.
			mProsLayout.setVisibility(View.GONE);
			mConsLayout.setVisibility(View.GONE);
		}
		
		public void setYahooReview(YahooReview review) {
			mRatingImageView.setImageResource(ImageUtil.getBigRatingImage(review.getRating()));
			mUserTextView.setText(String.format("by %s", review.getAuthorName()));
			mContentTextView.setText(String.format("\"%s\"", review.getSummary()));
			// Both sections are made visible again for the same reason, since this row may last
			// have shown a Google review.
			mProsLayout.setVisibility(View.VISIBLE);
			mProsTextView.setText(review.getPros());
			mConsLayout.setVisibility(View.VISIBLE);
			mConsTextView.setText(review.getCons());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed and opens MainActivity with its search signal, in place of
		// the default search handling.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {			
			Intent intent = new Intent(ProfileReviewActivity.this, MainActivity.class);
			intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
