/*
 * Drives the profile screen and the screens it opens against BackendServer's canned data, mostly
 * app a03 in group g03. openProfile starts ProfileActivity from the app and group id extras
 * through startLoaded. follow takes the intent the given activity queued, checks its class and
 * starts it, so each call consumes one queued start. Several tests read the private fields
 * mProfile and mHttpGetThread through ReflectionHelpers, so renaming those fields breaks them. The
 * loader test holds and releases backend answers to put two requests in flight at once.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.DetailProfileLoader;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.DetailProfile;
import com.yahoo.mobile.client.android.appspot.model.Review;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/** Profile, description, reviews, screenshots and more apps. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		AppTestSupport.launchHome();
	}

	static ProfileActivity openProfile(String appId, String groupId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("ProfileActivityAppIdString", appId);
		intent.putExtra("ProfileActivityGroupIdString", groupId);
		return AppTestSupport.startLoaded(ProfileActivity.class, intent);
	}

	/**
	 * Buttons are TextViews, so this also reads the buy button's label.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = AppTestSupport.nextStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return AppTestSupport.start(type, intent);
	}

	/**
	 * Clicking the button must queue a VIEW intent whose data is the market details address built
	 * from pkg.
	 */
	private static void assertBuyOpensMarket(Activity activity, int buttonId, String pkg) {
		activity.findViewById(buttonId).performClick();
		Intent market = AppTestSupport.nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + pkg, market.getDataString());
	}

	@Test
	public void profileShowsTheAppAndBuyOpensTheMarket() {
		ProfileActivity profile = openProfile("a03", "g03");
		assertEquals("Space Racer", text(profile, R.id.profileview_title_textview));
		assertEquals("Games", text(profile, R.id.profileview_price_textview));
		assertEquals("$2.99", text(profile, R.id.profileview_buy_button));
		assertEquals("Space Racer for your phone.", text(profile, R.id.profileview_description_content_textview));
		assertTrue(text(profile, R.id.profileview_review_content_textview).startsWith("Space Racer review 1"));
		// Two screenshots for this app fill the small gallery.
		assertEquals(2, ((Gallery) profile.findViewById(R.id.profileview_screenshot_gallery)).getCount());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profileview_more_layout).getVisibility());
		assertBuyOpensMarket(profile, R.id.profileview_buy_button, "com.example.spaceracer");
	}

	@Test
	public void unknownProfilesFailAndLaterProfilesStillLoad() {
		// Each failed answer must give its connection back; the client keeps two per host.
		for (int i = 0; i < 3; i++) {
			// Worked case: with two connections per host, three failed loads that each kept a
			// connection would exhaust the pool, and the a03 load below would not complete.
			openProfile("a99", "g99");
		}
		assertEquals("Space Racer", text(openProfile("a03", "g03"), R.id.profileview_title_textview));
	}

	@Test
	public void aNewProfileRequestReplacesTheOneInFlight() throws Exception {
		DetailProfileLoader loader = LoaderFactory.loaderFactory().detailProfileLoader();
		// Only onSucess is counted; fail and cancel are deliberately ignored.
		final AtomicInteger successes = new AtomicInteger();
		loader.setCallback(new ILoaderCallBack() {
			public void onSucess() {
				successes.incrementAndGet();
			}

			public void onFail() {
			}

			public void onCancel() {
			}
		});
		// Both requests are in flight when the second one is made.
		BackendServer.holdAnswers();
		loader.setAppId("a03");
		loader.execute();
		// The thread is read right after each execute, because the next execute replaces the
		// field.
		Thread first = ReflectionHelpers.getField(loader, "mHttpGetThread");
		loader.setAppId("a01");
		loader.execute();
		Thread second = ReflectionHelpers.getField(loader, "mHttpGetThread");
		BackendServer.releaseAnswers();
		// Each join is capped at 20 s so a stuck request fails the test instead of hanging it.
		first.join(20000);
		second.join(20000);
		// One success, and its result is a01, shows that the a03 request was superseded and never
		// reported.
		assertEquals(1, successes.get());
		assertEquals("a01", ((DetailProfile) loader.getResult()).getId());
	}

	@Test
	public void descriptionShowsSummaryAndDescription() {
		ProfileActivity profile = openProfile("a03", "g03");
		profile.findViewById(R.id.profileview_description_body_layout).performClick();
		ProfileDescriptionActivity description = follow(profile, ProfileDescriptionActivity.class);
		assertEquals("Space Racer", text(description, R.id.profiledescriptionview_title_textview));
		assertEquals("Space Racer for your phone.", text(description, R.id.profiledescriptionview_yahoo_summary_textview));
		assertTrue(text(description, R.id.profiledescriptionview_google_description_textview).startsWith("Space Racer is a games app."));
		assertBuyOpensMarket(description, R.id.profiledescriptionview_buy_button, "com.example.spaceracer");
	}

	@Test
	public void reviewsListAndLoadMorePages() {
		ProfileActivity profile = openProfile("a03", "g03");
		profile.findViewById(R.id.profileview_review_body_layout).performClick();
		ProfileReviewActivity reviews = follow(profile, ProfileReviewActivity.class);
		final ListView list = (ListView) reviews.findViewById(R.id.profilereviewview_review_content_listview);
		final int first = list.getAdapter().getCount();
		// Two market reviews, eight user reviews, two section titles and the "more" footer.
		assertEquals(13, first);

		clickFooter(list);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() > first);
		// Worked offset: the first page showed eight user reviews, so the next request starts at 8
		// + 1 = 9.
		assertEquals("9", BackendServer.received("prop", "reviews").get(0).params.get("poffset"));
		// A full further page adds ten rows.
		assertEquals(first + 10, list.getAdapter().getCount());
	}

	@Test
	public void reviewsOpenWhenTheGoogleReviewsFillThePage() {
		// The profile loaded on screen is taken and padded with market reviews up to twelve.
		DetailProfile profile = ReflectionHelpers.getField(openProfile("a03", "g03"), "mProfile");
		while (profile.getReviews().size() < 12) {
			profile.getReviews().add(new Review("market", "", "bob", "Fine", 4f));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileReviewActivity.class);
		intent.putExtra("ProfileReviewActiviyDetailProfileObject", profile);
		ProfileReviewActivity reviews = AppTestSupport.start(ProfileReviewActivity.class, intent);
		// The request count is noted so that the request sent by the footer click can be picked
		// out by index.
		final int before = BackendServer.received("prop", "reviews").size();

		// No user review fits beside them, so "more" asks from the first one.
		clickFooter((ListView) reviews.findViewById(R.id.profilereviewview_review_content_listview));
		AppTestSupport.waitFor(() -> BackendServer.received("prop", "reviews").size() > before);
		assertEquals("1", BackendServer.received("prop", "reviews").get(before).params.get("poffset"));
	}

	private static void clickFooter(ListView list) {
		// The footer is always the last adapter row.
		int last = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(last, null, list).performClick();
	}

	@Test
	public void screenshotsOpenAtTheTappedOne() {
		ProfileActivity profile = openProfile("a03", "g03");
		Gallery gallery = (Gallery) profile.findViewById(R.id.profileview_screenshot_gallery);
		// Tapping item 1, the second screenshot.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		ScreenshotActivity screens = follow(profile, ScreenshotActivity.class);
		Gallery big = (Gallery) screens.findViewById(R.id.screenshot_image_gallery);
		// The large gallery selects the tapped index after layout; the title counts from 1, so
		// position 1 reads "2 of 2".
		AppTestSupport.waitFor(() -> big.getSelectedItemPosition() == 1);
		assertEquals(2, big.getCount());
		assertEquals("2 of 2", text(screens, R.id.generic_title));

		// A swipe to the first reports it while the second is still on screen; the second goes
		// back to its own thumbnail, a landscape one, not the first's portrait one.
		ImageView second = (ImageView) big.getSelectedView();
		View first = big.getAdapter().getView(0, null, big);
		// The listener is called directly with position 0's view, while the gallery's selected
		// view is still the second image.
		big.getOnItemSelectedListener().onItemSelected(big, first, 0, 0);
		Drawable thumbnail = second.getDrawable();
		// A wider than tall thumbnail is the landscape one that belongs to the second screenshot.
		assertTrue(thumbnail.getIntrinsicWidth() > thumbnail.getIntrinsicHeight());
		assertEquals("1 of 2", text(screens, R.id.generic_title));
	}

	@Test
	public void undecodableImagesLeaveEveryProfileScreenWorking() {
		// With invalid data disallowed, the shadow BitmapFactory fails to decode the server's
		// undecodable images instead of producing a bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		BackendServer.serveUndecodableImages(true);
		ProfileActivity profile = openProfile("a03", "g03");
		DetailProfile shown = ReflectionHelpers.getField(profile, "mProfile");
		// The icon and first screenshot are awaited so the failed decodes have happened before
		// navigating.
		AppTestSupport.waitForImage(shown.getIcon());
		AppTestSupport.waitForImage(shown.getScreenshots().get(0));

		profile.findViewById(R.id.profileview_description_body_layout).performClick();
		follow(profile, ProfileDescriptionActivity.class);
		profile.findViewById(R.id.profileview_review_body_layout).performClick();
		follow(profile, ProfileReviewActivity.class);

		Gallery gallery = (Gallery) profile.findViewById(R.id.profileview_screenshot_gallery);
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		// The screenshot screen is built and then paused and stopped, so its teardown also runs
		// with undecodable images.
		Gallery big = (Gallery) Robolectric.buildActivity(ScreenshotActivity.class, AppTestSupport.nextStarted(profile))
				.setup().pause().stop().get().findViewById(R.id.screenshot_image_gallery);
		assertEquals(2, big.getCount());

		profile.findViewById(R.id.profileview_more_layout).performClick();
		MoreActivity more = follow(profile, MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.more_listview_container);
		AppTestSupport.waitForImage(shown.getRelations().get(0).getIcon());
		View row = list.getAdapter().getView(0, null, list);
		// The first more-apps row must still be visible after its icon failed to decode.
		assertEquals(View.VISIBLE, row.getVisibility());
	}

	@Test
	public void moreAppsAndVariationsOpenTheirProfiles() {
		ProfileActivity profile = openProfile("a03", "g03");
		profile.findViewById(R.id.profileview_more_layout).performClick();
		MoreActivity more = follow(profile, MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.more_listview_container);
		// The more-apps list has three rows; row 0 opens profile a01.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("a01", AppTestSupport.nextStarted(more).getStringExtra("ProfileActivityAppIdString"));

		Intent variations = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class);
		variations.putExtra("MoreActivityVariationAppId", "a07");
		variations.putExtra("MoreActivityVariationAppGroup", "g07");
		variations.putExtra("MoreActivityVariationMainCategory", "Productivity");
		MoreActivity versions = AppTestSupport.start(MoreActivity.class, variations);
		final ListView rows = (ListView) versions.findViewById(R.id.more_listview_container);
		// The variations list fills asynchronously, so the wait is for its two rows before
		// clicking the second.
		AppTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals("a08", AppTestSupport.nextStarted(versions).getStringExtra("ProfileActivityAppIdString"));
	}
}
