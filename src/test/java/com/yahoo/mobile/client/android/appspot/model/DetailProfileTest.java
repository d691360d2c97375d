/*
 * Writes a DetailProfile into a Parcel and reads it back through its CREATOR. The tests check that
 * the scalar fields, the screenshot and review lists in order, and the optional summary all
 * survive.
 */
package com.yahoo.mobile.client.android.appspot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ProfileActivity hands its DetailProfile to the description and review screens as a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class DetailProfileTest {

	private static DetailProfile roundTrip(DetailProfile profile) {
		Parcel parcel = Parcel.obtain();
		profile.writeToParcel(parcel, 0);
		// Rewinds the parcel; reading from the write position would find no data.
		parcel.setDataPosition(0);
		DetailProfile copy = DetailProfile.CREATOR.createFromParcel(parcel);
		// The parcel goes back to the pool once the copy has been read.
		parcel.recycle();
		return copy;
	}

	@Test
	public void parcelKeepsEveryFieldAndListInOrder() {
		DetailProfile profile = new DetailProfile("a1", "g1");
		profile.setTitle("Block Puzzle");
		profile.setRanking(4.5f);
		profile.setRatingCount(120);
		profile.setPrice("$0.99");
		profile.setAppUrl("https://market.android.com/details?id=x");
		profile.setScreenshots(new ArrayList<String>(Arrays.asList("s0_320x480.png", "s1_480x320.png")));
		ArrayList<Review> reviews = new ArrayList<Review>();
		reviews.add(new Review("market", "i", "ann", "good", 4f));
		reviews.add(new Review("market", "i", "bob", "bad", 1f));
		profile.setReviews(reviews);
		YahooSummary summary = new YahooSummary();
		summary.setPros("fast");
		profile.setYahooSummary(summary);

		DetailProfile copy = roundTrip(profile);

		assertEquals("a1", copy.getId());
		assertEquals("g1", copy.getGroup());
		assertEquals("Block Puzzle", copy.getTitle());
		assertEquals(4.5f, copy.getRanking(), 0f);
		assertEquals(120, copy.getRatingCount());
		assertEquals("$0.99", copy.getPrice());
		assertEquals("https://market.android.com/details?id=x", copy.getAppUrl());
		// The screenshot lists compare equal as whole lists, so both order and contents match.
		assertEquals(profile.getScreenshots(), copy.getScreenshots());
		assertEquals(2, copy.getReviews().size());
		// The second review is checked by position, so list order is kept.
		assertEquals("bob", copy.getReviews().get(1).getUser());
		assertEquals(1f, copy.getReviews().get(1).getRating(), 0f);
		assertEquals("fast", copy.getYahooSummary().getPros());
	}

	@Test
	public void parcelWithoutSummaryReadsNoSummary() {
		DetailProfile copy = roundTrip(new DetailProfile("a2", "g2"));
		// A profile built with no summary and no screenshots reads back a null summary and an
		// empty, not null, screenshot list.
		assertNull(copy.getYahooSummary());
		assertEquals(0, copy.getScreenshots().size());
	}
}
