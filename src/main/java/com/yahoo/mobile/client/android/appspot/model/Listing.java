package com.yahoo.mobile.client.android.appspot.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>A Listing represents app entry in our search list. Each listing object will be displayed as a row
 * in the UI.
 * 
 */
public class Listing implements Parcelable {

	private String mAppId;
	private String mGroupId;
	private String mCategory;

	private int mReview;
	private int mCount;
	private String mIcon;
	private String mTitle;
	private float mRanking;
	private String mPrice;
	
	/**
	 * Constructor, with app id and group id
	 * @param id the appid string
	 * @param group the group id
	 */
	public Listing(String id, String group) {
		mAppId = id;
		mGroupId = group;

		// The fields other than the ids start as "" or 0, so a Listing built from ids alone still
		// has all its values set.
		mCategory = "";
		mReview = 0;
		mCount = 0;
		mIcon = "";
		mTitle = "";
		mRanking = 0;
		mPrice = "";
	}

	/**
     * <p> setter for the review integer
     */
	public void setReview(int count) { 
		mReview = count; 
	}
	
	/**
     * <p> setter for the count integer
     */
	public void setCount(int count) { 
		mCount = count; 
	}
	
	/**
     * <p> setter for the icon of the app
     */
	public void setIcon(String icon) { 
		mIcon = icon; 
	}
	
	/**
     * <p> setter for the title string of the app
     */
	public void setTitle(String title) { 
		mTitle = title; 
	}
	
	/**
     * <p> setter for the ranking 
     */
	public void setRanking(float ranking) { 
		mRanking = ranking; 
	}
	
	/**
     * <p> setter for the price of the app
     */
	public void setPrice(String price) { 
		mPrice = price; 
	}
	
	/**
     * <p> Get the category of the app
     * @return the category string
     */
	public String getCategory() {
		return mCategory;
	}

	/**
     * <p> setter for the category of the app
     */
	public void setCategory(String category) {
		mCategory = category;
	}
	
	/**
     * <p> Get the rating of the app
     * @return the rating
     */
	public float getRanking() { 
		return mRanking; 
	}
	
	/**
     * <p> Get the groupid of the app
     * @return group id
     */
	public String getGroupId() { 
		return mGroupId; 
	}
	
	/**
     * <p> Get the id of the app
     * @return app id
     */
	public String getAppId() {
		return mAppId;
	}
	
	/**
     * <p> Get the review count of the app
     * @return the review count
     */
	public int getReview() {
		return mReview;
	}
	
	/**
     * <p> Get the count of variation of the app (1 store 1 variation..)
     * @return the variation count
     */
	public int getVariationCount() {
		// mCount is the number of stores having the app, and one of those is the app itself. A
		// count of 3 gives 2 variations; an unset count of 0 gives -1.
		return mCount - 1;
	}
	
	/**
     * <p> Get the count of stores having this app
     * @return the store count
     */
	public int getCount() {
		return mCount;
	}
	
	/**
     * <p> Get the icon of the app
     * @return the icon string
     */
	public String getIcon() {
		return mIcon;
	}
	
	/**
     * <p> Get the title of the app
     * @return the title string of the app
     */
	public String getTitle() { 
		return mTitle; 
	}
	
	/**
     * <p> Get the price of the app
     * @return the price string of the app
     */
	public String getPrice() {
		return mPrice;
	}
		
	
	/**
     * <p> For parcelable use
     * @return 0
     */
	@Override
	public int describeContents() {
		// 0 means no file descriptors are among the flattened contents.
		return 0;
	}

	/**
     * <p> For parcelable use
     */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel: three strings, then review and count, then
		// icon and title, the float ranking and the price. Reordering either side swaps values
		// between fields.
		out.writeString(mAppId);
		out.writeString(mGroupId);
		out.writeString(mCategory);
		out.writeInt(mReview);
		out.writeInt(mCount);
		out.writeString(mIcon);
		out.writeString(mTitle);
		out.writeFloat(mRanking);
		out.writeString(mPrice);
	}

	/**
     * <p> For parcelable use
     */
	public static final Parcelable.Creator<Listing> CREATOR = new Parcelable.Creator<Listing>() {
		@Override
		public Listing createFromParcel(Parcel in) {
			// The reads follow writeToParcel order exactly. The constructor takes only the ids;
			// the other values are applied through the setters below.
			String id = in.readString();
			String group = in.readString();
			String category = in.readString();
			int review = in.readInt();
			int count = in.readInt();
			String icon = in.readString();
			String title = in.readString();
			float ranking = in.readFloat();
			String price = in.readString();

			Listing l = new Listing(id, group);
			l.setCategory(category);
			l.setReview(review);
			l.setCount(count);
			l.setIcon(icon);
			l.setTitle(title);
			l.setRanking(ranking);
			l.setPrice(price);

			return l;
		}

		@Override
		public Listing[] newArray(int size) {
			return new Listing[size];
		}
	};
}
