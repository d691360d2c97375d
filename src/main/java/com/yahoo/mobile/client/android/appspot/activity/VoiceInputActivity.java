/*
 * Shows a search bar in a title-less window and closes as soon as the user acts on it. A voice
 * button click, a text change or the text field gaining focus each cancels text input and finishes
 * the activity. Search requests, cancel clicks and visibility changes are ignored.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.view.SearchBarView;

public class VoiceInputActivity extends BaseActivity {
	private SearchBarView mSearchBarView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voiceinputactivity);
		
		mSearchBarView = (SearchBarView) findViewById(R.id.search_bar);
		mSearchBarView.setOnSearchBarViewListener(new SearchBarView.OnSearchBarViewListener() {
			
			@Override
			public void onVoiceButtonClick(View v) {
				mSearchBarView.cancelTextInput();
				
				finish();
			}
			
			@Override
			public void onTextInputVisibilityChange(View v, boolean visible) {
			}
			
			@Override
			public void onTextInputFocusChange(View v, boolean hasFocus) {
				// Only gaining focus closes the activity; losing focus does nothing.
				if (hasFocus) {
					mSearchBarView.cancelTextInput();
					
					finish();
				}
			}
			
			@Override
			public void onTextInputChange(View v, String input) {
				mSearchBarView.cancelTextInput();
				
				finish();
			}
			
			@Override
			public void onSearchRequest(View v, String input) {
			}
			
			@Override
			public void onCancelButtonClick(View v) {
			}
		});
	}
}
