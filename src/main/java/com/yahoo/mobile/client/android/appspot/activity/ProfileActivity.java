/*
 * Shows one app's detail profile. onCreate binds the views and listeners, reads the app and group
 * ids from the launching intent, and starts a DetailProfileLoader. The loader callback forwards
 * the result as a message to mDetailProfileHandler, which stores it in mProfile, calls
 * updateProfileDisplay to fill or hide each section, and then fades out the progress overlay. Icon
 * and screenshot bytes come from ImageDataLoader; when they are not returned at once, the URL is
 * recorded in mImageLoadMap and mImageLoadCallback later redraws the icon or refreshes the
 * gallery. Screenshot bitmaps are cached per position and recycled in onStop, and a flag makes the
 * gallery show placeholders until onRestart.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.DetailProfileLoader;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.DetailProfile;
import com.yahoo.mobile.client.android.appspot.model.Review;
import com.yahoo.mobile.client.android.appspot.model.YahooSummary;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;
import com.yahoo.mobile.client.android.appspot.view.AutoFitTextView;
import com.yahoo.mobile.client.android.appspot.view.GenericTitleBar;
import com.yahoo.mobile.client.android.appspot.view.ProfileView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ProfileActivity extends BaseActivity {
	
	/**
	 * Sizes are in dip and are turned into pixels by MetrisUtil.dip2Pixel; a landscape screenshot
	 * is 200 by 150 dip and a portrait one is 113 by 150.
	 */
	private static final float SCREENSHOT_HEIGHT = 150;
	private static final float SCREENSHOT_WIDTH_LANDSCAPE = 200;
	private static final float SCREENSHOT_WIDTH_PORTRAIT = 113;
	private static final float PROFILE_ICON_HEIGHT = 60;
	/**
	 * In dip; it is converted to pixels and used as a negative left margin on the gallery when it
	 * holds exactly two screenshots.
	 */
	private static final int GALLERY_MARGIN_FROM_CENTER_FOR_TWO_ITEMS = 100;
	
	/**
	 * Message codes for mDetailProfileHandler: success carries the DetailProfile in msg.obj,
	 * failure carries nothing, and progress-hide only starts the fade-out of the progress overlay.
	 */
	private static final int PROFILE_VIEW_MESSAGE_LOAD_SUCCESS = 1;
	private static final int PROFILE_VIEW_MESSAGE_LOAD_FAIL = 2;
	private static final int PROFILE_VIEW_MESSAGE_PROGRESS_HIDE = 3;
	
	// Activity Properties
	private String mAppId;
	/**
	 * Read from the launching intent in onCreate and handed to the loader. mProfile stays null
	 * until a load succeeds, is set back to null on failure, and is read by the click listeners.
	 */
	private String mGroupdId;
	private DetailProfile mProfile;
	
	// Loaders for network
	private DetailProfileLoader mDetailProfileLoader;
	private ImageDataLoader mImageDataLoader;
	
	// gallery related
	private View mGalleryLayout;
	/**
	 * Set in onStop and cleared in onRestart. While it is true, getView shows the blank
	 * placeholder instead of loading or reusing bitmaps, because the cached bitmaps have just been
	 * recycled.
	 */
	private boolean mGalleryImageAdapterReset;
	private GalleryImageAdapter mGalleryImageAdapter;
	/**
	 * Maps a position to its rounded screenshot bitmap. getView fills it so that a view shown
	 * again reuses the bitmap; onStop recycles every entry and clears the map.
	 */
	private HashMap<Integer, Bitmap> mImageBitmapMap;
	/**
	 * Maps an image URL to where its bytes go: -1 for the profile icon, 0 or more for that gallery
	 * position. An entry exists only while its bytes are awaited. It is removed when the bytes
	 * arrive, either at once or through mImageLoadCallback. A URL put twice keeps only the last
	 * position.
	 */
	private HashMap<String, Integer> mImageLoadMap;
	
	// review related
	private ImageView mProfileReviewImageView;
	private AutoFitTextView mProfileReviewContentTextView;
	private TextView mProfileReviewHeaderTextView;
	private LinearLayout mProfileReviewBodyLayout;
	private TextView mProfileReviewTextView;
	
	//Main View
	private LinearLayout mProfileHeaderLayout;
	private ImageView mProfileIconImageView;
	private ImageView mProfileRatingImageView;
	private TextView mProfilePriceTextView;
	private TextView mProfileTitleTextView;
	private ProfileView mProfileView;
	
	// Description related
	private Button mProfileBuyButton;
	private LinearLayout mProfileDrescriptionBodyLayout;
	private TextView mProfileDrescriptionHeaderTextView;
	private AutoFitTextView mProfileDrescriptionContentTextView;
	
	// Screen shot related
	private Gallery mScreenShotGallery;
	
	// more screen related
	private RelativeLayout mProfileMoreLayout;
	private View mProfileMoreDividerUp;
	private View mProfileMoreDividerDown;
	
	// Progress bar layout
	private RelativeLayout mSearchProgressBarLayout;
    private ProgressBar mSearchProgressBar;
	
	/**
	 * Created on the activity's thread during construction, so every message it handles, including
	 * those sent from the loader callback, runs on that thread, where the views may be touched. On
	 * success the overlay is hidden after 500 ms; on failure it is hidden at once.
	 */
	private Handler mDetailProfileHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == PROFILE_VIEW_MESSAGE_LOAD_SUCCESS){
				mProfile = (DetailProfile)msg.obj;
				updateProfileDisplay();
				mDetailProfileHandler.sendEmptyMessageDelayed(PROFILE_VIEW_MESSAGE_PROGRESS_HIDE, 500);
			}else if(msg.what == PROFILE_VIEW_MESSAGE_LOAD_FAIL){
				mProfile = null;
				updateProfileDisplay();
				mDetailProfileHandler.sendEmptyMessage(PROFILE_VIEW_MESSAGE_PROGRESS_HIDE);
				// The toast asking to check the network appears only when the loader reports no
				// network; other failures leave just the emptied screen.
				if(!mDetailProfileLoader.isNetworkAvailable()){
					Toast.makeText(getApplicationContext(), getString(R.string.network_check), Toast.LENGTH_LONG).show();
				}
			}else if(msg.what == PROFILE_VIEW_MESSAGE_PROGRESS_HIDE){
				hideProgressView();
			}
		}
	};
	
	/**
	 * Turns loader outcomes into handler messages. A null result counts as a failure, and a
	 * cancelled load sends nothing, so the progress overlay stays up.
	 */
	private ILoaderCallBack mDetailProfileLoaderCallback = new ILoaderCallBack(){

		@Override
		public void onSucess() {
			DetailProfile profile = (DetailProfile)mDetailProfileLoader.getResult();
 			if(profile!=null){
				
				Message message = Message.obtain();
				message.what = PROFILE_VIEW_MESSAGE_LOAD_SUCCESS;
				message.obj = profile;
				mDetailProfileHandler.sendMessage(message);
			}else{
				mDetailProfileHandler.sendEmptyMessage(PROFILE_VIEW_MESSAGE_LOAD_FAIL);
			}
		}

		@Override 
		public void onFail() {
			mDetailProfileHandler.sendEmptyMessage(PROFILE_VIEW_MESSAGE_LOAD_FAIL);
		}

		@Override
		public void onCancel() {
		}
	
	};
	
	/**
	 * Runs when bytes for a URL requested through loadImageData arrive later. URLs not in
	 * mImageLoadMap and null or empty byte arrays are ignored, so once onDestroy sets the map to
	 * null, every late arrival is dropped.
	 */
	private ImageDataLoader.IImageLoadCallback mImageLoadCallback = new ImageDataLoader.IImageLoadCallback() {
				
		@Override
		public void imageBytesLoaded(String imageUrl, byte[] bytes) {
			
			//first check if it is in the map
			if(mImageLoadMap!=null) {
				
				Integer positionObject = mImageLoadMap.get(imageUrl);
				if(positionObject!=null && bytes!=null && bytes.length>0) {
					
					int position = positionObject;
					
					//if position is 0 or larger, it's gallery.
					if(position>=0) {
						
						//if it is gallery image, we check if it is in the view range
						if(position >= mScreenShotGallery.getFirstVisiblePosition()
							&& position <=  mScreenShotGallery.getLastVisiblePosition()) {
							// A refresh is all that is needed: getView runs again for visible
							// items and asks the loader for the bytes. With positions 2 to 4
							// visible, position 3 is refreshed and position 6 is not. The entry
							// for position 6 is still removed below, so scrolling to it later
							// makes getView request it again.
							mGalleryImageAdapter.notifyDataSetChanged();
						}
					}
					else if(position==-1) {
						
						//refresh profile image
						int newWidth = mProfileIconImageView.getHeight();
						// Before layout the view height is 0, so the 60 dip icon height converted
						// to pixels is used as the target.
						if(newWidth<=0) {
							newWidth = MetrisUtil.dip2Pixel(ProfileActivity.this, PROFILE_ICON_HEIGHT);
						}
						
						Bitmap bitmap = ImageUtil.getFitHeightBitmap(bytes, newWidth);
						Bitmap roundedBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
						// Clean up bitmap container so that it can be recycled
						if(bitmap != null) {
							bitmap.recycle();
						}
						mProfileIconImageView.setImageBitmap(roundedBitmap);
						
					}
					
					// remove it from the map
					mImageLoadMap.remove(imageUrl);
				}
			}
		}
	};
	
	 /**
	  * Views and listeners are bound first and the loader is started last, so the callback never
	  * finds an unbound view. requestWindowFeature comes before setContentView, because Android
	  * accepts window features only before content is set.
	  */
	 @Override
    public void onCreate(Bundle savedInstanceState) {
		 	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	       
	        setContentView(R.layout.profileactivity);
	        
	        // Init parameter
	        mGalleryImageAdapterReset = false;
	        
	        // Set up title bar
			GenericTitleBar titlebar = (GenericTitleBar) findViewById(R.id.profile_title_bar);			
			titlebar.setTitle(getString(R.string.profile_activity_title));
			// The title bar action returns to MainActivity with the signal to show its home
			// screen.
			titlebar.setListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
					intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_HOME);
					startActivity(intent);
				}
			});
			
			//Get Header layout
			mProfileHeaderLayout = (LinearLayout)findViewById(R.id.profileview_header_layout);
			mProfileIconImageView = (ImageView)findViewById(R.id.profileview_icon_imageview);
			mProfileTitleTextView = (TextView)findViewById(R.id.profileview_title_textview);
			mProfilePriceTextView = (TextView)findViewById(R.id.profileview_price_textview);
			mProfileRatingImageView = (ImageView)findViewById(R.id.profileview_rating_imageview);
			mProfileReviewHeaderTextView = (TextView)findViewById(R.id.profileview_review_header_textview);
			mProfileReviewBodyLayout = (LinearLayout)findViewById(R.id.profileview_review_body_layout);
			mProfileReviewTextView = (TextView)findViewById(R.id.profileview_review_textview);
			mProfileBuyButton = (Button)findViewById(R.id.profileview_buy_button);
			
			
			//Get Description layout
			mProfileDrescriptionContentTextView = (AutoFitTextView)findViewById(R.id.profileview_description_content_textview);
			mProfileDrescriptionHeaderTextView = (TextView)findViewById(R.id.profileview_description_header_textview);
			mProfileDrescriptionBodyLayout = (LinearLayout)findViewById(R.id.profileview_description_body_layout);
			
			//Get Review layout
			mProfileReviewContentTextView = (AutoFitTextView)findViewById(R.id.profileview_review_content_textview);
			mProfileReviewImageView = (ImageView)findViewById(R.id.profileview_review_rating_imageview);
			
			//Get screen shots gallery layout
			mScreenShotGallery = (Gallery)findViewById(R.id.profileview_screenshot_gallery);
			mGalleryLayout = findViewById(R.id.profileview_screenshot_gallery_layout);
			mScreenShotGallery.setHorizontalScrollBarEnabled(true);
			
			//More layout
			mProfileMoreDividerUp = findViewById(R.id.profileview_more_seperator_up);
			mProfileMoreDividerDown = findViewById(R.id.profileview_more_seperator_down);
			mProfileMoreLayout = (RelativeLayout)findViewById(R.id.profileview_more_layout);
			
			mProfileView = (ProfileView)findViewById(R.id.profile_view); 
			
			//Register button action
			
			mScreenShotGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   // Passes the full screenshot URL list and the tapped position, so
			   // ScreenshotActivity opens at the image that was tapped.
			   public void onItemClick(AdapterView parent, View v, int position, long id){
				   
				    Intent intent = new Intent(ProfileActivity.this, ScreenshotActivity.class);
					
					// Prepare screen shot data
					intent.putStringArrayListExtra(IntentExtraKeys.SCREENSHOT_ACTIVITY_SCREEN_SHOTS_ARRAYLIST, mProfile.getScreenshots());
					
					intent.putExtra(IntentExtraKeys.SCREENSHOT_ACTIVITY_SCREEN_SHOT_INDEX_INT, position);
					
					startActivity(intent);
				 }
			});
			
			mProfileMoreLayout.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
					Intent intent = new Intent(ProfileActivity.this, MoreActivity.class);
					// Hands the related apps of the loaded profile to MoreActivity;
					// updateProfileDisplay shows this row only when that list is non-empty.
					intent.putParcelableArrayListExtra(IntentExtraKeys.MORE_ACTIVITY_RELATIONS_OBJECT, mProfile.getRelations());
					startActivity(intent);
				}
				
			});
			
			mProfileBuyButton.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
					
					/*Log code event*/
					ApplicationUtil.trackGetItNowEvent(mProfile.getId(), mProfile.getGroup());
					
					/*Open the application's market page */
					String appServerUrl = mProfile.getAppUrl();
					
					// The market web address is rewritten to the market: scheme. If that throws, the
					// untouched app URL is opened instead.
					try
					{
						// replaceAll swaps every occurrence of the web prefix, not just a leading
						// one, and keeps the rest of the URL before trimming.
						String replaceURL = appServerUrl.replaceAll("https://market.android.com/", "market://");
						replaceURL = replaceURL.trim();
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(replaceURL));
						startActivity(intent);
					}
					catch(Exception e)
					{
						String replaceURL = mProfile.getAppUrl().trim();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(replaceURL));
						startActivity(intent);
					}
					
				}
				
			});
			
			mProfileDrescriptionBodyLayout.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
					
					/*Log code event*/
					ApplicationUtil.trackEnteDescriptionEvent(mProfile.getId(), mProfile.getGroup());
					
					// Passes the whole DetailProfile object to the description screen as an extra.
					Intent intent = new Intent(ProfileActivity.this, ProfileDescriptionActivity.class);
					intent.putExtra(IntentExtraKeys.PROFILE_DESCRIPTION_ACTIVITY_DETAIL_PROFILE_OBJECT, mProfile);
					startActivity(intent);
				}
			});
			
			mProfileReviewBodyLayout.setOnClickListener(new OnClickListener(){

				public void onClick(View view) {
							
					ArrayList<Review> reviews = mProfile.getReviews();
					// With no reviews the tap does nothing; updateProfileDisplay also hides the
					// review body in that case.
					if(reviews.size()>0) {
						
						/*Log code event*/
						ApplicationUtil.trackEnterReviewsEvent(mProfile.getId(), mProfile.getGroup());
						
						Intent intent = new Intent(ProfileActivity.this, ProfileReviewActivity.class);
						intent.putExtra(IntentExtraKeys.PROFILE_REVIEW_ACTIVITY_DETAIL_PROFILE_OBJECT, mProfile);
						startActivity(intent);
					}
					
				}
				
			});
			
			// set up progress bar
			mSearchProgressBarLayout = (RelativeLayout)findViewById(R.id.search_progress_bar_layout);
	        mSearchProgressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
			
	        //Get intent parameters
	        Intent intent = getIntent();
			// Both ids are null when the extras are absent, and they are passed to the loader as
			// given.
			mAppId = intent.getStringExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_APPID_STRING);
	        mGroupdId = intent.getStringExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_GROUPID_STRING);
	          
	        //Load profile and display data
	        mDetailProfileLoader = LoaderFactory.loaderFactory(getApplicationContext()).detailProfileLoader();
	        mImageDataLoader = LoaderFactory.loaderFactory().imageDataLoader();
	        
	        mDetailProfileLoader.setCallback(mDetailProfileLoaderCallback);
	        mDetailProfileLoader.setAppId(mAppId);
	        mDetailProfileLoader.setGroupId(mGroupdId);
	        // The result reaches the UI only through mDetailProfileLoaderCallback and then
	        // mDetailProfileHandler.
	        mDetailProfileLoader.execute();
	 }
	 
	 
	 /**
	  * Fades the overlay out only while it is visible, so once it has become invisible, further
	  * hide requests do nothing. The listener built with false hides the bar and layout when the
	  * fade ends.
	  */
	 private void hideProgressView() {
		if(mSearchProgressBarLayout.getVisibility() == View.VISIBLE){
     			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
         		animation.setAnimationListener(new ProgressViewAnimationListener(false));
         		mSearchProgressBarLayout.startAnimation(animation);
	 	  }
	 }
	 
	 /**
	  * Fills every section from mProfile, or hides them when it is null. Sections without data are
	  * hidden: the more row with no relations, the gallery with no screenshots and the review
	  * block with no reviews.
	  */
	 private void updateProfileDisplay(){
		 if(mProfile != null){
			 
			 //first prepare to load the icon image
			 
			 if(mImageLoadMap==null) {
				 mImageLoadMap = new HashMap<String, Integer>();
			 }
			 else {
				 mImageLoadMap.clear();
			 }
			 
			 String iconUrl = mProfile.getIcon();
			 
			 // The icon is registered under -1 before the request, so a later callback knows to
			 // redraw the icon. If the bytes come back at once, the entry is removed and the icon
			 // is drawn here; otherwise the blank drawable stays until they arrive.
			 mImageLoadMap.put(iconUrl, -1);
			 byte[] iconBytes =  mImageDataLoader.loadImageData(iconUrl, mImageLoadCallback);
			 if(iconBytes==null || iconBytes.length==0) {
				 mProfileIconImageView.setImageResource(R.drawable.blank);
			 }
			 else{
					 
				 mImageLoadMap.remove(iconUrl);
				 
				 // Calculated fit height
				 int newWidth = mProfileIconImageView.getHeight();
				 if (newWidth <= 0) {
					 newWidth = MetrisUtil.dip2Pixel(this,
								PROFILE_ICON_HEIGHT);
				 }
				 Bitmap bitmap = ImageUtil.getFitHeightBitmap(iconBytes, newWidth);
				 Bitmap roundedBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
				 // Cleanup the intermedia bitmap
				 if(bitmap != null) {
					 bitmap.recycle();
				 }
				 mProfileIconImageView.setImageBitmap(roundedBitmap);
			 }
			 
			 //Set title
			 mProfileHeaderLayout.setVisibility(View.VISIBLE);
			 mProfileTitleTextView.setText(mProfile.getTitle());
			 
			 //Set price
			 String priceString = mProfile.getPrice();
			 String categoryString = mProfile.getCategory();
			 
			 //If there is no category info, we set price to price textview.
			 if(categoryString == null || categoryString.equals("")){
				 mProfilePriceTextView.setText(priceString.equals("")? getString(R.string.price_free):priceString);
			 }else{ //We add price button on the right corner of profile view
				 mProfileBuyButton.setText(priceString.equals("")? getString(R.string.price_free):priceString);
				 mProfilePriceTextView.setText(categoryString);
			 }
			 
			 //Set rating
			 mProfileRatingImageView.setImageResource(ImageUtil.getBigRatingImage(mProfile.getRanking()));
			 // Shows the rating count in parentheses; for example, a count of 42 is shown as (42).
			 mProfileReviewTextView.setText(String.format("(%d)",mProfile.getRatingCount()));
			 
			 //Description layout
			 mProfileDrescriptionHeaderTextView.setVisibility(View.VISIBLE);
			 mProfileDrescriptionBodyLayout.setVisibility(View.VISIBLE);
			 mProfileBuyButton.setVisibility(View.VISIBLE);
			 //Check which components should show or not
			 if(mProfile.getRelations().size() == 0){
					mProfileMoreDividerUp.setVisibility(View.GONE);
					mProfileMoreDividerDown.setVisibility(View.GONE);
					mProfileMoreLayout.setVisibility(View.GONE);
				}else{
					mProfileMoreDividerUp.setVisibility(View.VISIBLE);
					mProfileMoreDividerDown.setVisibility(View.VISIBLE);
					mProfileMoreLayout.setVisibility(View.VISIBLE);
				}
			
			 //Screen shot list
			 mGalleryImageAdapter = new GalleryImageAdapter(this);
			 mScreenShotGallery.setAdapter(mGalleryImageAdapter);
			 
			 boolean gotPhoto = false;
			 if(mGalleryImageAdapter.getCount() > 0){
				gotPhoto = true; 
				mScreenShotGallery.setVisibility(View.VISIBLE);
				mGalleryLayout.setVisibility(View.VISIBLE);
				 // With more than one screenshot, start at the second one
				 if(mGalleryImageAdapter.getCount() > 1){
					mScreenShotGallery.setSelection(1);				 
				 }
				 
				 // Set correct margin if there are two screenshots
				 LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mScreenShotGallery.getLayoutParams();
				 // Case by case: one screenshot keeps the default selection and margin 0; two
				 // select index 0 and shift the gallery left by 100 dip converted to pixels; three
				 // or more select index 1 with margin 0.
				 if(mGalleryImageAdapter.getCount()==2){
					 
					 mScreenShotGallery.setSelection(0);
					 param.leftMargin = - MetrisUtil.dip2Pixel(this, GALLERY_MARGIN_FROM_CENTER_FOR_TWO_ITEMS);
				 }else {
					 param.leftMargin = 0;
				 }
			 }else{
				 mScreenShotGallery.setVisibility(View.GONE);
				 mGalleryLayout.setVisibility(View.GONE);
			 }
			 ArrayList<Review>reviews = mProfile.getReviews();
			 
			 //If review is not empty, we show the first review
			 boolean gotReview = false;
			 if(reviews.size()>0){
				 gotReview = true;
				 
				 mProfileReviewHeaderTextView.setVisibility(View.VISIBLE);
				 mProfileReviewBodyLayout.setVisibility(View.VISIBLE);
				 
				 Review r = reviews.get(0);
				 mProfileReviewContentTextView.setText(r.getContent());
				 mProfileReviewImageView.setImageResource(ImageUtil.getBigRatingImage(r.getRating()));
				 
			 }else{
				 mProfileReviewHeaderTextView.setVisibility(View.GONE);
				 mProfileReviewBodyLayout.setVisibility(View.GONE);
			 }
			 
			//Use yahoo summary first
			YahooSummary summary = mProfile.getYahooSummary();
			// The Yahoo summary is used only when present and non-empty; otherwise the profile's
			// own summary is shown.
			if(summary!=null && !summary.getSummary().equals("")){
				mProfileDrescriptionContentTextView.setText(summary.getSummary());
			}else{
				mProfileDrescriptionContentTextView.setText(mProfile.getSummary());
			}
			// Give the description more room when there is a review but no screenshot
			if(gotReview){
				if(!gotPhoto){
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mProfileDrescriptionBodyLayout.getLayoutParams();
					if(param.weight != 2.5F){
						param.weight = 2.5F;
						mProfileDrescriptionBodyLayout.setLayoutParams(param);
					}
				}else{
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mProfileDrescriptionBodyLayout.getLayoutParams();
					if(param.weight != 1){
						param.weight = 1;
						mProfileDrescriptionBodyLayout.setLayoutParams(param);
					}
				}
			}else{
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mProfileDrescriptionBodyLayout.getLayoutParams();
				if(param.weight != 1){
					param.weight = 1;
					mProfileDrescriptionBodyLayout.setLayoutParams(param);
				}
			}
		 }else{
			
			 // On failure, pending image requests are forgotten so that late bytes are ignored.
			 // The header, buy button and description are made invisible, while the review and
			 // more sections are removed from the layout.
			 if (mImageLoadMap!=null) {
				 mImageLoadMap.clear();
			 }
			 
			 //Profile view
			 mProfileHeaderLayout.setVisibility(View.INVISIBLE);
			 
			 //Review
			 mProfileReviewHeaderTextView.setVisibility(View.GONE);
			 mProfileReviewBodyLayout.setVisibility(View.GONE);
			 
			 //Button
			 mProfileBuyButton.setVisibility(View.INVISIBLE);
			 
			 //more divider and more layout
			 mProfileMoreDividerUp.setVisibility(View.GONE);
			 mProfileMoreDividerDown.setVisibility(View.GONE);
			 mProfileMoreLayout.setVisibility(View.GONE);
			 
			 //screenshot
			 if(mGalleryImageAdapter!=null){
				 // The adapter count is 0 once mProfile is null, so notifying empties the gallery.
				 mGalleryImageAdapter.notifyDataSetChanged();
			 }
			 
			 // Description
			 mProfileDrescriptionHeaderTextView.setVisibility(View.INVISIBLE);
			 mProfileDrescriptionBodyLayout.setVisibility(View.INVISIBLE);
			 
		 }
	 }
	 
	 @Override
		public void onPause() {
			super.onPause();	
		}
		
		@Override
		protected void onResume() {			
			super.onResume();
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			
			// The flag is set before notifying, so the refresh this asks for draws placeholders
			// rather than cached bitmaps. Only after that are the cached bitmaps recycled and the
			// map cleared.
			if(mGalleryImageAdapter != null)
			{
				mGalleryImageAdapterReset = true;
				mGalleryImageAdapter.notifyDataSetChanged();
				if(mImageBitmapMap != null)
				{
					Collection<Bitmap> bitmapCollection = mImageBitmapMap.values();
					Iterator<Bitmap> bitmapColllectionIterator = bitmapCollection.iterator();
					while (bitmapColllectionIterator.hasNext()) {
						Bitmap bitmap = bitmapColllectionIterator.next();
						if(bitmap != null) {
							bitmap.recycle();
						}
					}
					mImageBitmapMap.clear();
					// System.gc only asks the runtime to reclaim memory after the recycling above.
					System.gc();
				}
			}
		}
		
		@Override
		protected void onRestart() {
			super.onRestart();
			// Clears the placeholder flag set in onStop and refreshes. Because the bitmap cache
			// was emptied, getView then requests each visible screenshot again.
			if(mGalleryImageAdapterReset)
			{
				mGalleryImageAdapterReset = false;
				mGalleryImageAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			
			// Nulling the map makes mImageLoadCallback ignore bytes that arrive after the activity
			// is destroyed.
			if(mImageLoadMap!=null) {
				mImageLoadMap.clear();
				mImageLoadMap=null;
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The search key opens MainActivity in search mode and reports the key as handled;
			// every other key goes to the parent.
			boolean handledByParent = true;
			if(keyCode == KeyEvent.KEYCODE_SEARCH){
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
				startActivity(intent);
			}else{
				handledByParent = super.onKeyDown(keyCode, event);
			}
			
			return handledByParent;
		}
		
	 /**
	  * Supplies one ImageView per screenshot URL of mProfile, sized for landscape or portrait.
	  * Each view is filled from the bitmap cache, from bytes returned at once, or with a
	  * placeholder while bytes are awaited.
	  */
	 private class GalleryImageAdapter extends BaseAdapter {
			private Context mContext;   
	        int mGalleryItemBackground;
			public GalleryImageAdapter(Context context) {  
	            mContext = context;   
	            // The first attribute of the style gives the item background resource, or 0 when
	            // it is unset.
	            TypedArray typeArray = obtainStyledAttributes(R.styleable.ProfileScreenShotGallery);  
	            mGalleryItemBackground = typeArray.getResourceId(0, 0);  
	            typeArray.recycle();
			}  
	    
	        public int getCount() {  
	    		return mProfile == null ? 0 : mProfile.getScreenshots().size();   
	        }  
	    
	        /**
	         * Items and ids are just the position; getView looks up the URL itself.
	         */
	        public Object getItem(int position) {   
	            return position;   
	        }  
	    
	        public long getItemId(int position) {   
	          return position;   
	        } 
	        
	        public View getView(int position, View convertView, ViewGroup parent) {   
		    
		        ImageView imageView;   
		        String imageUrl = mProfile.getScreenshots().get(position);
		           
		        
		        // Size is set only when a new view is created: 200 or 113 dip wide by 150 dip
		        // high. A recycled view keeps the size it was given then.
		        if (convertView != null) {   
		            imageView = (ImageView) convertView;   
		        } else {   
		            imageView = new ImageView(mContext);   
		            float width = 0;
		            if(ApplicationUtil.isLandScapeImage(imageUrl)){
		            	width = SCREENSHOT_WIDTH_LANDSCAPE;
		            }else{
		            	width = SCREENSHOT_WIDTH_PORTRAIT;
		            }
		            imageView.setLayoutParams(new Gallery.LayoutParams(MetrisUtil.dip2Pixel(ProfileActivity.this, width), MetrisUtil.dip2Pixel(ProfileActivity.this, SCREENSHOT_HEIGHT)));
		            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);   
		            imageView.setBackgroundResource(mGalleryItemBackground);
		        }   
		        
		        // Show the placeholder while the adapter is reset after onStop
		        if(mGalleryImageAdapterReset)
		        {
		        	imageView.setImageResource(R.drawable.blank);
		        }
		        else
		        {
			        Integer positionObject = new Integer(position);
			        if(mImageLoadMap == null)
			        {
			        	mImageLoadMap = new HashMap<String, Integer>();
			        }
			        
			        if(mImageBitmapMap == null)
			        {
			        	mImageBitmapMap = new HashMap<Integer, Bitmap>();
			        }
			        
			        // A cached bitmap is shown without a new request.
			        if(mImageBitmapMap.containsKey(positionObject))
			        {
			        	Bitmap bitmap = mImageBitmapMap.get(positionObject);
			        	imageView.setImageBitmap(bitmap);
			        }
			        else
			        {
				        //Gallery images use their position (0 or larger) as key
				        
				        mImageLoadMap.put(imageUrl, positionObject);
				        
				        // The URL is registered with its position before the request, so bytes
				        // that arrive later refresh the gallery through mImageLoadCallback. Bytes
				        // returned at once are drawn here, and the entry is removed.
				        byte[] imageBytes =  mImageDataLoader.loadImageData(imageUrl, mImageLoadCallback);
				        if(imageBytes==null || imageBytes.length==0) {
				           imageView.setImageResource(R.drawable.blank);
				        }
				        else {
				        	
				        	mImageLoadMap.remove(imageUrl);
				        	
				        	// Calculated fit height
					    	int newWidth = imageView.getHeight();
					    	// The target comes from the view height, or from 150 dip in pixels
					    	// when the view has not been laid out yet.
					    	if (newWidth <= 0) {
					    		 newWidth = MetrisUtil.dip2Pixel(mContext,
										SCREENSHOT_HEIGHT);
					    	}
					    	Bitmap bitmap = ImageUtil.getFitHeightBitmap(imageBytes, newWidth);
					    	Bitmap roundedBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
					    	// Clean up bitmap container so that it can be recycled
					    	if(bitmap != null) {
					    		bitmap.recycle();
					    	}
					    	imageView.setImageBitmap(roundedBitmap);
					    	// Only the rounded bitmap is cached, under its position, and onStop
					    	// recycles it.
					    	mImageBitmapMap.put(positionObject, roundedBitmap);
				        }
			        }
		        }	
		        return imageView;   
	    }  
	}
	 
	 /**
	  * hideProgressView builds this with false; with true, the end of the animation changes
	  * nothing.
	  */
	 private class ProgressViewAnimationListener implements AnimationListener{

			boolean mIsShow;
			ProgressViewAnimationListener(boolean isShow){
				mIsShow = isShow;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fade-out, the bar and layout become invisible rather than gone, and
				// the profile view is told to show its statement.
				if(!mIsShow){
					mSearchProgressBar.setVisibility(View.INVISIBLE);
					mSearchProgressBarLayout.setVisibility(View.INVISIBLE);
					mProfileView.showStatement();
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
