/*
 * Loads the big-icon bytes of every item in each trending category on a background thread. It
 * takes them from the HistoryLoader cache first, downloads on a miss when the network is up, and
 * writes each download back to the cache. For each category it publishes one Progress whose
 * parallel lists (urls, bytes, status, rounded bitmaps) follow item order, and it queues items
 * with null bytes in mFailed. After that first pass it retries the queue, publishing a one-icon
 * Progress per retried icon. The listener hears of the start in onPreExecute, so it must be set
 * before execute to get that call.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.yahoo.mobile.client.android.appspot.loader.HistoryLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * AsyncTask that fills each category's icons from the HistoryLoader cache or the network. It
 * publishes one Progress per category, then keeps retrying failed icons until the bytes of every
 * one have arrived or it is cancelled.
 */
public class TrendingViewUpdateTask extends AsyncTask<TrendingViewUpdateTask.Params, TrendingViewUpdateTask.Progress, Void> {

    /**
     * Per-icon result codes placed in Progress.mStatus: FAIL when no bytes were obtained, SUCCESS
     * when bytes came from the cache or a download.
     */
    public static final int STATUS_FAIL = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_SUCCESS = 2;

    /**
     * Input to execute; doInBackground reads only the first Params passed.
     */
    public static class Params {
        public ArrayList<WheelTrending> mCateList;

        public Params(ArrayList<WheelTrending> cateList) {
            this.mCateList = cateList;
        }
    }

    /**
     * One update for the listener. Entry k of each list describes the same icon. In the first pass
     * the lists cover a whole category in item order; in retries they hold a single icon.
     * mCategoryIndex is the category's position in mCateList.
     */
    public static class Progress {
        public ArrayList<WheelTrending> mCateList;
        public ArrayList<Integer> mStatus;
        public ArrayList<byte[]> mImageDatas;
        public ArrayList<String> mUrls;
        public ArrayList<Bitmap> mBimaps;
        public int mCategoryIndex;
    }

    /**
     * Queue entry for an icon whose bytes were not obtained; the retry pass uses mCategoryIndex to
     * route its one-icon Progress back to the right category.
     */
    private static class FailedIcon {
        public int mCategoryIndex;
        public String mUrl;
    }

    /**
     * Size argument passed to ImageUtil.getFitHeightBitmap for each decoded icon.
     */
    private static final int TRENDING_IMAGE_SIZE = 100;

    private Context mContext;

    private HistoryLoader mHistoryLoader;
    private ArrayList<FailedIcon> mFailed;
    private ITrendingViewUpdateTaskListener mTrendingViewUpdateTaskListener;

    public TrendingViewUpdateTask(Context context) {
        // Only the application context is kept, because the task can keep running until cancelled
        // while it waits for network.
        mContext = context.getApplicationContext();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mTrendingViewUpdateTaskListener != null) {
            mTrendingViewUpdateTaskListener.onTrendingViewUpdateTaskFinish(this);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Fetched on the UI thread before doInBackground starts, then used by both the first pass
        // and the retries.
        mHistoryLoader = LoaderFactory.loaderFactory().historyLoader();
        if (mTrendingViewUpdateTaskListener != null) {
            mTrendingViewUpdateTaskListener.onTrendingViewUpdateTaskStart(this);
        }
    }

    @Override
    protected void onProgressUpdate(Progress... params) {
        super.onProgressUpdate(params);
        if (mTrendingViewUpdateTaskListener != null) {
            // Only the first Progress is forwarded; every publishProgress call in this class
            // passes exactly one.
            Progress p = params[0];
            mTrendingViewUpdateTaskListener.onTrendingViewUpdateTaskProgress(this,
                    p.mCategoryIndex, p.mUrls, p.mImageDatas, p.mBimaps, p.mStatus);
           
        }
    }

    /**
     * True when an active network is connected or connecting; false when the connectivity service
     * or the active network info is null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = false;
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                isNetworkAvailable = info.isConnectedOrConnecting();
            }
        }
        return isNetworkAvailable;
    }

    public interface ITrendingViewUpdateTaskListener {

        void onTrendingViewUpdateTaskStart(TrendingViewUpdateTask task);

        void onTrendingViewUpdateTaskProgress(TrendingViewUpdateTask task, int cateIndex,
                ArrayList<String> url, ArrayList<byte[]> data, ArrayList<Bitmap> bitmaps,
                ArrayList<Integer> status);

        void onTrendingViewUpdateTaskFinish(TrendingViewUpdateTask task);
    }

    public void setTrendingViewUpdateTaskListener(ITrendingViewUpdateTaskListener listener) {
        mTrendingViewUpdateTaskListener = listener;
    }

    @Override
    protected Void doInBackground(Params... params) {
        // Only params[0] is used, and its mCateList must not be null.
        Params p = params[0];
        // Rebuilt on every run and touched only from this background thread.
        mFailed = new ArrayList<FailedIcon>();
        ArrayList<WheelTrending> cateList = p.mCateList;
        int wheelSize = cateList.size();
        for (int i = 0; i < wheelSize; i++) {
            WheelTrending tTrending = cateList.get(i);
            ArrayList<WheelTrendingItem> tItems = tTrending.getItems();
            int size = tItems.size();

            ArrayList<Integer> tStatus = new ArrayList<Integer>(size);
            ArrayList<byte[]> tImageDatas = new ArrayList<byte[]>(size);
            ArrayList<String> tUrls = new ArrayList<String>(size);
            ArrayList<Bitmap> tBimaps = new ArrayList<Bitmap>(size);
            
            for (int j = 0; j < size; j++) {
                WheelTrendingItem item = tItems.get(j);
                String url = item.getBigIcon();
                tUrls.add(url);
                // Cache first; a miss leads to a download only while the network is up, and only
                // successful downloads are written back to the cache.
                byte[] data = mHistoryLoader.getWheelTrendingImageData(url);
                if (data == null) {
                    if (isNetworkAvailable()) {
                        data = downloadImage(url);
                    }
                    if (data != null) {
                        mHistoryLoader.addWheelTrendingImageData(url, data);
                    }
                }
                // Null bytes are still added so that every list stays aligned with the item index.
                tImageDatas.add(data);


                // A failed icon is reported now as FAIL and queued with its category index for the
                // retry pass below.
                if (data == null) {
                    tStatus.add(STATUS_FAIL);
                    FailedIcon fi = new FailedIcon();
                    fi.mCategoryIndex = i;
                    fi.mUrl = url;
                    mFailed.add(fi);
                } else {
                    tStatus.add(STATUS_SUCCESS);
                }

                if (data == null) {
                    tBimaps.add(null);
                } else {
                    // Bytes that do not decode still count as SUCCESS but give a null bitmap; the
                    // status reflects the bytes, not the decode.
                    Bitmap btemp = ImageUtil.getFitHeightBitmap(data, TRENDING_IMAGE_SIZE);
                    if (btemp == null) {
                        tBimaps.add(null);
                    } else {
                        tBimaps.add(ImageUtil.getRoundedCornerBitmap(btemp));
                    }
                }               
            }        
            // One Progress per category, published after all its items, so the listener receives
            // categories in list order.
            Progress progress = new Progress();
            progress.mCateList = cateList;
            progress.mCategoryIndex = i;
            progress.mImageDatas = tImageDatas;
            progress.mStatus = tStatus;
            progress.mUrls = tUrls;
            progress.mBimaps = tBimaps;           
            publishProgress(progress);
        }
        
        // keep retrying the failed icons, waiting while there is no network, until cancelled
        while (mFailed.size() > 0 && !isCancelled()) {
            // onPostExecute runs only after the bytes of every failed icon have arrived; while
            // there is no network this polls every 2 s.
            boolean networkAvailable = isNetworkAvailable();
            while (!networkAvailable && !isCancelled()) {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                networkAvailable = isNetworkAvailable();
            }

            // Runs full retry passes until the queue empties; each pass rechecks the network
            // before every icon.
            while (mFailed.size() > 0 && !isCancelled()) {
                processFailedItems(cateList);
            }
        }

        return null;
    }

    /**
     * Returns the whole response body as bytes. It returns null on any exception, such as a
     * malformed URL, a timeout, or content that is not an InputStream.
     */
    private byte[] downloadImage(String url) {
        byte[] data = null;
        try {
            InputStream stream = null;
            URL myFileUrl = new URL(url);
            URLConnection conn = myFileUrl.openConnection();
            // 60 000 ms, used for both the connect and the read timeout.
            int timeout = 60 * 1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            stream = (InputStream) conn.getContent();
            data = ApplicationUtil.getBytesFromInputStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * One pass over the queue. For each icon, when the network is up it downloads once, caches any
     * bytes and publishes a one-icon Progress with FAIL or SUCCESS. When the network is down the
     * icon is skipped for this pass. The pass pauses 200 ms after every icon, online or not.
     */
    private void processFailedItems(ArrayList<WheelTrending> cateList) {
        for (int i = 0; i < mFailed.size(); i++) {
            FailedIcon fi = mFailed.get(i);
            String url = fi.mUrl;
            boolean networkAvailable = isNetworkAvailable();
            if (networkAvailable) {
                byte[] data = downloadImage(url);
                if (data != null) {
                    mHistoryLoader.addWheelTrendingImageData(url, data);
                }

                Progress progress = new Progress();
                progress.mCateList = cateList;
                progress.mCategoryIndex = fi.mCategoryIndex;
                progress.mImageDatas = new ArrayList<byte[]>(1);
                progress.mImageDatas.add(data);
                progress.mStatus = new ArrayList<Integer>(1);
                progress.mStatus.add(data == null ? STATUS_FAIL : STATUS_SUCCESS);
                progress.mUrls = new ArrayList<String>(1);
                progress.mUrls.add(url);           
                progress.mBimaps = new ArrayList<Bitmap>(1);
                Bitmap btemp = ImageUtil.getFitHeightBitmap(data, TRENDING_IMAGE_SIZE);
                Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(btemp);      
                progress.mBimaps.add(bitmap);
                if (btemp != null) {
                    btemp.recycle();
                }
                
                if (data != null) {
                    // An icon is dropped once its bytes arrived, decoded or not: the same bytes
                    // would not decode on a later pass. The i-- keeps the loop on the entry that
                    // shifted into slot i.
                    mFailed.remove(i--);
                }
                
                publishProgress(progress);
            }

            try {
                // The pause also paces passes while the network is down, when no icon does any
                // work.
                Thread.sleep(200);
            } catch (Exception e) {
                // cancel(true) interrupts the sleep; the pass ends and the loops see the cancel
                return;
            }
        }
    }

}
