/*
 * Abstract base that maps image URIs to files inside a directory chosen by the subclass, and makes
 * sure that directory exists when constructed.
 */
package com.melnovio.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;

public abstract class FileCache {

	private String cacheDir;

	public FileCache(Context context) {
		// Called from the constructor before the subclass's own field initializers have run, so an
		// override cannot rely on its instance fields.
		cacheDir = getDirectory();
		boolean rt = DirUtils.ensureDirectory(cacheDir);
		Log.e("FileCache", "FileCacheHelper.createDirectory:" + cacheDir
				+ ", ret = " + rt);
	}

	public abstract String getPath(String imageUri);

	public abstract String getDirectory();

	public File create(String imageUri) {
		// Only builds the File object, so the caller must check exists() before reading it.
		return new File(getPath(imageUri));
	}

}
