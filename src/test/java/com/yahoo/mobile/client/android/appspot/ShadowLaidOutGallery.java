package com.yahoo.mobile.client.android.appspot;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for galleries: as on a device, setSelection reports the selected view after the
 * next layout. Robolectric's own shadow reports it at once with no view.
 */
@Implements(AbsSpinner.class)
public class ShadowLaidOutGallery extends ShadowAbsSpinner {

	@RealObject
	private AbsSpinner mReal;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(SpinnerReflector.class, mReal).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
