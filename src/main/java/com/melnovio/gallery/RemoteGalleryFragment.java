/*
 * Base for galleries of files held on a connected camera. Once a connection is established, it
 * obtains the camera control and queries its state. Through onResult it switches the camera to
 * mode 2 if needed before fetching the file list. ParseTask runs the list through the subclass's
 * filterFiles and pairs each name with a thumbnail url before the grid shows it. Selected files
 * can be downloaded, over FTP on a worker thread or through Downloader for other urls, or deleted
 * on the camera by DeleteTask. Each of these replaces the shared progressDialog, while hasFiles
 * and connectFailed choose the empty-state hint.
 */
package com.melnovio.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.airselfie2.R;
import com.melnovio.cache.CachePaths;
import com.melnovio.cache.ImageLoader;
import com.melnovio.cache.RemoteBigImageLoader;
import com.melnovio.cache.ThumbnailLoader;
import com.melnovio.util.CommonUtil;
import com.melnovio.util.download.Downloader;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraBase;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FtpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply filterFiles to pick and order names from the camera listing, and may override
 * getMediaType to narrow the fetch.
 */
public abstract class RemoteGalleryFragment extends BaseGalleryFragment
        implements CameraMessage.MessageCallback {

    private static final String TAG = "RemoteGalleryFragment";
    /**
     * Built anew for each non-FTP download; the progress dialog's cancel handler cancels whichever
     * one is current.
     */
    private Downloader downloader;
    /**
     * Worker of the current FTP download, kept while it is alive so that startFtpDownload refuses
     * a second one.
     */
    private Thread downloadThread;
    /**
     * Obtained from FtpClient.getInstance() on the first FTP download and reused afterwards.
     */
    private FtpClient ftpClient;
    /**
     * Assigned in onConnectionEstablished; ParseTask, DeleteTask, the download helpers and
     * refreshFileList all call it, so they depend on that having run.
     */
    private CameraFactory.CameraControl mediaManager;

    /**
     * Shared by delete, Downloader and FTP operations; each start replaces it, and the callbacks
     * act on whatever instance is current at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate; cacheFileResolver asks it for the file cached under a url.
     */
    private ImageLoader fileCache;

    private boolean allSelected = false;
    /**
     * True when the camera returned an empty list or nothing survived filtering, which blanks the
     * hint in setEmptyHint; a null list leaves it false.
     */
    private boolean connectFailed = false;
    private boolean hasFiles = false;
    /**
     * Set on the UI thread and read by the FTP worker on each loop pass, hence volatile.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Last value given to setMode; onResult refreshes on what 6 only while this is 2.
     */
    private int mode;
    /**
     * Local targets of the latest download, handed as absolute paths to MediaScannerConnection
     * when it ends.
     */
    private List<File> selectedFiles;

    /**
     * Static, holding only a weak reference, so a pending parse does not keep the fragment
     * reachable; if the fragment has been collected, both steps return without effect.
     */
    private static class ParseTask extends AsyncTask<String[], Void, FileListPair> {
        private WeakReference<RemoteGalleryFragment> fragmentRef;

        ParseTask(RemoteGalleryFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected FileListPair doInBackground(String[]... fileLists) {
            return parseFiles(fileLists);
        }

        protected FileListPair parseFiles(String[]... fileLists) {
            RemoteGalleryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            // Only fileLists[0] is read, and filterFiles runs here on the background thread, so a
            // subclass filter must not touch views.
            String[] files = fragment.filterFiles(fileLists[0]);
            // An empty result returns null, which applyResult treats like an empty listing.
            if (files.length == 0) {
                return null;
            }
            // Both sizes are the same length, so the constructor's equality check passes.
            FileListPair fileListPair = new FileListPair(files.length, files.length);
            for (int i = 0; i < files.length; i++) {
                fileListPair.urls[i]=files[i];


                // Images get a photo thumbnail url and videos a video one; any other name leaves
                // paths[i] null.
                if(CommonUtil.isImageFile(files[i])) {
                    fileListPair.paths[i]=fragment.mediaManager.getPhotoThumbnailUrl(files[i]);
                }
                else if(CommonUtil.isVideoFile(files[i])) {
                    fileListPair.paths[i]=fragment.mediaManager.getVideoThumbnailUrl(files[i]);
                }

            }
            return fileListPair;
        }

        @Override
        protected void onPostExecute(FileListPair result) {
            applyResult(result);
        }

        protected void applyResult(FileListPair fileListPair) {
            RemoteGalleryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Null arrives when filtering left nothing or the fragment had gone during
            // doInBackground; either way the empty state is shown with connectFailed set, which
            // blanks the hint.
            if (fileListPair == null || fileListPair.urls.length==0) {
                fragment.hasFiles = false;
                fragment.connectFailed = true;
                fragment.showEmptyState();
            } else {
                fragment.hasFiles = true;
                fragment.connectFailed = false;
                fragment.showFiles(fileListPair, false);
            }
        }
    }

    /**
     * Inner rather than static, so it can reach mediaManager and the fragment's UI helpers. For
     * each name it deletes the file on the camera, then its local cached copy, and reports
     * progress as files processed out of the total.
     */
    private class DeleteTask extends AsyncTask<String, Integer, Integer> {

        private int deletedCount;
        private int total;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null)
                return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, by back press since outside touches are ignored,
                    // cancels the task and interrupts its thread.
                    DeleteTask.this.cancel(true);
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Shows counts such as "3/10" rather than a percentage.
            progressDialog.setProgressNumberFormat("%1d/%2d");
            progressDialog.setMessage(getResources().getString(R.string.gallery_deleting));
            // Max stays 0 until the first publishStep supplies the real total.
            progressDialog.setMax(0);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... files) {
            return deleteFiles(files);
        }

        protected Integer deleteFiles(String... files) {
            // Kept in fields rather than locals, so that onCancelled and showDeleteResult can
            // report them after the loop.
            deletedCount = 0;
            total = files.length;

            publishStep(0, files.length);

            int failedCount = 0;
            for (int i = 0; i < files.length; i++) {
                // Returns the deleted count here; after a cancel, AsyncTask routes the result to
                // onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    return deletedCount;
                }

                boolean r = false;
                // A name that is neither image nor video leaves r false and counts as a failure.
                if (CommonUtil.isImageFile(files[i])) {
                    r = mediaManager.deleteFile(mediaManager.getPhotoPath(files[i]));
                }
                else if (CommonUtil.isVideoFile(files[i])) {
                    r = mediaManager.deleteFile(mediaManager.getVideoPath(files[i]));
                }

                // Progress is published after each remote attempt, whether or not it succeeded;
                // for example, the 3rd of 10 files shows 3/10.
                publishStep(i + 1, files.length);

                if (!r)
                    failedCount++;
                else
                    deletedCount++;

                // The cached copy is looked up by the same download url that resolveNames builds,
                // and it is removed whether or not the remote delete succeeded.
                ThumbnailLoader mImageLoader = getImageLoader();
                File file = null;
                if (CommonUtil.isImageFile(files[i])) {
                    String url = mediaManager.getPhotoUrl(files[i]);
                    file = mImageLoader.getCachedFile(url);
                }
                else if (CommonUtil.isVideoFile(files[i])) {
                    String url = mediaManager.getVideoUrl(files[i]);
                    file = mImageLoader.getCachedFile(url);
                }
                Log.v(TAG, "-----cache file is :" + file);
                if(file!=null && !file.delete()){
                    Log.e(TAG,"delete cache failed " + file.toString());
                }

                // A 100 ms pause between files. An interrupt from cancel(true) is ignored here,
                // and the isCancelled check at the top of the next pass ends the loop.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
            // On normal completion, returns the failure count, which onPostExecute passes to
            // showDeleteResult.
            return failedCount;
        }

        private void publishStep(int i, int len) {
            this.publishProgress(i, len);
        }

        @Override
        protected void onPostExecute(Integer failed) {
            showDeleteResult(failed);
        }

        protected void showDeleteResult(Integer failed) {
            super.onPostExecute(failed);
            if (getActivity() == null)
                return;

            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();

            // The failure message receives the total and failed counts as strings, for example
            // "10" and "2".
            if (failed == 0) {
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed), Toast.LENGTH_SHORT);
            } else {
                CommonUtil.showToast(getActivity(),
                        getResources().getString(R.string.gallery_delete_result, String.valueOf(total), String.valueOf(failed)),
                        Toast.LENGTH_LONG);
            }
            // The list is fetched again from the camera, and the grid is emptied with a
            // zero-length pair. The loading view then stays until the fetch answers.
            collapseMenu();
            refreshFileList();
            showFiles(new FileListPair(0, 0), false);
            showLoading();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Expects exactly [done, total], in the form publishStep sends.
            if (values.length != 2)
                return;
            progressDialog.setMax(values[1]);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled(Integer result) {
            // Reports deletedCount rather than its result argument, and does not fetch the list
            // again.
            super.onCancelled(result);
            if (getActivity() == null)
                return;
            progressDialog.dismiss();
            CommonUtil.showMessage(getActivity(),
                    getResources().getString(R.string.gallery_operate_cancelled, deletedCount,
                            getResources().getString(R.string.gallery_deleted)));
            collapseMenu();
        }


    }


    /**
     * Drives progressDialog for Downloader transfers; onStart creates the dialog that the other
     * callbacks update.
     */
    private Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {

        @Override
        public void onStart() {
            if (getActivity() == null)
                return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloader.cancel();
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.menu_download));
            progressDialog.setProgressNumberFormat("%1d/%2d KB");// length in KB
            progressDialog.setMax(0);
            progressDialog.show();
        }

        @Override
        public void onProgress(Downloader.DownloadProgress progress) {
            // The storage root is replaced by a space and the result trimmed: with root "/root",
            // "/root/DCIM/a.jpg" becomes " /DCIM/a.jpg" and then "/DCIM/a.jpg".
            String filePath = progress.currentFile.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), " ");
            filePath = filePath.trim();
            String message = filePath + " " + progress.currentIndex + "/" + progress.totalFiles;
            progressDialog.setMessage(message);
            progressDialog.setMax(progress.totalLength);
            progressDialog.setProgress(progress.alreadyRead);
        }

        @Override
        public void onFinish(Downloader.DownloadResult result) {
            if (getActivity() == null)
                return;
            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();
            if (result.failed == 0) {
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed), Toast.LENGTH_SHORT);
            } else {
                CommonUtil.showToast(getActivity(),
                        getResources().getString(R.string.gallery_download_result, result.total, result.failed),
                        Toast.LENGTH_LONG);
            }
            // The scanner is given the local paths chosen for this download, so that other apps
            // can see the new files.
            MediaScannerConnection.scanFile(getActivity(), getSelectedPaths(), null, null);
            collapseMenu();
        }

        @Override
        public void onCancel(Downloader.DownloadResult result) {
            if (getActivity() == null)
                return;

            progressDialog.dismiss();
            CommonUtil.showMessage(getActivity(),
                    getResources().getString(R.string.gallery_operate_cancelled, result.success, 
                    		getResources().getString(R.string.gallery_downloaded)));
            MediaScannerConnection.scanFile(getActivity(), getSelectedPaths(), null, null);
            collapseMenu();
        }
    };

    /**
     * Maps a url to the file fileCache holds for it; it is handed to Downloader.start with each
     * download.
     */
    private Downloader.FileResolver cacheFileResolver = new Downloader.FileResolver() {
        @Override
        public File resolve(String url) {
            return fileCache.getFile(url);
        }
    };

    /**
     * Maps each checked entry to its download url. Entries that are neither image nor video are
     * removed from the caller's list (a copy is iterated), which changes its size for later use.
     */
    private List<String> resolveNames(List<String> names) {
        List<String> urls = new ArrayList<>();

        for (String file : new ArrayList<>(names)) {
            String url;

            if (CommonUtil.isImageFile(file)) {
                url = mediaManager.getPhotoUrl(file);
            }
            else if (CommonUtil.isVideoFile(file)) {
                url = mediaManager.getVideoUrl(file);
            }
            else {
                Log.e(TAG, "should not happen!!!");
                names.remove(file);
                continue;
            }

            urls.add(url);
        }
        return urls;
    }

    /**
     * Picks a local target for each name: images go under getDcimAppDir() and videos under
     * getExternalAppDir(), keeping only the last path segment, so "x/a.jpg" becomes a.jpg in the
     * DCIM directory. Names of other types are removed from the caller's list. A name whose
     * directory cannot be created is skipped without being removed, so it gets no file.
     */
    private List<File> toLocalFiles(List<String> names) {
        File tmpDir;
        List<File> files = new ArrayList<>();
        for (String file : new ArrayList<>(names)) {

            if (CommonUtil.isImageFile(file)) {
                tmpDir = new File(CachePaths.getDcimAppDir());
            }
            else if(CommonUtil.isVideoFile(file)){
                tmpDir = new File(CachePaths.getExternalAppDir());
            }else{
                Log.e(TAG, "unknown file extension,url:"+file);
                names.remove(file);
                continue;
            }

            if (!tmpDir.exists()) {
                if (!tmpDir.mkdirs()) {
                    Log.e(TAG, "can't create dir" + tmpDir.getAbsolutePath());
                    continue;
                }
            }
            files.add(new File(tmpDir, new File(file).getName()));
        }
        return files;
    }

    /**
     * Each call builds a fresh Downloader tied to downloadListener, replacing the field that the
     * dialog's cancel handler uses.
     */
    private void startDownloader(List<String> urls, List<File> localFiles) {
        downloader = new Downloader(downloadListener);
        downloader.start(urls, localFiles, cacheFileResolver);
    }

    /**
     * Stores the mode before asking the camera to switch; the answer comes back through onResult,
     * since this fragment is passed as the callback.
     */
    private void setMode(int mode) {
        this.mode = mode;
        mediaManager.setCameraMode(this, mode);
    }

    /**
     * Fetches each name over FTP on a new thread, from /photo/ or /video/ by type, into the
     * localFiles entry at the same index, so both lists must line up. Progress and the final
     * summary are posted to the UI thread.
     */
    private void startFtpDownload(final List<String> names, final List<File> localFiles) {
        if(ftpClient==null) {
            ftpClient = FtpClient.getInstance();
        }

        // Only one FTP worker runs at a time; a request made while one is running is logged and
        // dropped, and no dialog is shown.
        if(downloadThread!=null && downloadThread.isAlive()){
            Log.e(TAG, "Download FTP is busy!");
            return;
        }

        // Reset after the busy check, so a request made while busy keeps a pending cancel.
        cancelRequested = false;

        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int successed = 0;
                int failed = 0;
                for(int i = 0; i < names.size(); i++){
                    if(cancelRequested){
                        break;
                    }

                    // An image "a.jpg" is fetched from "/photo/a.jpg"; unknown types are skipped
                    // without being counted.
                    String remoteFile = "";
                    if (CommonUtil.isImageFile(names.get(i))) {
                        remoteFile = "/photo/" + names.get(i);
                    }
                    else if(CommonUtil.isVideoFile(names.get(i))){
                        remoteFile = "/video/" + names.get(i);
                    }else{
                        Log.e(TAG, "Unknown file: " + names.get(i));
                        continue;
                    }
                    // A 1-based index used in the dialog message, for example "a.jpg (2/5)".
                    final int position = i+1;
                    final String localFile = localFiles.get(i).getAbsolutePath();
                    try {
                        // The boolean result counts as a success or a failure. An exception counts
                        // as a failure, and the loop moves on to the next name.
                        boolean ret = ftpClient.download(
                                remoteFile,
                                localFile,
                                new FtpClient.ProgressListener()
                        {
                            @Override
                            public void onProgress(final String message, final long total, final long done, final String filePath)
                            {
                                // Progress arrives on the worker thread, so the dialog is updated
                                // through runOnUiThread.
                                final Activity activity = getActivity();
                                if (activity == null)
                                    return;

                                Log.i(TAG, "## onDownLoad: " + message + ", " + done + "/" + total + ", filePath=" + filePath);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!message.equals("FTP_DOWN_LOADING"))
                                            return;

                                        if(progressDialog==null)
                                            return;

                                        int max, progress;
                                        // The unit is chosen from the total: over 10 MiB uses MB,
                                        // over 10 KiB uses KB, otherwise bytes. For example, a
                                        // total of 15728640 with 5242880 done gives max 15 and
                                        // progress 5 MB, and progress is clamped to max.
                                        if(total > 10*1024*1024) {
                                            progressDialog.setProgressNumberFormat("%1d/%2d MB");
                                            max = (int)(total>>20);
                                            progress = (int)(done>>20);
                                            if(progress > max)
                                                progress = max;
                                        }
                                        else if(total>10*1024){
                                            progressDialog.setProgressNumberFormat("%1d/%2d KB");
                                            max = (int)(total>>10);
                                            progress = (int)(done>>10);
                                            if(progress > max)
                                                progress = max;
                                        }else{
                                            progressDialog.setProgressNumberFormat("%1d/%2d B");
                                            max = (int)total;
                                            progress = (int)done;
                                            if(progress > max)
                                                progress = max;
                                        }
                                        progressDialog.setMax(max);
                                        progressDialog.setProgress(progress);
                                        progressDialog.setMessage(filePath + " (" + position + "/" + names.size() + ")");
                                        if(!progressDialog.isShowing()){
                                            progressDialog.show();
                                        }
                                    }
                                });
                            }
                        });
                        if(ret){
                            successed++;
                        }else{
                            failed++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed++;
                    }
                }

                // Copied into final locals so the UI runnable can read them.
                final int finalSuccessed = successed;
                final int finalFailed = failed;
                // Runs after every file has been tried or a cancel was seen, and posts the summary
                // to the UI thread, unless the fragment has left its activity meanwhile.
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        if(progressDialog!=null && progressDialog.isShowing()) {
                            progressDialog.setProgress(progressDialog.getMax());
                            progressDialog.dismiss();
                        }
                        // A cancel takes precedence over failures: the message reports the
                        // successes so far, and the flag is cleared for the next download.
                        if(cancelRequested){
                            cancelRequested = false;
                            CommonUtil.showMessage(getActivity(),
                                    getResources().getString(R.string.gallery_operate_cancelled, finalSuccessed,
                                            getResources().getString(R.string.gallery_downloaded)));
                        }else if(finalFailed>0){
                            CommonUtil.showToast(getActivity(),
                                    getResources().getString(R.string.gallery_download_result,
                                            names.size(), finalFailed),
                                    Toast.LENGTH_LONG);
                        }else{
                            CommonUtil.showMessage(getActivity(),
                                    getResources().getString(R.string.gallery_operate_completed));
                        }
                        MediaScannerConnection.scanFile(getActivity(), getSelectedPaths(), null, null);
                        collapseMenu();
                    }
                });
            }
        });

        // The worker starts before the dialog is assigned below, which is why progress posts check
        // progressDialog for null.
        downloadThread.start();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The flag is set first so the loop stops before the next file, then the transfer
                // in progress is cancelled. The UI thread waits up to 2 s for the worker to stop;
                // a worker still running is kept, so no second download starts beside it.
                cancelRequested=true;
                if(ftpClient != null) {
                    ftpClient.cancel();
                }
                try {
                    downloadThread.join(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!downloadThread.isAlive())
                    downloadThread=null;
            }
        });
        progressDialog.setMessage(getResources().getString(R.string.menu_download));
        // Max 1 and progress 0 until the first progress update sets the units.
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Frees the grid adapter's in-memory images when the fragment is destroyed; if there is no
     * adapter, there is nothing to clear.
     */
    private void clearImageCache(){
        GalleryAdapter adapter = (GalleryAdapter)gridView.getAdapter();
        if(adapter!=null)
            adapter.getImageLoader().clearMemory();
    }

    /**
     * Asks the camera for names of the getMediaType() kind. A null answer shows the empty state
     * with the connect hint, an empty array shows it with the hint cleared, and anything else goes
     * to a new ParseTask.
     */
    private void refreshFileList() {
        mediaManager.fetchFileList(getMediaType(), new CameraBase.ResultCallback() {
            @Override
            public void onFileList(String[] fileUrls) {
                if (fileUrls == null) {
                    hasFiles = false;
                    connectFailed = false;
                    showEmptyState();
                    return;
                }

                if(fileUrls.length==0){
                    hasFiles = false;
                    connectFailed = true;
                    showEmptyState();
                    return;
                }

                new ParseTask(RemoteGalleryFragment.this).execute(fileUrls);
            }
        });
    }

    /**
     * Converts selectedFiles to absolute paths for the media scanner; returns null until a
     * download has set selectedFiles.
     */
    private String[] getSelectedPaths() {
        if (selectedFiles == null)
            return null;

        String[] paths = new String[selectedFiles.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = selectedFiles.get(i).getAbsolutePath();
        }
        return paths;
    }
    
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // Until a parse has reported files, the empty state stays visible.
        if (!hasFiles) {
            showEmptyState();
        }
    }
    
    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        if (getActivity() == null)
            return;

        // The control comes from the device model for this context; queryRecordState answers
        // through onResult, which either fetches the list or switches the mode first.
        mediaManager= DeviceModel.forContext(getActivity()).getCameraControl();
        mediaManager.init(getActivity());
        mediaManager.queryRecordState(this);
    }

    @Override
    public void onResult(int what, int arg1, Object result) {
        // For what 6, arg1 100 refreshes only while the stored mode is 2. For what 34, arg1 100
        // with an Integer result refreshes if that result is 2, and otherwise calls setMode(2).
        switch (what) {
            case 6:
                if(arg1 == 100 && mode==2){
                    refreshFileList();
                }
                break;

            case 34:
                // the file list is only fetched in mode 2, otherwise switch to it first
                if(arg1 == 100 && result instanceof Integer)
                    if(((Integer)result).intValue()==2){
                        refreshFileList();
                    }else{
                        setMode(2);
                    }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        if (getActivity() == null)
            return;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_select_all:
                if (allSelected) {
                    selectAll(false);
                } else {
                    selectAll(true);
                }
                // A toggle: each tap flips between selecting all items and clearing the selection;
                // selectAll(boolean) keeps the flag, which a collapse clears.
                break;
            case R.id.action_download:
                final ArrayList<String> checkedPaths = getCheckedPaths();
                if (checkedPaths.size() == 0) {
                    CommonUtil.showToast(getActivity(), R.string.hint_no_selection);
                } else {
                    // resolveNames may remove entries from checkedPaths before toLocalFiles reads
                    // it, so both lists are built from the same filtered names.
                    List<String> urls = resolveNames(checkedPaths);
                    List<File> localFiles = toLocalFiles(checkedPaths);
                    selectedFiles = localFiles;
                    // The first url picks the transport for the whole batch: an "ftp:" prefix in
                    // any case sends the names to the FTP path; otherwise Downloader gets the
                    // urls.
                    if(urls.get(0).toLowerCase().startsWith("ftp:")){
                        startFtpDownload(checkedPaths, localFiles);
                    } else {
                        startDownloader(urls, localFiles);
                    }
                }
                break;
            case R.id.action_delete:
                ArrayList<String> paths = getCheckedPaths();
                if (paths.size() == 0) {
                    CommonUtil.showToast(getActivity(), R.string.hint_no_selection);
                } else {
                    String[] array = paths.toArray(new String[paths.size()]);
                    // Names are passed as given; DeleteTask maps each one to a photo or video path
                    // on the camera.
                    new DeleteTask().execute(array);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void setEmptyHint(TextView textView) {
        // The connect hint shows while connectFailed is false, such as before any fetch or after a
        // null list; it is cleared when the camera answered with nothing to show.
        if (!connectFailed) {
            textView.setText(R.string.hint_connect_drone);
        } else {
            textView.setText("");
        }
    }

    protected abstract String[] filterFiles(String[] fileUrls);

    /**
     * Left empty, because remote lists are fetched through refreshFileList from onResult and after
     * a delete.
     */
    @Override
    protected void loadFiles(){

    }

    @Override
    protected int getMenuResId() {
        return R.menu.remote_gallery_action;
    }

    @Override
    protected void selectAll(boolean select) {
        super.selectAll(select);
        // Recording the argument is what lets the select-all menu item work as a toggle.
        allSelected = select;
    }

    protected int getMediaType() {
        // All media by default; the image and video subclasses narrow it.
        return CameraBase.modeAll;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fileCache gets its cache directory here, before any download can resolve files through
        // it.
        fileCache = new RemoteBigImageLoader(getActivity());
        fileCache.onPathReady(CachePaths.getCacheDir());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearImageCache();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
