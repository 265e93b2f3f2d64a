/*
 * Binds a FileListPair to gallery grid cells. The urls array gives the item count and the items,
 * and the paths array gives what the thumbnail loader is asked to display. A local or remote
 * thumbnail loader is chosen once, at construction. For videos, badges show whether a remote file
 * already exists in the external app folder. The checkable flag is toggled by the fragment's menu
 * listener, and it decides whether a cell's check image may stay visible.
 */
package com.melnovio.gallery;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.airselfie2.R;
import com.melnovio.cache.CachePaths;
import com.melnovio.cache.LocalThumbnailLoader;
import com.melnovio.cache.RemoteThumbnailLoader;
import com.melnovio.cache.ThumbnailLoader;
import com.melnovio.util.CommonUtil;

import java.io.File;

public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private FileListPair data;
    private boolean fullSize = false;
    private boolean checkable = false;
    /**
     * Set once in the constructor; it picks the loader and decides whether download badges are
     * shown.
     */
    private boolean localMode;
    private ThumbnailLoader imageLoader;

    /**
     * Adapter
     *
     * @param context   provided external
     * @param data      resource address data
     * @param isOffline whether the files are local
     */
    GalleryAdapter(Context context, FileListPair data, boolean isOffline) {
        this.context = context;
        this.data = data;
        this.localMode = isOffline;
        this.imageLoader = isOffline ? new LocalThumbnailLoader(context) : new RemoteThumbnailLoader(context);
    }

    ThumbnailLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Replaces only the data. The caller must call notifyDataSetChanged so the grid redraws.
     */
    public void setData(FileListPair data) {
        this.data = data;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    private class ViewHolder {
        TextView title;
        ImageView thumbnail;
        ImageView videoBadge;
        ImageView downloadBadge;
    }

    @Override
    public int getCount() {
        // Count comes from urls while getView also reads paths at the same index, so both arrays
        // are expected to have the same length.
        return data.urls.length;
    }

    @Override
    public Object getItem(int i) {
        return data.urls[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * @param position    data position
     * @param contentView recycled item view
     * @param viewGroup   GridView
     * @return the View for the specified position
     */
    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new cell caches its child views in a ViewHolder tag, so recycled cells skip the
        // findViewById calls.
        if (contentView == null) {
            GalleryItemView contentView2 = new GalleryItemView(context);
            contentView2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            holder = new ViewHolder();
            holder.title = (TextView) contentView2.findViewById(R.id.item_text);
            holder.thumbnail = (ImageView) contentView2.findViewById(R.id.item_image);
            holder.videoBadge = (ImageView) contentView2.findViewById(R.id.item_video);
            holder.downloadBadge = (ImageView) contentView2.findViewById(R.id.item_download);
            contentView = contentView2;
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        // Tags the thumbnail with its position so the view carries the position it is currently
        // bound to.
        holder.thumbnail.setTag(position);
        String path, url;
        if (position > data.paths.length) {
            Log.w("GalleryLoaderAdapter", "UI position > url arrays");
            path = data.paths[0];
            url = data.urls[0];
        } else {
            path = data.paths[position];
            url = data.urls[position];
        }

        // Outside selection mode the check image is forced hidden. In multiple-choice mode the
        // grid shows it through GalleryItemView.setChecked.
        if (!checkable) {
            contentView.findViewById(R.id.image_check).setVisibility(View.INVISIBLE);
        }

        // Files that are neither image nor video return before any thumbnail is requested. Images
        // hide the video badge, and videos get their badges set by updateBadges.
        if (!fullSize) {
            if (CommonUtil.isImageFile(url)) {
                holder.videoBadge.setVisibility(View.INVISIBLE);
            } else if (CommonUtil.isVideoFile(url)) {
                updateBadges(holder, url);
            } else {
                return contentView;
            }
            imageLoader.display(path, holder.thumbnail, false);
        } else {
            if (CommonUtil.isImageFile(url)) {
                holder.videoBadge.setVisibility(View.INVISIBLE);
            } else if (CommonUtil.isVideoFile(url)) {
                updateBadges(holder, url);
            } else {
                return contentView;
            }
            imageLoader.display(path, holder.thumbnail, true);
        }
        return contentView;
    }

    /**
     * Checks whether the file already exists in the external app folder
     */
    private boolean isDownloaded(String path) {
        String folder = CachePaths.getExternalAppDir();
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex != -1)
            path = path.substring(lastIndex);
        return new File(folder, path).exists();
    }

    /**
     * A remote video shows the download badge until its file exists locally, then shows the video
     * badge instead. In local mode only the video badge is set, and the download badge is left as
     * it was.
     */
    private void updateBadges(ViewHolder holder, String url) {
        if (!localMode) {
            if (!isDownloaded(url)) {
                holder.videoBadge.setVisibility(View.INVISIBLE);
                holder.downloadBadge.setVisibility(View.VISIBLE);
            } else {
                holder.videoBadge.setVisibility(View.VISIBLE);
                holder.downloadBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.videoBadge.setVisibility(View.VISIBLE);
        }
    }
}
