/*
 * Shows one WheelTrendingItem as an icon cell inside a TrendingItemView. setTrendingItem stores
 * the item and tags the cell with the item's big-icon key. setBitmap later hands in a bitmap for a
 * key; the cell uses it only if that key still matches the tag, then asks the parent to invalidate
 * its wheel. Without a parent set through setTrendingItemView, the image still changes but no
 * wheel invalidation happens.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;

public class TrendingCellView extends RelativeLayout {
    private Context mContext;

    // Parent View
    private TrendingItemView mParent;

    // Trending Item
    private WheelTrendingItem mTrendingItem;

    // UI
    private ImageView mIconImageView;

    /**
     * Last bitmap accepted by setBitmap, or null after a null one was accepted.
     */
    private Bitmap mBitmap = null;

    /**
     * Constructs a TrendingCellView.
     * 
     * @param context
     */
    public TrendingCellView(Context context) {
        super(context);
        createView(context);
    }

    /**
     * Constructs a TrendingCellView.
     * 
     * @param context
     * @param attrs
     */
    public TrendingCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    /**
     * Constructs a TrendingCellView.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TrendingCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context);
    }

    /**
     * Set trending item view.
     * 
     * @param trendingItemView
     *            parent
     */
    public void setTrendingItemView(TrendingItemView trendingItemView) {
        mParent = trendingItemView;
    }

    /**
     * Set trending item.
     * 
     * @param trendingItem
     *            trending item
     */
    public void setTrendingItem(WheelTrendingItem trendingItem) {
        mTrendingItem = trendingItem;

        if (mTrendingItem != null) {

            // The tag is the key that setBitmap compares against. With no item the tag is null, so
            // every setBitmap call is ignored.
            setTag(mTrendingItem.getBigIcon());
        } else {
            setTag(null);
        }
    }

    /**
     * Get trending item.
     * 
     * @return wheel trending item
     */
    public WheelTrendingItem getTrendingItem() {
        return mTrendingItem;
    }

    /**
     * Instantiate child views.
     */
    private void createView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's views as children of this cell.
        View view = inflater.inflate(R.layout.trendingcellview, this, true);

        // UI
        mIconImageView = (ImageView) view.findViewById(R.id.trending_cell_view_icon_imageview);
        // An empty listener still makes the cell clickable, so taps on it are consumed here rather
        // than passed on.
        this.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Consume clicks on the cell
            }
        });
    }

    public void setBitmap(String bigIcon, Bitmap bm) {
        // bigIcon must not be null. Example: if the cell was retagged from key A to key B, a
        // bitmap later delivered for A is dropped and the image is left as it is.
        if (bigIcon.equals(getTag())) {
            mBitmap = bm;
            if (mBitmap == null) {
                // A null bitmap for the matching key shows the blank trending drawable.
                mIconImageView.setImageResource(R.drawable.trending_blank);
            } else {
                mIconImageView.setImageBitmap(mBitmap);

            }
            if (mParent != null) {
                // Called for both a real and a blank image, so the parent redraws after any
                // accepted change.
                mParent.invalidateWheel();
            }

        }
    }
}
