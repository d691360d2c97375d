/*
 * Plain holder of one cell's bytes with category and cell indexes.
 */
package com.yahoo.mobile.client.android.appspot.view;

public class TrendingViewUpdateTaskProgress {
    public int categoryIndex;
    public int cellIndex;
    public byte[] bytes;
}
