/*
 * Runs a list of transfers one after another on an AsyncTask, writing url i to file i and
 * reporting start, progress, finish or cancel to one listener on the main thread. A FileResolver
 * may map a url to a local file, which is then copied instead of fetched. One DownloadProgress
 * object is reused and republished for every update, and the success and fail counters live on the
 * Downloader itself. Only one task runs at a time; the task field is cleared on finish or cancel,
 * which lets start run again.
 */
package com.melnovio.util.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Downloader {
    /**
     * Empty callbacks, so subclasses override only what they need.
     */
    public static class DownloadListenerAdapter implements DownloadListener {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(DownloadProgress progress) {

        }

        @Override
        public void onFinish(DownloadResult result) {

        }

        @Override
        public void onCancel(DownloadResult result) {

        }
    }

    public interface FileResolver {
        /**
         * resolve the local file
         *
         * @param urlPath the url path
         * @return null if not local file
         */
        File resolve(String urlPath);
    }

    public interface DownloadListener {
        void onStart();

        void onProgress(DownloadProgress progress);

        void onFinish(DownloadResult result);

        void onCancel(DownloadResult result);
    }

    private class DownloadTask extends AsyncTask<Void, DownloadProgress, DownloadResult> {
        /**
         * Every publishProgress passes this same instance, so a listener that keeps it will see
         * its values change.
         */
        private DownloadProgress progress;

        /**
         * A partial file is removed after a cancel or an I/O error so it is not taken for a
         * complete one.
         */
        private void deleteCorruptFile(File localFile) {
            if (localFile.exists()) {
                if (!localFile.delete())
                    Log.w("Downloader", "Download Corrupt File:" + localFile.getName() + " delete failed");
            }
        }

        /**
         * Progress here is counted in KiB, with totalLength floored at 1 so small files never
         * divide by zero: a 500-byte file gets 1 and a 3,000-byte file gets 2.
         */
        private void copyLocalFile(File src, File dest, int index) {

            if (src.length() < 1024) {
                progress.totalLength = 1;
            } else
                progress.totalLength = (int) (src.length() >> 10);
            progress.currentFile = dest.getPath();
            progress.currentIndex = index;
            progress.alreadyRead = 0;
            progress.percent = 0;
            publishProgress(progress);
            try (OutputStream output = new FileOutputStream(dest);
                 InputStream input = new FileInputStream(src)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                boolean cancelled = false;
                int readTotal = 0;
                while ((count = input.read(buffer)) != -1) {
                    if (isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    output.write(buffer, 0, count);
                    // Each read adds whole KiB only, e.g. a full 64 KiB buffer adds 64 and a
                    // 500-byte tail adds 0.
                    readTotal += count >> 10;
                    if (src.length() < 1024) {
                        progress.alreadyRead = 1;
                        progress.percent = 100.0f;
                    } else {
                        progress.alreadyRead = readTotal;
                        // For example, 128 of 256 KiB gives 50.0.
                        progress.percent = (readTotal * 100) / (progress.totalLength * 1.0f);
                    }

                    publishProgress(progress);
                }
                input.close();
                output.close();
                // A cancelled copy is counted in neither successCount nor failCount.
                if (cancelled) {
                    deleteCorruptFile(dest);
                } else {
                    progress.alreadyRead = progress.totalLength;
                    publishProgress(progress);
                    successCount++;
                }
            } catch (IOException e) {
                Log.e("Downloader", e.getMessage());
                deleteCorruptFile(dest);
                failCount++;
            }
        }

        /**
         * Streams the url into dest through an 8 KiB buffer; getContentLength is -1 when the
         * server sends no length, which takes the small-file branch, so progress shows 1 of 1 and
         * 100 percent.
         */
        private void downloadFile(String url, File dest, int index) {
            OutputStream output = null;
            InputStream input = null;
            URLConnection conn = null;
            try {
                try {
                    URL urlObj = new URL(url);
                    conn = urlObj.openConnection();
                    input = new BufferedInputStream(conn.getInputStream());
                    output = new FileOutputStream(dest);
                    int contentLength = conn.getContentLength();

                    byte data[] = new byte[8 * 1024];
                    int count;
                    boolean cancelled = false;
                    int readTotal = 0;
                    if (contentLength < 1024) {
                        progress.totalLength = 1;
                    } else
                        progress.totalLength = contentLength >> 10;
                    progress.currentFile = dest.getPath();
                    progress.currentIndex = index;
                    progress.percent = 0;
                    progress.alreadyRead = 0;
                    publishProgress(progress);
                    long busyNanos = 0;
                    while ((count = input.read(data)) != -1) {
                        long start = System.nanoTime();
                        if (isCancelled()) {
                            cancelled = true;
                            break;
                        }
                        readTotal += count;
                        output.write(data, 0, count);

                        if (contentLength < 1024) {
                            progress.alreadyRead = 1;
                            progress.percent = 100.0f;
                        } else {
                            progress.alreadyRead = readTotal >> 10;
                            // The long multiply keeps readTotal * 100 from overflowing on files
                            // above about 21 MB; e.g. 5 MiB of 10 MiB read gives 50.0.
                            progress.percent = (readTotal * 100L) / (contentLength * 1.0f);
                        }
                        // Only time spent inside the loop is summed, so progress is published
                        // after about 10 ms of copy work instead of after every 8 KiB chunk,
                        // keeping main-thread callbacks few.
                        busyNanos += System.nanoTime() - start;
                        if (busyNanos > 10000000) {
                            publishProgress(progress);
                            busyNanos = 0;
                        }
                    }
                    output.flush();
                    input.close();
                    output.close();
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }

                    if (!cancelled) {
                        // The last publish sets alreadyRead to totalLength so the final update
                        // reads as complete even when the throttle skipped the last chunk.
                        progress.alreadyRead = progress.totalLength;
                        publishProgress(progress);
                        successCount++;
                    } else {
                        deleteCorruptFile(dest);
                    }
                } catch (IOException e) {
                    Log.e("Downloader", e.getMessage());
                    deleteCorruptFile(dest);
                    failCount++;
                }
            } finally {
                // Closes again to cover an exception mid-transfer; closing an already closed
                // stream has no effect.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
        }

        @Override
        protected DownloadResult doInBackground(Void... voids) {

            // Cancellation is checked before each file as well as inside each copy loop; the
            // result carries all urls with the counts reached so far.
            for (int i = 0; i < urls.size(); ++i) {
                if (isCancelled()) {
                    return new DownloadResult(urls, failCount, successCount, progress.totalFiles);
                }
                String url = urls.get(i);
                // A resolved local file takes priority over the network; a null resolver or a null
                // result means a network download.
                if (fileResolver != null) {
                    File file = fileResolver.resolve(url);
                    if (file != null) {
                        // Progress indices are 1-based.
                        copyLocalFile(file, files.get(i), i + 1);
                        continue;
                    }
                }
                downloadFile(url, files.get(i), i + 1);
            }
            return new DownloadResult(urls, failCount, successCount, progress.totalFiles);
        }

        protected void handleResult(DownloadResult detail) {
            super.onPostExecute(detail);
            listener.onFinish(detail);
            // Clearing task here is what lets start be called again.
            task = null;
        }

        protected void handleProgress(DownloadProgress... values) {
            super.onProgressUpdate(values);
            listener.onProgress(values[0]);
        }

        protected void handleCancel(DownloadResult detail) {
            listener.onCancel(detail);
            task = null;
        }

        /**
         * After cancel(true) this runs instead of onPostExecute, with the result doInBackground
         * returned.
         */
        @Override
        protected void onCancelled(DownloadResult detail) {
            handleCancel(detail);
        }

        @Override
        protected void onPostExecute(DownloadResult detail) {
            handleResult(detail);
        }

        /**
         * Runs on the thread that called execute before doInBackground, so onStart fires before
         * any progress; the counters are reset here rather than in start.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onStart();
            progress = new DownloadProgress();
            progress.totalFiles = files.size();
            progress.currentIndex = 0;
            progress.alreadyRead = 0;
            progress.percent = 0;
            successCount = 0;
            failCount = 0;
        }

        @Override
        protected void onProgressUpdate(DownloadProgress... values) {
            handleProgress(values);
        }
    }

    /**
     * total is the number of destination files, not success plus failed, since a cancelled item
     * counts in neither.
     */
    public static class DownloadResult {
        DownloadResult(List<String> urls, int failed, int success, int total) {
            this.failed = failed;
            this.total = total;
            this.success = success;
            this.urls = urls;
        }

        public int failed;
        public int total;
        public int success;
        public List<String> urls;

        @Override
        public String toString() {
            return "DownloadResult{" +
                    "failed=" + failed +
                    ", total=" + total +
                    ", success=" + success +
                    '}';
        }
    }

    /**
     * Lengths are in KiB with a floor of 1, percent runs 0 to 100, and currentIndex is 1-based, 0
     * before the first file.
     */
    public static class DownloadProgress {
        public int totalFiles;
        public int currentIndex;
        public String currentFile;
        public float percent;
        public int totalLength;
        public int alreadyRead;

        @Override
        public String toString() {
            return "DownloadProgress{" +
                    "total_number=" + totalFiles +
                    ", current_num_of_file=" + currentIndex +
                    ", current_file='" + currentFile + '\'' +
                    ", percent=" + percent +
                    ", total_length=" + totalLength +
                    ", already_read=" + alreadyRead +
                    '}';
        }
    }

    private DownloadListener listener;

    private List<File> files;
    private List<String> urls;
    private DownloadTask task;
    private FileResolver fileResolver;
    /**
     * Shared with the running task and reset in onPreExecute.
     */
    private int failCount = 0;
    private int successCount = 0;

    public Downloader(DownloadListener listener) {
        if (listener == null) {
            throw new NullPointerException("must specify download listener");
        }
        this.listener = listener;
    }

    /**
     * The lists pair up by index, url i going to file i.
     */
    private void checkArguments(List<String> urls, List<File> files) {
        if (urls == null || files == null) {
            throw new NullPointerException("urls and destination cannot be null");
        } else {
            if (urls.size() != files.size()) {
                throw new IllegalArgumentException("urls size must equal with destination size");
            }
        }
    }

    public void cancel() {
        if (task != null) {
            // cancel(true) also interrupts the worker thread; the copy loops stop at their next
            // isCancelled check.
            task.cancel(true);
        } else {
            Log.w("Downloader", "download task is not running");
        }
    }

    /**
     * Replacing the listener mid-run redirects the remaining callbacks; WebCache.download uses
     * this to attach a new caller to a transfer already under way.
     */
    public void setListener(DownloadListener listener) {
        if (listener == null) {
            Log.i("Downloader", "listener cannot be null,ignored");
        } else {
            this.listener = listener;
        }
    }

    /**
     * Ignored with a warning while a task runs, and the arguments are checked only when a task
     * will start; fileResolver may be null, and AsyncTask.execute requires the main thread.
     */
    public void start(List<String> urls, List<File> files, FileResolver fileResolver) {
        if (task == null) {
            checkArguments(urls, files);
            task = new DownloadTask();
            this.urls = urls;
            this.files = files;
            this.fileResolver = fileResolver;
            task.execute();
        } else {
            Log.w("Downloader", "already running");
        }
    }
}
