/*
 * Covers screens reached from the home and profile screens: the voice input activity, the privacy,
 * legal and about links, and the search key. setUp launches the home screen in a fresh process and
 * keeps it in mMain. The search-key test later reuses mMain to receive the intent the about screen
 * starts. Each step reads the intent queued on the starting activity's shadow and starts the next
 * screen through AppTestSupport.start only where its contents are checked.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.view.VoiceSearchInstructionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The voice input screen, the about, privacy and legal links and the search key. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mMain = AppTestSupport.launchHome();
	}

	@Test
	public void voiceInputShowsInstructionsAndClosesOnInput() {
		mMain.findViewById(R.id.search_bar_voice_button).performClick();
		Intent intent = AppTestSupport.nextStarted(mMain);
		assertEquals(VoiceInputActivity.class.getName(), intent.getComponent().getClassName());
		VoiceInputActivity voice = AppTestSupport.start(VoiceInputActivity.class, intent);
		assertFalse(voice.isFinishing());
		// Child 0 of the content frame is the layout root; its child at index 1 must be the
		// instruction view, so the layout order is part of the contract.
		ViewGroup content = (ViewGroup) ((ViewGroup) voice.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(1) instanceof VoiceSearchInstructionView);
		assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
		((EditText) voice.findViewById(R.id.search_bar_text_input)).setText("notes");
		assertTrue(voice.isFinishing());
	}

	@Test
	public void statementLinksOpenBrowserOrAboutAndSearchKeyReturnsToSearch() {
		ProfileActivity profile = ProfileTest.openProfile("a03", "g03");
		profile.findViewById(R.id.privacy_btn).performClick();
		Intent privacy = AppTestSupport.nextStarted(profile);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://info.yahoo.com/privacy/us/yahoo/mobile/details.html", privacy.getDataString());
		profile.findViewById(R.id.legal_btn).performClick();
		// Only the prefix of the legal address is checked, so anything after it may change.
		assertTrue(AppTestSupport.nextStarted(profile).getDataString().startsWith("http://m.yahoo.com/w/web/legal/"));
		profile.findViewById(R.id.about_btn).performClick();
		Intent aboutIntent = AppTestSupport.nextStarted(profile);
		assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

		AboutActivity about = AppTestSupport.start(AboutActivity.class, aboutIntent);
		// onKeyDown is called directly instead of dispatching the event through the window.
		about.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Intent search = AppTestSupport.nextStarted(about);
		assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
		// The shadow only records the start, so the new intent is delivered to the existing home
		// screen by hand; the QR button is then hidden and the search input has focus.
		mMain.onNewIntent(search);
		assertEquals(View.INVISIBLE, mMain.findViewById(R.id.qr_scan_button).getVisibility());
		assertTrue(mMain.findViewById(R.id.search_bar_text_input).hasFocus());
	}
}
