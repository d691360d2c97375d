/*
 * Drives HorizontalScroller with direct scroll() calls and synthetic touch events and records its
 * listener callbacks. mScrolled sums the onScroll distances, mCalls keeps the callback order and
 * mVelocity holds the last fling.
 */
package com.yahoo.mobile.client.android.appspot.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pager's scroller: exact animated distances, drags, flings and justifies. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalScrollerTest {

	private final List<String> mCalls = new ArrayList<String>();
	private int mScrolled;
	private int mVelocity;

	private final HorizontalScroller mScroller = new HorizontalScroller(RuntimeEnvironment.getApplication(),
			new HorizontalScroller.ScrollingListener() {
				public void onScroll(int distance) {
					mScrolled += distance;
				}

				public void onStarted() {
					mCalls.add("started");
				}

				public void onFinished() {
					mCalls.add("finished");
				}

				public void onJustify() {
					mCalls.add("justify");
				}

				public void onFling(int velocityX) {
					mVelocity = velocityX;
					mCalls.add("fling");
				}
			});

	/**
	 * Sends one down at (200, 200), then four moves spaced evenly toward the target at duration *
	 * step / 5, then the up at the target at the full duration. gesture(100, 200, 2000) moves
	 * through x 175, 150, 125 and 100 at 400, 800, 1200 and 1600 ms and lifts at 2000.
	 */
	private void gesture(float toX, float toY, long duration) {
		long down = SystemClock.uptimeMillis();
		mScroller.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 200, 0));
		for (int step = 1; step <= 4; step++) {
			mScroller.onTouchEvent(MotionEvent.obtain(down, down + duration * step / 5, MotionEvent.ACTION_MOVE,
					200 + (toX - 200) * step / 4, 200 + (toY - 200) * step / 4, 0));
		}
		mScroller.onTouchEvent(MotionEvent.obtain(down, down + duration, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void animatedScrollMovesExactlyAndFinishesOnce() {
		mScroller.scroll(-317, 300);
		assertTrue(mScroller.isScrolling());
		AppTestSupport.waitFor(() -> !mScroller.isScrolling());
		// The onScroll distances sum to exactly -317 with nothing lost to rounding, and started
		// and finished each come once.
		assertEquals(-317, mScrolled);
		assertEquals(List.of("started", "finished"), mCalls);
	}

	@Test
	public void dragsFollowTheFingerAndEndInAFlingOrAJustify() {
		gesture(100, 200, 2000);
		// Moving the finger left adds a positive total, and a slow drag ends in a justify.
		assertTrue(mScrolled > 50);
		assertEquals(List.of("started", "justify"), mCalls);

		mCalls.clear();
		// 200 pixels right in 50 ms ends in a fling with positive velocity.
		gesture(400, 200, 50);
		assertEquals(List.of("started", "fling"), mCalls);
		assertTrue(mVelocity > 0);

		// A vertical drag is left to the wheels.
		mCalls.clear();
		mScrolled = 0;
		gesture(200, 400, 500);
		// Nothing scrolls and no start is reported, only the justify.
		assertEquals(0, mScrolled);
		assertEquals(List.of("justify"), mCalls);
		assertFalse(mScroller.isScrolling());
	}

	@Test
	public void touchStopsARunningScroll() {
		mScroller.scroll(600, 1000);
		long down = SystemClock.uptimeMillis();
		// A down during a running scroll stops it and reports finished.
		mScroller.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(mScroller.isScrolling());
		assertEquals(List.of("started", "finished"), mCalls);
	}
}
