package com.yahoo.mobile.client.android.appspot.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * A Review represents user rating and comment. Each review holds the overall rating and comment.
 * 
 */
public class Review implements Parcelable {

	private String mSource;
	private String mIcon;
	private String mUser;
	private String mContent;
	private float mRating;

	/**
     * <p> Constructor, with the source, icon, user id, review comment and overall rating
     */
	public Review(String source, String icon, String user, String content, float rating) {
		// Every value is stored as passed, nulls included. There are no setters, so a Review does
		// not change after it is built.
		this.mSource = source;
		this.mIcon = icon;
		this.mUser = user;
		this.mContent = content;
		this.mRating = rating;
	}
	
	/**
     * <p> Getter for the source
     */
	public String getSource() { 
		return mSource; 
	}
	
	/**
     * <p> Getter for the icon url
     */
	public String getIcon() { 
		return mIcon; 
	}
	
	/**
     * <p> Getter for the User
     */
	public String getUser() {
		return mUser; 
	}
	
	/**
     * <p> Getter for the user comment
     */
	public String getContent() { 
		return mContent; 
	}
	
	/**
     * <p> Getter for the rating
     */
	public float getRating() { 
		return mRating; 
	}

	/**
     * <p> For parcelable use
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
		// The order must match createFromParcel: source, icon, user and content as strings, then
		// the float rating.
		out.writeString(mSource);
		out.writeString(mIcon);
		out.writeString(mUser);
		out.writeString(mContent);
		out.writeFloat(mRating);
	}

	/**
     * <p> For parcelable use
     */
	public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
		@Override
		public Review createFromParcel(Parcel in) {
			String source = in.readString();
			String icon = in.readString();
			String user = in.readString();
			String content = in.readString();
			float rating = in.readFloat();

			// The values read go straight to the constructor in parameter order. Swapping two
			// string reads would mix up fields without any error.
			Review r = new Review(source, icon, user, content, rating);

			return r;
		}

		@Override
		public Review[] newArray(int size) {
			return new Review[size];
		}
	};
}
