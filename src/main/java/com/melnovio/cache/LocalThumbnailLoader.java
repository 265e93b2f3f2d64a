/*
 * Produces thumbnails for local files. It first tries the disk cache; otherwise it decodes an
 * image with sampling, or grabs a frame from a video, then writes the result as JPEG to the disk
 * cache. Video frames go through a temporary JPEG and decodeSampled so they are downsized like
 * images. The lock keeps decoding and cache writes to one call at a time per instance.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalThumbnailLoader extends ThumbnailLoader {

	private final Object lock = new Object();

	public LocalThumbnailLoader(Context context) {
		super(context);
	}

	private Bitmap reencodeThumbnail(Bitmap video_thumb) {
		if (video_thumb == null)
			return null;

		// 图像重编码
		File save_file = null;
		try {
			// One fixed temp name in the cache directory is reused; this runs only inside
			// loadBitmap's synchronized block, so calls on one instance do not overlap on it.
			save_file = new File(CachePaths.getCacheDir(), "video_thumb.tmp");
			FileOutputStream fos = new FileOutputStream(save_file);
			video_thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			Log.e("LocalThumbnailLoader", "cache video thumbnail failed:"
					+ e.getMessage());
		}

		// Re-decoding with sampling shrinks the frame: a 1920x1080 frame halves to 960x540,
		// 480x270 and 240x135, then stops because 67 is below 100, giving scale 8 and a 240x135
		// bitmap.
		Bitmap bmp = decodeSampled(save_file);
		if (!save_file.delete())
			Log.w("LocalThumbnailLoader", "video thumb delete failed");
		return bmp;
	}

	private Bitmap extractVideoFrame(String uri) {
		Bitmap video_thumb = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri);
			// A data source the retriever cannot handle throws a RuntimeException, which is logged
			// and leaves video_thumb null, so reencodeThumbnail returns null.
			video_thumb = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			Log.e("LocalThumbnailLoader", e.getMessage());
		} finally {
			try {
				// Release errors are only logged so they do not discard a frame already extracted.
				retriever.release();
			} catch (RuntimeException | java.io.IOException e) {
				Log.e("LocalThumbnailLoader", e.getMessage());
			}
		}

		// 图像重编码
		return reencodeThumbnail(video_thumb);
	}

	@Override
	protected Bitmap loadBitmap(String uri) {
		// get the disk cached image
		Bitmap bm = null;
		File diskCached = diskCache.create(uri);
		if (diskCached != null && diskCached.exists()) {
			// The cached file is already a thumbnail, so it is decoded at full size without
			// sampling.
			bm = BitmapFactory.decodeFile(diskCached.getAbsolutePath());
		}

		if (bm != null)
			return bm;

		// skipped same decoding request
		synchronized (lock) {
			File f = new File(uri);

			// decode image
			String uri_lower = uri.toLowerCase();
			// The match is a case-insensitive substring test, so "clip.MP4" and "a.mov.jpg" both
			// take the video path.
			if (uri_lower.contains(".mp4") || uri_lower.contains(".mov")
					|| uri_lower.contains(".avi")) {
				// decode video
				bm = extractVideoFrame(uri);
			} else {
				// decode image
				bm = decodeSampled(f);
			}

			// save to disk
			File out = diskCache.create(uri);
			if (bm != null) {
				// Only a non-null bitmap is written; the cache file is overwritten at quality 100.
				try (FileOutputStream fos = new FileOutputStream(out)) {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (IOException e) {
					Log.e("decode", e.getMessage());
				}
			}

		}

		return bm;
	}

}
