/*
 * Base for image loaders: the constructor reads the app cache directory and runs the onInit and
 * onPathReady hooks in that order. Subclasses then implement load, reporting progress and results
 * through LoadCallback. The shared handler lets subclasses post results back to the constructing
 * thread.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;

public abstract class ImageLoader {

	/**
	 * Requires a looper on the constructing thread; subclasses post callbacks through it.
	 */
	protected Handler handler = new Handler();

	public ImageLoader(Context context) {
		String cachedir = context.getCacheDir().getAbsolutePath();
		// onInit must come first because a subclass can build a helper there that onPathReady then
		// configures. Both run before subclass field initializers, so a subclass field with an
		// initializer would overwrite what these hooks set.
		onInit();
		onPathReady(cachedir);
	}

	public void onInit() {
	}

	public void onPathReady(String path) {

	}

	public abstract void load(String url, boolean cacheInMemory,
			LoadCallback callback);

	public void onRemove(String path) {

	}

	/**
	 * 获取图像的文件存储对象
	 * 
	 * @param key
	 * @return 如果图像存在，返回非空的File对象
	 */
	public File getFile(String key) {
		// Subclasses that support file lookup override this default.
		throw new NullPointerException("no implements");
	}

	/**
	 * interface for caller to get notified when image loading finished
	 * 
	 */
	public static interface LoadCallback {
		public void onProgress(int pos);

		public void onLoaded(Bitmap bmp, String url);
	}

}
