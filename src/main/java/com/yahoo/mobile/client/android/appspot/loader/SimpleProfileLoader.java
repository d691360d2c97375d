/*
 * Loads a short profile for one app. The app-id and group-id setters each rebuild the request URL,
 * and getResult parses the JSON reply into a Profile. Set both ids before executing, because each
 * setter formats the URL with whatever the other field holds at that moment.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;

import com.yahoo.mobile.client.android.appspot.model.Profile;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SimpleProfileLoader extends BaseHttpLoader
{
    private String mAppId;
    private String mGroupId;
    
    private static final String PROFILE_REQUEST_FORMAT = "%s?prop=profile&id=%s&gid=%s&pmode=mshort&pagenum=10&cnt=10&pf=android";
    public SimpleProfileLoader(Context context)
    {
        super(context);
    }
    
    public String getAppId()
    {
        return mAppId;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
        // Until setGroupId runs, String.format writes a null group id as the text "null".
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
    
    @Override
    public Object getResult()
    {
        return getprofileFromResponse(getResponse());
    }
    
    /**
     * Builds a Profile only when meta.model equals "mshort"; any other model yields null. A bad
     * icon URL is logged and leaves the icon unset, and ranking must be a numeric string for
     * parseInt.
     */
    private Profile getprofileFromResponse(String ajaxResponse)
    {
        Profile profile = null;
        JSONObject obj = (JSONObject) JSONValue.parse(ajaxResponse);
        JSONObject meta = (JSONObject)obj.get("meta");
        String model = (String) meta.get("model");
        JSONObject data = (JSONObject)obj.get("data");
        if (model.equals("mshort") == true)
        {
            profile = new Profile((String)data.get("app_id"), (String)data.get("group_id"));
            try
            {
                profile.setIcon(new URL((String)data.get("big_icon")));
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            profile.setTitle((String)data.get("group_name"));
            profile.setRanking(Integer.parseInt((String)data.get("ranking")));
        }
        
        return profile;
    }
}
