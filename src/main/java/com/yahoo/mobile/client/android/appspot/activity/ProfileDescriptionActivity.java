/*
 * Shows one app's detail page built from a DetailProfile passed in the launching intent: its
 * title, price or category, rating, review count, an optional Yahoo summary, a description and a
 * rounded icon. onCreate binds every view and fills it once. When the image loader returns the
 * icon bytes at once, onCreate decodes them there; otherwise mImageLoadCallback decodes them later
 * with the same downsampling steps. The buy button opens the app's store URL, while the title bar
 * and the search key both start MainActivity with an extra naming the screen it should show.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader.IImageLoadCallback;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.DetailProfile;
import com.yahoo.mobile.client.android.appspot.model.YahooSummary;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;
import com.yahoo.mobile.client.android.appspot.view.GenericTitleBar;

/**
 * This activity shows detail information of an application.
 */
public class ProfileDescriptionActivity extends BaseActivity {

    /**
     * Target icon height in density-independent pixels; it is converted to device pixels once in
     * onCreate and is used only to choose the decode sample size.
     */
    private static final float PROFILE_ICON_VIEW_HEIGHT_DIP = 55.0f;

    /**
     * Stays null when the launching intent lacks the profile extra; onCreate then leaves every
     * view at its layout defaults, and the callback ignores any bytes it receives.
     */
    private DetailProfile               mProfile;

    private TextView                    mProfileTitleTextView;
    private TextView                    mProfilePriceTextView;
    private Button                      mProfileBuyButton;

    private ImageView                   mProfileRatingImageView;
    private TextView                    mProfileReviewTextView;

    private TextView                    mProfileYahooSummaryHeaderView;
    private TextView                    mProfileYahooSummaryTextView;
    private TextView                    mProfileYahooSeperatorView;

    private TextView                    mProfileGoogleDescriptionHeaderView;
    private TextView                    mProfileGoogleDescriptionTextView;

    private ImageView                   mProfileIconImageView;

    private ImageDataLoader             mImageDataLoader;

    /**
     * Icon height in device pixels, read by both decoding paths; it is set before the first image
     * request, so the callback always sees the converted value.
     */
    private int                         mProfileIconViewHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this call
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profiledescriptionactivity);

        mProfileIconViewHeight = MetrisUtil.dip2Pixel(this, PROFILE_ICON_VIEW_HEIGHT_DIP);
        
        Intent intent = getIntent();
        if (intent.hasExtra(IntentExtraKeys.PROFILE_DESCRIPTION_ACTIVITY_DETAIL_PROFILE_OBJECT)) {
            mProfile = intent.getParcelableExtra(IntentExtraKeys.PROFILE_DESCRIPTION_ACTIVITY_DETAIL_PROFILE_OBJECT);
        }
        
        GenericTitleBar titlebar = (GenericTitleBar)findViewById(R.id.profiledescription_titlebar);
        titlebar.setTitle(getString(R.string.profiledescription_activity_title));
        // Tapping the title bar starts MainActivity with the home signal instead of finishing this
        // activity.
        titlebar.setListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileDescriptionActivity.this, MainActivity.class);
                intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL,
                        IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_HOME);
                startActivity(intent);
            }
        });

        mProfileIconImageView = (ImageView) findViewById(R.id.profiledescriptionview_icon_imageview);

        mProfileTitleTextView = (TextView) findViewById(R.id.profiledescriptionview_title_textview);
        mProfilePriceTextView = (TextView) findViewById(R.id.profiledescriptionview_price_textview);
        mProfileBuyButton = (Button) findViewById(R.id.profiledescriptionview_buy_button);
        mProfileBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is tracked before the store is opened, so the event is recorded even
                // if launching fails below.
                ApplicationUtil.trackGetItNowEvent(mProfile.getId(), mProfile.getGroup());
                String appUrl = mProfile.getAppUrl();
                String marketString;
                try{
                    // Rewrites the web store prefix to the market scheme, so the intent can be
                    // handled by the store app rather than a browser.
                    marketString = appUrl.replaceAll("https://market.android.com/", "market://").trim();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketString));
                    startActivity(browserIntent);    
                }catch (Exception e) {
                    marketString = mProfile.getAppUrl().trim();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketString));
                    startActivity(browserIntent);
                }
            }
        });

        mProfileRatingImageView = (ImageView) findViewById(R.id.profiledescriptionview_rating_imageview);
        mProfileReviewTextView = (TextView) findViewById(R.id.profiledescriptionview_review_textview);

        mProfileYahooSummaryHeaderView = (TextView) findViewById(R.id.profiledescriptionview_yahoo_summary_headerview);
        mProfileYahooSummaryTextView = (TextView) findViewById(R.id.profiledescriptionview_yahoo_summary_textview);
        mProfileYahooSeperatorView = (TextView) findViewById(R.id.profiledescription_activity_seperator);
        
        mProfileGoogleDescriptionHeaderView = (TextView) findViewById(R.id.profiledescriptionview_google_description_headerview);
        mProfileGoogleDescriptionTextView = (TextView) findViewById(R.id.profiledescriptionview_google_description_textview);
        mImageDataLoader = LoaderFactory.loaderFactory(getApplicationContext()).imageDataLoader();
        
        if (mProfile != null) {
            String icon = mProfile.getIcon();
            // A null or empty result means the bytes are not available yet; the icon then stays
            // blank until mImageLoadCallback receives data for the same URL.
            byte[] imageBytes = mImageDataLoader.loadImageData(icon, mImageLoadCallback);
            if (imageBytes != null && imageBytes.length != 0) {
                BitmapFactory.Options preOption = new BitmapFactory.Options();
                // A bounds-only decode fills outHeight without allocating pixels, so the sample
                // size can be chosen before the real decode.
                preOption.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);
                
                int heightExpected = mProfileIconViewHeight;
                int heightActual = preOption.outHeight;
                int scale = 1;
                // Halves the height while the result still reaches the target, so scale becomes
                // the largest power of two that keeps the decoded height at or above the target.
                // Example: target 82 and source 512 give 256 with scale 2, then 128 with scale 4;
                // 64 is below 82, so decoding uses scale 4 and yields about 128 px. If the bounds
                // decode fails, outHeight is -1, the loop is skipped and scale stays 1.
                while (heightActual / 2 >= heightExpected) {
                    heightActual /= 2;
                    scale *= 2;
                }
                BitmapFactory.Options postOption = new BitmapFactory.Options();
                postOption.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,postOption);
                Bitmap tmpBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
                // The source is recycled straight after rounding, so the rounded bitmap must not
                // share its pixels. Bytes that do not decode give no bitmap.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                
                mProfileIconImageView.setImageBitmap(tmpBitmap);
            } else {
                /* No image data available yet; show a blank placeholder until the callback delivers it. */
                mProfileIconImageView.setImageResource(R.drawable.blank);
            }
            
            mProfileTitleTextView.setText(mProfile.getTitle());
            String priceDisplay = mProfile.getPrice();
            String categoryDisplay = mProfile.getCategory();
            // With a category present, the price moves onto the buy button and the category takes
            // the price view; an empty price shows the localized free string in either place.
            if (categoryDisplay != null && !categoryDisplay.equals("")) {
                mProfileBuyButton.setText(priceDisplay.equals("") ? getString(R.string.price_free) : priceDisplay);
                mProfilePriceTextView.setText(categoryDisplay);
            } else {
                // Without a category, the buy button keeps its layout text and the price view
                // shows the price or the free string.
                mProfilePriceTextView.setText(priceDisplay.equals("") ? getString(R.string.price_free) : priceDisplay);
            }
            mProfileRatingImageView.setImageResource(ImageUtil.getBigRatingImage(mProfile.getRanking()));
            // The rating count is wrapped in parentheses, for example 42 becomes "(42)".
            mProfileReviewTextView.setText(String.format("(%d)", mProfile.getRatingCount()));

            YahooSummary yahooSummary = mProfile.getYahooSummary();
            // Header, text and separator are toggled together, so no header or separator is left
            // without its summary; GONE also removes their space from the layout.
            if (yahooSummary != null && !yahooSummary.getSummary().equals("")) {
                mProfileYahooSummaryHeaderView.setVisibility(View.VISIBLE);
                mProfileYahooSummaryTextView.setVisibility(View.VISIBLE);
                mProfileYahooSeperatorView.setVisibility(View.VISIBLE);
                mProfileYahooSummaryTextView.setText(yahooSummary.getSummary());
            } else {
                mProfileYahooSummaryHeaderView.setVisibility(View.GONE);
                mProfileYahooSummaryTextView.setVisibility(View.GONE);
                mProfileYahooSeperatorView.setVisibility(View.GONE);
            }
            
            // The description body comes from the profile's own summary field, separate from the
            // Yahoo summary shown above it.
            mProfileGoogleDescriptionTextView.setText(mProfile.getSummary());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean exit;

        // The search key goes to MainActivity's search screen; any other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL,
                    IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
            startActivity(intent);
            // Returning true consumes the key, so the default search behaviour does not also run.
            exit = true;
        } else {
            exit = super.onKeyDown(keyCode, event);
        }

        return exit;
    }

    /**
     * Assigned by a field initializer, so it exists before onCreate hands it to the loader. Its
     * decoding steps repeat the ones in onCreate, and a change to either should be made to both.
     */
    private IImageLoadCallback mImageLoadCallback = new IImageLoadCallback() {
        @Override
        public void imageBytesLoaded(String imageUrl, byte[] imageBytes) {
            /* Please check if the url of icon is same */
            if (mProfile != null && imageBytes != null) {
                String icon = mProfile.getIcon();
                // Bytes for any other URL are dropped, so only this profile's icon can replace the
                // placeholder.
                if (icon.equals(imageUrl)) {
                    
                    BitmapFactory.Options preOption = new BitmapFactory.Options();
                    preOption.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, preOption);
                    
                    int heightExpected = mProfileIconViewHeight;
                    int heightActual = preOption.outHeight;
                    int scale = 1;
                    // Same power-of-two sampling as in onCreate, keeping the decoded height at or
                    // above mProfileIconViewHeight.
                    while (heightActual / 2 >= heightExpected) {
                        heightActual /= 2;
                        scale *= 2;
                    }
                    BitmapFactory.Options postOption = new BitmapFactory.Options();
                    postOption.inSampleSize = scale;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,postOption);
                    Bitmap tmpBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
                    // As in onCreate, the source bitmap is recycled right after rounding, and the
                    // rounded copy is the one shown.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    
                    mProfileIconImageView.setImageBitmap(tmpBitmap);
                }
            }
        }
    };
}
