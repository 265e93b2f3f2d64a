/*
 * Displays thumbnails in ImageViews asynchronously. display tags the view with the URI, shows a
 * memory-cache hit at once, or shows the placeholder and submits a LoadTask to a single-thread
 * executor. LoadTask gives up if the request is stale, meaning the view was collected or retagged;
 * it hands its view to an identical load already running, or loads through the subclass's
 * loadBitmap and caches the result in memory. It then posts a DisplayTask to the view, which
 * checks staleness again. The view tag stored under the placeholder drawable id is the state that
 * links these steps.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.dalrorio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <P>
 * 默认的线程管理器，只允许仅有一个线程 不利于并行下载大量文件
 * </P>
 *
 */
public abstract class ThumbnailLoader {

    /**
     * Obtained from ImageCacheManager.getInstance(); successful loads are stored here by URL.
     */
    private ImageCacheManager memoryCache;
    /**
     * Protected so subclasses can look up and write cached files in loadBitmap.
     */
    protected FileCache diskCache;

    private ExecutorService executor;
    /**
     * Holds requests currently inside loadBitmap, compared by URL.
     */
    private final Vector<LoadRequest> loadingTasks = new Vector<LoadRequest>();
    private ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Gallery Loader:"
                    + counter.getAndIncrement());
            Log.i("GalleryThumbnailLoader", "new loader thread:"
                    + thread.getName());
            // Loader threads are made non-daemon and given maximum priority.
            if (thread.isDaemon())
                thread.setDaemon(false);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }

    };

    public ThumbnailLoader(Context context) {
        memoryCache = ImageCacheManager.getInstance();

        diskCache = new ThumbnailFileCache(context);

        // 目前限制只允许1个线程
        executor = Executors.newFixedThreadPool(1, threadFactory);
    }

    private static class LoadRequest {
        public String url;
        /**
         * A weak reference so a queued request does not keep a discarded view alive.
         */
        public WeakReference<ImageView> view;

        LoadRequest(String uri, ImageView view) {
            url = uri;
            this.view = new WeakReference<ImageView>(view);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof LoadRequest) {
                LoadRequest req = (LoadRequest) o;
                return url != null && url.equals(req.url);
            }
            return false;
        }
    }

    private class LoadTask implements Runnable {

        LoadRequest request;

        LoadTask(LoadRequest req) {
            this.request = req;
        }

        @Override
        public void run() {
            // Checked before any work so a view already reused for another URI costs nothing.
            if (isStale(request))
                return;

            int idx = 0;
            synchronized (loadingTasks) {
                // an identical request is already loading: hand it this view
                if ((idx = loadingTasks.indexOf(request)) >= 0) {
                    Log.i("GalleryThumbnailLoader", "already downloaded :"
                            + request.url);
                    loadingTasks.get(idx).view = request.view;
                    return;
                }
            }

            Bitmap bm = memoryCache.get(request.url);
            // not in memory: load it
            if (bm == null) {
                // Registered only for the duration of loadBitmap so identical requests can detect
                // it.
                loadingTasks.add(request);
                bm = loadBitmap(request.url);
                if (bm != null) {
                    // A null result is not cached, so a later request tries loading again.
                    memoryCache.put(request.url, bm);
                }
                loadingTasks.remove(request);
            }

            // Checked again because the view may have been retagged during a slow load.
            if (isStale(request))
                return;

            DisplayTask task = new DisplayTask(bm, request);
            ImageView v = request.view.get();
            if (v != null) {
                // Posting to the view runs the display on the UI thread and only while the view
                // still exists.
                v.post(task);
            }
        }
    }

    class DisplayTask implements Runnable {

        LoadRequest request;
        Bitmap bitmap;

        DisplayTask(Bitmap bm, LoadRequest req) {
            bitmap = bm;
            request = req;
        }

        @Override
        public void run() {
            // just in case the caller has changed its mind
            if (isStale(request))
                return;
            // A null bitmap leaves whatever the view currently shows, normally the placeholder.
            if (bitmap != null) {
                ImageView iv = request.view.get();
                if (iv != null)
                    iv.setImageDrawable(new BitmapDrawable(iv.getResources(),
                            bitmap));
            }
        }

    }

    /**
     * Synchronized on the loader, so staleness checks from the loader thread and the UI thread do
     * not interleave.
     */
    private synchronized boolean isStale(LoadRequest request) {
        // invalid if the view is being recycled
        ImageView v = request.view.get();
        if (v == null)
            return true;
        // invalid if the view has set to somewhere else
        String tag = (String) v.getTag(R.drawable.img_photo_loading);
        // For example, a list row first shown for "a.jpg" and then retagged "b.jpg" makes the
        // pending "a.jpg" request stale.
        if (tag == null || !tag.equals(request.url))
            return true;
        return false;
    }

    private void submitLoad(String url, ImageView view) {
        LoadRequest req = new LoadRequest(url, view);
        executor.submit(new LoadTask(req));
    }

    protected abstract Bitmap loadBitmap(String uri);

    /**
     * 解码(文件尺寸均>=100)
     *
     * @param file
     * @return
     */
    protected synchronized Bitmap decodeSampled(File file) {
        // Two streams are opened because the bounds pass consumes the first one.
        try (FileInputStream fis = new FileInputStream(file);
             FileInputStream fis2 = new FileInputStream(file)) {
            // decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled in, and no bitmap is
            // allocated.
            BitmapFactory.decodeStream(fis, null, options);
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;

            // Halves while both halves stay at least 100: 800x600 goes to 400x300 and 200x150,
            // then stops at 100x75, giving scale 4 and a 200x150 bitmap; a 150x150 image keeps
            // scale 1.
            while ((width_tmp / 2) >= 100 && (height_tmp / 2) >= 100) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            // Returns null if the data cannot be decoded.
            return BitmapFactory.decodeStream(fis2, null, options2);
        } catch (IOException e) {
            Log.e("GalleryThumbnailLoader", "decodeFile :" + e.getMessage());
        }
        return null;
    }

    /**
     * Get the cached image file from disk
     *
     * @param uri
     * @return <code>null</code> if image is not cached
     */
    public synchronized File getCachedFile(String uri) {
        // try loading from disk
        File diskCached = diskCache.create(uri);
        // null means the thumbnail has not been written to disk yet.
        if (diskCached != null && diskCached.exists()) {
            return diskCached;
        }
        return null;
    }

    public synchronized void clearMemory() {
        // Clears the ImageCacheManager instance obtained at construction, so display afterwards
        // falls back to loading.
        memoryCache.clear();
    }

    /**
     * displays an image view using the supplied parameters asynchronously.
     *
     * @param imageUri
     * @param view
     * @param cacheOnly 如果要下载此张图片，则显示旋转ui
     */
    public void display(String imageUri, ImageView view, boolean cacheOnly) {
        ((Integer) view.getTag()).intValue();

        // Tagging first makes any in-flight request for the view's earlier URI stale.
        view.setTag(R.drawable.img_photo_loading, imageUri);
        // check if the bitmap already cached in memory
        Bitmap bm = memoryCache.get(imageUri);
        if (bm != null) {
            // A memory hit is shown synchronously and no task is submitted.
            view.setImageBitmap(bm);
        } else {
            // With cacheOnly true only the placeholder is shown and nothing is loaded.
            if (!cacheOnly) {
                // download the bitmap asynchronously
                view.setImageResource(R.drawable.img_photo_loading);
                submitLoad(imageUri, view);
            } else {
                // 既不在内存中，也不在磁盘里
                view.setImageResource(R.drawable.img_photo_loading);
            }
        }
    }

}
