/*
 * Downloads single urls into a cache folder under external storage, naming each file by
 * CommonUtil.md5 of its url, and returns the cached file once no transfer for that url is active.
 * One shared instance tracks running Downloaders by url. A CacheListener wraps each caller's
 * listener and drops the url from that map on finish or cancel, so a repeated download call for a
 * running url only swaps the listener.
 */
package com.melnovio.util.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.media.cache.CacheProxy;
import com.media.cache.proxy.CacheProxyProvider;
import com.melnovio.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebCache {

    private String cacheRoot = Environment.getExternalStorageDirectory().getPath() + "/dalrorio/";
    private HashMap<String, Downloader> activeDownloads = new HashMap<>();
    private CacheProxy proxy;
    /**
     * Created on the first getInstance call; the Context passed in later calls is ignored.
     */
    private static WebCache instance;

    private WebCache(Context context) {
        proxy = CacheProxyProvider.get(context);
    }

    public static WebCache getInstance(Context context) {
        if (instance == null) {
            instance = new WebCache(context);
        }
        return instance;
    }

    /**
     * Returns null when CommonUtil.md5 gives null, which download treats as an unsupported url.
     */
    private String getCachePath(String url) {
        ensureCacheDir();
        String md = CommonUtil.md5(url);
        if (md != null)
            return cacheRoot + "webcache" + File.separator + md;
        else {
            return null;
        }
    }

    private void ensureCacheDir() {
        File cacheRoot = new File(this.cacheRoot + File.separator + "webcache");
        if (!cacheRoot.exists()) {
            if (!cacheRoot.mkdirs())
                Log.e("WebCache", "create cache dir fail");
        }
    }

    public File getVideoCacheDir() {
        ensureCacheDir();
        File dir = new File(this.cacheRoot + File.separator + "webcache" + File.separator + "videos");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("WebCache", "create video cache dir failed");
            }
        }
        return dir;
    }

    /**
     * Affects only paths built afterwards; transfers already started keep their destination.
     */
    public void setCacheRoot(String cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    /**
     * A second call for a url already downloading replaces the earlier caller's listener, so only
     * the newest caller gets the remaining callbacks, and no second transfer starts.
     */
    public void download(String url, Downloader.DownloadListener listener) {
        CacheListener downloadListener = new CacheListener(listener);
        if (activeDownloads.containsKey(url)) {
            Log.d("WebCache", "in caching,resuming");
            activeDownloads.get(url).setListener(downloadListener);
            return;
        }
        Downloader downloader = new Downloader(downloadListener);
        String cachePath = getCachePath(url);
        if (cachePath == null) {
            Log.e("WebCache", "not supported filename:" + url);
            return;
        }
        activeDownloads.put(url, downloader);
        List<String> urls = new ArrayList<>();
        List<File> files = new ArrayList<>();
        urls.add(url);
        files.add(new File(cachePath));
        downloader.start(urls, files, null);
    }

    /**
     * Returns null while the url is still downloading, so a partly written file is never handed
     * out, and also when the file is absent.
     */
    public File getCachedFile(String url) {
        if (activeDownloads.containsKey(url)) {
            return null;
        }
        String md5 = CommonUtil.md5(url);
        String cachePath = cacheRoot + "webcache" + File.separator + md5;
        if (md5 != null) {
            File f = new File(cachePath);
            if (f.exists()) {
                return f;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void clearCache() {
        CommonUtil.deleteRecursive(new File(cacheRoot + File.separator + "webcache"));
    }

    public long getCacheSize() {
        return CommonUtil.getFolderSize(new File(cacheRoot + File.separator + "webcache"));
    }

    private class CacheListener extends Downloader.DownloadListenerAdapter {
        private Downloader.DownloadListener listener;

        public CacheListener(Downloader.DownloadListener l) {
            listener = l;
        }

        /**
         * Removing the result's urls lets the next download call start fresh and lets
         * getCachedFile return the file.
         */
        private void removeFinished(Downloader.DownloadResult result) {
            for (int i = 0; i < result.urls.size(); ++i) {
                if (activeDownloads.containsKey(result.urls.get(i))) {
                    activeDownloads.remove(result.urls.get(i));
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            listener.onStart();
        }

        @Override
        public void onProgress(Downloader.DownloadProgress progress) {
            super.onProgress(progress);
            listener.onProgress(progress);
        }

        @Override
        public void onFinish(Downloader.DownloadResult result) {
            super.onFinish(result);
            // The url leaves the map before the caller is told, so the caller's onFinish can
            // already get the file through getCachedFile.
            removeFinished(result);
            listener.onFinish(result);
        }

        @Override
        public void onCancel(Downloader.DownloadResult result) {
            super.onCancel(result);
            removeFinished(result);
            listener.onCancel(result);
        }
    }
}
