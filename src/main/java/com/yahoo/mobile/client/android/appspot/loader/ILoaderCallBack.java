/*
 * Abstract callback reporting success, failure or cancellation of a load.
 */
package com.yahoo.mobile.client.android.appspot.loader;

public abstract class ILoaderCallBack {
	public abstract void onSucess();
	public abstract void onFail();
	public abstract void onCancel();
}
