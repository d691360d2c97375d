/*
 * Shows a list of apps that is either a set of related apps passed in with the launching intent or
 * the variations of one app fetched by a detail-profile loader. onCreate chooses the mode from the
 * intent extras, and the loader's callbacks are posted to mProfileHandler, which builds the
 * variation list and refreshes the adapter. Each row binds its icon through updateIconView, which
 * decodes bytes that are ready at once or records the row position under the URL so that
 * mImageLoadCallback can refresh visible rows later. The two maps and mListViewAdapterReset are
 * shared by the rows, the callbacks and the lifecycle methods, so onStop can blank the rows and
 * recycle every icon bitmap, and onRestart rebinds them.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.DetailProfileLoader;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.DetailProfile;
import com.yahoo.mobile.client.android.appspot.model.Relation;
import com.yahoo.mobile.client.android.appspot.model.Variation;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MoreActivity extends BaseActivity {
    /**
     * Row height in dip; onCreate converts it to pixels into mListViewItemHeight, which
     * updateIconView uses as the basis for the icon decode target.
     */
    private static final int FLINGLISTINGVIEW_IMAGE_ITEM_HEIGHT_DIP = 60;
    private static final int PROFILE_LOAD_SUCCESS = 0;
    private static final int PROFILE_LOAD_FAIL = 1;
    private static final int PROFILE_LOAD_CANCEL = 2;
    /**
     * Delay in milliseconds before each loader result message is handled.
     */
    private static final int MESSAGE_DELAY = 50;

    private TextView mHeaderTextView;
    private ListView mContainerListView;
    private RelativeLayout mSearchProgressBarLayout;

    private ListViewAdapter mListViewAdapter;
    private DetailProfileLoader mDetailProfileLoader;
    private ImageDataLoader mImageDataLoader;

    private ArrayList<Relation> mRelations;
    private ArrayList<Variation> mVariations;
    /**
     * Maps an icon URL to the row positions still waiting for its bytes; created lazily by
     * updateIconView and emptied and dropped in onDestroy.
     */
    private HashMap<String, ArrayList<Integer>> mListViewItemImageLoadMap;
    /**
     * Maps a row position to the icon bitmap that row now shows, so onStop can recycle every live
     * icon in one pass.
     */
    private HashMap<Integer, Bitmap> mListViewItemImageBitmapMap;

    /**
     * True when the list shows variations loaded for one app, false when it shows relations taken
     * from the intent.
     */
    private boolean mShowVariation;
    /**
     * Set in onStop so that the refresh it triggers blanks the rows instead of binding data;
     * cleared in onRestart before rebinding.
     */
    private boolean mListViewAdapterReset;

    private int mListViewItemHeight;

    private String mVariationPrimeCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mListViewAdapterReset = false;
        mListViewItemHeight = MetrisUtil.dip2Pixel(this, FLINGLISTINGVIEW_IMAGE_ITEM_HEIGHT_DIP);

        setContentView(R.layout.moreactivity);
        mHeaderTextView = (TextView) findViewById(R.id.more_listview_header);
        mHeaderTextView.setText(getString(R.string.more_activity_more_app_you_love));
        // swallow clicks on the header text view.
        mHeaderTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        mImageDataLoader = LoaderFactory.loaderFactory().imageDataLoader();

        // init the ListView
        mContainerListView = (ListView) findViewById(R.id.more_listview_container);
        mListViewAdapter = new ListViewAdapter();
        mContainerListView.setAdapter(mListViewAdapter);
        mSearchProgressBarLayout = (RelativeLayout) findViewById(R.id.search_progress_bar_layout);
        // Installs the slide-in layout animation before any rows exist, so rows are animated as
        // they first appear.
        performListViewAnimation();

        mContainerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Variation mode is checked first, so while variations are shown a click always
                // indexes mVariations; position 0 is the app itself, added first by
                // mProfileHandler.
                if (mShowVariation) {
                    mRelations = null;
                    Variation var = mVariations.get(position);
                    Intent intent = new Intent(MoreActivity.this, ProfileActivity.class);
                    intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_APPID_STRING, var.getAppId());
                    intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_GROUPID_STRING,
                            var.getGroupId());
                    ApplicationUtil.trackEnterProfileEvent("variation", var.getAppId(),
                            var.getGroupId());
                    startActivity(intent);
                } else if (mRelations != null) {
                    Relation relation = mRelations.get(position);
                    Intent intent = new Intent(MoreActivity.this, ProfileActivity.class);
                    intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_APPID_STRING, relation.getAppId());
                    intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_GROUPID_STRING,
                            relation.getGroupId());
                    ApplicationUtil.trackEnterProfileEvent("related", relation.getAppId(),
                            relation.getGroupId());
                    startActivity(intent);
                }
            }
        });

        Intent intent = this.getIntent();
        // Relations arrive complete in the intent, so the list can be filled at once and the
        // progress view hidden straight away.
        if (intent.hasExtra(IntentExtraKeys.MORE_ACTIVITY_RELATIONS_OBJECT)) {
            mRelations = intent.getParcelableArrayListExtra(IntentExtraKeys.MORE_ACTIVITY_RELATIONS_OBJECT);
            mVariations = null;
            mShowVariation = false;
            mHeaderTextView.setText(R.string.more_activity_more_app_you_love);
            mHeaderTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, 18.0f);

            hideProgressView();

        } else if (intent.hasExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_APP_ID)) {
            mDetailProfileLoader = LoaderFactory.loaderFactory().detailProfileLoader();
            mDetailProfileLoader.setAppId(intent.getStringExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_APP_ID));
            mDetailProfileLoader.setGroupId(intent.getStringExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_APP_GROUP));
            mVariationPrimeCategory = intent.getStringExtra(IntentExtraKeys.MORE_ACTIVITY_VARIATIONS_PRIME_CATEGORY);
            mRelations = null;
            mHeaderTextView.setText(R.string.more_activity_variations);
            mShowVariation = true;
            // Every callback only posts a message, so the list and progress view are changed from
            // mProfileHandler's thread rather than from wherever the loader calls back.
            mDetailProfileLoader.setCallback(new ILoaderCallBack() {

                @Override
                public void onSucess() {
                    Message msg = mProfileHandler.obtainMessage();
                    msg.what = PROFILE_LOAD_SUCCESS;
                    msg.obj = mDetailProfileLoader.getResult();
                    mProfileHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
                }

                @Override
                public void onCancel() {
                    Message msg = mProfileHandler.obtainMessage();
                    msg.what = PROFILE_LOAD_CANCEL;
                    mProfileHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
                }

                @Override
                public void onFail() {
                    Message msg = mProfileHandler.obtainMessage();
                    msg.what = PROFILE_LOAD_FAIL;
                    mProfileHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
                }
            });
            mDetailProfileLoader.execute();
        } else {
            // With neither extra, the header is cleared, no data is loaded and the progress view
            // is left showing.
            mHeaderTextView.setText("");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the map makes any image callback that arrives after destruction return at its
        // null check.
        if (mListViewItemImageLoadMap != null) {
            mListViewItemImageLoadMap.clear();
            mListViewItemImageLoadMap = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // free memory
        mListViewAdapterReset = true;
        mListViewAdapter.notifyDataSetChanged();
        if (mListViewItemImageBitmapMap != null) {
            Collection<Bitmap> set = mListViewItemImageBitmapMap.values();
            Iterator<Bitmap> iterator = set.iterator();
            while (iterator.hasNext()) {
                Bitmap bit = iterator.next();
                if (bit != null && !bit.isRecycled()) {
                    bit.recycle();
                }
            }
            mListViewItemImageBitmapMap.clear();
            // The map is cleared so that later rows start with no stale entries for recycled
            // bitmaps.
            System.gc();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only after a stop: clear the flag first so the refresh makes getView bind real data
        // again.
        if (mListViewAdapterReset) {
            mListViewAdapterReset = false;
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // The search key opens MainActivity with a signal to show its search UI and is reported as
        // consumed; any other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
            startActivity(intent);
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }
    
    private class ListViewAdapter extends BaseAdapter {

        /**
         * Constructor
         */
        public ListViewAdapter() {

        }

        @Override
        public int getCount() {
            // Variation mode with no loaded list yet, or relation mode with no relations, gives a
            // count of 0.
            return (mShowVariation && (mVariations != null) ? mVariations.size()
                    : (mRelations != null ? mRelations.size() : 0));
        }

        @Override
        public Object getItem(int position) {
            return (mVariations != null) ? mVariations.get(position)
                    : (mRelations != null ? mRelations.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewItem itemView;
            // Recycled row views are reused as they are, since every row this adapter makes is a
            // ListViewItem.
            if (convertView == null) {
                itemView = new ListViewItem(MoreActivity.this);
            } else {
                itemView = (ListViewItem) convertView;
            }
            // During a reset the row is only blanked, whatever the mode.
            if (mListViewAdapterReset) {
                itemView.resetView();
            } else if (mShowVariation) {
                itemView.setVariation(position);
            } else if (mRelations != null) {
                itemView.setRelation(position);
            }

            return itemView;
        }
    }

    /**
     * One list row showing an icon, title, publisher or category, price, rating image and review
     * count; it owns the icon bitmap it shows in mBitmap.
     */
    private class ListViewItem extends LinearLayout {

        private ImageView mIconImageView;
        private TextView mTitleTextView;
        private TextView mPublisherTextView;
        private TextView mPriceTextView;
        private ImageView mRatingImageView;
        private TextView mReviewTextView;
        private Bitmap mBitmap;
        /**
         * Position the row was last bound to, or -1 before its first bind; used to drop the row's
         * old entry from the bitmap map.
         */
        private int mPosition;

        private Context mContext;

        public ListViewItem(Context context) {
            super(context);
            this.mContext = context;
            this.initView();
        }

        public ListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.mContext = context;
            this.initView();
        }

        private void initView() {
            mPosition = -1;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(
                    R.layout.flinglistview_view_item, this);

            mIconImageView = (ImageView) view.findViewById(R.id.flinglistview_icon_imageview);
            mTitleTextView = (TextView) view.findViewById(R.id.flinglistview_title_textview);
            mPublisherTextView = (TextView) view.findViewById(R.id.flinglistview_category_textview);
            mPriceTextView = (TextView) view.findViewById(R.id.flinglistview_price_textview);
            mRatingImageView = (ImageView) view.findViewById(R.id.flinglistview_rating_imageview);
            mReviewTextView = (TextView) view.findViewById(R.id.flinglistview_review_textview);
        }

        /**
         * Shows the blank icon before recycling, so the view never draws a recycled bitmap, and
         * removes the row's entry so onStop will not recycle it a second time.
         */
        public void resetView() {
            mIconImageView.setImageResource(R.drawable.blank);
            if (mPosition != -1) {
                mListViewItemImageBitmapMap.remove(new Integer(mPosition));
            }
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
        }

        public void setVariation(int position) {
            Variation variation = mVariations.get(position);
            if (variation == null)
                return;
            updateIconView(position, variation.getIcon());
            mTitleTextView.setText(variation.getName());
            // A missing category is replaced by a single space and stored, so later rows reuse it.
            if (mVariationPrimeCategory == null) {
                mVariationPrimeCategory = " ";
            }
            mPublisherTextView.setText(mVariationPrimeCategory);

            String price = variation.getPrice();
            // An empty price string is shown as the localized free label; a null price is not
            // handled here.
            mPriceTextView.setText((price.equals("")) ? getString(R.string.price_free) : price);
            mRatingImageView.setImageResource(ImageUtil
                    .getBigRatingImage(variation.getRating()));

            // The rating count is shown in parentheses, for example 42 becomes "(42)".
            mReviewTextView.setText(String.format("(%d)", variation.getRatingCount()));
        }

        public void setRelation(int position) {
            Relation relation = mRelations.get(position);
            if (relation == null) {
                return;
            }
            updateIconView(position, relation.getIcon());
            mTitleTextView.setText(relation.getName());
            mPublisherTextView.setText(relation.getManufacture());

            String price = relation.getPrice();
            mPriceTextView.setText((price.equals("")) ? getString(R.string.price_free) : price);
            mRatingImageView.setImageResource(ImageUtil
                    .getBigRatingImage(relation.getRating()));

            mReviewTextView.setText(String.format("(%d)",
                    relation.getRatingCount()));
        }

        /**
         * Binds the icon for this row: the position is first registered under the URL so a later
         * image callback can find it, then the loader is asked for the bytes. If bytes come back
         * at once, the registration is withdrawn and the icon is decoded, downsampled and rounded;
         * otherwise the row shows the blank image until the callback refreshes the list. The
         * previous bitmap is recycled only after the new image is set, and the row then records
         * its new position.
         */
        private void updateIconView(int position, String url) {
            if (mListViewItemImageLoadMap == null) {
                mListViewItemImageLoadMap = new HashMap<String, ArrayList<Integer>>();
            }
            if (mListViewItemImageBitmapMap == null) {
                mListViewItemImageBitmapMap = new HashMap<Integer, Bitmap>();
            }

            Integer positionObject = new Integer(position);
            ArrayList<Integer> list = mListViewItemImageLoadMap.get(url);
            if (list == null) {
                list = new ArrayList<Integer>();
            }
            list.add(positionObject);
            mListViewItemImageLoadMap.put(url, list);

            Bitmap oldBitmap = mBitmap;
            // The row may be reused for another position, so its old position's entry goes before
            // a new one is added.
            if (mPosition != -1) {
                mListViewItemImageBitmapMap.remove(new Integer(mPosition));
            }
            byte[] data = mImageDataLoader.loadImageData(url, mImageLoadCallback);
            if (data != null && data.length != 0) {
                // Bytes were ready now, so this position no longer waits on the callback for this
                // URL.
                list.remove(positionObject);
                mListViewItemImageLoadMap.put(url, list);

                BitmapFactory.Options preOption = new BitmapFactory.Options();
                // First pass reads only the image bounds, giving outHeight without allocating
                // pixels.
                preOption.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, preOption);

                int scale = 1;
                int heightExpected = MetrisUtil.dip2Pixel(mContext, mListViewItemHeight);
                int heightActual = preOption.outHeight;
                // Halves until another halving would drop below the expected height; for example
                // 512 actual and 100 expected gives 256 and 128, then stops at scale 4 because 64
                // is below 100.
                while ((heightActual / 2) >= heightExpected) {
                    heightActual /= 2;
                    scale *= 2;
                }
                BitmapFactory.Options postOption = new BitmapFactory.Options();
                postOption.inSampleSize = scale;
                Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, postOption);
                // The rounded copy is what the row keeps; the sampled source is recycled right
                // after since only dst is used.
                Bitmap dst = ImageUtil.getRoundedCornerBitmap(src);
                if (src != null) {
                    src.recycle();
                }
                mBitmap = dst;
                mListViewItemImageBitmapMap.put(positionObject, mBitmap);
                mIconImageView.setImageBitmap(mBitmap);
            } else {
                // No bytes yet: the row keeps no bitmap and shows the blank icon until the
                // callback refreshes it.
                mBitmap = null;
                mListViewItemImageBitmapMap.remove(positionObject);
                mIconImageView.setImageResource(R.drawable.blank);
            }

            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }

            mPosition = position;
        }
    }

    /**
     * Handles the loader results posted from onCreate; PROFILE_LOAD_CANCEL has no case and falls
     * to default, leaving the list and progress view as they are.
     */
    private Handler mProfileHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROFILE_LOAD_SUCCESS: {
                    DetailProfile profile = (DetailProfile) msg.obj;
                    // The list is replaced before the null check, so a failed load leaves an empty
                    // list and a count of 0.
                    mVariations = new ArrayList<Variation>();
                    if (profile == null) {
                        // A null profile is handled as a failure, which only hides the progress
                        // view.
                        mProfileHandler.sendEmptyMessageDelayed(PROFILE_LOAD_FAIL,
                                MESSAGE_DELAY);
                        break;
                    }

                    // first set self to be the first item of variation list
                    Variation self = new Variation(profile.getId(), profile.getGroup());
                    self.setIcon(profile.getIcon());
                    self.setName(profile.getTitle());
                    self.setPrice(profile.getPrice());
                    self.setStore(profile.getAppUrl());
                    self.setManufacture(profile.getPublisher());
                    self.setRating(profile.getRanking());
                    self.setRatingCount(profile.getRatingCount());
                    mVariations.add(self);
                    // The app itself is first, followed by the variations the profile holds.
                    mVariations.addAll(profile.getVariations());
                    if (mListViewAdapter != null) {
                        mListViewAdapter.notifyDataSetChanged();
                    }
                    hideProgressView();
                }
                    break;
                case PROFILE_LOAD_FAIL:
                    hideProgressView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called when bytes for a URL become available; the list is refreshed once if any position
     * waiting for that URL is on screen, and the URL entry is then dropped in every case.
     */
    private ImageDataLoader.IImageLoadCallback mImageLoadCallback = new ImageDataLoader.IImageLoadCallback() {

        @Override
        public void imageBytesLoaded(String url, byte[] iconData) {
            if (mListViewItemImageLoadMap != null) {
                ArrayList<Integer> positions = mListViewItemImageLoadMap.get(url);
                if (positions == null) {
                    // no positions are waiting for this url
                    return;
                }
                boolean shouldNotifyDataSeyChanged = false;
                Iterator<Integer> iterator = positions.iterator();
                while (iterator.hasNext()) {
                    int index = iterator.next();
                    // if current icon item is showing, then refresh listview.
                    if (index >= mContainerListView.getFirstVisiblePosition()
                            && index <= mContainerListView.getLastVisiblePosition()) {
                        shouldNotifyDataSeyChanged = true;
                        break;
                    }
                }
                if (shouldNotifyDataSeyChanged) {
                    mListViewAdapter.notifyDataSetChanged();
                }
                // The entry is removed even when nothing was visible, so rows bound later register
                // the URL again.
                mListViewItemImageLoadMap.remove(url);
            }
        }
    };

    /**
     * Each row fades in over 50 ms while sliding down from one row height above its place over 100
     * ms.
     */
    private void performListViewAnimation() {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        // The 0.5 delay starts each row half the animation's duration after the one before it, so
        // the rows appear in a cascade.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        mContainerListView.setLayoutAnimation(controller);
    }

    /**
     * Fades the progress view out only when it is visible; the listener then makes it invisible,
     * keeping its layout space.
     */
    private void hideProgressView() {
        if (mSearchProgressBarLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            animation.setAnimationListener(new ProgressViewAnimationListener(false));
            mSearchProgressBarLayout.startAnimation(animation);
        }
    }

    /**
     * Called when the progress-view animation ends; it hides the view only when built with false,
     * so a true listener leaves visibility unchanged.
     */
    private class ProgressViewAnimationListener implements Animation.AnimationListener {

        boolean mIsShow;

        ProgressViewAnimationListener(boolean isShow) {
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

}
