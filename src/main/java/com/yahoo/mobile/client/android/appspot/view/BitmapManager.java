/*
 * Loads and decodes bitmaps off the main thread and keeps them in a static URL-keyed cache of soft
 * references. A single-image request takes two stages: addLoadTask fetches bytes from the history
 * loader, and each result is passed to addDecodeTask, which scales the image to an expected height
 * and rounds its corners. Each stage keeps a per-URL list of waiting listeners, so only the first
 * request for a URL starts a task and later ones join the list until that task finishes. Listeners
 * are held weakly, and collected ones are skipped.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.yahoo.mobile.client.android.appspot.loader.HistoryLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BitmapManager {
    /**
     * Pending byte loads per URL; an entry exists only while its LoadDBTask is outstanding.
     */
    private static HashMap<String, ArrayList<TaskParam>> mLoadDbMap = new HashMap<String, ArrayList<TaskParam>>();

    /**
     * Pending decodes per URL, kept the same way as the load map.
     */
    private static HashMap<String, ArrayList<TaskParam>> mDecodeMap = new HashMap<String, ArrayList<TaskParam>>();

    /**
     * Soft references let the system reclaim bitmaps under memory pressure; cleared entries are
     * pruned only when a lookup meets them.
     */
    private static HashMap<String, SoftReference<Bitmap>> mBitmapsCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Returns null both when the URL was never cached and when its bitmap was reclaimed; the
     * latter also removes the stale entry.
     */
    public static Bitmap getBitmap(String url) {

        SoftReference<Bitmap> ref = mBitmapsCache.get(url);
        if (ref == null) {
            return null;
        }
        Bitmap bm = ref.get();

        if (bm == null) {
            mBitmapsCache.remove(url);
        }

        return bm;
    }

    public static void addBitmap(String url, Bitmap bm) {
        mBitmapsCache.put(url, new SoftReference<Bitmap>(bm));
    }

    /**
     * When a load for this URL is pending the listener is only queued; otherwise this first param
     * starts the task, so its expected height is the one used for every listener of this URL.
     */
    public static void addLoadTask(String url, BitmapListener listener, int expectHeight) {
        if (mLoadDbMap.containsKey(url)) {
            ArrayList<TaskParam> list = mLoadDbMap.get(url);

            TaskParam param = new TaskParam();
            param.mBitmap = null;
            param.mExpectHeight = expectHeight;
            param.mUrl = url;
            param.mRef = new WeakReference<BitmapListener>(listener);
            param.data = null;

            list.add(param);
            mLoadDbMap.put(url, list);
        } else {
            ArrayList<TaskParam> list = new ArrayList<TaskParam>();

            TaskParam param = new TaskParam();
            param.mBitmap = null;
            param.mExpectHeight = expectHeight;
            param.mUrl = url;
            param.mRef = new WeakReference<BitmapListener>(listener);
            param.data = null;

            list.add(param);
            mLoadDbMap.put(url, list);

            new LoadDBTask(param).execute(url);
        }
    }

    /**
     * Same queueing as addLoadTask; for later callers the bytes and height are stored but the
     * running task decodes only the first caller's data at the first caller's height.
     */
    public static void addDecodeTask(String url, byte[] data, BitmapListener listener, int expectHeight) {
        if (mDecodeMap.containsKey(url)) {
            ArrayList<TaskParam> list = mDecodeMap.get(url);

            TaskParam param = new TaskParam();
            param.mBitmap = null;
            param.mExpectHeight = expectHeight;
            param.mUrl = url;
            param.mRef = new WeakReference<BitmapListener>(listener);
            param.data = data;

            list.add(param);
            mDecodeMap.put(url, list);
        } else {
            ArrayList<TaskParam> list = new ArrayList<TaskParam>();

            TaskParam param = new TaskParam();
            param.mBitmap = null;
            param.mExpectHeight = expectHeight;
            param.mUrl = url;
            param.mRef = new WeakReference<BitmapListener>(listener);
            param.data = data;

            list.add(param);
            mDecodeMap.put(url, list);

            new DecodeTask(param).execute(data);
        }
    }

    private static class LoadDBTask extends AsyncTask<String, Void, byte[]> {

        TaskParam mParam;

        public LoadDBTask(TaskParam param) {
            mParam = param;
        }

        @Override
        protected void onPostExecute(byte[] data) {

            // Runs on the main thread; with no bytes the queue is dropped and no listener is
            // called back.
            ArrayList<TaskParam> list = mLoadDbMap.get(mParam.mUrl);
            if (list == null || data == null) {
                mLoadDbMap.remove(mParam.mUrl);
                return;
            }

            int size = list.size();
            BitmapListener listener;
            // The first call finds no decode entry and starts a DecodeTask; e.g. with three live
            // listeners the other two join its list, so the bytes are decoded once.
            for (int i = 0; i < size; i++) {
                listener = list.get(i).mRef.get();
                if (listener != null) {
                    addDecodeTask(mParam.mUrl, data, listener, mParam.mExpectHeight);
                }
            }

            // Removing the entry lets a later request for this URL start a fresh load.
            mLoadDbMap.remove(mParam.mUrl);
        }

        @Override
        protected byte[] doInBackground(String... url) {

            HistoryLoader loader = LoaderFactory.loaderFactory().historyLoader();
            return loader.getWheelTrendingImageData(url[0]);
        }

    }

    private static class DecodeTask extends AsyncTask<byte[], Void, Bitmap> {

        TaskParam mParam;

        public DecodeTask(TaskParam param) {
            mParam = param;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {

            ArrayList<TaskParam> list = mDecodeMap.get(mParam.mUrl);
            // A null bitmap clears the queue with no callback, so listeners hear nothing about a
            // failed decode.
            if (list == null || bm == null) {
                mDecodeMap.remove(mParam.mUrl);
                return;
            }

            int size = list.size();
            BitmapListener listener;
            for (int i = 0; i < size; i++) {
                listener = list.get(i).mRef.get();
                if (listener != null) {
                    listener.onBitmapPrepared(mParam.mUrl, bm);
                }
            }
            mDecodeMap.remove(mParam.mUrl);
            // Cached after the callbacks, so a later getBitmap for this URL returns this bitmap
            // while it is still reachable.
            mBitmapsCache.put(mParam.mUrl, new SoftReference<Bitmap>(bm));
        }

        @Override
        protected Bitmap doInBackground(byte[]... dataArray) {
            byte[] data = dataArray[0];
            if (data == null) {
                return null;
            }

            Bitmap bm, tmp;
            bm = ImageUtil.getFitHeightBitmap(data, mParam.mExpectHeight);
            tmp = ImageUtil.getRoundedCornerBitmap(bm);
            // The scaled intermediate is recycled once the rounded copy exists, so only the
            // rounded bitmap survives.
            if (bm != null) {
                bm.recycle();
            }
            return tmp;
        }
    }

    /**
     * Callbacks are made from onPostExecute on the main thread: onBitmapPrepared for single
     * requests, onBitmapListPrepared for the batch addDecodeTask.
     */
    public interface BitmapListener {
        void onBitmapPrepared(String url, Bitmap bm);
        void onBitmapListPrepared(int id, ArrayList < String > urls, ArrayList < Bitmap > bitmaps);
    }

    /**
     * One queued request; the listener is held weakly so waiting in a queue does not keep it
     * alive.
     */
    private static class TaskParam {
        public String mUrl;
        public int mExpectHeight;
        public Bitmap mBitmap;
        public byte[] data;
        public WeakReference<BitmapListener> mRef;

    }

    /**
     * Batch variant: builds a bitmap list aligned index for index with urls, filling cache hits
     * now and leaving null where an image must be decoded; data is read by the same index, so it
     * must line up with urls.
     */
    public static void addDecodeTask(int id, ArrayList < String > urls, ArrayList < byte[] > data,
            BitmapListener listener, int expectHeight) {
        int urlSize = urls.size();
        ItemsDecodeTask.Params param = new ItemsDecodeTask.Params();
        param.mId = id;
        param.mUrls = urls;
        param.mBytes = data;
        param.mBitmaps = new ArrayList < Bitmap > (urlSize);
        for (int i = 0; i < urlSize; i++) {
            String url = urls.get(i);
            SoftReference<Bitmap> ref = mBitmapsCache.get(url);
            if (ref == null) {
                param.mBitmaps.add(null);
                continue;
            }
            Bitmap bm = ref.get();
            if (bm == null) {
                mBitmapsCache.remove(url);
                param.mBitmaps.add(null);
                continue;
            } else {
                param.mBitmaps.add(bm);
            }
        }
        // Batch requests are not deduplicated; each call starts its own task.
        new ItemsDecodeTask(listener, expectHeight).execute(param);
    }

    private static class ItemsDecodeTask extends AsyncTask<ItemsDecodeTask.Params, Void, ItemsDecodeTask.Results> {

        private WeakReference<BitmapListener> mRef;
        private int mExpectHeight;

        public ItemsDecodeTask(BitmapListener listener, int expectHeight) {
            mRef = new WeakReference<BitmapListener>(listener);
            mExpectHeight = expectHeight;
        }

        public static class Params {
            public ArrayList < String > mUrls;
            public ArrayList < byte[] > mBytes;
            public ArrayList < Bitmap > mBitmaps;
            public int mId;
        }

        public static class Results {
            public ArrayList < String > mUrls;
            public ArrayList < Bitmap > mBitmaps = new ArrayList < Bitmap > ();

            public int mId;
        }

        @Override
        protected Results doInBackground(ItemsDecodeTask.Params... p) {
            ItemsDecodeTask.Params param = p[0];

            ItemsDecodeTask.Results result = new ItemsDecodeTask.Results();

            ArrayList < String > urls = param.mUrls;
            result.mUrls = urls;
            ArrayList < byte[] > datas = param.mBytes;

            // Only indices left null are decoded; e.g. urls [a, b] with a cached yields a's cached
            // bitmap and a newly decoded b.
            for (int i = 0; i < urls.size(); i++) {
                Bitmap bitmap = param.mBitmaps.get(i);
                if (bitmap == null) {
                    Bitmap bm = ImageUtil.getFitHeightBitmap(datas.get(i), mExpectHeight);
                    bitmap = ImageUtil.getRoundedCornerBitmap(bm);
                    if (bm != null) {
                        bm.recycle();
                    }
                }
                result.mBitmaps.add(bitmap);
            }
            result.mId = param.mId;
            return result;
        }

        @Override
        protected void onPostExecute(Results results) {
            super.onPostExecute(results);

            for (int i = 0; i < results.mUrls.size(); i++) {
                Bitmap bitmap = results.mBitmaps.get(i);
                String url = results.mUrls.get(i);
                // Only URLs with no cache entry at all are stored, so a bitmap reused from the
                // cache is not re-added, and a cleared soft reference still keeps the new bitmap
                // out.
                if (bitmap != null && mBitmapsCache.get(url) == null) {
                    mBitmapsCache.put(url, new SoftReference<Bitmap>(bitmap));
                }
            }

            BitmapListener listener = mRef.get();

            if (listener != null) {
                // The caller's id is echoed back so the listener can match the lists to its
                // request.
                listener.onBitmapListPrepared(results.mId, results.mUrls, results.mBitmaps);
            }
        }

    }

}
