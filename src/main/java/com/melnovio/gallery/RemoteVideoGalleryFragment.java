/*
 * Remote gallery limited to videos, listed in descending lexical order and fetched as video media.
 * A click plays a video only when a file of the same name already exists in the external app
 * directory, where toLocalFiles places downloaded videos; otherwise the user is asked to download
 * it first.
 */
package com.melnovio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.melnovio.airselfie2.R;
import com.melnovio.cache.CachePaths;
import com.melnovio.util.CommonUtil;
import com.melnovio.widget.LocalVideoPlayerActivity;
import com.dalrorio.camera.CameraBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemoteVideoGalleryFragment extends RemoteGalleryFragment {

    @Override
    protected void onItemClicked(int position, String url) {
        super.onItemClicked(position, url);
        if (getActivity() == null)
            return;

        String cacheDir = CachePaths.getExternalAppDir();
        // The substring keeps the leading slash, so "x/clip.mp4" gives "/clip.mp4", which new
        // File(dir, child) still resolves to clip.mp4 inside dir.
        int found = url.lastIndexOf('/');
        String file;
        if (found != -1)
            file = url.substring(found);
        else
            file = url;

        File playerFile = new File(cacheDir, file);

        if (playerFile.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Plays the local copy, so the player is told not to use a proxy.
            Uri uri = Uri.parse(playerFile.getAbsolutePath());
            intent.setDataAndType(uri, "video/*");
            intent.putExtra("useProxy", false);
            intent.setClass(getActivity(), LocalVideoPlayerActivity.class);
            this.startActivity(intent);
        } else {
            CommonUtil.showToast(getActivity(), R.string.gallery_hint_video_download_first);
        }
    }

    @Override
    protected String[] filterFiles(String[] fileUrls) {
        ArrayList<String> filesList = new ArrayList<>();
        for (String file : fileUrls) {
            if (CommonUtil.isVideoFile(file)) filesList.add(file);
        }
        Collections.sort(filesList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s2.compareTo(s1);
            }
        });

        return filesList.toArray(new String[filesList.size()]);
    }

    @Override
    protected int getMediaType() {
        return CameraBase.modeVideo;
    }

}
