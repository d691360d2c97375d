package com.yahoo.mobile.client.android.appspot.view.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Hands the wheel its item views. The index is always within [0, getItemsCount()), and
 * convertView is null or a view this adapter returned before.
 */
public abstract class AbstractWheelAdapter {

    public abstract int getItemsCount();

    public abstract View getItem(int index, View convertView, ViewGroup parent);
}
