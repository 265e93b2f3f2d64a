package com.melnovio.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process-wide in-memory bitmap cache, keyed by url or path. The thumbnail loaders and the big
 * image loaders share it; LruCache is synchronized, so the loader threads may use it at once.
 */
public class ImageCacheManager {

	private static ImageCacheManager instance;

	private final LruCache<String, Bitmap> cache;

	private ImageCacheManager() {
		// An eighth of the heap, counted in bitmap bytes.
		int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counted in bytes, so maxSize is a byte budget.
				return value.getByteCount();
			}
		};
	}

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public Bitmap get(String key) {
		// LruCache rejects a null key with an exception; here a null key is a miss.
		if (key == null)
			return null;
		return cache.get(key);
	}

	/**
	 * A null key or bitmap (a failed decode) is not cached.
	 */
	public void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		cache.put(key, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}

	/**
	 * Same as clear: there is one cache.
	 */
	public void clearCache() {
		clear();
	}

}
