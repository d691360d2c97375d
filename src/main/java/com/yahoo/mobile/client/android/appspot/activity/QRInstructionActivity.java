/*
 * Shows a QR scanning instructions screen whose "scan" button returns RESULT_OK to the caller and
 * closes, and whose checkbox state is persisted as a boolean in the app's private shared
 * preferences. onCreate wires the listeners first and then loads the stored state into the
 * checkbox, so the checkbox listener and the tappable row both feed saveChecked, which reads the
 * stored value through getChecked.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.util.ApplicationSettings;

public class QRInstructionActivity extends BaseActivity {
    private CheckBox mCheck;
    private View mCheckView;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrinstructionactivity);
        
        // The result intent carries no extras, so the caller learns only that the user chose to
        // proceed to scanning.
        Button button = (Button) findViewById(R.id.qr_instruction_scancode_btn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        
        mCheck = (CheckBox)findViewById(R.id.qr_instruction_check_btn);
        mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveChecked(isChecked);
            }
        });
               
        // Tapping anywhere on the surrounding row flips the box, which in turn fires the
        // checked-change listener above.
        mCheckView = findViewById(R.id.qr_instruction_showonce_check_line);
        mCheckView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCheck.setChecked(!mCheck.isChecked());
            }
        });
        
        // Runs after the listener is attached, so a stored true fires saveChecked(true); that
        // matches the stored value, so nothing is written.
        mCheck.setChecked(getChecked());

    }
    
    private void saveChecked(boolean checked) {
        // Writes only when the value differs from what is stored; the box already has this state,
        // so setChecked does not notify again.
        if (checked != getChecked()) {
            mCheck.setChecked(checked);
            SharedPreferences settings = getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(ApplicationSettings.QR_INSTRUCTION_CHECKED, checked);
            // commit writes synchronously, so a following getChecked sees the new value.
            editor.commit();
        }     
    }
    
    private boolean getChecked() {
        SharedPreferences settings = getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        return settings.getBoolean(ApplicationSettings.QR_INSTRUCTION_CHECKED, false);
    }
}
