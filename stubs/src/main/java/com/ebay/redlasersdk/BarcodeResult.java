package com.ebay.redlasersdk;

/**
 * Stand-in for the barcode scanner SDK's result, which no registry serves: the decoded text.
 */
public class BarcodeResult {

    public String EAN;

    public BarcodeResult(String text) {
        EAN = text;
    }
}
