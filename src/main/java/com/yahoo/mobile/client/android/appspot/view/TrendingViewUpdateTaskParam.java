/*
 * Plain holder of a trending list plus a visible count and left and right visible range values,
 * with no behavior.
 */
package com.yahoo.mobile.client.android.appspot.view;

import com.yahoo.mobile.client.android.appspot.model.WheelTrending;

import java.util.ArrayList;

public class TrendingViewUpdateTaskParam {
    public int visibleCount;
    public int leftVisibleRange;
    public int rightVisibleRange;
    public ArrayList<WheelTrending> trendings;    
}
