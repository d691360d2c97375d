/*
 * Drives the trending area of the home screen under Robolectric. Each test starts a fresh process,
 * launches the home activity and takes the expected categories from LoaderFactory's history
 * loader. Columns are found among the TrendingItemView children of the scroll layout, and touch
 * builds the drags and taps. Every check on animated or background state goes through
 * AppTestSupport.waitFor first, and requestsFor counts what BackendServer logged.
 */
package com.yahoo.mobile.client.android.appspot.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.activity.MainActivity;
import com.yahoo.mobile.client.android.appspot.activity.ProfileActivity;
import com.yahoo.mobile.client.android.appspot.activity.SearchListingActivity;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.view.wheel.WheelView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The trending wheel on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TrendingWheelTest {

	private MainActivity mMain;
	/**
	 * Expected data, in the order the columns must show it: column 0 is checked against element 0.
	 */
	private ArrayList<WheelTrending> mTrendings;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mMain = AppTestSupport.launchHome();
		mTrendings = LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistory();
	}

	/**
	 * Counts only TrendingItemView children, so other children of the layout don't shift the
	 * index. found++ == index compares before incrementing, so index 0 returns the first match. It
	 * throws AssertionError rather than returning null when there are too few columns.
	 */
	private TrendingItemView column(int index) {
		LinearLayout layout = (LinearLayout) mMain.findViewById(R.id.trending_view_scrollview_layout);
		int found = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TrendingItemView && found++ == index) {
				return (TrendingItemView) layout.getChildAt(i);
			}
		}
		throw new AssertionError("no column " + index);
	}

	/**
	 * Sends a down, then two moves (to the midpoint and to the end) only when the finger travels,
	 * then an up, all at the horizontal centre. Event times are 0, 500, 1000 and 2000 ms after the
	 * down. Equal fromY and toY give a plain tap.
	 */
	static void touch(View view, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		if (fromY != toY) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void wheelTurnsPagesAndOpensTheCentreAppAndTheCategory() {
		TrendingItemView games = column(0);
		TextView name = (TextView) games.findViewById(R.id.trending_item_view_name_textview);
		TextView header = (TextView) games.findViewById(R.id.trending_item_view_header_textview);
		final WheelView wheel = (WheelView) games.findViewById(R.id.trending_item_view_wheel);
		assertEquals(mTrendings.get(0).getCategory(), header.getText().toString());
		assertEquals(mTrendings.get(0).getItems().get(0).getTitle(), name.getText().toString());

		// Dragging down brings the item above, the last one, into the centre.
		touch(wheel, wheel.getHeight() / 2f, wheel.getHeight() * 0.95f);
		AppTestSupport.waitFor(() -> !wheel.isScrolling());
		// Stepping back from item 0 wraps round to the last index; with 4 items that index is 3.
		int last = mTrendings.get(0).getItems().size() - 1;
		assertEquals(last, wheel.getCurrentItem());
		assertEquals(mTrendings.get(0).getItems().get(last).getTitle(), name.getText().toString());

		// Tapping the centre app pulses it, frame by frame, then opens its profile.
		touch(wheel, wheel.getHeight() / 2f, wheel.getHeight() / 2f);
		// idle() runs only the tasks due now, so the assertNull requires that the profile does not
		// open the moment the finger lifts.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mMain).peekNextStartedActivity());
		Intent profile = AppTestSupport.nextStarted(mMain);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(mTrendings.get(0).getItems().get(last).getAppId(), profile.getStringExtra("ProfileActivityAppIdString"));

		// The right button moves to the next page of categories.
		final PagedHScrollView pager = (PagedHScrollView) mMain.findViewById(R.id.trending_view_scrollview);
		mMain.findViewById(R.id.home_trending_right).performClick();
		AppTestSupport.waitFor(() -> !pager.isScrolling());
		assertEquals(1, pager.getCurrentPage());

		// Tapping a category header opens its listing.
		header.performClick();
		// The header still belongs to column 0 after the page turn, so the listing is for the
		// first category.
		Intent listing = AppTestSupport.nextStarted(mMain);
		assertEquals(SearchListingActivity.class.getName(), listing.getComponent().getClassName());
		assertEquals(mTrendings.get(0).getCategory(), listing.getStringExtra("SearchListingActivityCategoryString"));
		assertTrue(mTrendings.size() > 3);
	}

	@Test
	public void pagesStayInStepWithThePagerAfterAResize() {
		TrendingView trending = (TrendingView) mMain.findViewById(R.id.trending_view);
		// Appending a copy of the first category gives the seven columns the name implies; at
		// three per page, ceil(7/3) = 3 pages make the 9 steps checked below.
		ArrayList<WheelTrending> seven = new ArrayList<WheelTrending>(mTrendings);
		seven.add(mTrendings.get(0));
		trending.setTrendings(seven);
		// Shrinking the view by 100 pixels forces a new step. The width only changes after a
		// layout pass, hence the wait.
		final int width = trending.getWidth() - 100;
		trending.getLayoutParams().width = width;
		trending.requestLayout();
		AppTestSupport.waitFor(() -> trending.getWidth() == width);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int step = ReflectionHelpers.getField(trending, "mScrollViewStep");
		for (int i = 1; i < seven.size(); i++) {
			// Column i must start exactly i steps to the right of column 0; with a step of 120,
			// column 3 sits 360 pixels after it.
			assertEquals(i * step, column(i).getLeft() - column(0).getLeft());
		}
		// Three pages of three steps, the last filled out by placeholders.
		LinearLayout layout = (LinearLayout) mMain.findViewById(R.id.trending_view_scrollview_layout);
		// A delta of 1 pixel is allowed for rounding.
		assertEquals(9 * step, layout.getWidth(), 1);
	}

	@Test
	public void anEmptiedWheelNoLongerTurns() {
		TrendingItemView games = column(0);
		final WheelView wheel = (WheelView) games.findViewById(R.id.trending_item_view_wheel);
		// Passing null clears the column. The drag afterwards must neither throw nor leave any
		// child views in the wheel.
		games.setTrending(null, false);
		touch(wheel, wheel.getHeight() / 2f, wheel.getHeight() * 0.95f);
		AppTestSupport.waitFor(() -> !wheel.isScrolling());
		assertEquals(0, wheel.getChildCount());
	}

	@Test
	public void aCellGivenNoItemDropsTheLateIconOfItsOldOne() {
		// Simulates an icon load that finishes after the cell was emptied. setBitmap arrives with
		// the old item's URL, and the icon must not show that bitmap.
		TrendingCellView cell = new TrendingCellView(mMain);
		WheelTrendingItem item = mTrendings.get(0).getItems().get(0);
		cell.setTrendingItem(item);
		cell.setTrendingItem(null);
		Bitmap late = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		cell.setBitmap(item.getBigIcon(), late);
		ImageView icon = (ImageView) cell.findViewById(R.id.trending_cell_view_icon_imageview);
		assertTrue(!(icon.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) icon.getDrawable()).getBitmap() != late);
	}

	@Test
	public void aCancelledIconUpdateStopsRetryingAnIconThatIsGone() {
		// /big/gone/icon.png fails BackendServer's /(icons|big)/\w+\.png test because of its inner
		// slash, so every request for it gets a 404.
		WheelTrendingItem gone = new WheelTrendingItem();
		gone.setBigIcon(BackendServer.IMAGE_HOST + "big/gone/icon.png");
		ArrayList<WheelTrendingItem> items = new ArrayList<WheelTrendingItem>();
		items.add(gone);
		WheelTrending category = new WheelTrending();
		category.setItems(items);
		ArrayList<WheelTrending> categories = new ArrayList<WheelTrending>();
		categories.add(category);
		// BackendServer's log is static and never cleared, so only requests after this baseline
		// are counted.
		final int before = requestsFor("/big/gone/icon.png");
		final TrendingViewUpdateTask task = new TrendingViewUpdateTask(mMain);
		task.execute(new TrendingViewUpdateTask.Params(categories));
		// The first pass and a retry have asked for it.
		AppTestSupport.waitFor(() -> requestsFor("/big/gone/icon.png") >= before + 2);

		// The test requires the task to reach FINISHED. AsyncTask reports that only once the
		// background work returns, so retries must stop after cancel.
		task.cancel(true);
		AppTestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	private static int requestsFor(String path) {
		int count = 0;
		for (BackendServer.Request request : BackendServer.received()) {
			if (request.path.equals(path)) {
				count++;
			}
		}
		return count;
	}
}
