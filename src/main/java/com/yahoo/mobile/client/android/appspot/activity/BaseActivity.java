/*
 * Base activity that sends the user back to the splash activity once the stored trending history
 * is a day old or older. onCreate turns this check off when the running activity is the splash
 * activity itself. On each focus gain, any pending relaunch message is dropped and, if the history
 * has expired, a new one is posted; the handler then starts the splash activity.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.yahoo.mobile.client.android.appspot.loader.HistoryLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;

public class BaseActivity extends Activity {
    /**
     * One day in seconds: 60 * 60 * 24 = 86400.
     */
    public static final int TRENDING_HISTORY_DURATION_OUTDATED = 60 * 60 * 24;
    public static final int TRENDING_HISTORY_DURATION_EXTENDED = 60 * 60 * 23;
    private boolean mTrendingExpirationCheckEnabled;
    private Handler mWheelTrendingCheckHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent i = new Intent(BaseActivity.this.getApplicationContext(),
                    SplashActivity.class);

            BaseActivity.this.startActivity(i);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Compares full class names, so a subclass that is the splash activity skips the check and
        // never starts itself again.
        String activityClassName = getComponentName().getClassName();
        String splashActivityClassName = SplashActivity.class.getName();
        if (activityClassName.equals(splashActivityClassName)) {
            mTrendingExpirationCheckEnabled = false;
        } else {
            mTrendingExpirationCheckEnabled = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Start the splash activity again when the trending data has expired.
        if (hasFocus && mTrendingExpirationCheckEnabled) {
            // Clearing earlier messages first keeps quick focus changes from queuing more than one
            // relaunch.
            mWheelTrendingCheckHandler.removeMessages(0);
            if (isTrendingExpired()) {
                // The handler ignores the message's what value and content, so any message it
                // receives launches the splash activity.
                mWheelTrendingCheckHandler.sendEmptyMessageDelayed(0, 10);
            }
        }
    }

    public boolean isTrendingExpired() {
        long durationInSecond;
        HistoryLoader historyLoader = LoaderFactory.loaderFactory()
                .historyLoader();
        durationInSecond = historyLoader.getWheelTrendingHistoryDurationInSecond();
        // Expired when the age reaches 86400 or more: 86400 seconds counts as expired, 86399 does
        // not.
        return durationInSecond >= TRENDING_HISTORY_DURATION_OUTDATED;
    }
}
