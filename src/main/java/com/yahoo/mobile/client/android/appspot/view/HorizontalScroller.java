package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Turns the touch events of a horizontal pager into scroll callbacks: drags as pixel deltas,
 * flings with their velocity, a justify when a touch ends without a fling, and animated scrolls
 * that end with onFinished. Callbacks run on the thread that created it.
 */
public class HorizontalScroller {

	public interface ScrollingListener {
		/** Scroll by distance px; positive moves towards later pages. */
		void onScroll(int distance);

		void onStarted();

		void onFinished();

		void onJustify();

		/** Positive velocity means the finger moved right, towards the previous page. */
		void onFling(int velocityX);
	}

	private static final int FRAME_DELAY = 10;

	private final ScrollingListener mListener;
	private final Scroller mScroller;
	private final Handler mHandler = new Handler();
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;
	private boolean mAnimating;
	private int mLastScrollerX;

	private final Runnable mAnimationStep = new Runnable() {
		public void run() {
			mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			if (x != mLastScrollerX) {
				mListener.onScroll(x - mLastScrollerX);
				mLastScrollerX = x;
			}
			if (mScroller.isFinished()) {
				mAnimating = false;
				mListener.onFinished();
			} else {
				mHandler.postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public HorizontalScroller(Context context, ScrollingListener listener) {
		mListener = listener;
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public boolean isScrolling() {
		return mAnimating || mDragging;
	}

	/**
	 * Animates a scroll by distance px over time ms.
	 */
	public void scroll(int distance, int time) {
		stopAnimation();
		mLastScrollerX = 0;
		mScroller.startScroll(0, 0, distance, 0, time);
		mAnimating = true;
		mListener.onStarted();
		mHandler.post(mAnimationStep);
	}

	private void stopAnimation() {
		mHandler.removeCallbacks(mAnimationStep);
		mScroller.forceFinished(true);
		mAnimating = false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops a running scroll where it is.
			if (mAnimating) {
				stopAnimation();
				mListener.onFinished();
			}
			mDownX = x;
			mDownY = event.getY();
			mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a mostly horizontal move drags, so vertical drags of the wheels pass by.
			float dx = Math.abs(x - mDownX);
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
				mDragging = true;
				mLastX = x;
				mListener.onStarted();
			}
			if (mDragging) {
				int distance = Math.round(mLastX - x);
				if (distance != 0) {
					mLastX -= distance;
					mListener.onScroll(distance);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			int velocity = (int) mVelocityTracker.getXVelocity();
			boolean fling = mDragging && event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > mMinFlingVelocity;
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (fling) {
				mListener.onFling(velocity);
			} else {
				mListener.onJustify();
			}
			break;
		}
		return true;
	}
}
