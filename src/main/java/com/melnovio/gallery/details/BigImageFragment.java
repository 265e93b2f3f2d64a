/*
 * Shows one gallery item, either a photo in the app's DCIM folder or a photo or video on the
 * camera, in a zoomable view. The "photoname" and "local" arguments decide the path or URL and the
 * loader used. onResume rebuilds the zoom helper, starts loadImage and registers the close
 * receiver, and onPause undoes all three. A finished load stores the bitmap and wires tap to
 * toggle the action bar and long press to open the context menu. The options and context menus
 * both go through handleMenuItem for save, share and view-origin, and view-origin opens an action
 * mode that can revert the file to its original.
 */
package com.melnovio.gallery.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.cache.CachePaths;
import com.melnovio.cache.ImageCacheManager;
import com.melnovio.cache.ImageLoader;
import com.melnovio.cache.LocalBigImageLoader;
import com.melnovio.cache.RemoteBigImageLoader;
import com.melnovio.cache.ThumbnailFileCache;
import com.melnovio.airselfie2.R;
import com.melnovio.util.CommonUtil;
import com.melnovio.widget.NumberCircleProgressBar;
import com.melnovio.widget.ShareDialog;
import com.melnovio.widget.VideoPlayerActivity;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.device.DeviceModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One page of the image pager; the arguments must hold a non-null "photoname" and a "local" flag.
 */
public class BigImageFragment extends Fragment {
    /**
     * For local pages this is an absolute path in the DCIM app folder; for remote pages it is the
     * camera's photo or video URL, and it stays null when the name is neither.
     */
    private String imageUrl;
    private ImageLoader imageLoader;
    /**
     * Set by a successful load or by a revert, and null until then; the download action uses it as
     * the sign that the image is available.
     */
    private Bitmap bitmap;
    /**
     * Kept so closeReceiver can finish a view-origin mode when the pager moves to another page.
     */
    private ActionMode actionMode;
    private boolean local;
    private TextView downloadHint;
    private PhotoViewAttacher photoAttacher;
    private ImageView imageView;
    /**
     * Captured in onPrepareOptionsMenu so a revert can remove the view-origin item once the
     * original file has been moved away.
     */
    private Menu optionsMenu;
    /**
     * While this mode is active the view shows the decoded original from the "Origin/" subfolder
     * instead of the loaded bitmap; ending the mode puts the loaded bitmap back.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Decoded original, owned by the action mode and recycled when the mode ends.
        private Bitmap origin;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false stops the mode from starting when no original file exists.
            if (!hasOriginFile()) return false;
            origin = BitmapFactory.decodeFile(CachePaths.getDcimAppDir() + "Origin/" + getArguments().getString("photoname"));
            imageView.setImageBitmap(origin);
            // update() makes the zoom helper re-measure the new drawable; the helper is null while
            // the fragment is paused.
            if (photoAttacher != null) {
                photoAttacher.update();
            }
            if (getActivity() != null) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.gallery_view_origin_action, menu);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.revert) {
                if (hasOriginFile()) {
                    revertToOrigin();
                }
                // The loaded bitmap, if loading has finished, is swapped for a mutable ARGB_8888
                // copy of the original, because the file on disk now holds the original.
                if (bitmap != null)
                    bitmap.recycle();
                // After revertToOrigin the original file is gone from "Origin/", so the
                // view-origin item is removed and the mode closed; onDestroyActionMode then shows
                // this copy.
                bitmap = origin.copy(Bitmap.Config.ARGB_8888, true);
                optionsMenu.removeItem(R.id.action_view_origin);
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // If loading had not finished, bitmap is still null and the view is left without an
            // image.
            if (origin != null) {
                origin.recycle();
                origin = null;
            }
            imageView.setImageBitmap(bitmap);
            if (photoAttacher != null) {
                photoAttacher.update();
            }
        }
    };
    /**
     * ImageActivity sends this action on every page change, so a view-origin mode opened on a page
     * that is being left is closed; registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.close_actionmode".equals(intent.getAction())) {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };
    private NumberCircleProgressBar progressBar;

    /**
     * Runs on every onResume. A video gets a placeholder drawable and a tap that opens the player;
     * an image goes to the loader, with the hint shown until the first progress event or result.
     */
    private void loadImage() {
        downloadHint.setVisibility(View.VISIBLE);

        if (imageUrl == null) {
            Log.i("BigImageFragment", "no image url,setup view have problem");
            return;
        }
        if (CommonUtil.isVideoFile(imageUrl)) {
            downloadHint.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.gallery_item_video);

            if (photoAttacher != null) {
                Log.i("BigImageFragment", "UI update");
                photoAttacher.update();
                // Video pages drop the context menu, so a long press offers no save or share.
                unregisterForContextMenu(imageView);
            }
            photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(getActivity(), VideoPlayerActivity.class);
                        intent.setDataAndType(Uri.parse(imageUrl), "video/*");
                        startActivity(intent);
                    }
                }
            });
            return;
        }

        imageLoader.load(imageUrl, true, new ImageLoader.LoadCallback() {
            @Override
            public void onProgress(int value) {
                // Only the first progress event swaps the hint for the progress circle; later
                // events just move the value.
                if (progressBar.getVisibility() == View.INVISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    downloadHint.setVisibility(View.INVISIBLE);
                }
                progressBar.setProgress(value);
            }

            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                // A null bitmap means the load failed: the hint switches to the failure text and
                // the progress circle is hidden.
                if (bitmap != null) {
                    BigImageFragment.this.bitmap = bitmap;
                    imageView.setImageBitmap(bitmap);
                    downloadHint.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    // Listeners are attached only when the zoom helper exists, that is, when the
                    // fragment was not paused as the load finished.
                    if (photoAttacher != null) {
                        photoAttacher.update();
                        photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                if (getActivity() == null || getActivity().getActionBar() == null) {
                                    return;
                                }
                                if (getActivity().getActionBar().isShowing()) {
                                    getActivity().getActionBar().hide();
                                } else {
                                    getActivity().getActionBar().show();
                                }
                            }
                        });
                        photoAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The context menu is filled by inflateMenu just like the options
                                // menu, so a long press gives the same actions.
                                if (getActivity() != null) {
                                    getActivity().openContextMenu(imageView);
                                }
                                return true;
                            }
                        });
                        registerForContextMenu(imageView);
                    }
                } else {
                    downloadHint.setText(R.string.gallery_loading_failed);
                    downloadHint.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Local pages get the local menu, minus view-origin when no original file exists and minus
     * edit when the buildin_beautify resource is false; remote pages get the remote menu.
     */
    private void inflateMenu(Menu menu, MenuInflater inflater) {
        if (local) {
            inflater.inflate(R.menu.local_big_image_action, menu);
            if (!hasOriginFile()) {
                menu.removeItem(R.id.action_view_origin);
            }
            if (getActivity() != null && !getResources().getBoolean(R.bool.buildin_beautify)) {
                menu.removeItem(R.id.action_edit);
            }
        } else {
            inflater.inflate(R.menu.remote_big_image_action, menu);
        }
    }

    /**
     * Removes the cached thumbnail for url so it can be made again from the changed file; a failed
     * delete is only logged.
     */
    private void deleteThumbnail(String url) {
        File file = new ThumbnailFileCache(getActivity()).getCacheFile(url);
        if (file != null) {
            boolean delete = file.delete();
            if (!delete) {
                Log.e("BigImageFragment", "delete thumbnail cache failed");
            }
        }
    }

    /**
     * Shared by the options and context menus; it returns false only when the fragment is
     * detached.
     */
    private boolean handleMenuItem(MenuItem item) {
        if (getActivity() == null) return false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.action_download: {
                // The copy is made from the loader's file, not from the bitmap; the bitmap check
                // only confirms that loading succeeded.
                if (bitmap != null) {
                    saveCopyToGallery(imageUrl);
                } else {
                    CommonUtil.showToast(getActivity(), R.string.gallery_operation_failure);
                }
                return true;
            }
            case R.id.action_share: {
                // Sharing is refused without a usable network and a toast is shown instead.
                if (CommonUtil.hasUsableNetwork(getActivity())) {
                    shareImage();
                } else {
                    CommonUtil.showToast(getActivity(), R.string.hint_no_internet);
                }
                return true;
            }
            case R.id.action_edit:
                onEditSelected();
                return true;
            case R.id.action_view_origin:
                actionMode = getActivity().startActionMode(actionModeCallback);
                return true;
            default:
                break;
        }
        return true;
    }

    // Moves the saved original back over the edited image and drops its cached thumbnail.
    private void revertToOrigin() {
        File edited = new File(imageUrl);
        String originFile = CachePaths.getDcimAppDir() + "Origin/" + getArguments().getString("photoname");
        File origin = new File(originFile);
        // renameTo moves the original over the edited file in place; a failure is only logged, and
        // the thumbnail and memory cache are cleared anyway.
        boolean res = origin.renameTo(edited);
        if (!res) {
            Log.e("BigImageFragment", "revert file failed");
        }
        deleteThumbnail(imageUrl);
        // The whole image cache is cleared so the edited version is not served again from memory.
        ImageCacheManager.getInstance().clearCache();
    }

    /**
     * Copies the loader's file for url into the DCIM app folder under the photo name, then asks
     * the media scanner to index the copy.
     */
    private void saveCopyToGallery(final String url) {
        if (getActivity() == null) return;
        File file = imageLoader.getFile(url);
        if (file == null) {
            CommonUtil.showToast(getActivity(), R.string.gallery_operation_failure);
            return;
        }

        // The target folder is created first so opening the output stream does not fail on a
        // missing directory.
        CommonUtil.createDirectory(CachePaths.getDcimAppDir());
        String destPath = CachePaths.getDcimAppDir() + getArguments().getString("photoname");
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(destPath);
            // Copies in 51,200-byte chunks; the last read is usually shorter, so only count bytes
            // are written each time.
            int total = 50 * 1024;
            byte[] buffer = new byte[total];
            int count;
            while ((count = in.read(buffer, 0, total)) != -1) {
                out.write(buffer, 0, count);
            }
            // Scanning runs with no MIME types and no callback, and the success toast is shown
            // without waiting for it.
            MediaScannerConnection.scanFile(getActivity(), new String[]{destPath}, null, null);
            CommonUtil.showToast(getActivity(), R.string.gallery_operation_success);
        } catch (FileNotFoundException e) {
            Log.e("BigImageFragment", "FileNotFoundException:" + e.getMessage());
            CommonUtil.showToast(getActivity(), R.string.gallery_operation_failure);
        } catch (IOException e) {
            Log.e("BigImageFragment", "IOException:" + e.getMessage());
            CommonUtil.showToast(getActivity(), R.string.gallery_operation_failure);
        } finally {
            // Each stream is closed in its own try so a failure closing one does not skip the
            // other.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The original of an edited photo is kept under "Origin/" in the DCIM app folder with the same
     * name; whether it exists decides the view-origin item and whether a revert moves it.
     */
    private boolean hasOriginFile() {
        String originFile = CachePaths.getDcimAppDir() + "Origin/" + getArguments().getString("photoname");
        File origin = new File(originFile);
        return origin.exists();
    }

    private void onEditSelected() {
    }

    private void shareImage() {
        if (getActivity() != null) {
            // A remote image is shared from its cached copy; a local one is its own file.
            File file = imageLoader.getFile(imageUrl);
            if (file == null) {
                CommonUtil.showToast(getActivity(), R.string.gallery_operation_failure);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            new ShareDialog(getActivity(), R.style.BottomDialogStyle).setShareIntent(intent).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflateMenu(menu, inflater);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflateMenu(menu, inflater);
    }

    /**
     * Resolves imageUrl from the arguments and picks a local or remote loader; a missing
     * "photoname" throws NullPointerException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_big_image, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.show_photo);
        photoAttacher = new PhotoViewAttacher(imageView);
        downloadHint = (TextView) rootView.findViewById(R.id.download_hint);
        progressBar = (NumberCircleProgressBar) rootView.findViewById(R.id.circle_progressbar);

        String photoName = getArguments().getString("photoname");
        local = getArguments().getBoolean("local");
        if (photoName != null) {
            if (local) {
                imageUrl = CachePaths.getDcimAppDir() + photoName;
            } else {
                // Remote URLs come from the camera control of the device model for this context,
                // split by the file-name type check.
                CameraFactory.CameraControl cameraControl = DeviceModel.forContext(getActivity()).getCameraControl();
                if (CommonUtil.isImageFile(photoName)) {
                    imageUrl = cameraControl.getPhotoUrl(photoName);
                } else if (CommonUtil.isVideoFile(photoName)) {
                    imageUrl = cameraControl.getVideoUrl(photoName);
                }
            }
        } else {
            throw new NullPointerException("BigImageFragment must have a imgUrl");
        }

        imageLoader = local ? new LocalBigImageLoader(getActivity()) : new RemoteBigImageLoader(getActivity());
        // The loader gets the cache directory before any load, which starts only in onResume.
        imageLoader.onPathReady(CachePaths.getCacheDir());

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the loader this page's url is no longer needed.
        imageLoader.onRemove(imageUrl);
        unregisterForContextMenu(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The zoom helper is released on every pause and rebuilt in onResume, so the image reloads
        // each time the page comes back. The bitmap is not recycled: it is still shown, and
        // ImageCacheManager hands it out again.
        photoAttacher.cleanup();
        photoAttacher = null;
        getActivity().unregisterReceiver(closeReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume because onPause cleans it up and sets it to null; loadImage needs
        // it for its listeners.
        photoAttacher = new PhotoViewAttacher(imageView);
        loadImage();
        getActivity().registerReceiver(closeReceiver, new IntentFilter("com.dalrorio.broadcast.close_actionmode"));
    }


}
