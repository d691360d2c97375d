/*
 * Holds one review as a Parcelable value. The id is fixed at construction, and every other field
 * starts as an empty string or zero until a setter changes it. writeToParcel writes the eleven
 * fields in a fixed order, and CREATOR reads them back in that same order, then rebuilds the
 * review through the constructor and the setters. Any field added must be written and read at the
 * same position in both places, or every later value is misread.
 */
package com.yahoo.mobile.client.android.appspot.model;

import android.os.Parcel;
import android.os.Parcelable;

public class YahooReview implements Parcelable {
	private String mId;
	private String mAuthorId;
	private String mAuthorName;
	private String mAuthorLogo;
	private String mPublishDate;
	private int mThumbUp;
	private int mThumbDown;
	private float mRating;
	private String mSummary;
	private String mPros;
	private String mCons;

	/**
	 * Fills every field with an empty string or zero, so a newly built review returns no null from
	 * its getters. Setters and parcel reads can still store null.
	 */
	public YahooReview(final String id) {
		this.mId = id;
		this.mAuthorId = "";
		this.mAuthorName = "";
		this.mAuthorLogo = "";
		this.mPublishDate = "";
		this.mThumbUp = 0;
		this.mThumbDown = 0;
		this.mRating = 0.0f;
		this.mSummary = "";
		this.mPros = "";
		this.mCons = "";
	}

	public String getId() {
		return mId;
	}

	public String getAuthorId() {
		return this.mAuthorId;
	}

	public void setAuthorId(final String authorId) {
		this.mAuthorId = authorId;
	}

	public String getAuthorName() {
		return this.mAuthorName;
	}

	public void setAuthorName(final String authorName) {
		this.mAuthorName = authorName;
	}

	public String getAuthorLogo() {
		return this.mAuthorLogo;
	}

	public void setAuthorLogo(final String authorLogo) {
		this.mAuthorLogo = authorLogo;
	}

	public String getPublishDate() {
		return this.mPublishDate;
	}

	public void setPublishDate(final String publishDate) {
		this.mPublishDate = publishDate;
	}

	public int getThumbUp() {
		return this.mThumbUp;
	}

	public void setThumbUp(final int thumbUp) {
		this.mThumbUp = thumbUp;
	}

	public int getThumbDown() {
		return this.mThumbDown;
	}

	public void setThumbDown(final int thumbDown) {
		this.mThumbDown = thumbDown;
	}

	public float getRating() {
		return this.mRating;
	}

	public void setRating(final float rating) {
		this.mRating = rating;
	}

	public String getSummary() {
		return this.mSummary;
	}

	public void setSummary(final String summary) {
		this.mSummary = summary;
	}

	public String getPros() {
		return this.mPros;
	}

	public void setPros(final String pros) {
		this.mPros = pros;
	}

	public String getCons() {
		return this.mCons;
	}

	public void setCons(final String cons) {
		this.mCons = cons;
	}

	@Override
	public int describeContents() {
		// Zero means the written data holds no file descriptors that need special handling.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// This order is a contract with createFromParcel. Moving one write shifts every value read
		// after it.
		dest.writeString(mId);
		dest.writeString(mAuthorId);
		dest.writeString(mAuthorName);
		dest.writeString(mAuthorLogo);
		dest.writeString(mPublishDate);
		dest.writeInt(mThumbUp);
		dest.writeInt(mThumbDown);
		dest.writeFloat(mRating);
		dest.writeString(mSummary);
		dest.writeString(mPros);
		dest.writeString(mCons);
	}

	/**
	 * Android uses this static field, by its exact name, to rebuild reviews from a Parcel.
	 */
	public static final Parcelable.Creator<YahooReview> CREATOR = new Parcelable.Creator<YahooReview>() {
		public YahooReview createFromParcel(final Parcel source) {
			// Reads must follow writeToParcel exactly: five strings, two ints, one float, then
			// three strings. For example, reading the float before the two ints would turn the
			// thumb counts into garbage. The order of the setter calls below does not matter,
			// since each one sets its own field.
			final String id = source.readString();
			final String authorId = source.readString();
			final String authorName = source.readString();
			final String authorLogo = source.readString();
			final String publishDate = source.readString();
			final int thumbUp = source.readInt();
			final int thumbDown = source.readInt();
			final float rating = source.readFloat();
			final String summary = source.readString();
			final String pros = source.readString();
			final String cons = source.readString();
			YahooReview review = new YahooReview(id);
			review.setAuthorId(authorId);
			review.setAuthorName(authorName);
			review.setAuthorLogo(authorLogo);
			review.setPublishDate(publishDate);
			review.setThumbDown(thumbDown);
			review.setThumbUp(thumbUp);
			review.setRating(rating);
			review.setSummary(summary);
			review.setPros(pros);
			review.setCons(cons);
			return review;
		}

		public YahooReview[] newArray(final int size) {
			// The array comes back filled with nulls; the framework fills its slots.
			return new YahooReview[size];
		}
	};
}
