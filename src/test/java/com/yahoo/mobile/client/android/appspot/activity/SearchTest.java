/*
 * Drives the home screen's search box under Robolectric and checks what its assistant list offers
 * and which activity each choice starts. Each test starts from AppTestSupport.freshProcess() and a
 * newly launched home activity. type() sets the text and waits for the list. rowText() and
 * choose() read and click rows built from the list's adapter. next() takes the intent the home
 * screen started, so its extras can be checked.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Suggestions, search history and search instructions on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private MainActivity mMain;
	private EditText mInput;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mMain = AppTestSupport.launchHome();
		mInput = (EditText) mMain.findViewById(R.id.search_bar_text_input);
		mList = (ListView) mMain.findViewById(R.id.search_assistant_list_view);
	}

	/**
	 * Builds the row from the adapter instead of reading a laid-out child. Suggestion rows carry
	 * assistant_textview and history rows carry search_history_textview; a row with neither gives
	 * "", so choose() passes over it.
	 */
	private String rowText(int position) {
		View row = mList.getAdapter().getView(position, null, mList);
		TextView text = (TextView) row.findViewById(R.id.assistant_textview);
		if (text == null) {
			text = (TextView) row.findViewById(R.id.search_history_textview);
		}
		return text == null ? "" : text.getText().toString();
	}

	/**
	 * Clicks the first row whose text matches exactly, passing the position as the id; when
	 * nothing matches, the test fails and names the text.
	 */
	private void choose(String text) {
		for (int i = 0; i < mList.getAdapter().getCount(); i++) {
			if (rowText(i).equals(text)) {
				View row = mList.getAdapter().getView(i, null, mList);
				mList.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Waits until the first row, lower-cased, contains the text, so later asserts see this query's
	 * rows and not the last one's. The text itself is not lower-cased, so callers must pass it in
	 * lower case.
	 */
	private void type(final String text) {
		mInput.requestFocus();
		mInput.setText(text);
		AppTestSupport.waitFor(() -> mList.getAdapter().getCount() > 0 && rowText(0).toLowerCase().contains(text));
	}

	private Intent next() {
		return AppTestSupport.nextStarted(mMain);
	}

	@Test
	public void suggestionsOpenTheProfileTheCategoryOrTheKeyword() {
		type("not");
		assertEquals("Notes  app", rowText(0));
		assertEquals("Notes Pro  app", rowText(1));
		choose("Notes  app");
		Intent profile = next();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("a07", profile.getStringExtra("ProfileActivityAppIdString"));

		// "ga" offers a category row and a keyword row. The category fills the category extra and
		// the keyword fills the query extra, and the list stays up between the two clicks.
		type("ga");
		choose("Games");
		assertEquals("Games", next().getStringExtra("SearchListingActivityCategoryString"));
		choose("game");
		assertEquals("game", next().getStringExtra("SearchListingActivityQueryString"));
	}

	@Test
	public void appSuggestionsListWhenTheirIconsDoNotDecode() {
		// With invalid image data refused, the shadow decoder cannot decode the backend's images.
		// This shows that a failed icon leaves the title row in place once a07's icon has been
		// fetched.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		BackendServer.serveUndecodableImages(true);
		type("not");
		AppTestSupport.waitForImage(BackendServer.IMAGE_HOST + "icons/a07.png");
		assertEquals("Notes  app", rowText(0));
	}

	@Test
	public void historyListsSearchesSearchesAgainAndClears() {
		mInput.requestFocus();
		// The keyboard's Go key: an empty search does nothing, a typed one searches once.
		mInput.onEditorAction(EditorInfo.IME_ACTION_GO);
		// Runs all posted main-looper work, so a search posted for later would be seen by the
		// check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mMain).peekNextStartedActivity());
		mInput.setText("weather");
		mInput.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("weather", next().getStringExtra("SearchListingActivityQueryString"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mMain).peekNextStartedActivity());
		mInput.setText("");
		assertEquals(Arrays.asList("weather"), LoaderFactory.loaderFactory().historyLoader().getSearchHistory());

		mInput.clearFocus();
		mInput.requestFocus();
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.search_assistant).getVisibility());
		assertEquals("weather", rowText(0));
		choose("weather");
		assertEquals("weather", next().getStringExtra("SearchListingActivityQueryString"));

		// The last row asks before clearing.
		View clear = mList.getAdapter().getView(mList.getAdapter().getCount() - 1, null, mList);
		// Clicked with id 0, unlike choose(), which passes the position.
		mList.performItemClick(clear, mList.getAdapter().getCount() - 1, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Showing the dialog clears nothing; the positive button does, and the test waits for the
		// empty history instead of checking at once.
		assertEquals(1, LoaderFactory.loaderFactory().historyLoader().getSearchHistory().size());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> LoaderFactory.loaderFactory().historyLoader().getSearchHistory().isEmpty());
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.text_search_instruction_view).getVisibility());
	}

	@Test
	public void instructionsWithoutHistorySearchTheirSamples() {
		// A fresh process has no history, so focus shows the instructions. The first link searches
		// as a category and the other two as query text.
		mInput.requestFocus();
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.text_search_instruction_view).getVisibility());
		mMain.findViewById(R.id.text_search_instruction_ncategory_link).performClick();
		assertEquals("Games", next().getStringExtra("SearchListingActivityCategoryString"));
		mMain.findViewById(R.id.text_search_instruction_need_link).performClick();
		assertEquals("weather", next().getStringExtra("SearchListingActivityQueryString"));
		mMain.findViewById(R.id.text_search_instruction_app_name_link).performClick();
		assertEquals("Notes", next().getStringExtra("SearchListingActivityQueryString"));
	}
}
