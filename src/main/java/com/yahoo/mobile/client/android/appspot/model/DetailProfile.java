package com.yahoo.mobile.client.android.appspot.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * <p>A DetailProfile holds a collection of more details for a specific app as a Profile. User could
 * fetch all the information through this object.
 * 
 */
public class DetailProfile implements Parcelable {

	private String mAppId;
	private String mGroupId;

	private String mTitle;
	private String mIcon;
	private float mRanking;
	private int mRatingCount;
	private String mPublisher;
	private String mPrice;
	private String mSummary;
	private String mCategory;
	private String mAppUrl;
	private ArrayList<String> mScreenshots;
	private ArrayList<Review> mReviews;
	private ArrayList<Variation> mVariations;
	private ArrayList<Relation> mRelations;
	private ArrayList<YahooReview> mYahooReviews;
	private YahooSummary mYahooSummary;

	/**
	 * @return get the app url
	 */
	public String getAppUrl() {
		return mAppUrl;
	}

	/**
	 * @param url set the app url
	 */
	public void setAppUrl(String url) {
		mAppUrl = url;
	}

	/**
	 * @param id app id
	 * @param group group id
	 */
	public DetailProfile(String id, String group) {
		// Strings start as "" and every list starts empty, so writeToParcel can take each list's
		// size with no null check. mYahooSummary alone starts null and is guarded by a flag when
		// parcelled.
		this.mAppId = id;
		this.mGroupId = group;

		this.mTitle = "";
		this.mIcon = "";
		this.mRanking = 0;
		this.mRatingCount = 0;
		this.mPublisher = "";
		this.mPrice = "";
		this.mSummary = "";
		this.mCategory = "";
		this.mAppUrl = "";

		this.mScreenshots = new ArrayList<String>();
		this.mReviews = new ArrayList<Review>();
		this.mVariations = new ArrayList<Variation>();
		this.mRelations = new ArrayList<Relation>();
		this.mYahooReviews = new ArrayList<YahooReview>();
	}

	/**
	 * @return the rating count of this app
	 */
	public int getRatingCount() {
		return mRatingCount;
	}

	/**
	 * @param ratingCount the rating count of this app
	 */
	public void setRatingCount(int ratingCount) {
		mRatingCount = ratingCount;
	}

	/**
	 * @return the title of this app
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @param mTitle the title string
	 */
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	/**
	 * @return the icon url
	 */
	public String getIcon() {
		return mIcon;
	}

	/**
	 * @param mIcon the url of the icon
	 */
	public void setIcon(String mIcon) {
		this.mIcon = mIcon;
	}

	/**
	 * @return the ranking 
	 */
	public float getRanking() {
		return mRanking;
	}

	/**
	 * @param mRanking the ranking 
	 */
	public void setRanking(float mRanking) {
		this.mRanking = mRanking;
	}

	/**
	 * @return the publisher of the app
	 */
	public String getPublisher() {
		return mPublisher;
	}

	/**
	 * @param mPublisher the publisher of the app
	 */
	public void setPublisher(String mPublisher) {
		this.mPublisher = mPublisher;
	}

	/**
	 * @return the price string
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * @param mPrice sets price string
	 */
	public void setPrice(String mPrice) {
		this.mPrice = mPrice;
	}

	/**
	 * @return the summary string of the app
	 */
	public String getSummary() {
		return mSummary;
	}

	/**
	 * @param mSummary the summary string of the app
	 */
	public void setSummary(String mSummary) {
		this.mSummary = mSummary;
	}

	/**
	 * @return the category string
	 */
	public String getCategory() {
		return mCategory;
	}

	/**
	 * @param mCategory the category string
	 */
	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	/**
	 * @return the collection of screenshot urls
	 */
	public ArrayList<String> getScreenshots() {
		return mScreenshots;
	}

	/**
	 * @param mScreenshots the collection of screenshot urls
	 */
	public void setScreenshots(ArrayList<String> mScreenshots) {
		// This stores the caller's list itself. Passing null makes writeToParcel throw when it
		// reads the size. The same holds for the other list setters below.
		this.mScreenshots = mScreenshots;
	}

	/**
	 * @return the app reviews
	 */
	public ArrayList<Review> getReviews() {
		return mReviews;
	}

	/**
	 * @param mReviews the app reviews
	 */
	public void setReviews(ArrayList<Review> mReviews) {
		this.mReviews = mReviews;
	}

	/**
	 * @return the variations of the app e.g. itunes has an app but also the ipad app as a separate item
	 */
	public ArrayList<Variation> getVariations() {
		return mVariations;
	}

	/**
	 * @param mVariations the variations of the app e.g. itunes has an app but also the ipad app as a separate item
	 */
	public void setVariations(ArrayList<Variation> mVariations) {
		this.mVariations = mVariations;
	}

	/**
	 * @return the relation app list (apps that user might be interested in)
	 */
	public ArrayList<Relation> getRelations() {
		return mRelations;
	}

	/**
	 * @param mRelations the relation app list (apps that user might be interested in)
	 */
	public void setRelations(ArrayList<Relation> mRelations) {
		this.mRelations = mRelations;
	}

	/**
	 * @return the app id
	 */
	public String getId() {
		return mAppId;
	}

	/**
	 * @return the group id
	 */
	public String getGroup() {
		return mGroupId;
	}

	/**
	 * @return the yahoo summary object
	 */
	public YahooSummary getYahooSummary() {
		return mYahooSummary;
	}

	/**
	 * @param summary yahoo summary object to set
	 */
	public void setYahooSummary(YahooSummary summary) {
		mYahooSummary = summary;
	}

	/**
	 * @return the yahoo reviews
	 */
	public ArrayList<YahooReview> getYahooReviews() {
		return mYahooReviews;
	}

	/**
	 * @param yahooReviews yahoo reviews to set
	 */
	public void setYahooReviews(ArrayList<YahooReview> yahooReviews) {
		mYahooReviews = yahooReviews;
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are among the flattened contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in createFromParcel exactly. mRatingCount is
		// written after mAppUrl, not next to mRanking, and the reader follows that same order.
		out.writeString(mAppId);
		out.writeString(mGroupId);
		out.writeString(mTitle);
		out.writeString(mIcon);
		out.writeFloat(mRanking);
		out.writeString(mPublisher);
		out.writeString(mPrice);
		out.writeString(mSummary);
		out.writeString(mCategory);
		out.writeString(mAppUrl);
		out.writeInt(mRatingCount);

		int size;

		// Each list is written as its size followed by that many items. For example, two
		// screenshots give the int 2 and then two strings. The reader uses the count to know how
		// many items to read.
		size = mScreenshots.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeString(mScreenshots.get(i));
		}

		size = mReviews.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			// writeParcelable also records the item's class name, so the reader can find its
			// CREATOR through the class loader it is given.
			out.writeParcelable(mReviews.get(i), flags);
		}

		size = mVariations.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeParcelable(mVariations.get(i), flags);
		}

		size = mRelations.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeParcelable(mRelations.get(i), flags);
		}
		
		size = mYahooReviews.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeParcelable(mYahooReviews.get(i), flags);
		}
		

		// A 0 or 1 flag comes before the summary. A null summary then writes only the 0, and the
		// reader knows not to read an object.
		int isnull = mYahooSummary != null ? 1 : 0;
		out.writeInt(isnull);
		if (mYahooSummary != null) {
			out.writeParcelable(mYahooSummary, flags);
		}
	}

	public static final Parcelable.Creator<DetailProfile> CREATOR = new Parcelable.Creator<DetailProfile>() {
		@Override
		public DetailProfile createFromParcel(Parcel in) {
			// The reads follow writeToParcel step by step. Reading any value out of turn shifts
			// every later value, and the list counts are among them.
			String id = in.readString();
			String group = in.readString();
			String title = in.readString();
			String icon = in.readString();
			float ranking = in.readFloat();
			String publisher = in.readString();
			String price = in.readString();
			String summary = in.readString();
			String category = in.readString();
			String url = in.readString();
			int ratingCount = in.readInt();

			int size;

			size = in.readInt();
			ArrayList<String> screenshotList = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				screenshotList.add(in.readString());
			}

			size = in.readInt();
			ArrayList<Review> reviewList = new ArrayList<Review>();
			// The element type's class loader is passed so readParcelable can load the class named
			// in the parcel.
			ClassLoader reviewLoader = Review.class.getClassLoader();
			for (int i = 0; i < size; i++) {
				reviewList.add(in.<Review> readParcelable(reviewLoader));
			}

			size = in.readInt();
			ArrayList<Variation> variationList = new ArrayList<Variation>();
			ClassLoader variationLoader = Variation.class.getClassLoader();
			for (int i = 0; i < size; i++) {
				variationList.add(in.<Variation> readParcelable(variationLoader));
			}

			size = in.readInt();
			ArrayList<Relation> relationList = new ArrayList<Relation>();
			ClassLoader relationLoader = Relation.class.getClassLoader();
			for (int i = 0; i < size; i++) {
				relationList.add(in.<Relation> readParcelable(relationLoader));
			}
			
			size = in.readInt();
			ArrayList<YahooReview> yahooReviews = new ArrayList<YahooReview>();
			ClassLoader yahooReviewLoader = YahooReview.class.getClassLoader();
			for (int i = 0; i < size; i++) {
				yahooReviews.add(in.<YahooReview> readParcelable(yahooReviewLoader));
			}
			
			YahooSummary yahooSummary = null;
			int isnull = in.readInt();
			if (isnull != 0) {
				ClassLoader summaryLoader = YahooSummary.class.getClassLoader();
				yahooSummary = in.readParcelable(summaryLoader);
			}

			// The constructor fills in defaults, and every setter below then replaces them,
			// including the empty lists, with the values read.
			DetailProfile p = new DetailProfile(id, group);
			p.setTitle(title);
			p.setIcon(icon);
			p.setRanking(ranking);
			p.setPublisher(publisher);
			p.setPrice(price);
			p.setSummary(summary);
			p.setCategory(category);
			p.setAppUrl(url);
			p.setRatingCount(ratingCount);
			p.setScreenshots(screenshotList);
			p.setReviews(reviewList);
			p.setVariations(variationList);
			p.setRelations(relationList);
			// With no summary written, the field keeps its null default, so skipping the setter
			// gives the same result as calling it with null.
			if (yahooSummary != null) {
				p.setYahooSummary(yahooSummary);
			}
			p.setYahooReviews(yahooReviews);

			return p;
		}

		@Override
		public DetailProfile[] newArray(int size) {
			return new DetailProfile[size];
		}
	};
}
