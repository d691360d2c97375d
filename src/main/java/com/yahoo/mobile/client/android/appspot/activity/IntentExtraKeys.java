/*
 * Holds the string keys, and a few string values, for intent extras passed between the app's
 * activities and its widget. A sender and a receiver must use the same constant, because extras
 * are looked up by exact string. Nothing here ties a key to a data type, so both sides must also
 * agree on the type they put and read.
 */
package com.yahoo.mobile.client.android.appspot.activity;

public class IntentExtraKeys {    
    public static final String MAIN_ACTIVITY_DETAIL_GROUPID_STRING = "MainActivityGroupIdString";
    public static final String MAIN_ACTIVITY_DETAIL_APPID_STRING = "MainActivityAppIdString";
    /**
     * Key whose string value picks what the main activity shows; the two constants below are the
     * values it takes, and AboutActivity sends MAIN_ACTIVITY_UI_SHOW_SEARCH.
     */
    public static final String MAIN_ACTIVITY_UI_CONTROL_SIGNAL = "MainActivityUIControlSignal";
    
    /**
     * These are values stored under MAIN_ACTIVITY_UI_CONTROL_SIGNAL, not keys of their own.
     */
    public static final String MAIN_ACTIVITY_UI_SHOW_SEARCH = "MainActivityShowSearch";
    public static final String MAIN_ACTIVITY_UI_SHOW_HOME = "MainActivityShowHome";
    public static final String MAIN_ACTIVITY_TRENDING_UPDATED_BOOLEAN = "MainActiviyTrendingUpdatedBoolean";
    
    public static final String MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_MODE_INT = "MainActiviyLaunchFromWidgetModeInt";
    
    public static final String MORE_ACTIVITY_RELATIONS_OBJECT = "MoreActiviyRelationsObject";
    public static final String MORE_ACTIVITY_VARIATIONS_OBJECT = "MoreActiviyVariationsObject";
    public static final String MORE_ACTIVITY_VARIATIONS_APP_ID = "MoreActivityVariationAppId";
    public static final String MORE_ACTIVITY_VARIATIONS_PRIME_CATEGORY = "MoreActivityVariationMainCategory";
        
    public static final String SEARCH_LISTING_ACTIVITY_CATEGORY_STRING= "SearchListingActivityCategoryString";
    public static final String SEARCH_LISTING_ACTIVITY_QUERY_STRING= "SearchListingActivityQueryString";
    
    public static final String PROFILE_ACTIVITY_DETAIL_GROUPID_STRING = "ProfileActivityGroupIdString";
    public static final String PROFILE_ACTIVITY_DETAIL_APPID_STRING= "ProfileActivityAppIdString";
    public static final String PROFILE_ACTIVITY_DETAIL_PROFILE_OBJECT = "ProfileActiviyDetailProfileObject";
    public static final String MORE_ACTIVITY_VARIATIONS_APP_GROUP = "MoreActivityVariationAppGroup";
    public static final String PROFILE_REVIEW_ACTIVITY_DETAIL_PROFILE_OBJECT = "ProfileReviewActiviyDetailProfileObject";
    public static final String PROFILE_DESCRIPTION_ACTIVITY_DETAIL_PROFILE_OBJECT = "ProfileDescriptionActiviyDetailProfileObject";
    
    public static final String SCREENSHOT_ACTIVITY_SCREEN_SHOTS_ARRAYLIST = "ScreenShotActiviyScreenShotArrayList";
    public static final String SCREENSHOT_ACTIVITY_SCREEN_SHOT_INDEX_INT = "ScreenShotActiviyScreenShotIndexInt";
    public static final String APP_WIDGET_ICON_VIEW_INDEX_INT = "AppWigetIconViewIndexInt";
    
}
