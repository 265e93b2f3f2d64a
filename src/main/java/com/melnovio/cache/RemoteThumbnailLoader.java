/*
 * Loads thumbnails for remote URIs: it decodes the cached file with sampling, or downloads into
 * that cache file under the lock and then decodes it. If the download produces no readable file,
 * decodeSampled returns null.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.melnovio.cache.download.ImageDownloader;

import java.io.File;

public class RemoteThumbnailLoader extends ThumbnailLoader {

	private final Object lock = new Object();

	public RemoteThumbnailLoader(Context context) {
		super(context);
	}

	@Override
	protected Bitmap loadBitmap(String uri) {
		File cachedThumb = diskCache.create(uri);
		Bitmap bm = null;
		if (cachedThumb != null && cachedThumb.exists()) {
			bm = decodeSampled(cachedThumb);
		}

		if (bm != null)
			return bm;

		// Serialises downloads for this instance, so only one remote fetch runs at a time.
		synchronized (lock) {
			ImageDownloader downloader = ImageDownloader.create(uri);
			downloader.download(cachedThumb, new ImageDownloader.ProgressListener() {

				@Override
				public void onProgress(int progress) {
				}
			});

			// decodeSampled returns null when the file cannot be opened, which is the result after
			// a failed download.
			bm = decodeSampled(cachedThumb);
		}

		return bm;
	}

}
