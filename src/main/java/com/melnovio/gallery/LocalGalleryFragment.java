/*
 * Lists image and video files from the app's DCIM folder on a background task and passes the
 * result to showFiles, or to showEmptyState when none remain. Subclasses filter and order the
 * names through sortFiles and supply the share root path and MIME type. The action menu handles
 * delete, select-all toggling and sharing for the checked items, which are bare file names. Both
 * background tasks hold the fragment only weakly and do nothing once it is gone. A delete ends by
 * collapsing the menu and reloading the list.
 */
package com.melnovio.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.melnovio.airselfie2.R;
import com.melnovio.cache.CachePaths;
import com.melnovio.util.CommonUtil;
import com.melnovio.widget.ShareDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Local Files Gallery
 */
public abstract class LocalGalleryFragment extends BaseGalleryFragment {
    /**
     * Set by select all, so the next press deselects; cleared when the menu collapses, which
     * clears the checks through selectAll(false).
     */
    private boolean allSelected = false;

    @Override
    protected void loadFiles() {
        // A new task runs on every call, including each resume and after each delete.
        new LoadFilesTask(this).execute();
    }

    /**
     * Static with a weak reference, so a running task does not keep a discarded fragment alive.
     */
    private static class LoadFilesTask extends AsyncTask<Void, Void, FileListPair> {
        private WeakReference<LocalGalleryFragment> fragmentRef;

        LoadFilesTask(LocalGalleryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected FileListPair doInBackground(Void... params) {
            File dcimDir = new File(CachePaths.getDcimAppDir());
            // list returns null when the folder cannot be read, which the next check treats as an
            // empty result.
            String[] fileArray = dcimDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s != null && ((CommonUtil.isImageFile(s) ||
                            CommonUtil.isVideoFile(s)));

                }
            });

            if (fileArray == null || fileArray.length == 0)
                return null;

            LocalGalleryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            // The subclass may drop names as well as reorder them, so the list can become empty
            // here.
            fileArray = fragment.sortFiles(fileArray);
            FileListPair listPair = new FileListPair(fileArray.length, fileArray.length);
            for (int idx = 0; idx < fileArray.length; idx++) {
                // Paths join the folder string and the name directly, while urls keep the bare
                // name. For example, "a.jpg" gives paths entry folder+"a.jpg" and urls entry
                // "a.jpg".
                listPair.paths[idx] = CachePaths.getDcimAppDir() + fileArray[idx];
                listPair.urls[idx] = fileArray[idx];
            }
            return listPair;
        }

        @Override
        protected void onPostExecute(FileListPair listPair) {
            long startTime = System.currentTimeMillis();
            LocalGalleryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Covers both a missing list and one the subclass filtered down to nothing.
            if (listPair == null || listPair.urls.length == 0) {
                fragment.showEmptyState();
                return;
            }
            fragment.showFiles(listPair, true);

            Log.i("LocalGalleryFragment", "using :" + (System.currentTimeMillis() - startTime));
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.local_gallery_action;
    }

    @Override
    protected void selectAll(boolean select) {
        super.selectAll(select);
        // Records the state so the next select-all press does the opposite.
        allSelected = select;
    }

    @Override
    protected void setEmptyHint(TextView textView) {
        textView.setText(R.string.hint_download_file);
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return;
        }

        // check selection
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Checked items are bare names; deleteFiles puts the DCIM folder in front of each
                // one.
                ArrayList<String> selected = getCheckedPaths();
                if (selected.size() != 0) {
                    String[] fileArray = new String[selected.size()];
                    fileArray = selected.toArray(fileArray);
                    new DeleteFilesTask(this).execute(fileArray);
                    return;
                }
                break;
            case R.id.action_select_all:
                // The same button toggles between checking every item and clearing them all.
                if (allSelected)
                    selectAll(false);
                else
                    selectAll(true);
                return;
            case R.id.action_share:
                ArrayList<String> selects = getCheckedPaths();
                // An empty selection breaks out to the no-selection toast. Sharing also needs a
                // usable network, or a toast shows and nothing is shared.
                if (selects.size() == 0) {
                    break;
                } else if (!CommonUtil.hasUsableNetwork(getActivity())) {
                    CommonUtil.showToast(getActivity(), R.string.hint_no_internet);
                    return;
                }

                String[] paths = new String[selects.size()];
                paths = selects.toArray(paths);
                shareFiles(paths);
                return;
            default:
                return;
        }
        // Reached only through a break, which means delete or share ran with nothing checked.
        CommonUtil.showToast(getActivity(), R.string.hint_no_selection);
    }

    private static class DeleteFilesTask extends AsyncTask<String, Void, Integer> {
        private int fileCount;
        private ProgressDialog progressDialog;
        private WeakReference<LocalGalleryFragment> fragmentRef;

        DeleteFilesTask(LocalGalleryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LocalGalleryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // An indeterminate dialog that cannot be cancelled; it stays until onDeleteFinished
            // dismisses it.
            progressDialog = ProgressDialog.show(fragment.getActivity(), "", "Deleteing", true, false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteFinished(result);
        }

        protected Integer deleteFiles(String... params) {
            // Kept so the result message can show how many deletes were tried.
            this.fileCount = params.length;
            int failCount = 0;
            for (String path : params) {
                File file = new File(CachePaths.getDcimAppDir() + path);
                // Each failed delete adds one, so deleting 3 files where one fails returns 1, and
                // the message reads as 3 tried with 1 failed.
                if (!file.delete())
                    ++failCount;
            }
            return failCount;
        }

        protected void onDeleteFinished(Integer result) {
            super.onPostExecute(result);
            // Placed before the fragment check, so the dialog goes even if the fragment is gone.
            if (progressDialog != null)
                progressDialog.dismiss();
            LocalGalleryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            Log.w("LocalGalleryFragment", "delete file fail count:" + result);

            // show result
            if (result == 0)
                CommonUtil.showToast(fragment.getActivity(), R.string.gallery_operate_completed);
            else
                CommonUtil.showToast(fragment.getActivity(),
                        fragment.getResources().getString(R.string.gallery_delete_result,
                                String.valueOf(this.fileCount), String.valueOf(result)));
            // Collapsing clears the selection before the reload shows the remaining files.
            fragment.collapseMenu();
            fragment.loadFiles();
        }
    }

    private void shareFiles(String[] paths) {
        if (getActivity() == null) {
            return;
        }

        Intent sendIntent;
        if (paths.length == 1) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(getMimeType());
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + getRootPath() + paths[0]));
        } else {
            if (getMimeType().equals("video/*")) {
                CommonUtil.showToast(getActivity(), R.string.gallery_share_video_limit);
                return;
            }
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType(getMimeType());
            ArrayList<Uri> uris = new ArrayList<>();
            for (int idx = 0; idx < paths.length; idx++)
                uris.add(Uri.parse("file://" + getRootPath() + paths[idx]));
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        new ShareDialog(getActivity(), R.style.BottomDialogStyle).setShareIntent(sendIntent).show();
        collapseMenu();
    }

    protected abstract String getRootPath();

    protected abstract String getMimeType();

    /**
     * for subclass implement
     * filter and sort local files
     *
     * @param files local files
     * @return sorted files
     */
    protected abstract String[] sortFiles(String[] files);
}
