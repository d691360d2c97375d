/*
 * Only records which symbology names are switched on, in a set, and stores the sticky flag;
 * nothing here reads either.
 */
package com.ebay.redlasersdk.scanner;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the barcode scanner SDK's symbology switches: which kinds of code the scanner
 * decodes.
 */
public class BarcodeHints {

    private final Set<String> mEnabled = new HashSet<String>();
    private boolean mSticky;

    private void set(String symbology, boolean on) {
        if (on) {
            mEnabled.add(symbology);
        } else {
            mEnabled.remove(symbology);
        }
    }

    public void setUpce(boolean on) { set("UPCE", on); }
    public void setEan8(boolean on) { set("EAN8", on); }
    public void setEan13(boolean on) { set("EAN13", on); }
    public void setQRCode(boolean on) { set("QRCODE", on); }
    public void setCode128(boolean on) { set("CODE128", on); }
    public void setCode39(boolean on) { set("CODE39", on); }
    public void setCode93(boolean on) { set("CODE93", on); }
    public void setDataMatrix(boolean on) { set("DATAMATRIX", on); }
    public void setITF(boolean on) { set("ITF", on); }
    public void setRSS14(boolean on) { set("RSS14", on); }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
    }
}
