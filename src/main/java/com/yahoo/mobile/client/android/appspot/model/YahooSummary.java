/*
 * Holds a summary, a pros text and a cons text as a Parcelable. Without a constructor that sets
 * them, all three start as null. writeToParcel writes summary, pros and cons in that order, and
 * CREATOR reads them back in the same order before rebuilding the object through its setters.
 */
package com.yahoo.mobile.client.android.appspot.model;

import android.os.Parcel;
import android.os.Parcelable;

public class YahooSummary implements Parcelable {
	private String mSummary;
	private String mPros;
	private String mCons;

	public void setSummary(final String summary) {
		this.mSummary = summary;
	}
	
	public String getSummary() {
		return mSummary;
	}
	
	public void setPros(final String pros) {
		this.mPros = pros;
	}
	
	public String getPros() {
		return mPros;
	}
	
	public void setCons(final String cons) {
		this.mCons = cons;
	}
	
	public String getCons() {
		return mCons;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		// Any change to this order must be made in createFromParcel too.
		parcel.writeString(mSummary);
		parcel.writeString(mPros);
		parcel.writeString(mCons);
	}
	
	public static final Parcelable.Creator<YahooSummary> CREATOR = new Parcelable.Creator<YahooSummary>() {

		@Override
		public YahooSummary createFromParcel(final Parcel source) {
			// The reads must match the write order exactly. Calling setCons before setPros is
			// harmless, because the values are already in local variables.
			final String summary = source.readString();
			final String pros = source.readString();
			final String cons = source.readString();
			YahooSummary yahooSummary = new YahooSummary();
			yahooSummary.setSummary(summary);
			yahooSummary.setCons(cons);
			yahooSummary.setPros(pros);
			return yahooSummary;
		}

		@Override
		public YahooSummary[] newArray(final int size) {
			return new YahooSummary[size];
		}
		
	};
}
