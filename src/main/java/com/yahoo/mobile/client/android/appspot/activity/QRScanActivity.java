/*
 * Runs the barcode scanner screen on top of the scanner library's base activity, configured in
 * onCreate to read only UPC-E and QR codes, run full screen and show Cancel and Help buttons. The
 * Cancel button ends with RESULT_CANCELED; the Help button opens the instructions activity on top
 * of the scanner without waiting for a result. A scan whose text contains the market host string
 * is passed to the base class's returnResult, while any other scan finishes with RESULT_OK and no
 * data. Each touch is dispatched while a one-space right-hand button is configured, and the
 * two-button layout is restored afterwards.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.scanner.BarcodeScanActivity;
import com.ebay.redlasersdk.scanner.RedLaserSettings;
import com.yahoo.mobile.client.android.appspot.R;

public class QRScanActivity extends BarcodeScanActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // The prompts and app code are put into the settings object before the base onCreate,
        // which receives it; the hints below are changed only after that call has run.
        RedLaserSettings settings = new RedLaserSettings();
        settings.setAppCode("yh");
        String align = getString(R.string.qr_align_barcode);
        settings.setAlignBarcode(align);
        String hold = getString(R.string.qr_hold_still);
        settings.setHoldStill(hold);     
        super.onCreate(bundle, settings);

        // Override settings. Turn on UPC-E and QR code and turn off all other symbologies.
        hints.setUpce(true);
        hints.setEan8(false);
        hints.setEan13(false);
        hints.setQRCode(true);
        hints.setCode128(false);
        hints.setCode39(false);
        hints.setCode93(false);
        hints.setDataMatrix(false);
        hints.setITF(false);
        hints.setRSS14(false);
        hints.setSticky(false);
        
        
        String leftButton  = getString(R.string.btn_cancel);
        String middleButton= getString(R.string.btn_help);      
        String leftButtonPlus = leftButton;
        // The right-hand slot is null, so only the Cancel label and the Help label (third
        // argument) are set.
        setButtons(leftButtonPlus , null, middleButton);   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // For the length of each touch dispatch the buttons are reconfigured with a single-space
        // right label; the base result is returned unchanged after the null right button is
        // restored.
        String leftButton  = getString(R.string.btn_cancel);
        String middleButton= getString(R.string.btn_help);      
        String leftButtonPlus = leftButton;
        String rightButtonPlus = " ";
        setButtons(leftButtonPlus , rightButtonPlus, middleButton);           
        
        boolean bRet = super.dispatchTouchEvent(ev);
        
        setButtons(leftButton, null, middleButton);
        return bRet;
    }    
    
    @Override
    protected final void onButton1Click() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected final void onButton2Click() {
    
    }

    
    @Override
    protected final void onButton3Click() {
        //handle the button click
        Intent targetIntent = new Intent(this, QRInstructionActivity.class);
        // Started with startActivity rather than for a result, so the scanner stays underneath and
        // resumes when the instructions close.
        startActivity(targetIntent);     
    }

    @Override
    protected void onBarcodeScanned(BarcodeResult barcode) {

        // A plain substring test on the scanned text; any text without it ends the scan with
        // RESULT_OK and no result data.
        if (barcode.EAN.contains("market.android.com")){
            returnResult(barcode);              
   
        }else{
            setResult(RESULT_OK);
            finish();             
        }
    }

    
    @Override
    protected int getLogoResource() {
        return R.drawable.overlay_logo;
    }
    
    /**
     * Returns the resource id of the beep.
     */
    @Override
    protected int getBeepResource() {
        return R.raw.beep;
    }

    
    
    
}
