package com.yahoo.mobile.client.android.appspot.model;

import java.util.ArrayList;

/**
 * One category of the trending wheel with its apps, in the order the server gave them.
 */
public class WheelTrending {

	private String mCategory = "";
	private ArrayList<WheelTrendingItem> mItems = new ArrayList<WheelTrendingItem>();

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	/**
	 * @return the stored list itself, so adapters that keep it see later changes
	 */
	public ArrayList<WheelTrendingItem> getItems() {
		return mItems;
	}

	public void setItems(ArrayList<WheelTrendingItem> items) {
		this.mItems = items;
	}
}
