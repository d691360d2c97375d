/*
 * Shows the about screen and turns the search key into a jump to the main activity, which an
 * intent extra tells to open its search view.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.yahoo.mobile.client.android.appspot.R;

public class AboutActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the search key as handled; any other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL, IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH);
            this.startActivity(i);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }    
}
