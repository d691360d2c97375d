/*
 * A plain data holder for one trending app, filled by setters and read by getters with no checks.
 * Title and price start as empty strings, the other strings as null and the ranking as 0, so an
 * item that was never set returns those defaults.
 */
package com.yahoo.mobile.client.android.appspot.model;

/**
 * One app on the trending wheel. The price is the display price, "" meaning free; the ranking is
 * the star rating from 0 to 5.
 */
public class WheelTrendingItem {

	private String mAppId;
	private String mGroupId;
	private String mCategory;
	private String mTitle = "";
	private String mBigIcon;
	private String mSmallIcon;
	private String mPrice = "";
	/**
	 * ImageUtil.getBigRatingImage rounds this up to the next half star and clamps it, so 3.2 picks
	 * the 3.5 star image and 7 picks the 5 star one.
	 */
	private float mRanking;

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		this.mAppId = appId;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		this.mGroupId = groupId;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getBigIcon() {
		return mBigIcon;
	}

	public void setBigIcon(String bigIcon) {
		this.mBigIcon = bigIcon;
	}

	public String getSmallIcon() {
		return mSmallIcon;
	}

	public void setSmallIcon(String smallIcon) {
		this.mSmallIcon = smallIcon;
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		this.mPrice = price;
	}

	public float getRanking() {
		return mRanking;
	}

	public void setRanking(float ranking) {
		this.mRanking = ranking;
	}
}
