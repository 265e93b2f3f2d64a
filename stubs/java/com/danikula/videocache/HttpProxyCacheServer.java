package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small working replacement for HttpProxyCacheServer of the video caching library
 * com.danikula.videocache, written from its callers. It runs no local proxy: getProxyUrl starts
 * downloading an http(s) URL's bytes on a background thread into the app's cache folder
 * (video-cache/, one file per URL) and returns the URL itself until the whole file is there, then
 * the cached file's file: URI, which VideoView plays. Registered listeners hear the percent cached
 * on the main thread. Other URLs (local paths, rtsp, ...) are handed back unchanged.
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Set<String> downloading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public boolean isCached(String url) {
        return isHttp(url) && cacheFile(url).isFile();
    }

    public String getProxyUrl(String url) {
        if (!isHttp(url)) {
            return url;
        }
        File file = cacheFile(url);
        if (file.isFile()) {
            return Uri.fromFile(file).toString();
        }
        startCaching(url);
        // The library would return a local proxy URL that streams while it caches. Here the player
        // gets the remote URL and reads it separately from the download started above.
        return url;
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
        synchronized (listeners) {
            List<CacheListener> forUrl = listeners.get(url);
            if (forUrl == null) {
                forUrl = new ArrayList<>();
                listeners.put(url, forUrl);
            }
            if (!forUrl.contains(cacheListener)) {
                forUrl.add(cacheListener);
            }
        }
    }

    public void unregisterCacheListener(CacheListener cacheListener) {
        synchronized (listeners) {
            Iterator<List<CacheListener>> it = listeners.values().iterator();
            while (it.hasNext()) {
                List<CacheListener> forUrl = it.next();
                forUrl.remove(cacheListener);
                if (forUrl.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    private static boolean isHttp(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The URL's MD5 in hex, keeping a short extension of its last path segment. */
    private File cacheFile(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            name = hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            name = Integer.toHexString(url.hashCode());
        }
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            name += segment.substring(dot);
        }
        return new File(cacheDir, name);
    }

    private void startCaching(final String url) {
        synchronized (downloading) {
            if (!downloading.add(url)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "caching " + url + " failed: " + e);
                } finally {
                    synchronized (downloading) {
                        downloading.remove(url);
                    }
                }
            }
        }, TAG + "-download").start();
    }

    private void download(String url) throws IOException {
        File file = cacheFile(url);
        File part = new File(cacheDir, file.getName() + ".download");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("cannot create " + cacheDir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }
            long done = 0;
            int reported = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        int percent = (int) Math.min(99, done * 100 / total);
                        if (percent > reported) {
                            reported = percent;
                            report(part, url, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (total >= 0 && done != total) {
                throw new IOException("got " + done + " of " + total + " bytes");
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot move " + part + " to " + file);
            }
            complete = true;
            report(file, url, 100);
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }

    private void report(final File file, final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> forUrl;
                synchronized (listeners) {
                    List<CacheListener> registered = listeners.get(url);
                    if (registered == null) {
                        return;
                    }
                    forUrl = new ArrayList<>(registered);
                }
                for (CacheListener listener : forUrl) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }
}
