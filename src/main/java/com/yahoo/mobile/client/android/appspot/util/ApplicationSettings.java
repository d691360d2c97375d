/*
 * Names one SharedPreferences file and two keys inside it, so that code which writes a setting and
 * code which reads it use the same strings.
 */
package com.yahoo.mobile.client.android.appspot.util;

public class ApplicationSettings {
	//--------Shared Preference Name--------
	public static final String SHARED_PREFERNECE_NAME = "AppSearchSharedPreference";
	
	public static final String SOUND_TICK_ENABLED = "AppSearchPreferenceEnableSoundTick";
	
	public static final String QR_INSTRUCTION_CHECKED = "AppSearchPreferenceShowQRInstruction";
}
