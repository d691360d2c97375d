/*
 * Fetches one page of reviews for an app and parses it into review model objects. setAppId stores
 * the id and page offset (0 when no offset is given) and rebuilds the request URL. getResult
 * converts the response, returning null for an empty or unreadable reply and for any malformed
 * review entry.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;

import com.yahoo.mobile.client.android.appspot.model.YahooReview;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class YahooReviewLoader extends BaseHttpLoader
{
    private String mAppId;
    private int mOffset;
    
    /**
     * Requests 10 reviews starting at the offset, e.g. setAppId(id, 20) sends poffset=20.
     */
    private static final String REVIEWS_REQUEST_FORMAT = "%s?prop=reviews&id=%s&poffset=%d&cnt=10";
    public YahooReviewLoader(Context context)
    {
        super(context);
    }
    
    @Override
    public Object getResult()
    {
        return getYahooReviewFromResponse(getResponse());
    }
    
    public String getAppId()
    {
        return mAppId;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
        mOffset = 0;
        setUrl(String.format(REVIEWS_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mAppId, mOffset));
    }
    
    public void setAppId(String appId, int offset)
    {
        mAppId = appId;
        mOffset = offset;
        setUrl(String.format(REVIEWS_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mAppId, mOffset));
    }
    
    /**
     * Numeric fields are read through toString, so a JSON number such as 5 or the string "5" both
     * parse to 5. A missing field or a non-numeric value throws, and the outer catch then returns
     * null for the whole page rather than a partial list.
     */
    private ArrayList<YahooReview> getYahooReviewFromResponse(String ajaxResponse)
    {
        JSONObject obj = null;
        JSONArray data = null;

        try
        {
            // An empty string is treated the same as no response.
            if (ajaxResponse == null || ajaxResponse.equals(""))
                return null;
            
            try
            {
                // JSONValue.parse returns null for invalid JSON, so obj.get then throws and this
                // catch returns null.
                obj = (JSONObject) JSONValue.parse(ajaxResponse);
                data = (JSONArray) obj.get("data");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
    
            ArrayList<YahooReview> reviews = new ArrayList<YahooReview>();
    
            for (int i = 0; i < data.size(); i++)
            {
                obj = (JSONObject) data.get(i);
                String reviewId = (String) obj.get("id");
                
                JSONObject author = (JSONObject) obj.get("author");
                String authorId = (String) author.get("id");
                String authorName = (String) author.get("name");
                String authorLogo = (String) author.get("logo");
                
                String publishDate = obj.get("publish_date").toString();
                int thumbUp = Integer.valueOf(obj.get("thumb_up").toString());
                int thumbDown = Integer.valueOf(obj.get("thumb_down").toString());
                float rating = Float.valueOf(obj.get("rating").toString());
                String summary = (String) obj.get("summary");
                String pros = (String) obj.get("pros");
                String cons = (String) obj.get("cons");
                
                YahooReview review = new YahooReview(reviewId);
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
                
        
                reviews.add(review);
            }
            return reviews;
        }
        catch (Exception ex)
        {
            ApplicationUtil.trackErrorEvent("parse review failed", ex);
            ex.printStackTrace();
            return null;
        }
    }
}
