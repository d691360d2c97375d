package com.yahoo.mobile.client.android.appspot.model;

/**
 * <p>An AppAssistant represents search suggestions based on app names 
 * 
 */
public class AppAssistant extends Assistant {

	/**
     * <p>icon string representing the icon url for the app
     */
	private String mIcon;

	/**
     * <p>appid string representing the id for the app
     */
	private String mAppId;

	/**
     * <p>groupid string representing the store id e.g. itunes, blackberry, amazon and so on.
     */
	private String mGroupId;

	/**
     * Constructor, need title, appid and the store id.
     */
	public AppAssistant(String title, String appId, String groupId) {
		// The type is always TYPE_APP here. The icon is not a constructor argument, so mIcon stays
		// null until setIcon is called.
		super(title, TYPE_APP);
		mAppId = appId;
		mGroupId = groupId;
	}

	/**
     * Get the appid
     * @return the appid string
     */
	public String getAppId() { 
		return mAppId; 
	}
	
	/**
     * Get the storeid
     * @return the storeid string
     */
	public String getGroupId() { 
		return mGroupId; 
	}

	/**
     * Set the icon url of the app
     * @param icon the icon string
     */
	public void setIcon(String icon) {
		// The icon is stored as given, with no check; null and empty strings pass through to
		// getIcon unchanged.
		mIcon = icon;
	}
	
	/**
     * Get the icon url of the app
     * @return the icon string
     */
	public String getIcon() {
		return mIcon;
	}
}
