package com.yahoo.mobile.client.android.appspot.util;

public class ApplicationConsts {
	//--------Define whether current mode is Release mode or Debug mode--------
	public static final boolean IS_RELEASE = false;
}
