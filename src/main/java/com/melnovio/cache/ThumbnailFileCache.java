package com.melnovio.cache;

import android.content.Context;

import com.melnovio.util.CommonUtil;

import java.io.File;

/**
 * The disk cache of the gallery thumbnails: one file per url, named by the url's hash.
 */
public class ThumbnailFileCache extends FileCache {

	public ThumbnailFileCache(Context context) {
		super(context);
	}

	/**
	 * Called from FileCache's constructor, so it uses no fields.
	 */
	@Override
	public String getDirectory() {
		return CachePaths.getCacheDir() + "thumbnails/";
	}

	@Override
	public String getPath(String uri) {
		// The hash keeps slashes and the query out of the file name, and urls differing only in
		// the query get separate files.
		return getDirectory() + CommonUtil.md5(uri);
	}

	/**
	 * @return the cached file of the url, or null when it is not cached
	 */
	public File getCacheFile(String url) {
		File file = create(url);
		return file.exists() ? file : null;
	}

}
