/*
 * Exercises the search listing screen: keyword and category results, paging through the show-more
 * row, the Free segment, the empty-result toast and the stack of panes that FlingListingViewGroup
 * holds. Each test starts from a fresh process with the home screen launched. open builds a
 * SearchListingActivity from a single string extra. panes and allPane find the list views inside
 * the group, and title and click build rows straight from the adapter. Requests are checked
 * through BackendServer.received and pane moves by waiting for animations to clear.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.view.FlingListingView;
import com.yahoo.mobile.client.android.appspot.view.FlingListingViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Keyword and category listings. */
@RunWith(RobolectricTestRunner.class)
public class ListingTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		AppTestSupport.launchHome();
	}

	static SearchListingActivity open(String extra, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchListingActivity.class);
		intent.putExtra(extra, value);
		return AppTestSupport.startLoaded(SearchListingActivity.class, intent);
	}

	/**
	 * A matching ListView ends the descent, so lists nested inside it are not collected. The order
	 * is depth-first, so the first entry is the first pane in layout order.
	 */
	static List<ListView> panes(View view, List<ListView> found) {
		if (view instanceof ListView && view.getId() == R.id.fling_listview_container) {
			found.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				panes(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	static ListView allPane(SearchListingActivity activity) {
		// get(0) throws if the group holds no matching list, so callers rely on at least one pane
		// existing.
		return panes(activity.findViewById(R.id.search_listing_fling_group), new ArrayList<ListView>()).get(0);
	}

	static String title(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so any position works whether
		// or not it is on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.flinglistview_title_textview)).getText().toString();
	}

	static void click(ListView list, int position) {
		// The position is passed as the row id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void keywordListingPagesSegmentsAndOpensApps() {
		SearchListingActivity activity = open("SearchListingActivityQueryString", "app");
		final ListView all = allPane(activity);
		// 25 results and the show-more row; more panes by category.
		assertEquals(26, all.getAdapter().getCount());
		assertTrue(panes(activity.findViewById(R.id.search_listing_fling_group), new ArrayList<ListView>()).size() > 1);
		// The first page is requested with poffset 1, so offsets count from 1.
		assertEquals("1", BackendServer.received("p", "app").get(0).params.get("poffset"));

		click(all, 25);
		// The count reaching 30 after the tap shows the second page has been merged into the pane.
		AppTestSupport.waitFor(() -> allPane(activity).getAdapter().getCount() == 30);
		// Worked offset: 25 results already shown plus 1 gives 26 for the second page.
		assertEquals("26", BackendServer.received("p", "app").get(1).params.get("poffset"));

		// Free lists only the free apps.
		activity.findViewById(R.id.segmented_view_middle_button).performClick();
		// The pane is looked up again after the click instead of reusing all.
		ListView free = allPane(activity);
		for (int i = 0; i < free.getAdapter().getCount(); i++) {
			View row = free.getAdapter().getView(i, null, free);
			assertEquals("Free", ((TextView) row.findViewById(R.id.flinglistview_price_textview)).getText().toString());
		}
		// More than zero rows but fewer than 30 shows that the filter removed some results without
		// removing them all.
		assertTrue(free.getAdapter().getCount() > 0 && free.getAdapter().getCount() < 30);
	}

	@Test
	public void categoryListingOpensProfileOrVariations() {
		SearchListingActivity activity = open("SearchListingActivityCategoryString", "Productivity");
		ListView all = allPane(activity);
		assertEquals(5, all.getAdapter().getCount());
		assertEquals("Notes", title(all, 0));

		// Position 1 opens a profile directly, while position 0 (Notes) goes to the variations
		// list checked below.
		click(all, 1);
		Intent profile = AppTestSupport.nextStarted(activity);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("a08", profile.getStringExtra("ProfileActivityAppIdString"));

		// Notes has a variation, so it opens the variations list.
		click(all, 0);
		Intent more = AppTestSupport.nextStarted(activity);
		assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("a07", more.getStringExtra("MoreActivityVariationAppId"));
		assertEquals("Productivity", more.getStringExtra("MoreActivityVariationMainCategory"));
	}

	@Test
	public void emptyResultSaysSo() {
		SearchListingActivity activity = open("SearchListingActivityQueryString", "zzzz");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_result), ShadowToast.getTextOfLatestToast());
		FlingListingViewGroup group = (FlingListingViewGroup) activity.findViewById(R.id.search_listing_fling_group);
		// No assertion follows: pausing and resuming an empty group only has to complete without
		// throwing.
		group.pauseViews();
		group.resumeViews();
	}

	/**
	 * The one-letter query "a" is used so that the group fills with several panes; the wait
	 * ensures more than two exist.
	 */
	private static FlingListingViewGroup openPanes() {
		SearchListingActivity activity = open("SearchListingActivityQueryString", "a");
		final FlingListingViewGroup group = (FlingListingViewGroup) activity.findViewById(R.id.search_listing_fling_group);
		AppTestSupport.waitFor(() -> group.getChildCount() > 2);
		return group;
	}

	/**
	 * Pane moves are animations on the group's children, so a pass with no child animation means
	 * every move has finished.
	 */
	private static void awaitMoves(final ViewGroup group) {
		AppTestSupport.waitFor(() -> {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getAnimation() != null) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void aPaneOpenedAndClosedAgainHidesItsList() {
		FlingListingViewGroup group = openPanes();
		View second = group.getChildAt(1);
		View secondList = second.findViewById(R.id.fling_listview_container);
		second.findViewById(R.id.fling_listview_header).performClick();
		awaitMoves(group);
		assertEquals(View.VISIBLE, secondList.getVisibility());

		// Its header again goes back to the first pane.
		second.findViewById(R.id.fling_listview_header).performClick();
		awaitMoves(group);
		assertEquals(View.VISIBLE, group.getChildAt(0).findViewById(R.id.fling_listview_container).getVisibility());
		assertEquals(View.INVISIBLE, secondList.getVisibility());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void panesKeepTheirPlacesInPixelsAcrossAResize() {
		FlingListingViewGroup group = openPanes();
		// Top margins are recorded in pixels at hdpi density before any resize.
		int[] margins = new int[group.getChildCount()];
		for (int i = 0; i < margins.length; i++) {
			margins[i] = ((ViewGroup.MarginLayoutParams) group.getChildAt(i).getLayoutParams()).topMargin;
		}
		int width = group.getWidth();
		int height = group.getHeight();
		// The height shrinks by 60 px and is then restored, with a full measure and layout each
		// time. The later loop then requires every margin to equal its recorded value, so
		// positions must not drift.
		for (int h : new int[] {height - 60, height}) {
			group.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			group.layout(0, 0, width, h);
		}
		for (int i = 0; i < margins.length; i++) {
			assertEquals(margins[i], ((ViewGroup.MarginLayoutParams) group.getChildAt(i).getLayoutParams()).topMargin);
		}
	}

	@Test
	public void aFlingOnAPaneWithoutItsGroupIsIgnored() {
		// The pane is built alone, with no FlingListingViewGroup parent.
		FlingListingView pane = new FlingListingView(RuntimeEnvironment.getApplication());
		View list = pane.findViewById(R.id.fling_listview_container);
		long down = SystemClock.uptimeMillis();
		// Down at y 10, move to 200, up at 400: a 390 px downward drag in 20 ms, all with the same
		// down time.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 10, 400, 0));
		// The list must still show position 0, so the drag neither scrolled it nor was passed on
		// as a fling.
		assertEquals(0, ((ListView) list).getFirstVisiblePosition());
	}
}
