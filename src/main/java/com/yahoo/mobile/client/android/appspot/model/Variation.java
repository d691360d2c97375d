package com.yahoo.mobile.client.android.appspot.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * A Variation represents a variational version of a specific app. For example, the ipad app is a relative easy case to be
 * regarded as the variation of the iphone app.
 * 
 */
public class Variation implements Parcelable {

	private String mAppId;
	private String mGroupId;

	private String mName;
	private String mPrice;
	private String mIcon;
	private String mStore;
	private String mManufacture;
	private float mRating;
	private int mRatingCount;

	/**
     * <p>
     * Constructor, with the app id and group id
     */
	public Variation(String id, String group) {
		// The text fields start as "" and the numbers as 0, so a Variation built from ids alone
		// has no null strings to parcel.
		this.mAppId = id;
		this.mGroupId = group;
		this.mName = "";
		this.mPrice = "";
		this.mIcon = "";
		this.mStore = "";
		this.mManufacture = "";
		this.mRating = 0;
		this.mRatingCount = 0;
	}

	/**
     * <p> Getter for the appid
     * 
     * @return the app id
     */
	public String getAppId() {
		return mAppId;
	}
	
	/**
     * <p> Getter for the groupid
     * 
     * @return the group id
     */
	public String getGroupId() {
		return mGroupId;
	}
	
	/**
     * <p> Getter for the name
     * 
     * @return the name string
     */
	public String getName() {
		return mName;
	}
	
	/**
     * <p> Getter for the price
     * 
     * @return the price string
     */
	public String getPrice() {
		return mPrice;
	}
	
	/**
     * <p> Getter for the icon url
     * 
     * @return the icon
     */
	public String getIcon() {
		return mIcon;
	}
	
	/**
     * <p> Setter for the store name
     * @param str the store string
     */
	public void setStore(String str) { 
		mStore = str; 
	}
	
	/**
     * <p> Getter for the store name
     * 
     * @return the store name
     */
	public String getStore() {
		return mStore;
	}
	
	/**
     * <p> Setter for the manufacture name
     * @param str the manufacture string
     */
	public void setManufacture(String str) {
		mManufacture = str;
	}
	
	/**
     * <p> Getter for the manufacture name
     * 
     * @return the manufacture name
     */
	public String getManufacture() {
		return mManufacture;
	}
	
	/**
     * <p> setter for the rating
     * 
     */
	public void setRating(float rating) {
		mRating = rating;
	}
	
	/**
     * <p> Getter for the rating
     * 
     * @return the rating
     */
	public float getRating() {
		return mRating;
	}
	
	/**
     * <p> Setter for the rating count
     * 
     */
	public void setRatingCount(int count) {
		mRatingCount = count;
	}
	
	/**
     * <p> Getter for the ratingcount
     * 
     * @return the rating count
     */
	public int getRatingCount() {
		return mRatingCount;
	}

	/**
     * <p> Setter for the name string
     * 
     */
	public void setName(String name) {
		mName = name;
	}
	
	/**
     * <p> Setter for the price string
     * 
     */
	public void setPrice(String price) {
		mPrice = price;
	}
	
	/**
     * <p> Setter for the icon url
     * 
     */
	public void setIcon(String icon) {
		mIcon = icon;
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
		// The layout matches Relation: seven strings, then the float rating and int count.
		// createFromParcel reads the same order, so both sides must change together.
		out.writeString(mAppId);
		out.writeString(mGroupId);
		out.writeString(mName);
		out.writeString(mPrice);
		out.writeString(mIcon);
		out.writeString(mStore);
		out.writeString(mManufacture);
		out.writeFloat(mRating);
		out.writeInt(mRatingCount);
	}

	/**
     * <p> For parcelable use
     */
	public static final Parcelable.Creator<Variation> CREATOR = new Parcelable.Creator<Variation>() {
		@Override
		public Variation createFromParcel(Parcel in) {
			// The reads mirror writeToParcel. Reading the count before the rating would misread
			// both, since they are different types.
			String app = in.readString();
			String group = in.readString();
			String name = in.readString();
			String price = in.readString();
			String icon = in.readString();
			String store = in.readString();
			String manu = in.readString();
			float rating = in.readFloat();
			int count = in.readInt();

			// Every setter below replaces a constructor default. A null written for a field comes
			// back as null, not "".
			Variation v = new Variation(app, group);
			v.setName(name);
			v.setPrice(price);
			v.setIcon(icon);
			v.setStore(store);
			v.setManufacture(manu);
			v.setRating(rating);
			v.setRatingCount(count);

			return v;
		}

		@Override
		public Variation[] newArray(int size) {
			return new Variation[size];
		}
	};

}
