/*
 * Decodes local image files at full size on a three-thread pool and hands the bitmap, or null on
 * failure, to the callback on the loader's constructing thread. Nothing is cached, and the key is
 * simply the file path.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalBigImageLoader extends ImageLoader {

	/**
	 * Static and shared by all instances; ensureExecutor replaces it only when it is missing, shut
	 * down or terminated.
	 */
	private static ExecutorService executor;

	public LocalBigImageLoader(Context context) {
		super(context);
		ensureExecutor();
	}

	private void ensureExecutor() {
		if (executor == null || executor.isShutdown()
				|| executor.isTerminated()) {
			executor = Executors.newFixedThreadPool(3);
			Log.i("LocalBigLoader", "new exec service");
		}
	}

	@Override
	public void load(final String path, final boolean cacheInMemory,
			final LoadCallback callback) {

		executor.submit(new Runnable() {

			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					// decodeFile itself returns null for a missing or undecodable file, and the
					// catch only logs other runtime failures.
					bmp = BitmapFactory.decodeFile(path);
				} catch (Exception e) {
					Log.e("decode", "failed to decode: " + path);
				}

				final Bitmap result = bmp;
				// Delivery goes through the base handler, so onLoaded runs on the thread that
				// constructed the loader.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onLoaded(result, path);
						}
					}
				});
			}
		});

	}

	@Override
	public File getFile(String key) {
		// The key is used directly as a file path, whether or not the file exists.
		return new File(key);
	}

}
