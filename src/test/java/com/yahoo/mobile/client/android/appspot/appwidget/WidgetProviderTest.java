/*
 * Creates the home-screen widget through Robolectric's widget manager after a home launch and
 * checks three things: which app it centres, how its buttons move along the wheel, and the mode
 * and app id in the intents it starts. mItems flattens every stored trending group in order, so a
 * wheel position is one index into it.
 */
package com.yahoo.mobile.client.android.appspot.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.activity.MainActivity;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

	private Application mApp;
	private ArrayList<WheelTrendingItem> mItems = new ArrayList<WheelTrendingItem>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshProcess();
		mApp = RuntimeEnvironment.getApplication();
		AppTestSupport.launchHome();
		for (WheelTrending trending : LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistory()) {
			mItems.addAll(trending.getItems());
		}
	}

	/**
	 * Title text of the app the widget shows in its name field.
	 */
	private static String name(View widget) {
		return ((TextView) widget.findViewById(R.id.app_name_textview)).getText().toString();
	}

	@Test
	public void widgetShowsTrendingMovesAndOpensTheApp() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widgetbody);
		// It starts in the middle of the middle category.
		ArrayList<WheelTrending> trendings = LoaderFactory.loaderFactory().historyLoader().getWheelTrendingHistory();
		int before = 0;
		for (WheelTrending trending : trendings.subList(0, 3)) {
			before += trending.getItems().size();
		}
		// Items in the first three groups plus half of the fourth. With groups of 5, 6, 4 and 7
		// items, centre is 15 + 7 / 2 = 18.
		final int centre = before + trendings.get(3).getItems().size() / 2;
		assertEquals(mItems.get(centre).getTitle(), name(widgets.getViewFor(id)));
		// Both outer icon slots are shown at the centre.
		for (int icon : new int[] {R.id.app_icon_view_1, R.id.app_icon_view_5}) {
			assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(icon).getVisibility());
		}

		// The right button steps one item on. Icon 1, two slots left of the middle, then lands on
		// centre - 1.
		widgets.getViewFor(id).findViewById(R.id.move_right_button).performClick();
		AppTestSupport.waitFor(() -> name(widgets.getViewFor(id)).equals(mItems.get(centre + 1).getTitle()));
		widgets.getViewFor(id).findViewById(R.id.app_icon_view_1).performClick();
		AppTestSupport.waitFor(() -> name(widgets.getViewFor(id)).equals(mItems.get(centre - 1).getTitle()));

		// Clicking the middle icon opens MainActivity in mode 2 with the centred app's id instead
		// of moving.
		widgets.getViewFor(id).findViewById(R.id.app_icon_view_3).performClick();
		AppTestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so each later peek waits for a new start.
		Intent profile = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(2, profile.getIntExtra("MainActiviyLaunchFromWidgetModeInt", 0));
		assertEquals(mItems.get(centre - 1).getAppId(), profile.getStringExtra("MainActivityAppIdString"));

		// The text button starts mode 1 and the scan button starts mode 3.
		widgets.getViewFor(id).findViewById(R.id.text_input_button).performClick();
		AppTestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		assertEquals(1, shadowOf(mApp).getNextStartedActivity().getIntExtra("MainActiviyLaunchFromWidgetModeInt", 0));
		widgets.getViewFor(id).findViewById(R.id.qr_scan_button).performClick();
		AppTestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		assertEquals(3, shadowOf(mApp).getNextStartedActivity().getIntExtra("MainActiviyLaunchFromWidgetModeInt", 0));

		// New trending data moves every widget back to the centre.
		mApp.sendBroadcast(new Intent(WidgetProvider.TRENDING_DATA_UPDATE));
		AppTestSupport.waitFor(() -> name(widgets.getViewFor(id)).equals(mItems.get(centre).getTitle()));
	}
}
