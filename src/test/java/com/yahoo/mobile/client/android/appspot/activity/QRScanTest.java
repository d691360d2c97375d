/*
 * Follows the QR button from the home screen through the instruction screen and the scanner to
 * what a decoded code opens. Results are delivered by hand. After an activity finishes, its result
 * code and intent go to mMain through receiveResult together with the intent that started it,
 * which is how the home screen reacts to each step. The first test shows that the instruction
 * screen is skipped once its show-once line is ticked, and the second checks the scanner's button
 * row by position.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The QR button, its instructions, the scanner and what a scan opens. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mMain = AppTestSupport.launchHome();
	}

	/**
	 * Returns the intent the click queued, consuming it from mMain's shadow.
	 */
	private Intent pressQrButton() {
		mMain.findViewById(R.id.qr_scan_button).performClick();
		return AppTestSupport.nextStarted(mMain);
	}

	/** Scans the code in a scanner started from the given intent and hands the result to main. */
	private void scan(Intent scannerIntent, String code) {
		QRScanActivity scanner = AppTestSupport.start(QRScanActivity.class, scannerIntent);
		scanner.onDecoded(code);
		// The scanner must finish on decode before its result code and intent are read from its
		// shadow.
		assertTrue(scanner.isFinishing());
		// Passing the same intent that started the scanner lets receiveResult match the request
		// code mMain used.
		shadowOf(mMain).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void instructionsUntilTickedThenScannerAndMarketLinksOpen() {
		Intent instructionIntent = pressQrButton();
		assertEquals(QRInstructionActivity.class.getName(), instructionIntent.getComponent().getClassName());
		QRInstructionActivity instruction = AppTestSupport.start(QRInstructionActivity.class, instructionIntent);
		// Show-once is ticked before the scan button so the choice is stored for the next press.
		instruction.findViewById(R.id.qr_instruction_showonce_check_line).performClick();
		instruction.findViewById(R.id.qr_instruction_scancode_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(instruction).getResultCode());
		shadowOf(mMain).receiveResult(instructionIntent, Activity.RESULT_OK, shadowOf(instruction).getResultIntent());

		Intent scannerIntent = AppTestSupport.nextStarted(mMain);
		assertEquals(QRScanActivity.class.getName(), scannerIntent.getComponent().getClassName());
		scan(scannerIntent, "https://market.android.com/details?id=com.example.notes");
		Intent market = AppTestSupport.nextStarted(mMain);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.notes", market.getDataString());

		// "Show once" was ticked, so the button goes straight to the scanner; other codes are invalid.
		Intent again = pressQrButton();
		assertEquals(QRScanActivity.class.getName(), again.getComponent().getClassName());
		// A code that is not an app link produces the invalid-code toast and starts nothing.
		scan(again, "http://example.com/not-an-app");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qr_invalid_qr_code), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mMain).peekNextStartedActivity());
	}

	@Test
	public void scannerShowsCancelAndHelp() {
		Intent intent = new Intent(mMain, QRScanActivity.class);
		QRScanActivity scanner = AppTestSupport.start(QRScanActivity.class, intent);
		ViewGroup content = (ViewGroup) scanner.findViewById(android.R.id.content);
		// The button row is child 3 of the layout root, and its buttons are found by index, so
		// these positions are fixed by the layout.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(3);
		assertEquals("Cancel", ((Button) buttons.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, buttons.getChildAt(1).getVisibility());
		assertEquals("Help", ((Button) buttons.getChildAt(2)).getText().toString());

		// Help starts the instruction screen without finishing the scanner; Cancel then sets
		// RESULT_CANCELED and finishes it.
		buttons.getChildAt(2).performClick();
		assertEquals(QRInstructionActivity.class.getName(), AppTestSupport.nextStarted(scanner).getComponent().getClassName());
		buttons.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertTrue(scanner.isFinishing());
	}
}
