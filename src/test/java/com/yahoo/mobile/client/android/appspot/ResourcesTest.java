/*
 * Checks with Robolectric that the resources the app runs against match the committed R class.
 * Every R field that the packaged resources also define must carry the same integer id, and every
 * packaged layout must inflate. The count assertions make a run fail if the lookups find almost
 * nothing, instead of passing with nothing checked.
 */
package com.yahoo.mobile.client.android.appspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources must carry the ids that the committed R.java gives the code. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyWrittenResourceHasItsCommittedId() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		int written = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// Styleable fields include int arrays, which getInt cannot read, and attribute indexes
			// that are not resource ids.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getDeclaredFields()) {
				int id = resources.getIdentifier(field.getName(), type.getSimpleName(), pkg);
				// getIdentifier returns 0 for a name the packaged resources lack, so such fields
				// are skipped rather than failed.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
					written++;
				}
			}
		}
		assertTrue(written > 250);
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(context);
		int inflated = 0;
		for (Field field : R.layout.class.getDeclaredFields()) {
			if (context.getResources().getIdentifier(field.getName(), "layout", context.getPackageName()) != 0) {
				// A relative parent also takes the layouts whose root is <merge>.
				assertTrue(field.getName(), inflater.inflate(field.getInt(null), new RelativeLayout(context), true) != null);
				inflated++;
			}
		}
		assertEquals(32, inflated);
	}
}
