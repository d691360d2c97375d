/*
 * Feeds a fixed trendMob answer to the trending loader and checks the parsed groups. It then
 * stores them in the history and reads them back through a new HistoryLoader. Each test first sets
 * the LoaderFactory singleton field to null, so loaders are built on the current test's
 * application.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The trendMob answer as the trending loader parses it and the history store keeps it. */
@RunWith(RobolectricTestRunner.class)
public class WheelTrendingParseTest {

	/**
	 * Three categories. In "games-puzzle", a2 has a blank icon and a3 a "null" ranking. In
	 * "empty", the only app has an empty icon. "Productivity" has no ranking and a non-free price.
	 */
	static final String RESPONSE = "{\"meta\":{\"model\":\"trendMob\"},\"data\":["
			+ "{\"category\":\"games-puzzle\",\"application\":["
			+ "{\"app_id\":\"a1\",\"group_id\":\"g1\",\"name\":\"Block &amp; <b>Puzzle</b>\",\"big_icon\":\"http://img/a1.png\",\"price\":\"Free\",\"ranking\":\"4.5\"},"
			+ "{\"app_id\":\"a2\",\"group_id\":\"g2\",\"name\":\"No Icon\",\"big_icon\":\"  \",\"price\":\"Free\",\"ranking\":\"3\"},"
			+ "{\"app_id\":\"a3\",\"group_id\":\"g3\",\"name\":\"Word Hunt\",\"big_icon\":\"http://img/a3.png\",\"price\":\"USD0.00\",\"ranking\":\"null\"}]},"
			+ "{\"category\":\"empty\",\"application\":["
			+ "{\"app_id\":\"a4\",\"group_id\":\"g4\",\"name\":\"Blank\",\"big_icon\":\"\",\"price\":\"Free\"}]},"
			+ "{\"category\":\"Productivity\",\"application\":["
			+ "{\"app_id\":\"a5\",\"group_id\":\"g5\",\"name\":\"Notes\",\"big_icon\":\"http://img/a5.png\",\"price\":\"GBP1.99\"}]}]}";

	private LoaderFactory mFactory;

	@Before
	public void setUp() {
		// Nulls the static mLoaderFactory before asking for a factory, so the factory used below
		// is not one left from an earlier test.
		ReflectionHelpers.setStaticField(LoaderFactory.class, "mLoaderFactory", null);
		Context context = RuntimeEnvironment.getApplication();
		mFactory = LoaderFactory.loaderFactory(context);
	}

	@Test
	public void parseKeepsCategoryOrderAndAppliesItsRules() {
		ArrayList<WheelTrending> trendings = mFactory.wheelTrendingLoader().getTrendingsFromAjaxResponse(RESPONSE);

		// Two groups remain: items with a blank icon are dropped, and "empty" goes with its only
		// item.
		assertEquals(2, trendings.size());
		WheelTrending puzzle = trendings.get(0);
		// The category keeps the text after the hyphen.
		assertEquals("puzzle", puzzle.getCategory());
		assertEquals(2, puzzle.getItems().size());
		WheelTrendingItem first = puzzle.getItems().get(0);
		assertEquals("a1", first.getAppId());
		assertEquals("g1", first.getGroupId());
		// Markup is stripped and entities decoded, and the small icon repeats the big one. "Free"
		// and "USD0.00" become "", and a "null" or missing ranking becomes 0.
		assertEquals("Block & Puzzle", first.getTitle());
		assertEquals("http://img/a1.png", first.getBigIcon());
		assertEquals("http://img/a1.png", first.getSmallIcon());
		assertEquals("", first.getPrice());
		assertEquals(4.5f, first.getRanking(), 0f);
		WheelTrendingItem second = puzzle.getItems().get(1);
		assertEquals("a3", second.getAppId());
		assertEquals(0f, second.getRanking(), 0f);
		assertEquals("", second.getPrice());

		WheelTrending productivity = trendings.get(1);
		assertEquals("Productivity", productivity.getCategory());
		assertEquals(0f, productivity.getItems().get(0).getRanking(), 0f);
		assertTrue(productivity.getItems().get(0).getPrice().endsWith("1.99"));
	}

	@Test
	public void badResponsesParseToNull() {
		WheelTrendingLoader loader = mFactory.wheelTrendingLoader();
		// Broken JSON, an app with no big_icon key and a ranking that is not a number each give
		// null for the whole answer, while a blank icon only skips its app.
		assertNull(loader.getTrendingsFromAjaxResponse("{oops"));
		assertNull(loader.getTrendingsFromAjaxResponse("{\"data\":[{\"category\":\"x\",\"application\":["
				+ "{\"name\":\"n\",\"price\":\"Free\"}]}]}"));
		assertNull(loader.getTrendingsFromAjaxResponse("{\"data\":[{\"category\":\"x\",\"application\":["
				+ "{\"name\":\"n\",\"big_icon\":\"http://i\",\"price\":\"Free\",\"ranking\":\"high\"}]}]}"));
	}

	@Test
	public void historyRoundTripGivesTheSameGroupsInOrder() {
		ArrayList<WheelTrending> trendings = mFactory.wheelTrendingLoader().getTrendingsFromAjaxResponse(RESPONSE);
		HistoryLoader history = mFactory.historyLoader();
		assertFalse(history.hasWheelTrendingHistory());
		history.setWheelTrendingHistory(trendings);
		assertTrue(history.hasWheelTrendingHistory());
		// Just stored, so its age is under five seconds.
		assertTrue(history.getWheelTrendingHistoryDurationInSecond() < 5);

		// A new HistoryLoader reads from storage, not from the instance that wrote; every field
		// but the small icon is compared.
		ArrayList<WheelTrending> read = new HistoryLoader(RuntimeEnvironment.getApplication()).getWheelTrendingHistory();

		assertEquals(trendings.size(), read.size());
		for (int i = 0; i < trendings.size(); i++) {
			assertEquals(trendings.get(i).getCategory(), read.get(i).getCategory());
			ArrayList<WheelTrendingItem> expected = trendings.get(i).getItems();
			ArrayList<WheelTrendingItem> actual = read.get(i).getItems();
			assertEquals(expected.size(), actual.size());
			for (int j = 0; j < expected.size(); j++) {
				assertEquals(expected.get(j).getAppId(), actual.get(j).getAppId());
				assertEquals(expected.get(j).getGroupId(), actual.get(j).getGroupId());
				assertEquals(expected.get(j).getTitle(), actual.get(j).getTitle());
				assertEquals(expected.get(j).getBigIcon(), actual.get(j).getBigIcon());
				assertEquals(expected.get(j).getPrice(), actual.get(j).getPrice());
				assertEquals(expected.get(j).getRanking(), actual.get(j).getRanking(), 0f);
			}
		}
	}
}
