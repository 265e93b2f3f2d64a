package com.media.cache;

/**
 * Plain stand-in for CacheProxy of the media cache library com.media.cache, written from its one
 * caller (WebCache), which keeps the instance and calls nothing on it.
 */
public class CacheProxy {

    public CacheProxy() {
    }
}
