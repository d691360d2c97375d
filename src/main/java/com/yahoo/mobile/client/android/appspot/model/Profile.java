/*
 * Holds one app's details as plain mutable fields, keyed by an app id and group id fixed at
 * construction and read back through getId and getGroup. Unlike DetailProfile it is not
 * Parcelable, keeps the icon, app link and screenshots as URL objects, and stores ranking as an
 * int and price as a float.
 */
package com.yahoo.mobile.client.android.appspot.model;

import java.net.URL;
import java.util.ArrayList;

public class Profile {

	private String mId;
	private String mGroupId;

	private String mTitle;
	private URL mIcon;
	private int mRanking;
	private String mPublisher;
	private float mPrice;
	private String mSummary;
	
	private URL mAppUrl;

	public URL getAppUrl() {
		return mAppUrl;
	}
	public void setAppUrl(URL mAppUrl) {
		this.mAppUrl = mAppUrl;
	}

	private ArrayList<URL> mScreenshots;
	private ArrayList<Review> mReviews;
	private ArrayList<Variation> mVariations;
	private ArrayList<Relation> mRelations;
	private YahooSummary mYahooSummary;

	/**
	 * Only the id and group are set here, so title, icon, summary, app URL, the lists and the
	 * summary stay null and ranking and price stay zero until their setters run; callers of the
	 * list getters must allow for null.
	 */
	public Profile(String id, String group) {
		this.mId = id;
		this.mGroupId = group;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public URL getIcon() {
		return mIcon;
	}

	public void setIcon(URL mIcon) {
		this.mIcon = mIcon;
	}

	public int getRanking() {
		return mRanking;
	}

	public void setRanking(int mRanking) {
		this.mRanking = mRanking;
	}

	public String getPublisher() {
		return mPublisher;
	}

	public void setPublisher(String mPublisher) {
		this.mPublisher = mPublisher;
	}

	public float getPrice() {
		return mPrice;
	}

	public void setPrice(float mPrice) {
		this.mPrice = mPrice;
	}

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String mSummary) {
		this.mSummary = mSummary;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this profile.
	 */
	public ArrayList<URL> getScreenshots() {
		return mScreenshots;
	}

	public void setScreenshots(ArrayList<URL> mScreenshots) {
		this.mScreenshots = mScreenshots;
	}

	public ArrayList<Review> getReviews() {
		return mReviews;
	}

	public void setReviews(ArrayList<Review> mReviews) {
		this.mReviews = mReviews;
	}

	public ArrayList<Variation> getVariations() {
		return mVariations;
	}

	public void setVariations(ArrayList<Variation> mVariations) {
		this.mVariations = mVariations;
	}

	public ArrayList<Relation> getRelations() {
		return mRelations;
	}

	public void setRelations(ArrayList<Relation> mRelations) {
		this.mRelations = mRelations;
	}

	public String getId() {
		return mId;
	}

	public String getGroup() {
		return mGroupId;
	}

	public YahooSummary getYahooSummary() {
		return mYahooSummary;
	}

	public void setYahooSummary(YahooSummary summary) {
		mYahooSummary = summary;
	}
}
