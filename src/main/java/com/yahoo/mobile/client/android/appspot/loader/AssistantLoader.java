/*
 * Builds a suggestion-service URL from a search query and, once the inherited HTTP request has
 * stored a response, turns that JSON into a list of suggestion objects. setQuery must run before
 * execute so the base class has a URL to fetch; getResult then parses whatever getResponse()
 * holds. Each result key is a semicolon-separated record whose type field picks the object built,
 * and title entries are moved ahead of query and category entries.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;
import android.text.Html;

import com.yahoo.mobile.client.android.appspot.model.AppAssistant;
import com.yahoo.mobile.client.android.appspot.model.Assistant;
import com.yahoo.mobile.client.android.appspot.model.CategoryAssistant;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class AssistantLoader extends BaseHttpLoader
{
    /**
     * The single %s receives the URL-encoded query; every other parameter is fixed.
     */
    private static final String ASSISTANT_REQUEST_FORMAT = "http://suggest.example/gossip-us-ss/?pubid=8605&nlimit=2&output=json&command=%s";
    private String mQuery;

    public AssistantLoader(Context context)
    {
        super(context);
    }

    public void setQuery(String query)
    {
        mQuery = query;
        // The encoding uses the platform default charset, so for example "maps app" is sent as
        // "maps+app".
        setUrl(String.format(ASSISTANT_REQUEST_FORMAT, URLEncoder.encode(mQuery)));
    }

    public String getQuery()
    {
        return mQuery;
    }
    
    @Override
    public Object getResult()
    {
        // Parses again on every call, so each call builds a new list from the most recently stored
        // response.
        return getAssistantListFromResponse(getResponse());
    }
    
    /**
     * parse response json format data to assistant list
     * 
     * @param ajaxResponse
     *            response data from the suggestion service
     * @return app assistants first, then the other assistants; null if parsing fails
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Assistant> getAssistantListFromResponse(String ajaxResponse)
    {
        ArrayList<Assistant> assistantList = null;
        JSONObject jObject = null;
        try
        {
            // A ParseException returns null at once; only that exception is caught here.
            jObject = (JSONObject) JSONValue.parseWithException(ajaxResponse);
        }
        catch (ParseException pe)
        {
            return assistantList;
        }
        try
        {
            assistantList = new ArrayList<Assistant>();
            ArrayList<Assistant> assistantAppList = new ArrayList<Assistant>();

            // A missing "gossip" object or "results" array raises an exception that the handler
            // below turns into a null result, not an empty list.
            JSONObject gossipobject = (JSONObject) jObject.get("gossip");
            JSONArray itemArray = (JSONArray) gossipobject.get("results");
            for (int i = 0; i < itemArray.size(); i++)
            {
                JSONObject keyAndCount = (JSONObject) itemArray.get(i);
                String key = (String) keyAndCount.get("key");
                // HTML entities are decoded before the split, so escaped characters in the text
                // are restored first.
                key = Html.fromHtml(key).toString();
                // key layout: text;count;type;groupId;appId;icon[;parent category]
                String[] dividedKey = key.split(";");
                // Keys with fewer than six fields are skipped. For example
                // "maps;120;query;g1;a1;i.png" has six fields: query type, count 120, category "".
                if (dividedKey.length >= 6)
                {
                    String searchKey = dividedKey[0];
                    // A non-numeric count throws, and the handler below then discards the whole
                    // list, not just this entry.
                    int count = Integer.valueOf(dividedKey[1]);
                    String type = dividedKey[2];
                    String groupId = dividedKey[3];
                    String appId = dividedKey[4];
                    // The sixth field is a path joined to a fixed icon host.
                    String iconUrl = String.format("http://appsearch.zenfs.com/%s", dividedKey[5]);
                    String category = "";
                    if (dividedKey.length >= 7)
                    {
                        category = dividedKey[6];
                    }
                    // Entries whose type is not query, title or category are dropped.
                    if (type.equals("query"))
                    {
                       Assistant assistant = new Assistant(searchKey, Assistant.TYPE_QUERY);
                       assistant.setCount(count);
                       assistantList.add(assistant);
                    }
                    else if (type.equals("title"))
                    {
                        AppAssistant assistant =  new AppAssistant(searchKey, appId, groupId);
                        assistant.setIcon(iconUrl);
                        assistant.setCount(count);
                        assistantAppList.add(assistant);
                    }
                    else if (type.equals("category"))
                    {
                        CategoryAssistant assistant = new CategoryAssistant(searchKey, category);                        
                        assistant.setCount(count);                        
                        assistantList.add(assistant);
                    }
                }
            }
            // Inserting the app list at index 0 keeps app entries in response order ahead of the
            // rest; results [query A, title B, category C, title D] become [B, D, A, C].
            assistantList.addAll(0, assistantAppList);
        }
        catch (Exception e)
        {
            // Entries already collected are thrown away, and the caller receives null.
            ApplicationUtil.trackErrorEvent("parse assistant failed",e);
            e.printStackTrace();
            assistantList = null;
        }

        return assistantList;
    }
}
