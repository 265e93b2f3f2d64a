package com.danikula.videocache;

import java.io.File;

/**
 * Stand-in for the progress callback of the video caching library com.danikula.videocache,
 * written from its callers. HttpProxyCacheServer calls it on the main thread.
 */
public interface CacheListener {

    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
