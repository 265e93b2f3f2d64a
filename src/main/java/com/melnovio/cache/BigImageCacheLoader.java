/*
 * Loads full-size images for a URL from a disk cache directory and, on a miss, downloads them into
 * that directory. Each result can also be stored in the ImageCacheManager memory cache. A URL maps
 * to a file named by the MD5 hex digest of its UTF-8 bytes inside cacheDir, so setCacheDir has to
 * be called before any load. loadSync only reads disk, while loadAsync downloads on a miss,
 * reposts progress through a Handler to the caller's callback, and then decodes the file saved at
 * the hashed path.
 */
package com.melnovio.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.melnovio.cache.download.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BigImageCacheLoader {

	/**
	 * Static, so every constructor call reassigns it to ImageCacheManager.getInstance() and all
	 * instances read the same field.
	 */
	private static ImageCacheManager memory;

	private String cacheDir;
	/**
	 * Bound to the looper of the thread that constructs this object, so progress callbacks run on
	 * that thread.
	 */
	private Handler handler = new Handler();

	public BigImageCacheLoader() {
		memory = ImageCacheManager.getInstance();
	}

	/**
	 * 从硬盘读取图像，如果存在, 返回相应的图片，不存在返回null
	 * 
	 * @param url
	 * @return
	 */

	private Bitmap loadFromDisk(String url) {
		// get the disk cached image
		Bitmap bm = null;
		// hashUrl returns null only when MD5 or UTF-8 is unavailable, and that is treated as not
		// cached.
		String name = hashUrl(url);
		if (name == null)
			return null;
		// The file name is the 32-character hex digest, so the path is cacheDir, a slash, then the
		// digest.
		String path = cacheDir + "/" + name;

		try (FileInputStream in = new FileInputStream(path)) {
			// decodeStream returns null for data it cannot decode, so a corrupt cache file is
			// treated the same as a missing one.
			bm = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, which lands here and leaves bm null.
			Log.i("BigImageCacheLoaderImpl", "url not cached in disk");
		}
		return bm;
	}

	/**
	 * 阻塞式读取硬盘中的图像。 只能同步读取硬盘缓存的图像文件，如果图像不在硬盘中，则返回null
	 * 
	 * @param url
	 * @return bitmap from disk, null if not existed
	 */
	public Bitmap loadSync(String url, boolean cacheInMemory) {
		// Only disk is consulted, and a miss returns null without any network access.
		Bitmap bm = loadFromDisk(url);
		if (bm != null) {
			// cache to memory
			if (cacheInMemory)
				memory.put(url, bm);
			return bm;
		} else
			return null;
	}

	/**
	 * 读取图像：先读硬盘，不在硬盘中则下载远程图像并按哈希名缓存，callback 接收下载进度
	 * 
	 * @param url
	 * @return bitmap from disk or download, may be null
	 */
	public synchronized Bitmap loadAsync(final String url,
			final boolean cacheInMemory, final ImageLoader.LoadCallback callback) {
		Bitmap bm = loadFromDisk(url);
		if (bm != null) {
			// cache to memory
			if (cacheInMemory)
				memory.put(url, bm);
			return bm;
		}

		// not in disk
		// download image and cache by hashed name
		String name = hashUrl(url);
		final String path = cacheDir + "/" + name;

		File saved = new File(path);
		ImageDownloader imageDownloader = ImageDownloader.create(url);
		// The listener is invoked by the downloader, and each progress value is reposted to
		// handler so the callback runs on the loader's constructing thread.
		imageDownloader.download(saved, new ImageDownloader.ProgressListener() {

			@Override
			public void onProgress(final int progress) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The null check happens inside the posted Runnable because callback may
						// be null.
						if (callback != null) {
							callback.onProgress(progress);
						}
					}
				});
			}
		});

		// reload from disk
		bm = BitmapFactory.decodeFile(path);
		// decodeFile returns null when the download left no decodable file at the path, and that
		// null is what the caller receives.
		if (cacheInMemory)
			memory.put(url, bm);
		return bm;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * 从内存中获取图像
	 * 
	 * @param uri
	 * @return
	 */
	public Bitmap getFromMemory(String uri) {
		return memory.get(uri);
	}

	/**
	 * 从内存中移除图像, 不影响硬盘上的文件
	 */
	public void clearMemory() {
		memory.clear();
	}

	/**
	 * Produces 16 MD5 bytes rendered as 32 lowercase hex characters, two per byte.
	 */
	public synchronized String hashUrl(String urlString) {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			System.out.println("NoSuchAlgorithmException caught!");
			return null;
		}

		md.reset();
		try {
			md.update(urlString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		byte[] bytes = md.digest();
		StringBuilder sb = new StringBuilder();

		for (byte b : bytes) {
			// Masking keeps the value in 0..255, so a byte of -1 becomes 255 and yields "ff"
			// rather than the sign-extended "ffffffff".
			int v = b & 0xFF;
			// Single-digit values get a leading zero, so byte 0x0A becomes "0a" and every byte
			// contributes exactly two characters.
			if (Integer.toHexString(v).length() == 1) {
				sb.append("0");
				sb.append(Integer.toHexString(v));
			} else {
				sb.append(Integer.toHexString(v));
			}
		}

		return sb.toString();
	}

}
