/*
 * Keeps a cached location identifier (woeid) in shared preferences, together with the time it was
 * stored. requestWoeId() picks a coarse, low-power enabled provider and clears the stored value
 * once it is more than a week old. It registers a location listener whenever that provider differs
 * from the one last registered, then returns whatever value is currently stored. A location fix
 * that arrives while mLoading is false starts a WoeIdLoader with the fix's latitude and longitude.
 * The loader's callbacks post messages to a Handler, and on success the parsed woeid is written
 * back with the current time, so callers usually get the value found from an earlier fix rather
 * than the current one.
 */
package com.yahoo.mobile.client.android.appspot.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.yahoo.mobile.client.android.appspot.util.ApplicationSettings;

public class LocationWoeIdManager 
{
    /**
     * Always an application context; getInstance replaces it on every later call, so the
     * long-lived singleton never keeps an Activity alive.
     */
    private Context mContext;

    private WoeIdLoader mWoeIdLoader = null;
    /**
     * One process-wide instance created lazily by getInstance; the listener, handler and loading
     * flag live on it across calls.
     */
    private static LocationWoeIdManager mInstance = null;
    /**
     * Created lazily on the first lookup; a no-argument Handler binds to the looper of the thread
     * that creates it, so loader callbacks arriving on other threads are handled there.
     */
    private Handler mHandler = null;
    /**
     * Set true when a lookup starts and set false only when the stored woeid expires; while true,
     * incoming location fixes start no new lookup.
     */
    private boolean mLoading = false;
    private LocationListener mLocationListener = null;
    /**
     * Name of the provider the current listener was registered with; requestWoeId compares it with
     * the best provider and registers again only when they differ.
     */
    private String mLocationProvider = "empty_provider";
    
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms (one week), which still fits in an int, so the int
     * arithmetic does not overflow before it is widened to long.
     */
    private static final long LOCATION_OUT_OF_DATE = 7 * 24 * 60 * 60 * 1000;
    /**
     * 600,000 ms (10 minutes), the minimum time between location updates.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 10 * 60 * 1000;
    /**
     * Minimum movement of 10,000 metres between location updates.
     */
    private static final float LOCATION_UPDATE_MIN_DISTANCE = 10000.0f;
    
    /**
     * Codes are sent as ordinal() and mapped back with values()[msg.what], so the order of these
     * constants is part of the message protocol.
     */
    private enum eMessage {
        MESSAGE_SUCCESS,
        MESSAGE_FAIL,
        MESSAGE_CANCEL,
    };

    /**
     * SHARED_PREFERENCE_WOEID_EMPTY is written instead of null and is turned back into null when
     * read.
     */
    private static final String SHARED_PREFERENCE_WOEID = "location_woeid";
    private static final String SHARED_PREFERENCE_WOEID_EMPTY = "empty";
    private static final String SHARED_PREFERENCE_WOEID_TIME_STAMP = "woeid_time_stamp";

    
    /**
     * The first call builds the instance; later calls only swap in the caller's application
     * context.
     */
    public static LocationWoeIdManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new LocationWoeIdManager(context);
        }
        else
        {
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }
    
    private LocationWoeIdManager(Context context)
    {
        mContext = context.getApplicationContext();
    }
    
    // if no location, null will be returned;
    // if location exist, it will return last woeid loaded and update location for the use of next time;
    public String requestWoeId()
    {
        LocationManager locManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        
        // A null provider means no enabled provider meets the criteria; the recorded provider is
        // reset so that a listener is registered again once one becomes available.
        String provider = getBestProvider(locManager);
        
        if (provider == null)
        {
            Log.d("AppSearch", "Location unavailable");
            mLocationProvider = "empty_provider";
            return null;
        }
        
        String woeid = null;
        
        // woeid out of date, clear the stored one
        if (isLocationOutofDate())
        {
            // Stores the empty marker with timestamp 0, so until a lookup succeeds the value stays
            // out of date and is cleared on every call.
            updateWoeId(null, 0);
            // Clearing the flag lets the next location fix start a fresh lookup.
            mLoading = false;
        }
        
        // Registering only on a provider change means repeated calls keep using the same listener.
        if (!mLocationProvider.equals(provider))
        {
            requestLocation(locManager, provider);
        }
        
        SharedPreferences sp = mContext.getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE);
        woeid = sp.getString(SHARED_PREFERENCE_WOEID, null);
        // A missing key and the stored empty marker both come back to the caller as null.
        if (woeid == null || woeid.equals(SHARED_PREFERENCE_WOEID_EMPTY))
        {
            woeid = null;
        }
        return woeid;
    }
    
    /**
     * Starts an asynchronous lookup for one location; the result reaches handleMessage through
     * mLoaderCallBack.
     */
    private void requestWoeId(Location loc)
    {
        mLoading = true;
        if (mHandler == null)
        {
            mHandler = new Handler() {
                
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    // Only success is acted on; fail and cancel leave the stored value unchanged,
                    // and mLoading stays true.
                    switch(eMessage.values()[msg.what])
                    {
                        case MESSAGE_SUCCESS:
                        {
                            // success
                            String woeid = (String) mWoeIdLoader.getResult();
                            long current = Calendar.getInstance().getTimeInMillis();
                            // A null result (no match or a parse error) keeps the previous woeid
                            // and timestamp.
                            if (woeid != null)
                            {
                                updateWoeId(woeid, current);
                            }
                        }
                        break;
                        
                        
                        default:
                            break;
                    }
                }
            };
        }
        // A new loader is built for each lookup; the handler reads mWoeIdLoader, so it always
        // refers to the most recently started loader.
        mWoeIdLoader = new WoeIdLoader(mContext);
        mWoeIdLoader.setCallback(mLoaderCallBack);
        mWoeIdLoader.setGeoLatLon(loc.getLatitude(),loc.getLongitude());
        mWoeIdLoader.execute();
    }
    
    private void requestLocation(LocationManager locManager, String provider)
    {
        // Unregisters the previous listener first, so at most one listener from this manager is
        // active.
        if (mLocationListener != null)
        {
            locManager.removeUpdates(mLocationListener);
        }
        
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Fixes arriving while a lookup is in progress are ignored.
                if (!mLoading) {
                    requestWoeId(location);
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        break;
                    case LocationProvider.AVAILABLE:
                        break;
                }
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Recorded before registering, so the next requestWoeId call treats this provider as
        // current.
        mLocationProvider = provider;
        locManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
    }
    
    /**
     * Asks for coarse accuracy and low power with enabledOnly set to true, so only enabled
     * providers are considered; returns null when none match.
     */
    private String getBestProvider(LocationManager locManager)
    {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        return locManager.getBestProvider(criteria,
                true);
    }
    
    private boolean isLocationOutofDate()
    {
        long current = Calendar.getInstance().getTimeInMillis();
        SharedPreferences sp = mContext.getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE);
        // The default of 0 makes a first run count as out of date, because the current time minus
        // 0 far exceeds 604,800,000 ms.
        long timeStamp = sp.getLong(SHARED_PREFERENCE_WOEID_TIME_STAMP, 0);
        return (current - timeStamp > LOCATION_OUT_OF_DATE);
    }
    
    /**
     * A null woeid becomes the empty marker; commit() writes the value and the timestamp together,
     * synchronously.
     */
    private void updateWoeId(String woeid, long timeStamp)
    {
        if (woeid == null)
        {
            woeid = SHARED_PREFERENCE_WOEID_EMPTY;
        }
        SharedPreferences.Editor editor = mContext.getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREFERENCE_WOEID, woeid).putLong(SHARED_PREFERENCE_WOEID_TIME_STAMP, timeStamp).commit();
    }
    
    /**
     * These callbacks only post to mHandler, which requestWoeId(Location) creates before any
     * loader is executed.
     */
    private ILoaderCallBack mLoaderCallBack = new ILoaderCallBack() {
        @Override
        public void onSucess()
        {
            mHandler.sendEmptyMessage(eMessage.MESSAGE_SUCCESS.ordinal());
        }
        
        @Override
        public void onCancel()
        {
            mHandler.sendEmptyMessage(eMessage.MESSAGE_CANCEL.ordinal());
        }
        
        @Override
        public void onFail()
        {
            mHandler.sendEmptyMessage(eMessage.MESSAGE_FAIL.ordinal());
        }
    };

    /**
     * Loader whose request URL embeds a latitude and longitude; getResult reads the woeid of the
     * first match from the JSON reply.
     */
    private static class WoeIdLoader extends BaseHttpLoader
    {
        public WoeIdLoader(Context context)
        {
            super(context);
        }
        
        private static final String SERVICE_FORMAT = "http://gws.maps.yahoo.com/FindLocation?appid=YOUR_APP_ID&flags=J&gflags=R&q=%.6f,%.6f";
        
        public void setGeoLatLon(double latitude, double longitude)
        {
            // %.6f fixes six decimals, e.g. latitude 25.033 is formatted as 25.033000.
            String url = String.format(SERVICE_FORMAT, latitude, longitude);
            setUrl(url);
        }
        
        @Override
        public Object getResult()
        {
            // Returns null when there is no response, when ResultSet.Error is non-zero, when Found
            // is zero or less, or when any JSONException occurs; otherwise returns the woeid
            // string of the first entry in Results.
            try
            {
                String ajaxResponse = getResponse();
                if (ajaxResponse == null)
                    return null;
                
                JSONObject obj = new JSONObject(ajaxResponse);
                // getJSONObject and getInt throw JSONException for missing keys, which the catch
                // below turns into null.
                obj = obj.getJSONObject("ResultSet");
        
                int error = obj.getInt("Error");
                int found = obj.getInt("Found");
                if (error != 0 || found <= 0)
                {
                    return null;
                }
                JSONArray results = obj.getJSONArray("Results");
                int size = results.length();
                if (size <= 0 && mLoaderCallBack != null)
                    return null;
        
                obj = (JSONObject) results.get(0);
                String woeid = obj.getString("woeid");
                Log.d("AppSearch", String.format("woeid get: %s", woeid));
                return woeid;
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
