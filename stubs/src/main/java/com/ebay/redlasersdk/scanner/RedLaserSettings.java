package com.ebay.redlasersdk.scanner;

/**
 * Stand-in for the barcode scanner SDK's settings: the app code and the two hint texts the scan
 * screen shows.
 */
public class RedLaserSettings {

    String appCode;
    String alignBarcode;
    String holdStill;

    public void setAppCode(String code) {
        appCode = code;
    }

    public void setAlignBarcode(String text) {
        alignBarcode = text;
    }

    public void setHoldStill(String text) {
        holdStill = text;
    }
}
