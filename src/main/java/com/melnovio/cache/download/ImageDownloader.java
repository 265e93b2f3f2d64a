package com.melnovio.cache.download;

import android.net.Uri;
import android.util.Log;

import com.dalrorio.network.FtpClient;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one camera file (a thumbnail or a full image) into a local file on the calling thread.
 * http urls are read with HttpURLConnection; ftp urls go through the app's FtpClient, which holds
 * the camera's FTP host and login, so only the path of such a url is used.
 */
public class ImageDownloader {

	public interface ProgressListener {
		/**
		 * @param progress percent, 0-100
		 */
		void onProgress(int progress);
	}

	private final String url;

	private ImageDownloader(String url) {
		this.url = url;
	}

	public static ImageDownloader create(String url) {
		return new ImageDownloader(url);
	}

	/**
	 * Saves the url's content to dest, creating its folder. A failed download leaves no file
	 * behind, so a partial file is never taken for a cached one.
	 */
	public void download(File dest, ProgressListener listener) {
		File parent = dest.getParentFile();
		// A failed mkdirs is only logged; opening dest then fails, and the download leaves no
		// file.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			Log.e("ImageDownloader", "can't create dir " + parent.getAbsolutePath());
		}
		boolean ok;
		// Any other scheme, https included, goes through HttpURLConnection.
		if (url.toLowerCase().startsWith("ftp:")) {
			ok = downloadFtp(dest, listener);
		} else {
			ok = downloadHttp(dest, listener);
		}
		if (!ok && dest.exists() && !dest.delete()) {
			Log.e("ImageDownloader", "can't delete " + dest.getAbsolutePath());
		}
	}

	private boolean downloadHttp(File dest, ProgressListener listener) {
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and for each read; a timeout throws an IOException and counts as a
			// failure.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Only 200 counts; any other status, other 2xx codes included, is a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("ImageDownloader", "HTTP " + connection.getResponseCode() + " for " + url);
				return false;
			}
			// Kept as a long so done * 100 cannot overflow: 500 of 2000 bytes gives 25.
			long length = connection.getContentLength();
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(dest);
			report(listener, 0);
			byte[] buffer = new byte[8 * 1024];
			long done = 0;
			int reported = 0;
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				done += count;
				// An unknown length (-1) reports only the start and the end.
				if (length > 0) {
					// Capped for a body longer than announced; each percent is reported once.
					int percent = (int) Math.min(100, done * 100 / length);
					if (percent != reported) {
						reported = percent;
						report(listener, percent);
					}
				}
			}
			output.flush();
			if (reported != 100)
				report(listener, 100);
			return true;
		} catch (IOException e) {
			Log.e("ImageDownloader", "download " + url + " failed: " + e.getMessage());
			return false;
		} finally {
			close(input);
			close(output);
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean downloadFtp(File dest, final ProgressListener listener) {
		String remotePath = Uri.parse(url).getPath();
		if (remotePath == null)
			return false;
		FtpClient ftp = FtpClient.getInstance();
		report(listener, 0);
		try {
			// The client is one shared connection; its download takes turns with the other callers.
			return ftp.download(remotePath, dest.getAbsolutePath(), new FtpClient.ProgressListener() {
				@Override
				public void onProgress(String state, long total, long progress, String dst) {
					// Only loading updates with a known total are passed on; other states are
					// ignored.
					if ("FTP_DOWN_LOADING".equals(state) && total > 0) {
						report(listener, (int) Math.min(100, progress * 100 / total));
					}
				}
			});
		} catch (IOException e) {
			Log.e("ImageDownloader", "ftp download " + url + " failed: " + e.getMessage());
			return false;
		}
	}

	private static void report(ProgressListener listener, int percent) {
		if (listener != null)
			listener.onProgress(percent);
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

}
