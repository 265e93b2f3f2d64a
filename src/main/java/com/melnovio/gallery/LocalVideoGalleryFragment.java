/*
 * Shows videos stored locally. The listing passed to sortFiles is narrowed to video names in
 * reverse lexical order. A clicked entry opens in LocalVideoPlayerActivity with a video uri built
 * under the app's external directory.
 */
package com.melnovio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.melnovio.cache.CachePaths;
import com.melnovio.util.CommonUtil;
import com.melnovio.widget.LocalVideoPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalVideoGalleryFragment extends LocalGalleryFragment {

    @Override
    protected void onItemClicked(int position, String url) {
        super.onItemClicked(position, url);
        if (getActivity() == null)
            return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The clicked url is concatenated straight onto getExternalAppDir(), with no separator
        // added; this is the same root that getRootPath() reports.
        Uri uri = Uri.parse(CachePaths.getExternalAppDir() + url);
        intent.setDataAndType(uri, "video/*");
        intent.putExtra("useProxy", false);
        intent.setClass(getActivity(), LocalVideoPlayerActivity.class);
        this.startActivity(intent);
    }

    @Override
    protected String[] sortFiles(String[] files) {
        ArrayList<String> filesList = new ArrayList<>();
        for(String file: files){
            if(CommonUtil.isVideoFile(file)) filesList.add(file);
        }

        Collections.sort(filesList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // The swapped arguments give descending order, so "b.mp4" sorts before "a.mp4".
                return s2.compareTo(s1);
            }
        });
        return filesList.toArray(new String[filesList.size()]);
    }

    @Override
    protected String getRootPath() {
        return CachePaths.getExternalAppDir();
    }

    @Override
    protected String getMimeType() {
        return "video/*";
    }
}
