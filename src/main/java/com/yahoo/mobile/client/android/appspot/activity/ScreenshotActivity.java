/*
 * Shows a full-screen gallery of screenshots whose sources and starting index arrive in the
 * intent, keeping the title as "n of total". Each gallery cell shows a heavily downsampled
 * thumbnail cached by position in mImageBitmapMap, while the selected cell is swapped to one
 * larger decode held in mSelectedBitmap and given its thumbnail back when the selection moves.
 * Image bytes come from a shared loader; a source with no bytes yet is recorded in mImageLoadMap,
 * and the loader callback refreshes the adapter when they arrive. onStop blanks every view and
 * recycles all bitmaps, and onRestart lets the adapter decode them again.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ScreenshotActivity extends BaseActivity {
    /**
     * Thumbnails target the gallery height divided by this, so each cell decodes to roughly a
     * sixth of the gallery height or somewhat more.
     */
    private static final int DECODE_HEIGHT_ZOOM_FACTOR = 6;

    /**
     * Title bar height in dip, subtracted from the display height to get the gallery height in
     * pixels.
     */
    private final static int GENERIC_TITLE_HEIGHT_DIP = 50;

    private TextView mTitle;
    private int mSelectedIndex;
    private ArrayList<String> mScreenShots;
    private Gallery mImageGallery;
    private ImageGalleryAdapter mImageGalleryAdapter;
    /**
     * True from onStop until onRestart; while set, getView shows the blank drawable instead of
     * loading or decoding anything.
     */
    private boolean mImageGalleryAdapterReset;
    private int mImageGalleryHeight;
    private ImageDataLoader mImageDataLoader;
    /**
     * Maps a source to its gallery position while its bytes are still pending; an entry is removed
     * once bytes are returned or delivered.
     */
    private HashMap<String, Integer> mImageLoadMap;
    private Bitmap mSelectedBitmap;
    private ImageView mSelectedImageView; 
    /**
     * Thumbnail per gallery position; a value may be null when decoding failed, and a present key
     * stops that position from being loaded again.
     */
    private HashMap<Integer, Bitmap> mImageBitmapMap;

    /**
     * Only the bytes callback does work. Non-empty bytes for a pending source trigger
     * notifyDataSetChanged, so the gallery calls getView again, which asks the loader once more.
     * Null or empty bytes leave the entry pending.
     */
    private ImageDataLoader.IImageLoadCallback mImageLoadCallback = new ImageDataLoader.IImageLoadCallback() {
        public void imageBitmapLoaded(String source, Bitmap bitmap) {
        }

        public void imageBytesLoaded(String source, byte[] bytes) {
            if ((mImageLoadMap != null) && (bytes != null)) {
                Integer positionObject = mImageLoadMap.get(source);
                if (positionObject != null) {
                    if (bytes.length > 0) {
                        mImageGalleryAdapter.notifyDataSetChanged();
                        mImageLoadMap.remove(source);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; the layout supplies its own title TextView in place of
        // the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mImageGalleryAdapterReset = false;
        Display display = getWindowManager().getDefaultDisplay();
        // The gallery height is the target for the full-size decode and, divided by
        // DECODE_HEIGHT_ZOOM_FACTOR, for thumbnails.
        mImageGalleryHeight = display.getHeight()
                - MetrisUtil.dip2Pixel(this, GENERIC_TITLE_HEIGHT_DIP);
        setContentView(R.layout.screenshotactivity);
        Intent intent = getIntent();
        mScreenShots = intent
                .getStringArrayListExtra(IntentExtraKeys.SCREENSHOT_ACTIVITY_SCREEN_SHOTS_ARRAYLIST);
        // A missing index extra starts at the first screenshot.
        mSelectedIndex = intent.getIntExtra(
                IntentExtraKeys.SCREENSHOT_ACTIVITY_SCREEN_SHOT_INDEX_INT, 0);
        mTitle = (TextView) findViewById(R.id.generic_title);
        mImageGallery = (Gallery) findViewById(R.id.screenshot_image_gallery);
        mImageGalleryAdapter = new ImageGalleryAdapter(this);
        mImageGallery.setAdapter(mImageGalleryAdapter);
        mImageGallery
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView parent, View view,
                            int position, long id) {
                        mSelectedIndex = position;
                        updateTitle(position);
                        updateImage((ImageView) view, position);
                    }

                    public void onNothingSelected(AdapterView parent) {
                        return;
                    }
                });
        // Selection goes through the listener above, which updates the title and swaps in the
        // large image for the chosen cell.
        mImageGallery.setSelection(mSelectedIndex);
        // Both getView and updateImage read bytes through this loader.
        mImageDataLoader = LoaderFactory.loaderFactory(getApplicationContext())
                .imageDataLoader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared before the refresh so getView loads real images instead of blanks.
        if (mImageGalleryAdapterReset) {
            mImageGalleryAdapterReset = false;
            mImageGalleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The flag is set and views are refreshed before recycling, so every cell is rebuilt with
        // the blank drawable and no view keeps drawing a bitmap that is about to be recycled.
        mImageGalleryAdapterReset = true;
        mImageGalleryAdapter.notifyDataSetChanged();
        
        if (mImageBitmapMap != null) {
            Collection<Bitmap> bitmaps = mImageBitmapMap.values();
            Iterator<Bitmap> iterator = bitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap next = iterator.next();
                // Bytes that did not decode leave a null thumbnail.
                if (next != null) {
                    next.recycle();
                }
            }

            // Emptied so that after a restart getView decodes fresh thumbnails instead of reusing
            // recycled ones.
            mImageBitmapMap.clear();
            
            if (mSelectedBitmap != null) {
                mSelectedBitmap.recycle();
                mSelectedBitmap = null;
            }
            
            // With mSelectedBitmap also null, the next updateImage skips restoring a previous
            // view.
            mSelectedImageView = null;
            
            System.gc();
        }
    }

    private void updateTitle(int position) {
        // The text uses mSelectedIndex, which the listener sets to position just before; index 2
        // in a gallery of 5 gives "3 of 5".
        if (position < mImageGallery.getCount()) {
            String title = "";
            title += (mSelectedIndex + 1);
            title += " of ";
            title += mImageGallery.getCount();
            mTitle.setText(title);
        }
    }

    private void updateImage(ImageView imageView, int position) {
        // The previous selected view gets its own thumbnail back, or blank, before its large bitmap
        // is recycled. Only one large bitmap is ever held.
        if (mSelectedBitmap != null) {
            // The gallery reuses views, so the position the previously selected view now holds is
            // looked up rather than remembered.
            Integer positionObject = new Integer(mImageGallery.getPositionForView(mSelectedImageView));
            if (mImageBitmapMap.containsKey(positionObject)) {
                mSelectedImageView.setImageBitmap(mImageBitmapMap.get(positionObject));
            } else {
                mSelectedImageView.setImageResource(R.drawable.blank);
            }
            // Recycled only after the view shows something else, so it never draws a recycled
            // bitmap.
            mSelectedBitmap.recycle();
            mSelectedBitmap = null;
            System.gc();
        }

        String source = mScreenShots.get(position);
        byte[] bytes = mImageDataLoader.loadImageData(source,
                mImageLoadCallback);
        if ((bytes != null) && (bytes.length != 0)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass that fills outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // The loop picks the largest power of two that keeps the decoded height at or above
            // the target. Example: height 2000 and target 700 give 1000 with factor 2, then 500 is
            // below 700, so inSampleSize is 2.
            int heightExpected = mImageGalleryHeight;
            int heightActual = options.outHeight;
            int scaleFactor = 1;
            while (heightActual / 2 >= heightExpected) {
                heightActual /= 2;
                scaleFactor *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = scaleFactor;
            mSelectedBitmap = BitmapFactory.decodeByteArray(bytes, 0,
                    bytes.length, options);
            mSelectedImageView = imageView;
            imageView.setImageBitmap(mSelectedBitmap);
        } else {
            // When bytes arrive later, the callback's refresh goes through getView, which sets a
            // thumbnail rather than a large decode.
            imageView.setImageResource(R.drawable.blank);
        }
    }

    public int getCurrentImageIndex() {
        // getItemId returns the position itself, so this is the selected index.
        return (int) mImageGallery.getSelectedItemId();
    }

    public class ImageGalleryAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;

        public ImageGalleryAdapter(Context c) {
            mContext = c;

            // Uses the first attribute of the styleable as each cell's background resource, or 0
            // when it is unset; the TypedArray is recycled once read.
            TypedArray attrs = obtainStyledAttributes(R.styleable.ProfileScreenShotGallery);
            mGalleryItemBackground = attrs.getResourceId(
                    0, 0);
            attrs.recycle();
        }

        public int getCount() {
            // A missing screenshot list gives an empty gallery rather than an exception.
            return mScreenShots != null ? mScreenShots.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // New views fill the gallery and fit the image inside while keeping its proportions;
            // recycled views keep the settings they already have.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView
                        .setLayoutParams(new Gallery.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundResource(mGalleryItemBackground);
            } else {
                imageView = (ImageView) convertView;
            }
            if (mImageGalleryAdapterReset) {
                imageView.setImageResource(R.drawable.blank);
            } else {
                String source = mScreenShots.get(position);
                if (mImageLoadMap == null)
                    mImageLoadMap = new HashMap<String, Integer>();

                if (mImageBitmapMap == null)
                    mImageBitmapMap = new HashMap<Integer, Bitmap>();
                Integer positionObject = new Integer(position);
                if (mImageBitmapMap.containsKey(positionObject)) {
                    imageView.setImageBitmap(mImageBitmapMap.get(positionObject));
                } else {
                    // Recorded before the loader call so an asynchronous delivery can be matched
                    // to this source; bytes returned at once remove it again below.
                    mImageLoadMap.put(source, positionObject);
                    byte[] bytes = mImageDataLoader.loadImageData(source,
                            mImageLoadCallback);
                    if ((bytes != null) && (bytes.length != 0)) {
                        mImageLoadMap.remove(source);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                                options);
                        // Example: target 700 / 6 = 116; height 2000 halves to 1000, 500, 250,
                        // then 125 with factor 16; 62 is below 116, so inSampleSize is 16.
                        int heightExpected = mImageGalleryHeight / DECODE_HEIGHT_ZOOM_FACTOR;
                        int heightActual = options.outHeight;
                        int scaleFactor = 1;
                        while (heightActual / 2 >= heightExpected) {
                            heightActual /= 2;
                            scaleFactor *= 2;
                        }
                        options = new BitmapFactory.Options();
                        options.inSampleSize = scaleFactor;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                bytes.length, options);
                        // Cached even when decoding returned null, so later getView calls for this
                        // position reuse the entry without reloading.
                        mImageBitmapMap.put(positionObject, bitmap);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.blank);
                    }
                }
            }
            return imageView;
        }
    }
    
        
        
     
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
          boolean dispatch = false;
          // The search key opens the main activity with the signal to show search and consumes the
          // event; every other key goes to the base class.
          if (keyCode == KeyEvent.KEYCODE_SEARCH){
              Intent intent = new Intent(this, MainActivity.class);
              intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
              startActivity(intent); 
              dispatch = true;
          }else{
              dispatch =  super.onKeyDown(keyCode, event);
          }
          return dispatch;
      }

}
