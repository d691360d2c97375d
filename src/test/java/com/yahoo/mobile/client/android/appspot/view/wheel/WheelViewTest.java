/*
 * Tests WheelView on its own inside a plain activity. setUp makes it cyclic with three visible
 * items and 8 edge items, and lays it out at 100 by 250. Every changing, clicking and scrolling
 * callback is recorded as a string in mEvents, so the tests compare whole event sequences. Letters
 * is an adapter that asserts each index stays in range and that any recycled view is one it made.
 * settle lays the wheel out again and waits until it stops scrolling.
 */
package com.yahoo.mobile.client.android.appspot.view.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.view.wheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wheel's rules: wrapped indices, one event pair per scroll, taps on faces, no items. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	private WheelView mWheel;
	private final List<String> mEvents = new ArrayList<String>();

	private class Letters extends AbstractWheelAdapter {
		final List<View> made = new ArrayList<View>();
		private final int mCount;

		Letters(int count) {
			mCount = count;
		}

		@Override
		public int getItemsCount() {
			return mCount;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			assertTrue(index >= 0 && index < mCount);
			// Fails the test if the wheel ever recycles a view that this adapter did not create.
			assertTrue(convertView == null || made.contains(convertView));
			TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
			if (convertView == null) {
				made.add(view);
			}
			view.setText("item " + index);
			return view;
		}
	}

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mWheel = new WheelView(activity, null);
		mWheel.setCyclic(true);
		mWheel.setEdgeCount(8);
		mWheel.setVisibleItems(3);
		mWheel.addChangingListener((wheel, oldValue, newValue) -> mEvents.add("changed " + oldValue + ">" + newValue));
		mWheel.addClickingListener((wheel, index) -> mEvents.add("clicked " + index));
		mWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				mEvents.add("started");
			}

			public void onScrollingFinished(WheelView wheel) {
				mEvents.add("finished");
			}
		});
		// Measuring and laying out by hand gives the wheel its 250-pixel height at once, which the
		// fixed tap heights depend on.
		activity.setContentView(mWheel, new ViewGroup.LayoutParams(100, 250));
		mWheel.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
		mWheel.layout(0, 0, 100, 250);
	}

	private void settle() {
		mWheel.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
		mWheel.layout(0, 0, 100, 250);
		AppTestSupport.waitFor(() -> !mWheel.isScrolling());
	}

	@Test
	public void scrollingWrapsAndReportsEachChangeOnce() {
		mWheel.setViewAdapter(new Letters(4));
		mWheel.setCurrentItem(0);
		settle();
		// Moves one item back; with four items and cyclic on, item 0 wraps to 3.
		mWheel.scroll(-1, 200);
		settle();
		assertEquals(3, mWheel.getCurrentItem());
		assertEquals("item 3", ((TextView) mWheel.getViewByItemIndex(3)).getText().toString());
		// From item 3, two steps forward pass 0 and land on 1. The expected list requires one
		// changed event per item passed, both inside a single started/finished pair.
		mWheel.scroll(2, 200);
		settle();
		assertEquals(1, mWheel.getCurrentItem());
		assertEquals(List.of("started", "changed 0>3", "finished", "started", "changed 3>0", "changed 0>1", "finished"), mEvents);
	}

	@Test
	public void tapsReportTheFaceUnderTheFinger() {
		mWheel.setViewAdapter(new Letters(4));
		settle();
		// y 125 lies in the middle of the 250 pixels, y 20 near the top and y 230 near the bottom.
		// The face above is expected as -1, not wrapped to 3, although the wheel is cyclic.
		tap(125);
		tap(20);
		tap(230);
		assertEquals(List.of("clicked 0", "clicked -1", "clicked 1"), mEvents);
	}

	@Test
	public void aSmallerAdapterKeepsTheIndexInRangeAndNoItemsDoNothing() {
		mWheel.setViewAdapter(new Letters(6));
		mWheel.setCurrentItem(5);
		// Clearing here keeps the events from the earlier setCurrentItem out of the final check.
		mEvents.clear();
		mWheel.setViewAdapter(new Letters(2));
		// Shrinking from six items at index 5 to two must clamp the index to 1, the last valid
		// one.
		assertEquals(1, mWheel.getCurrentItem());
		mWheel.setViewAdapter(new Letters(0));
		settle();
		// With zero items, this scroll and the tap below must produce no events at all.
		mWheel.scroll(1, 100);
		tap(125);
		assertTrue(mEvents.isEmpty());
		assertEquals(0, mWheel.getChildCount());
	}

	/**
	 * A down and an up 50 ms apart at one point, with x 50 at the horizontal centre.
	 */
	private void tap(float y) {
		long now = android.os.SystemClock.uptimeMillis();
		mWheel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 50, y, 0));
		mWheel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 50, y, 0));
	}
}
