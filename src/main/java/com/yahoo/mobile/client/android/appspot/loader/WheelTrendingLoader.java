/*
 * Posts the device's woeid, its installed-app list and the platform name to the trending endpoint
 * on a worker thread, then turns the JSON reply into categories of trending apps. execute() stops
 * when startExecuting() returns false, reports failure at once when there is no network, and
 * otherwise notifies the base callback when the post finishes. setCallback wraps the caller's
 * callback: on success it parses the response, stores it as history through HistoryLoader, clears
 * old images and downloads icons before it calls endExecuting and forwards to the caller. The icon
 * downloads run synchronously inside that success callback, on whichever thread delivers it.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;
import android.util.Log;

import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class WheelTrendingLoader extends BaseHttpLoader
{
    /**
     * Result codes of loadWheelTrendingImage; they are only logged.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_MALFORMED_URL = 1;
    public static final int ERROR_IO = 2;
    public static final int ERROR_BITMAP_EMPTY = 3;
    public static final int ERROR_NETWORK = 4;
    /**
     * POST parameters; the same map is reused across executes, so a woeid stored by an earlier run
     * stays in it when requestWoeId later returns null.
     */
    private HashMap<String, String> postKv = new HashMap<String, String>();
    private HistoryLoader mHistoryLoader = LoaderFactory.loaderFactory().historyLoader();
    private ILoaderCallBack mWheelTrendingCallback;
    
    private static final String TRENDING_LOADER_POST_KEY_WOEID = "loc";
    private static final String TRENDING_LOADER_POST_KEY_REJECTEDAPPS = "rejected";
    private static final String TRENDING_LOADER_POST_KEY_INSTALLDAPPS = "installed";
    private static final String TRENDING_LOADER_POST_KEY_PLATFORM = "pf";
    private static final String TRENDING_REQUEST_FORMAT = "%s?prop=trendMob";
    /*  3 days => 3 * 24 * 60 * 60 * 1000L  */
    private static final long TRENDING_IMAGE_CLEAR_OUT_OF_DATE = 259200000L;
    /**
     * At most this many installed app names are sent in one request.
     */
    private static final int TRENDING_LOADER_INSTALLED_APP_MAX = 2000;

    /**
     * When there was no earlier history, only the icons of this many leading categories are
     * fetched.
     */
    public static final int PRE_LOAD_CATEGORY_MAX = 3;
    
    public WheelTrendingLoader(Context context)
    {
        super(context);
        setUrl(String.format(TRENDING_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
    }

    public HashMap<String, String> getPostKv()
    {
        return postKv;
    }

    public void setPostKv(HashMap<String, String> postKv)
    {
        this.postKv = postKv;
    }

    /**
     * The caller's callback is kept separately; the base loader receives a wrapper that does the
     * post-processing first and then forwards the event.
     */
    @Override
    public void setCallback(ILoaderCallBack callback)
    {
        mWheelTrendingCallback = callback;
        super.setCallback(new ILoaderCallBack () {
            @Override
            public void onSucess()
            {
                ArrayList<WheelTrending> trendings = getTrendingsFromAjaxResponse(getResponse());
            
                // Read before setWheelTrendingHistory overwrites the history: if history already
                // existed, every category's icons are loaded, otherwise only the first
                // PRE_LOAD_CATEGORY_MAX categories.
                boolean hasHistory = mHistoryLoader.hasWheelTrendingHistory();
                
                // 3 days out of date, load image again;
                mHistoryLoader.clearWheelTrendingImage(TRENDING_IMAGE_CLEAR_OUT_OF_DATE);
                
                mHistoryLoader.setWheelTrendingHistory(trendings);
                loadWheelTrendingImages(trendings, hasHistory);
                
                // In all three paths endExecuting runs before the caller's callback is notified.
                endExecuting();
                
                mWheelTrendingCallback.onSucess();
            }
            
            @Override
            public void onCancel()
            {
                endExecuting();
                mWheelTrendingCallback.onCancel();
            }
            
            @Override
            public void onFail()
            {
                endExecuting();
                mWheelTrendingCallback.onFail();
            }
        });
    }

    /**
     * A null list (a failed parse) loads nothing; each image error is logged and the loop goes on
     * with the next item.
     */
    private void loadWheelTrendingImages(ArrayList<WheelTrending> trendings, boolean loadAll)
    {
        int errCode;
        if (trendings == null)
        {
            return;
        }
        if (loadAll == true)
        {
            for (int i = 0; i < trendings.size(); i++)
            {
                WheelTrending trending = trendings.get(i);
                
                ArrayList<WheelTrendingItem> items = trending.getItems();
                for (int j = 0; j < items.size(); j++)
                {
                    WheelTrendingItem item = items.get(j);
                    errCode = loadWheelTrendingImage(item.getBigIcon());
                    if (errCode != ERROR_NONE)
                    {
                        Log.d("AppSearch", String.format("Error: Image %s, %d", item.getBigIcon(), errCode));
                    }
                }
            }
        }
        else
        {
            String url;
            if (trendings.size() <= 0)
            {
                return;
            }
            // Bounded by both limits, e.g. 5 categories load indices 0 to 2, while 2 categories
            // load indices 0 and 1.
            for (int i = 0; (i < PRE_LOAD_CATEGORY_MAX) && (i < trendings.size()); i++)
            {
                WheelTrending trending = trendings.get(i);
                
                ArrayList<WheelTrendingItem> items = trending.getItems();
                for (int j = 0; j < items.size(); j++)
                {
                    WheelTrendingItem item = items.get(j);
                    url = item.getBigIcon();
                    errCode = loadWheelTrendingImage(url);
                    if (errCode != ERROR_NONE)
                    {
                        Log.d("AppSearch", String.format("Error: Image %s, %d", url, errCode));
                    }
                }
            }
        }
    }
    
    /**
     * Returns ERROR_NONE at once for images already cached. Otherwise it downloads with 60-second
     * connect and read timeouts and stores the bytes; ERROR_NETWORK, ERROR_MALFORMED_URL, ERROR_IO
     * or ERROR_BITMAP_EMPTY tells which step stopped it.
     */
    private int loadWheelTrendingImage(String url)
    {
        int errCode = ERROR_NONE;
        InputStream inputStream = null;
        if (mHistoryLoader.imageExist(url, HistoryLoader.IMAGE_TYPE_TRENDING) == false)
        {
            if (isNetworkAvailable() == false)
            {
                errCode = ERROR_NETWORK;
            }
            else
            {
                try
                {
                    URL myURL = new URL(url);
                    URLConnection conn = myURL.openConnection();
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    inputStream = conn.getInputStream();
                }
                catch (MalformedURLException e1)
                {
                    e1.printStackTrace();
                    errCode = ERROR_MALFORMED_URL;
                }
                catch (IOException e2)
                {
                    e2.printStackTrace();
                    errCode = ERROR_IO;
                }
                
                if (inputStream != null)
                {
                    byte[] bytes = ApplicationUtil.getBytesFromInputStream(inputStream);
                    if (bytes != null)
                    {
                        mHistoryLoader.addWheelTrendingImageData(url, bytes);
                    }
                    else
                    {
                        errCode = ERROR_BITMAP_EMPTY;
                    }
                }
                else if (errCode == ERROR_NONE)
                {
                    errCode = ERROR_IO;
                }
            }
        }
        return errCode;
    }

    /**
     * Each category keeps only the text after its last '-', e.g. "games-puzzle" becomes "puzzle".
     * Items with a blank big_icon are skipped, a missing or "null" ranking becomes 0, and
     * categories left with no items are dropped. Any exception returns null after reporting the
     * error event.
     */
    public ArrayList<WheelTrending> getTrendingsFromAjaxResponse(String ajaxResponse)
    {
        JSONObject obj = null;
        ArrayList<WheelTrending> trendings = new ArrayList<WheelTrending>();
        
        try
        {
            // On a parse error obj stays null, and the obj.get call below then throws inside the
            // outer try, so malformed JSON also ends in a null result.
            obj = (JSONObject) JSONValue.parseWithException(ajaxResponse);
        } catch (ParseException e1)
        {
            e1.printStackTrace();
        }
        
        try
        {
            JSONObject meta = (JSONObject) obj.get("meta");
            JSONArray data = (JSONArray) obj.get("data");
            for (int i = 0; i < data.size(); i++)
            {
                obj = (JSONObject) data.get(i);
    
                String category = (String) obj.get("category");
                int categoryIndex = category.lastIndexOf('-');
                if (categoryIndex != -1)
                {
                    int startIndex = categoryIndex + 1;
                    category = category.substring(startIndex, category.length());
                }
                
                JSONArray appArray = (JSONArray) obj.get("application");
                ArrayList<WheelTrendingItem> items = new ArrayList<WheelTrendingItem>();
                for (int j = 0; j < appArray.size(); j++)
                {
                    obj = (JSONObject) appArray.get(j);
                    String appId = (String) obj.get("app_id");
                    String groupId = (String) obj.get("group_id");
                    String title = (String) obj.get("name");
                    title = TextUtil.getPureText(title);
                    String bigIcon = (String) obj.get("big_icon"); 
                    if (bigIcon.trim().length() < 1)
                    {
                         continue;
                    }
                    String price = (String) obj.get("price");
                    String ranking = (String) obj.get("ranking");
                    if (ranking == null || ranking.equals("null"))
                    {
                        ranking = "0";
                    }

                    WheelTrendingItem item = new WheelTrendingItem();
                    item.setAppId(appId);
                    item.setGroupId(groupId);
                    item.setTitle(title);
                    // The big icon URL also serves as the small icon.
                    item.setSmallIcon(bigIcon);
                    item.setBigIcon(bigIcon);
                    item.setRanking(Float.parseFloat(ranking));
                    item.setPrice(ApplicationUtil.priceCheck(price));
                    items.add(item);
                }
                
                if (items.size() > 0)
                {
                    WheelTrending trending = new WheelTrending();
                    trending.setCategory(category);
                    trending.setItems(items);
                    trendings.add(trending);
                }
            }
        }
        catch (Exception ex)
        {
            ApplicationUtil.trackErrorEvent("parse trending failed", ex);
            ex.printStackTrace();
            Log.d("AppSearch", "Error: parse trending failed");
            return null;
        }
        
        return trendings;
    }
    
    @Override
    public Object getResult()
    {
        return getTrendingsFromAjaxResponse(getResponse());
    }
    
    @Override
    public void execute()
    {
        if (startExecuting() == false)
        {
            return;
        }

        if (isNetworkAvailable() == false)
        {
            if (mLoaderCallBack != null)
            {
                mLoaderCallBack.onFail();
            }
            return;
        }
        
        // May be the woeid found from an earlier location fix; null leaves the map's loc entry
        // unchanged.
        String woeid = LocationWoeIdManager.getInstance(mContext).requestWoeId();
        if (woeid != null)
        {
            Log.d("AppSearch", String.format("loc=%s", woeid));
            postKv.put(TRENDING_LOADER_POST_KEY_WOEID, woeid);
        }
            
        // get installed applications names
        ArrayList<String> installedApps = ApplicationUtil.getInstalledApps(mContext);
        String apps = "";
        // Uses min(size, 2000): 2,500 apps send the first 2,000, and apps a, b and c send "a,b,c".
        int installedAppSize = TRENDING_LOADER_INSTALLED_APP_MAX;
        if (installedApps.size() <= TRENDING_LOADER_INSTALLED_APP_MAX)
        {
            installedAppSize = installedApps.size();
        }
        
        for (int i = 0; i < installedAppSize; i++)
        {
            if (i > 0)
            {
                apps = apps.concat(",");
            }
            apps = apps.concat(installedApps.get(i));
        }
        
        Log.d("AppSearch", String.format("installed=%s", apps));
        postKv.put(TRENDING_LOADER_POST_KEY_INSTALLDAPPS, apps);
        
        postKv.put(TRENDING_LOADER_POST_KEY_PLATFORM, "android");
        mHttpGetThread = new Thread()
        {
            public void run()
            {
                boolean ret = false;
                try
                {
                    // Any exception during the post leaves ret false, so it is reported as onFail.
                    ret = executeHttpPost(getUrl(), postKv);
                } catch (Exception e)
                {
                   e.printStackTrace();
                }
                // If a later execute has replaced mHttpGetThread, this older thread reports
                // nothing.
                if (mHttpGetThread != this)
                {
                    return;
                }
                if (ret == true)
                {
                    if (mLoaderCallBack != null)
                    {
                        mLoaderCallBack.onSucess();
                    }
                }
                else
                {
                    if (mLoaderCallBack != null)
                    {
                        mLoaderCallBack.onFail();
                    }
                }
            }
        };
        mHttpGetThread.start();
    }
}
