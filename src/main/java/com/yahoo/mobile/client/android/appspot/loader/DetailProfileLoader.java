/*
 * Fetches one app's detail record from the backend and turns the stored JSON into a DetailProfile
 * with basic fields, an editor summary, user reviews, screenshots, external reviews, variations
 * and related apps. setAppId and setGroupId each rebuild the URL from both fields, so both must be
 * set before execute, since a field still unset is formatted as "null". getResult parses the
 * response the base class stored after onSucess. A missing required field or a bad number stops
 * parsing and yields null, never a partial profile.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;

import com.yahoo.mobile.client.android.appspot.model.DetailProfile;
import com.yahoo.mobile.client.android.appspot.model.Relation;
import com.yahoo.mobile.client.android.appspot.model.Review;
import com.yahoo.mobile.client.android.appspot.model.Variation;
import com.yahoo.mobile.client.android.appspot.model.YahooReview;
import com.yahoo.mobile.client.android.appspot.model.YahooSummary;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.TextUtil;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DetailProfileLoader extends BaseHttpLoader
{
    /**
     * Slots, in order: host, app id, group id; the count parameters are fixed at 10.
     */
    private static final String PROFILE_REQUEST_FORMAT = "%s?prop=profile&id=%s&gid=%s&pmode=mdetail&scnt=10&rcnt=10&urcnt=10&pf=android&pfs=android";
    private String mAppId;
    private String mGroupId;

    public DetailProfileLoader(Context context)
    {
        super(context);
    }
    
    @Override
    public Object getResult()
    {
        // Parses again on each call; null means no response, an empty one, or one that failed to
        // parse.
        return getProfileFromResponse(getResponse());
    }

    public String getAppId()
    {
        return mAppId;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
        // Rebuilt from both ids each time, so the order in which the two setters are called does
        // not matter.
        setUrl(String.format(PROFILE_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mAppId, mGroupId));
    }

    public String getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(String groupId)
    {
        mGroupId = groupId;
        setUrl(String.format(PROFILE_REQUEST_FORMAT, BACKEND_SERVICE_HOST, mAppId, mGroupId));
    }

    /**
     * parse string response data to profile
     * 
     * @param ajaxResponse
     *            response data from the backend
     * @return the parsed profile, or null if the response is empty or invalid
     */
    @SuppressWarnings("unchecked")
    private DetailProfile getProfileFromResponse(String ajaxResponse)
    {
        DetailProfile profile = null;
        try
        {
            // A null or empty response returns null without tracking an error.
            if (ajaxResponse != null && !ajaxResponse.equals(""))
            {
                JSONObject data = null;
                try
                {
                    // Any failure in these two lines, such as text that does not parse to an
                    // object, returns null without tracking an error.
                    JSONObject jObject = (JSONObject) JSONValue.parse(ajaxResponse);
                    data = (JSONObject) jObject.get("data");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
                // If "data" is absent, the exception here goes to the outer handler, which tracks
                // it and returns null.
                profile = new DetailProfile((String) data.get("app_id"), (String) data.get("group_id"));
                profile.setIcon((String) data.get("icon"));
                profile.setTitle(TextUtil.getPureText(((String) data.get("name"))));
                profile.setPrice(ApplicationUtil.priceCheck((String) data.get("price")));
                // ranking must be a numeric string; a missing value or a JSON number fails the
                // cast or the parse and discards the profile.
                profile.setRanking(Float.parseFloat((String) data.get("ranking")));
                profile.setSummary(TextUtil.getPureText(((String) data.get("desc_summary"))));
                if (data.get("category") != null)
                {
                    String category = TextUtil.getPureText(((String) data.get("category")));
                    category = category.trim();
                    // Keeps one segment of a multi-part category: "Application;Games" gives
                    // "Games", while "Games;Puzzle" gives "Games".
                    if (category.contains(";"))
                    {
                        String[] categoryTmp = category.split(";");
                        if(categoryTmp.length > 1)
                        {
                            if(categoryTmp[0].equals("Application"))
                            {
                                category = categoryTmp[1].trim(); 
                            }
                            else
                            {
                                category = categoryTmp[0].trim();
                            }
                        }
                    }
                    profile.setCategory(category);
                }
                profile.setPublisher(((String) data.get("manufacture")));
                profile.setAppUrl(((String) data.get("app_url")));
                // rating_count has the same rule as ranking: a numeric string is required.
                profile.setRatingCount(Integer.parseInt(((String) data.get("rating_count"))));

                // editor review
                JSONObject editorReviewObject = (JSONObject) data.get("editor_review");
                // The editor summary is attached only when the object is present; its three text
                // fields may each be null.
                if (editorReviewObject != null)
                {
                    String quickSummary = (String) editorReviewObject.get("quick_summary");
                    String pros = (String) editorReviewObject.get("pros");
                    String cons = (String) editorReviewObject.get("cons");

                    YahooSummary yahooSummary = new YahooSummary();
                    yahooSummary.setSummary(quickSummary);
                    yahooSummary.setCons(cons);
                    yahooSummary.setPros(pros);
                    profile.setYahooSummary(yahooSummary);
                }

                // ugc review
                JSONArray yahooReviewsArray = (JSONArray) data.get("ugc_review");
                // A missing or empty array leaves user reviews unset on the profile, whereas
                // reviews, variations and relations below are always set, even when empty.
                if (yahooReviewsArray != null && yahooReviewsArray.size() > 0)
                {
                    ArrayList<YahooReview> yahooReviews = new ArrayList<YahooReview>();
                    for (int yh = 0; yh < yahooReviewsArray.size(); yh++)
                    {
                        JSONObject yahooReviewObject = (JSONObject) yahooReviewsArray.get(yh);

                        String reviewId = (String) yahooReviewObject.get("id");
                        JSONObject author = (JSONObject) yahooReviewObject.get("author");
                        // Each user review needs an author object; without one the whole profile
                        // is discarded.
                        String authorId = (String) author.get("id");
                        String authorName = (String) author.get("name");
                        String authorLogo = (String) author.get("logo");

                        // toString() accepts these values as either JSON strings or numbers, but a
                        // missing value throws.
                        String publishDate = yahooReviewObject.get("publish_date").toString();
                        int thumbUp = Integer.valueOf(yahooReviewObject.get("thumb_up").toString());
                        int thumbDown = Integer.valueOf(yahooReviewObject.get("thumb_down").toString());
                        float rating = Float.valueOf(yahooReviewObject.get("rating").toString());

                        String summary = (String) yahooReviewObject.get("summary");
                        String pros = (String) yahooReviewObject.get("pros");
                        String cons = (String) yahooReviewObject.get("cons");

                        YahooReview yahooReview = new YahooReview(reviewId);

                        yahooReview.setAuthorId(authorId);
                        yahooReview.setAuthorName(authorName);
                        yahooReview.setAuthorLogo(authorLogo);

                        yahooReview.setPublishDate(publishDate);
                        yahooReview.setThumbDown(thumbDown);
                        yahooReview.setThumbUp(thumbUp);
                        yahooReview.setRating(rating);

                        yahooReview.setSummary(summary);
                        yahooReview.setPros(pros);
                        yahooReview.setCons(cons);

                        yahooReviews.add(yahooReview);
                    }
                    profile.setYahooReviews(yahooReviews);
                }

                // screenshots: keep the largest resolution of each screenshot group
                ArrayList<String> screenShots = new ArrayList<String>();
                JSONArray screenShotsArray = (JSONArray) data.get("screenshot");
                if (screenShotsArray != null && screenShotsArray.size() > 0)
                {
                    int width = 0;
                    int height = 0;
                    int size = 0;
                    int maxPosition = 0;
                    int i = 0;
                    int groupnum = 0;
                    int tmpgroupnum = 0;
                    String screenshot;
                    int num_start = 0;
                    int num_end = 0;

                    // Names are expected to look like ".../screenshot1_320x480.png": the text
                    // between the last '_' and the last '.' gives 320x480, and the text after
                    // "screenshot" up to the last '_' gives group 1. With entries (group 1,
                    // 320x480), (group 1, 480x800), (group 2, 320x480), the loop keeps entry 1,
                    // flushes it when group 2 starts, and then the last flush adds entry 2.
                    for (i = 0; i < screenShotsArray.size(); i++)
                    {
                        screenshot = (String) screenShotsArray.get(i);
                        num_end = screenshot.lastIndexOf('.');
                        num_start = screenshot.lastIndexOf('_') + 1;
                        String reso = screenshot.substring(num_start, num_end);
                        num_start = screenshot.lastIndexOf("screenshot") + 10;
                        num_end = screenshot.lastIndexOf('_');
                        try
                        {
                            tmpgroupnum = Integer.parseInt(screenshot.substring(num_start, num_end));
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric group number becomes 0, so such entries group with one
                            // another.
                            tmpgroupnum = 0;
                        }
                        String tokens[] = reso.split("x");
                        // The resolution must be two integers split by 'x', or the whole profile
                        // is discarded.
                        width = Integer.parseInt(tokens[0]);
                        height = Integer.parseInt(tokens[1]);
                        if (i == 0)
                        {
                            groupnum = tmpgroupnum;
                        }

                        // A group ends only when the number changes from the previous entry, so
                        // each group must be contiguous; a group number that appears again later
                        // is emitted again.
                        if (tmpgroupnum == groupnum)
                        {
                            if (size < width * height)
                            {
                                size = width * height;
                                maxPosition = i;
                            }
                        }
                        else
                        {
                            groupnum = tmpgroupnum;
                            screenShots.add((String) screenShotsArray.get(maxPosition));
                            size = width * height;
                            maxPosition = i;
                        }
                    }
                    // Flushes the last group, which the loop never closes itself.
                    screenShots.add((String) screenShotsArray.get(maxPosition));
                    profile.setScreenshots(screenShots);
                }

                // review
                ArrayList<Review> reviews = new ArrayList<Review>();
                JSONArray reviewArray = (JSONArray) data.get("review");
                // The review list is always set on the profile, empty when the array is missing.
                for (int i = 0; reviewArray != null && i < reviewArray.size(); i++)
                {
                    JSONObject reviewObject = (JSONObject) reviewArray.get(i);
                    String source = (String) reviewObject.get("source");
                    String name = (String) reviewObject.get("author");
                    String content = TextUtil.getPureText(((String) reviewObject.get("content")));
                    float rating = Float.parseFloat(((String) reviewObject.get("rating")));
                    // Every review gets an empty icon.
                    String icon = "";

                    reviews.add(new Review(source, icon, name, content, rating));
                }
                profile.setReviews(reviews);

                // variation_app
                ArrayList<Variation> variations = new ArrayList<Variation>();
                JSONArray variationArray = (JSONArray) data.get("variation_app");
                for (int i = 0; variationArray != null && i < variationArray.size(); i++)
                {
                    JSONObject variationObject = (JSONObject) variationArray.get(i);
                    String vgroupId = (String) variationObject.get("group_id");
                    String vappId = (String) variationObject.get("app_id");
                    String vicon = (String) variationObject.get("icon");
                    String vname = TextUtil.getPureText(((String) variationObject.get("name")));
                    String vprice = (String) variationObject.get("price");
                    String vstore = (String) variationObject.get("app_url");
                    String vmanufacture = TextUtil.getPureText(((String) variationObject.get("manufacture")));
                    // Variation rating and rating_count must be numeric strings; one bad entry
                    // discards the profile.
                    float vrating = Float.parseFloat(((String) variationObject.get("rating")));
                    int vratingCount = Integer.parseInt(((String) variationObject.get("rating_count")));

                    Variation variation = new Variation(vappId, vgroupId);
                    variation.setIcon(vicon);
                    variation.setName(vname);
                    variation.setPrice(ApplicationUtil.priceCheck(vprice));
                    variation.setStore(vstore);
                    variation.setManufacture(vmanufacture);
                    variation.setRating(vrating);
                    variation.setRatingCount(vratingCount);

                    variations.add(variation);
                }
                profile.setVariations(variations);

                // related_app
                ArrayList<Relation> relations = new ArrayList<Relation>();
                JSONArray realtionArray = (JSONArray) data.get("related_app");
                for (int i = 0; realtionArray != null && i < realtionArray.size(); i++)
                {
                    JSONObject realtionObject = (JSONObject) realtionArray.get(i);
                    String vgroupId = (String) realtionObject.get("group_id");
                    String vappId = (String) realtionObject.get("app_id");
                    String vicon = (String) realtionObject.get("icon");
                    String vname = TextUtil.getPureText(((String) realtionObject.get("name")));
                    String vprice = (String) realtionObject.get("price");
                    String vstore = (String) realtionObject.get("app_url");
                    // Related apps take the publisher from "provider", while variations take it
                    // from "manufacture".
                    String vmanufacture = TextUtil.getPureText(((String) realtionObject.get("provider")));
                    float vrating = Float.parseFloat(((String) realtionObject.get("rating")));
                    int vratingCount = Integer.parseInt(((String) realtionObject.get("rating_count")));

                    Relation relation = new Relation(vappId, vgroupId);
                    relation.setIcon(vicon);
                    relation.setName(vname);
                    relation.setPrice(ApplicationUtil.priceCheck(vprice));
                    relation.setStore(vstore);
                    relation.setManufacture(vmanufacture);
                    relation.setRating(vrating);
                    relation.setRatingCount(vratingCount);

                    relations.add(relation);
                }
                profile.setRelations(relations);
            }
        }
        catch (Exception e)
        {
            // Tracks the error and returns null, discarding any fields already filled in.
            ApplicationUtil.trackErrorEvent("parse profile failed", e);
            e.printStackTrace();
            profile = null;
        }

        return profile;
    }
}
