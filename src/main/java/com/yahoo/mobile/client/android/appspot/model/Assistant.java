package com.yahoo.mobile.client.android.appspot.model;

/**
 * <p>An Assistant represents a suggestion and its potential type. The type functions mostly
 * as a hint to decide the way an Assistant will be visited to provide interactive experiences 
 * for user.
 * 
 */
public class Assistant {
	
	/**
	 * The subclasses shown pass only these codes, but setType accepts any int, so callers of
	 * getType should allow for other values.
	 */
	public static final int TYPE_APP = 0;
	public static final int TYPE_CATEGORY = 1;
	public static final int TYPE_QUERY = 2;
	
	/**
     * <p>title string for displaying and carrying information
     */
	private String mTitle;
	/**
     * <p>type to keep the potential type of the suggestion..
     */
	private int mType; 
	/**
     * <p>count by default it is 0, assistant related to category and query might store the corresponding
     * app count
     */
	private int mCount;
	
	/**
     * <p>setter for the title string
     */
	public void setTitle(String title) {
		mTitle = title;
	}
	
	/**
     * <p>setter for the type
     */
	public void setType(int type) {
		mType = type;
	}
	
	/**
     * <p>Constructor, accept title string and type
     */
	public Assistant(String title, int type){
		mTitle = title;
		// The count is not taken here; mCount stays 0 until setCount is called, which is the value
		// for app suggestions.
		mType = type;
	}
	
	/**
     * <p>getter for the title string
     */
	public String getTitle() { 
		return mTitle; 
	}
	
	/**
     * <p>getter for the type
     */
	public int getType() { 
		return mType; 
	}
	
	/**
     * <p>setter for the count int
     */
	public void setCount(int count) { 
		mCount= count; 
	}
	
	/**
     * <p>getter for the count
     */
	public int getCount() { 
		return mCount; 
	}

}
