/*
 * Turns a horizontal scroll view into a pager of three items per page, driven by a
 * HorizontalScroller it creates with itself as listener. Every touch reaches that scroller first.
 * The scroller calls back onScroll to move the view, onJustify to snap to the nearest page,
 * onFling to step one page and onFinished to store the reached page. At the first or last page a
 * bounce animation plays instead. setItemWidth needs a nonzero width before any scroll, because
 * the page math divides by it.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;

import com.yahoo.mobile.client.android.appspot.R;

public class PagedHScrollView extends HorizontalScrollView implements
		HorizontalScroller.ScrollingListener {
	private static final int PAGE_ITEM_COUNT = 3;
	private static final int PAGE_SCROOL_TIME = 800;
	private static final int JUSTIFY_TIME = 500;

	public interface PagedScrollListener {
		public abstract void onPageChanged(int pageNum);

		public abstract void onFinished(int pageNum);
	}

	private HorizontalScroller mScroller;
	private PagedScrollListener mListener;
	private int mItemWidth;
	private int mPageWidth;
	private int mItemCount;
	private int mPageCount;
	private int mCurrentPage;
	private boolean mBouncing;
	
	private int mCurrent;

	public PagedHScrollView(final Context context) {
		super(context);
		init();
	}

	public PagedHScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagedHScrollView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mScroller = new HorizontalScroller(getContext(), this);
		mCurrentPage = 0;
	}

	public void setItemWidth(final int itemWidth) {
		mItemWidth = itemWidth;
		mPageWidth = itemWidth * PAGE_ITEM_COUNT;
	}

	public void setItemCount(final int itemCount) {
		mItemCount = itemCount;
		// Integer division drops a partial page: 10 items give 3 pages, and leftScroll and flings
		// stop at page 2.
		mPageCount = itemCount / PAGE_ITEM_COUNT;
		mCurrentPage = 0;
	}

	public void setScrollListener(final PagedScrollListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl,
			final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		final int currentPage = getPageNum(l);
		// This is the one-based index of the item at the left edge: with 100 px items, l = 250
		// gives 3. onFinished reports this value, not the page.
		mCurrent = l / mItemWidth + 1;
		// mCurrentPage changes only in onFinished, so this fires on every scroll step whose
		// rounded page differs from the last finished page.
		if ((mCurrentPage != currentPage) && (mListener != null)) {
			mListener.onPageChanged(currentPage);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// The scroller sees every event before normal dispatch. Returning true here and in
		// onTouchEvent keeps the whole gesture arriving at this view.
		mScroller.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}

	public boolean isScrolling() {
		return mScroller.isScrolling();
	}

	/*
	 * Actions
	 */
	public void leftScroll() {
		if (!mScroller.isScrolling() && !mBouncing) {
			if (mCurrentPage == (mPageCount - 1)) {
				bounceView(false);
			} else {
				mScroller.scroll(mPageWidth, PAGE_SCROOL_TIME);
			}
		}
	}

	public void rightScroll() {
		if (!mScroller.isScrolling() && !mBouncing) {
			if (mCurrentPage == 0) {
				bounceView(true);
			} else {
				mScroller.scroll(-mPageWidth, PAGE_SCROOL_TIME);
			}
		}
	}

	private int getPageNum(final int scrollX) {
		// Rounds to the nearest page: with 300 px pages, scrollX 140 gives (150+140)/300 = 0 and
		// scrollX 160 gives 1.
		return (mPageWidth / 2 + scrollX) / mPageWidth;
	}
	
	private void bounceView(final boolean rightLeftBounce) {
		if (!mBouncing) {
			Animation animation;
			if (rightLeftBounce) {
				animation = AnimationUtils.loadAnimation(getContext(),
						R.anim.bounce_right_left);
			} else {
				animation = AnimationUtils.loadAnimation(getContext(),
						R.anim.bounce_left_right);
			}
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
					// mBouncing covers the animation from start to end; leftScroll and rightScroll
					// are ignored while it is set.
					mBouncing = false;
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
					mBouncing = true;
				}
			});

			startAnimation(animation);
		}
	}
	
	@Override
	public void onScroll(final int distance) {
		scrollBy(distance, 0);
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onFinished() {
		mCurrentPage = getCurrentPage();

		if (mListener != null) {
			mListener.onFinished(mCurrent);
		}
	}

	public int getCurrentPage() {
		final int x = getScrollX();
		return (mPageWidth / 2 + x) / mPageWidth;
	}

	@Override
	public void onJustify() {
		final int offset = justifyDistance();
		scroll(offset, JUSTIFY_TIME);
	}

	private void scroll(final int offset, final int time) {
		// An offset of one pixel or less is applied at once instead of being handed to the
		// scroller.
		if (Math.abs(offset) <= 1) {
			scrollBy(offset, 0);
		} else {
			mScroller.scroll(offset, time);
		}
	}

	public final int justifyDistance() {
		// With 300 px pages, scrollX 440 leaves 140, which is at most half a page, so the result
		// is -140, back to 300. scrollX 500 leaves 200, so the result is +100, on to 600.
		int offset = getScrollX() % mPageWidth;
		if (offset > (mPageWidth / 2)) {
			offset = mPageWidth - offset;
		} else {
			offset = -offset;
		}
		return offset;
	}

	@Override
	public void onFling(final int velocityX) {
		// Positive velocity goes to the previous page and negative velocity to the next, each
		// given as a distance from the current scroll position.
		if ((velocityX > 0) && (mCurrentPage == 0)) {
			bounceView(true);
		} else if ((velocityX < 0) && (mCurrentPage == (mPageCount - 1))) {
			bounceView(false);
		} else if (velocityX > 0) {
			final int offset = getDistance(mCurrentPage - 1);
			scroll(offset, JUSTIFY_TIME);
		} else if (velocityX < 0) {
			final int offset = getDistance(mCurrentPage + 1);
			scroll(offset, JUSTIFY_TIME);

		}
	}

	public final int getDistance(final int dstPage) {
		// For example, page 2 of 300 px from scrollX 450 is 600 - 450 = 150.
		final int distance = (dstPage * mPageWidth);
		return distance - getScrollX();
	}
}
