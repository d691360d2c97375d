/*
 * Builds the view in code, lays it out at 100 by 40, presses it with a down event at (5,5) and
 * draws it onto a bitmap of the same size; drawing must not throw, and the view must still report
 * pressed afterwards.
 */
package com.yahoo.mobile.client.android.appspot.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutlineTextViewTest {

	@Test
	public void aViewMadeInCodeDrawsWhilePressed() {
		OutlineTextView text = new OutlineTextView(RuntimeEnvironment.getApplication());
		text.setText("Games");
		// An empty listener is enough to make the view clickable, which Android requires before a
		// down event presses it.
		text.setOnClickListener(view -> { });
		text.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		text.layout(0, 0, 100, 40);
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		text.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		assertTrue(text.isPressed());
	}
}
