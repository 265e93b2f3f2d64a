/*
 * Loads full-size remote images and collapses duplicate requests per URL through the static
 * pendingRequests list. A memory hit calls back immediately on the caller's thread. A disk hit is
 * read on a three-thread pool, and a miss is downloaded by the StackedExecutor worker, with later
 * requests served first. A repeat request for a URL still pending replaces the stored callback and
 * promotes its download. Pool and download results are posted through handler to the constructing
 * thread.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteBigImageLoader extends ImageLoader {

	/**
	 * Assigned in onInit during the super constructor and given its directory in onPathReady.
	 */
	private BigImageCacheLoader cache;

	private static ExecutorService executor;
	private static StackedExecutor queue = StackedExecutor.getInstance();

	/**
	 * Static, so duplicates are detected across every instance; Vector makes each individual call
	 * synchronized.
	 */
	private static Vector<PendingRequest> pendingRequests = new Vector<PendingRequest>();

	public RemoteBigImageLoader(Context context) {
		super(context);
		ensureExecutor();
	}

	private void ensureExecutor() {
		if (executor == null || executor.isShutdown()
				|| executor.isTerminated()) {
			executor = Executors.newFixedThreadPool(3);
			Log.i("RemoteBigImageLoader", "new file exec service");
		}
	}

	@Override
	public void onInit() {
		cache = new BigImageCacheLoader();
	}

	@Override
	public void onPathReady(String path) {
		super.onPathReady(path);
		cache.setCacheDir(path);
	}

	@Override
	public synchronized void load(final String url,
			final boolean cacheInMemory, final LoadCallback callback) {
		// Requests compare by URL only, so indexOf finds a pending load for the same URL
		// regardless of its callback.
		final PendingRequest request = new PendingRequest(url, callback);
		int idx = 0;
		if ((idx = pendingRequests.indexOf(request)) >= 0) {
			PendingRequest pend = pendingRequests.get(idx);
			int nid = -1;
			int oid = -1;
			if (pend.callback != null) {
				oid = pend.callback.hashCode();
			}
			if (callback != null) {
				// Only a non-null new callback replaces the old one, and the replaced callback
				// will not receive onLoaded.
				pend.callback = callback;
				nid = callback.hashCode();
				Log.i("RemoteBigImageLoader", "###该图片正在下载，不能重复下载！" + "new :"
						+ nid + " old:" + oid);
			}

			// Has an effect only if the URL is still waiting in the download queue; disk reads on
			// the pool are not in that queue.
			queue.promote(url);
			return;
		}

		Bitmap bm = cache.getFromMemory(url);
		if (bm != null) {
			if (callback != null) {
				// Delivered synchronously without entering pendingRequests, so no duplicate
				// tracking applies to memory hits.
				callback.onLoaded(bm, url);
			}
		} else {
			pendingRequests.add(request);
			// getFile returns non-null only when the hashed file already exists on disk.
			if (getFile(url) != null) {
				executor.submit(new Runnable() {

					@Override
					public void run() {
						final Bitmap result = cache.loadSync(url, cacheInMemory);
						// Removed before the result is posted, so a load for the same URL arriving
						// after this point starts a new request.
						pendingRequests.remove(request);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// request.callback is read at delivery time, so a callback swapped
								// in by a later duplicate request receives the result.
								if (request.callback != null) {
									request.callback.onLoaded(result, url);
								}
							}
						});
					}
				});
			} else {
				queue.enqueue(new StackedExecutor.StackedTask(url) {
					@Override
					public void run() {
						// request.callback is read when the task starts running, so a replacement
						// made while it was still queued receives the progress updates.
						final Bitmap result = cache.loadAsync(key, cacheInMemory,
								request.callback);
						pendingRequests.remove(request);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (request.callback != null) {
									request.callback.onLoaded(result, key);
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onRemove(String key) {
		super.onRemove(key);
		// Clears the whole memory cache, not only the entry for key.
		cache.clearMemory();
	}

	@Override
	public File getFile(String key) {
		if (key == null) {
			Log.e("RemoteBigImageLoader", "cache url is null");
			return null;
		}
		String name = cache.hashUrl(key);
		if (name == null) {
			Log.e("RemoteBigImageLoader", "url is not cached");
			return null;
		}

		String path = cache.getCacheDir() + "/" + name;
		File file = new File(path);
		// Returns a File only when it exists, which is how load distinguishes a disk hit from a
		// needed download.
		return file.exists() ? file : null;

	}

	/**
	 * Identity for list lookups is the URL alone; the callback is mutable so duplicates can take
	 * it over.
	 */
	private static class PendingRequest {
		String url;
		LoadCallback callback;

		PendingRequest(String url, LoadCallback callback) {
			this.url = url;
			if (callback != null)
				this.callback = callback;
		}

		@Override
		public boolean equals(Object o) {
			if (url == null)
				return false;
			if (o instanceof PendingRequest) {
				PendingRequest req = (PendingRequest) o;
				return url.equals(req.url);
			}
			return false;
		}
	}

}
