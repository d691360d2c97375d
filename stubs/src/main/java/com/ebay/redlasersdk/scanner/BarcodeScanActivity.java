package com.ebay.redlasersdk.scanner;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlasersdk.BarcodeResult;

/**
 * Stand-in for the barcode scanner SDK's camera screen, which no registry serves and whose camera
 * is a device. It shows the logo, the hint texts and up to three buttons; a decoded code is handed
 * in through onDecoded, which beeps and passes it to onBarcodeScanned.
 */
public abstract class BarcodeScanActivity extends Activity {

    protected BarcodeHints hints;
    private final Button[] mButtons = new Button[3];

    protected void onCreate(Bundle bundle, RedLaserSettings settings) {
        super.onCreate(bundle);
        hints = new BarcodeHints();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getLogoResource());
        layout.addView(logo);
        for (String text : new String[] {settings.alignBarcode, settings.holdStill}) {
            TextView hint = new TextView(this);
            hint.setText(text);
            layout.addView(hint);
        }
        LinearLayout buttons = new LinearLayout(this);
        for (int i = 0; i < mButtons.length; i++) {
            final int which = i;
            mButtons[i] = new Button(this);
            mButtons[i].setVisibility(View.GONE);
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (which == 0) {
                        onButton1Click();
                    } else if (which == 1) {
                        onButton2Click();
                    } else {
                        onButton3Click();
                    }
                }
            });
            buttons.addView(mButtons[i]);
        }
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * Labels of the left, right and middle buttons; a null label hides that button.
     */
    public void setButtons(String button1, String button2, String button3) {
        String[] labels = {button1, button2, button3};
        for (int i = 0; i < mButtons.length; i++) {
            if (mButtons[i] != null) {
                mButtons[i].setText(labels[i]);
                mButtons[i].setVisibility(labels[i] == null ? View.GONE : View.VISIBLE);
            }
        }
    }

    /** The camera's part: a code was decoded. */
    public void onDecoded(String text) {
        MediaPlayer beep = MediaPlayer.create(this, getBeepResource());
        if (beep != null) {
            beep.start();
        }
        onBarcodeScanned(new BarcodeResult(text));
    }

    /** Ends the scan with the code's text as the result intent's action. */
    protected void returnResult(BarcodeResult result) {
        setResult(RESULT_OK, new Intent(result.EAN));
        finish();
    }

    protected void onButton1Click() {
    }

    protected void onButton2Click() {
    }

    protected void onButton3Click() {
    }

    protected abstract void onBarcodeScanned(BarcodeResult barcode);

    protected abstract int getLogoResource();

    protected abstract int getBeepResource();
}
