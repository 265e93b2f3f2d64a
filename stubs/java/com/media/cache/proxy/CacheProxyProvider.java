package com.media.cache.proxy;

import android.content.Context;

import com.media.cache.CacheProxy;

/**
 * Plain stand-in for CacheProxyProvider of the media cache library com.media.cache, written from
 * its one caller: get hands out one CacheProxy per process.
 */
public class CacheProxyProvider {

    private static CacheProxy instance;

    public static synchronized CacheProxy get(Context context) {
        if (instance == null) {
            instance = new CacheProxy();
        }
        return instance;
    }
}
