/*
 * Turns a vertical drum of adapter items by touch and by animation, keeping the turn as a pixel
 * offset plus the current item. Drags, flings, programmatic scrolls and the final snap all feed
 * changeOffset, which moves the current item one place each time the offset passes half a face
 * step and then rebinds the children. Each animation is a Scroller run stepped on the Handler
 * every 10 ms, and when it ends justify snaps to offset 0 before the scroll is reported finished.
 */
package com.yahoo.mobile.client.android.appspot.view.wheel;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.yahoo.mobile.client.android.appspot.view.wheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;

/**
 * A wheel of adapter items drawn as the faces of a drum by LinearWheelGroup. The centred item is
 * the current item, always within [0, count). It holds the current item and two items on each
 * side as children, so the faces that turn into view while scrolling exist.
 */
public class WheelView extends LinearWheelGroup {

    /**
     * Two items on each side of the current one make five bound children, covering indices
     * current-2 to current+2.
     */
    private static final int ITEMS_AROUND_CURRENT = 2;
    private static final int FRAME_DELAY = 10;
    private static final int JUSTIFY_TIME = 300;

    private AbstractWheelAdapter mAdapter;
    private boolean mCyclic;
    /**
     * Faces around the whole drum. With the default of 8, each face turns 45 degrees, and this
     * count sets the radius and the step below.
     */
    private int mEdgeCount = 8;
    private int mVisibleItems = 3;
    private int mCurrentItem;
    /**
     * Face height in px, set by onMeasure. It is 0 until the first measure, which makes getStep 0
     * and turns scroll and changeOffset into no-ops.
     */
    private int mItemHeight;
    /** Turn of the drum in px; a positive offset brings the previous items towards the centre. */
    private int mOffset;
    private boolean mScrolling;

    private final Scroller mScroller;
    private final Handler mHandler = new Handler();
    /**
     * Scroller position already applied to the offset. Each frame applies only the difference, so
     * a run that starts at 0 adds to whatever offset is already there.
     */
    private int mLastScrollerY;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    /**
     * Set by a down that lands during a scroll, so the matching up snaps the wheel instead of
     * reporting a click.
     */
    private boolean mTouchStoppedScroll;

    private final ArrayList<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
    private final ArrayList<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final ArrayList<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final Runnable mAnimationStep = new Runnable() {
        public void run() {
            mScroller.computeScrollOffset();
            int y = mScroller.getCurrY();
            changeOffset(y - mLastScrollerY);
            mLastScrollerY = y;
            if (!mScroller.isFinished()) {
                mHandler.postDelayed(this, FRAME_DELAY);
            } else {
                // A finished fling or scroll hands over to justify, which may start one more run
                // for the snap, so scrolling ends only at offset 0.
                justify();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        rebuildItems();
    }

    @Override
    public void setEdgeCount(int edgeCount) {
        super.setEdgeCount(edgeCount);
        // A copy is kept here because the radius, the step and the measured item height are all
        // derived from it.
        mEdgeCount = edgeCount;
        requestLayout();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * Replaces the items. The views of the old adapter are dropped, and the current item is kept
     * within the new count without a change event.
     */
    public void setViewAdapter(AbstractWheelAdapter adapter) {
        stopAnimation();
        mScrolling = false;
        mOffset = 0;
        mAdapter = adapter;
        // Dropped first so the new adapter is never given an old adapter's view as convertView,
        // which its contract rules out.
        removeAllViews();
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, getItemsCount() - 1));
        rebuildItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int old = mCurrentItem;
        // A cyclic wheel wraps, so -1 of 5 items becomes 4. Otherwise the index is clamped, so 7
        // of 5 items becomes 4.
        mCurrentItem = mCyclic ? wrap(index, count) : Math.max(0, Math.min(index, count - 1));
        mOffset = 0;
        rebuildItems();
        if (old != mCurrentItem) {
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, mCurrentItem);
            }
        }
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    /**
     * Turns the wheel by whole items over time ms; -1 brings the item above into the centre.
     */
    public void scroll(int itemsToScroll, int time) {
        if (getItemsCount() == 0 || getStep() == 0) {
            return;
        }
        stopAnimation();
        startScrolling();
        mLastScrollerY = 0;
        // The run also cancels the current offset so it ends on a whole item: for one item with
        // step 95 and offset 10 it moves -105, which passes -47 once, advances the item and leaves
        // offset 0.
        mScroller.startScroll(0, 0, 0, -itemsToScroll * getStep() - mOffset, time);
        mHandler.post(mAnimationStep);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * Java's % keeps the sign of the dividend, so adding count and taking % again makes -1 of 5
     * give 4 rather than -1.
     */
    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private double getRadius() {
        // Distance from the drum axis to a face centre for a regular polygon with mEdgeCount sides
        // of mItemHeight: 100 px faces on 8 edges give about 120.7.
        return mItemHeight / 2. / Math.tan(Math.PI / mEdgeCount);
    }

    /** Drum turn in px that moves the next item into the centre. */
    private int getStep() {
        // Arc length of one face angle at that radius, rounded: 45 degrees at 120.7 px is about
        // 94.8, so the step is 95 px.
        return (int) Math.round(2 * Math.PI / mEdgeCount * getRadius());
    }

    /**
     * Binds the current item and the items around it to the children, reusing each child as the
     * adapter's convertView.
     */
    private void rebuildItems() {
        int count = getItemsCount();
        if (count == 0) {
            removeAllViews();
            return;
        }
        // Out-of-range slots are still bound, to the wrapped item, and then hidden, so at the ends
        // of a wheel that does not wrap the five slots keep fixed places around the current one.
        int first = mCurrentItem - ITEMS_AROUND_CURRENT;
        for (int i = 0; i <= ITEMS_AROUND_CURRENT * 2; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            int index = first + i;
            View view = mAdapter.getItem(wrap(index, count), old, this);
            view.setVisibility(mCyclic || (index >= 0 && index < count) ? VISIBLE : INVISIBLE);
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(view, i, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(mItemHeight, 1)));
            }
        }
        setScrollingStatus(mOffset, first, mCurrentItem);
        invalidate();
    }

    private void changeOffset(int delta) {
        int count = getItemsCount();
        int step = getStep();
        if (count == 0 || step == 0) {
            return;
        }
        mOffset += delta;
        int old = mCurrentItem;
        // Each pass beyond half a face moves the current item one place: with step 95 an offset of
        // 60 passes 47, so it becomes -35 and the previous item becomes current.
        while (mOffset > step / 2 && (mCyclic || mCurrentItem > 0)) {
            mOffset -= step;
            mCurrentItem = wrap(mCurrentItem - 1, count);
        }
        while (mOffset < -step / 2 && (mCyclic || mCurrentItem < count - 1)) {
            mOffset += step;
            mCurrentItem = wrap(mCurrentItem + 1, count);
        }
        if (!mCyclic) {
            // The ends of a wheel that does not wrap hold.
            mOffset = Math.max(-step / 2, Math.min(mOffset, step / 2));
        }
        // Only a change of item needs the children rebound and the listeners told; otherwise the
        // group just gets the new offset.
        if (old != mCurrentItem) {
            rebuildItems();
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, mCurrentItem);
            }
        } else {
            setScrollingStatus(mOffset, mCurrentItem - ITEMS_AROUND_CURRENT, mCurrentItem);
            invalidate();
        }
    }

    private void startScrolling() {
        // Guarded so listeners hear one start per scroll, however many drags and runs it spans, up
        // to the matching finish in justify.
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void stopAnimation() {
        mHandler.removeCallbacks(mAnimationStep);
        // Leaves mScrolling set, so a stopped run still ends through justify and its finish event.
        mScroller.forceFinished(true);
    }

    /** Settles on the nearest item, then ends the scroll. */
    private void justify() {
        if (mOffset != 0) {
            mLastScrollerY = 0;
            // The snap runs through the same animation step, which calls justify again when it
            // ends, this time with offset 0.
            mScroller.startScroll(0, 0, 0, -mOffset, JUSTIFY_TIME);
            mHandler.post(mAnimationStep);
        } else if (mScrolling) {
            mScrolling = false;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The current item and the visible items on each side fill the height.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        double angle = 2 * Math.PI / mEdgeCount;
        int side = mVisibleItems / 2;
        // span is the wheel height in face heights: 2·R·sin(side·angle) between the outermost
        // visible face centres, plus a cos-tilted half face beyond each. With 8 edges and 3
        // visible items it is about 2.414, so a 300 px wheel gets 124 px faces.
        double span = Math.sin(side * angle) / Math.tan(angle / 2) + Math.cos(side * angle);
        mItemHeight = (int) (height / span);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getLayoutParams().height = mItemHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Always changed, so the drum radius follows children added after the first layout.
        super.onLayout(true, l, t, r, b);
        setScrollingStatus(mOffset, mCurrentItem - ITEMS_AROUND_CURRENT, mCurrentItem);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The wheel handles every touch itself; the item views only show.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return true;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A touch during a scroll stops it rather than clicking.
            mTouchStoppedScroll = mScrolling;
            stopAnimation();
            mDownY = y;
            mLastY = y;
            mDragging = false;
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                mDragging = true;
                mLastY = y;
                startScrolling();
            }
            if (mDragging) {
                // Moving mLastY by exactly the rounded delta applied carries the fractional rest
                // into the next move instead of losing it.
                int delta = Math.round(y - mLastY);
                mLastY += delta;
                changeOffset(delta);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocity = (int) mVelocityTracker.getYVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            if (mDragging && Math.abs(velocity) > mMinFlingVelocity
                    && event.getAction() == MotionEvent.ACTION_UP) {
                mLastScrollerY = 0;
                mScroller.fling(0, 0, 0, velocity, 0, 0, -getStep() * 100, getStep() * 100);
                mHandler.post(mAnimationStep);
            } else if (mDragging || mTouchStoppedScroll) {
                justify();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                int itemIndex = mCurrentItem + getTappedFace(y);
                for (OnWheelClickedListener listener : mClickingListeners) {
                    listener.onItemClicked(this, itemIndex);
                }
            }
            mDragging = false;
            break;
        }
        return true;
    }

    /** @return the visible face at y, as the number of items from the current one */
    private int getTappedFace(float y) {
        double angle = 2 * Math.PI / mEdgeCount;
        int side = mVisibleItems / 2;
        int face = 0;
        double best = Double.MAX_VALUE;
        for (int k = -side; k <= side; k++) {
            // Face k's centre sits sin(k·angle)·R from the middle. On a 300 px wheel with R 149.7
            // and 45 degrees, faces -1, 0 and 1 sit at 44, 150 and 256, so a tap at y 80 picks -1.
            double centre = getHeight() / 2. + Math.sin(k * angle) * getRadius();
            if (Math.abs(y - centre) < best) {
                best = Math.abs(y - centre);
                face = k;
            }
        }
        return face;
    }
}
