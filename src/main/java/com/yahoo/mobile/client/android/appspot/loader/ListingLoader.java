/*
 * Builds search requests for either a free-text query or a category, pages through the results 25
 * listings at a time, and parses each JSON reply into Listing objects. newQuery and newCategory
 * reset the paging state and start the first page, and queryForMore asks for the next page of
 * whichever search is current. setCallback wraps the caller's callback so that parsing and updates
 * to offset and end-of-list happen before the caller hears of success, and getResult and
 * noMoreList then read that state.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;
import android.util.Log;

import com.yahoo.mobile.client.android.appspot.model.Listing;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.TextUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ListingLoader extends BaseHttpLoader {
	
	/**
	 * The arguments are host, URL-encoded search term and offset, and cnt=25 fixes the page size
	 * that the short-page check in onSucess compares against.
	 */
	private static final String GENERIC_LISTING_REQUEST_FORMAT = "%s?prop=search&p=%s&poffset=%d&cnt=25&pf=android&pfs=android&smode=mlist";  
	// poffset: 1-based offset of the first listing
	private static final String CATEGORY_LISTING_REQUEST_FORMAT = "%s?prop=search&cy=%s&poffset=%d&cnt=25&pf=android&pfs=android&smode=mlist";  

	/**
	 * Set once a page comes back with fewer than 25 listings, and cleared only by starting a new
	 * query or category.
	 */
	private boolean mNoMore = false;
	private String mQuery;
	private String mCategory;
	/**
	 * 1-based position of the next page's first listing, advanced by each parsed page's size.
	 */
	private int mOffset;
	private ArrayList<Listing> mListings;
	private ILoaderCallBack mListingCallback;
    
	public ListingLoader(Context context) {
		super(context);
	}

	public String getQuery() {
		return mQuery;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	@Override
	public Object getResult() {
		return mListings;
	}
	
	public boolean noMoreList() {
		return mNoMore;
	}

	public void newQuery(String query) {
		mQuery = query;
		// Clearing the category keeps the current search unambiguous for queryForMore.
		mCategory = "";
		mOffset = 1;
		mNoMore = false;
		setUrl(String.format(GENERIC_LISTING_REQUEST_FORMAT, BACKEND_SERVICE_HOST, URLEncoder.encode(mQuery), mOffset));
		execute();
	}
	
	public void newCategory(String category) {
		mCategory = category;
		mQuery = "";
		mOffset = 1;
		mNoMore = false;
		setUrl(String.format(CATEGORY_LISTING_REQUEST_FORMAT, BACKEND_SERVICE_HOST, URLEncoder.encode(mCategory), mOffset));
		execute();
	}
	
	public void queryForMore() {
		// A non-empty query wins; otherwise the category request is rebuilt with the current
		// offset.
		if(mQuery != null && !mQuery.equals("")) {
			setUrl(String.format(GENERIC_LISTING_REQUEST_FORMAT, BACKEND_SERVICE_HOST, URLEncoder.encode(mQuery), mOffset));
		} else {
			setUrl(String.format(CATEGORY_LISTING_REQUEST_FORMAT, BACKEND_SERVICE_HOST, URLEncoder.encode(mCategory), mOffset));
		}
		execute();
	}
	
	@Override
	public void setCallback(final ILoaderCallBack callback) {
		mListingCallback = callback;
		// The wrapper parses the response first, so by the time the caller's onSucess runs,
		// getResult, noMoreList and the offset already reflect the new page.
		super.setCallback(new ILoaderCallBack() {

			@Override
			public void onSucess() {
				mListings = getListingsFromResponse(getResponse());
				// A failed parse is reported as a failure and leaves the offset unchanged, so a
				// later queryForMore asks for the same page again.
				if (mListings == null) {
			    	if (mListingCallback != null) {
						mListingCallback.onFail();
					}
				} else {
					// For example, starting at offset 1, a page of 12 listings sets mNoMore and
					// moves the offset to 13.
					if (mListings.size() < 25) {
						mNoMore = true;
					}
					mOffset += mListings.size();
			    	if (mListingCallback != null) {
			    		mListingCallback.onSucess();
					}
				}
			}

			@Override
			public void onCancel() {
		    	if (mListingCallback != null) {
		    		mListingCallback.onCancel();
				}
			}

			@Override
			public void onFail() {
		    	if (mListingCallback != null) {
		    		mListingCallback.onFail();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
    private ArrayList<Listing> getListingsFromResponse(String ajaxResponse) {

		ArrayList<Listing> listings = new ArrayList<Listing>();
        try {
        	// A reply that is not a JSON object fails this cast, and the exception handler below
        	// turns it into a null result.
        	JSONObject map = (JSONObject)JSONValue.parse(ajaxResponse);
        	if (map == null) {
        		Log.d("AppSearch", "map from JSONValue is null");
        		return null;
        	}

        	JSONArray datas = (JSONArray)map.get("data");
        	for (int i = 0; i < datas.size(); i++) {
        		JSONObject data = (JSONObject)datas.get(i);
        		String appId = (String)data.get("app_id");
        		String groupId = (String)data.get("group_id");
        		String category = (String)data.get("category_name");
        		category = TextUtil.getPureText(category);
        		category = category.trim();
        		String review = (String)data.get("rating_count");
        		// appcnt is read through toString, so it may arrive as a number or a string.
        		String count = data.get("appcnt").toString();
        		String icon = (String)data.get("icon");
        		String title = (String)data.get("name");
        		title = TextUtil.getPureText(title); 
        		String ranking = (String)data.get("rating");
        		String price = (String)data.get("price");
        		
        		// For "Application;Games" the second part, "Games", is kept, while for
        		// "Games;Tools" the first part, "Games", is kept.
        		if (category.contains(";")) {
        			String[] categories = category.split(";");
        			if(categories.length > 1) {
        				if(categories[0].equals("Application"))
        					category = categories[1].trim();
        				else
        					category =  categories[0].trim();
        			}
        		}
        		Listing listing = new Listing(appId, groupId);
        		listing.setCategory(category);
        		listing.setReview(Integer.parseInt(review));
        		listing.setCount(Integer.parseInt(count));
        		listing.setIcon(icon);
        		listing.setTitle(title);
        		listing.setRanking(Float.parseFloat(ranking));
        		listing.setPrice(ApplicationUtil.priceCheck(price));
                	
        		listings.add(listing);
        	}
    	} catch (Exception e) {
            // Any error in any item discards the whole page, returning null rather than a partial
            // list.
            ApplicationUtil.trackErrorEvent("parse listing failed", e);
        	e.printStackTrace();
        	listings = null;
    	}
		return listings;
	}
}
