/*
 * Remote gallery limited to images. filterFiles keeps image names in descending lexical order, and
 * the fetch asks the camera for photos. A click opens ImageActivity in remote mode, passing the
 * whole imagePaths array together with the clicked position.
 */
package com.melnovio.gallery;

import android.content.Intent;

import com.melnovio.gallery.details.ImageActivity;
import com.melnovio.util.CommonUtil;
import com.dalrorio.camera.CameraBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemoteImageGalleryFragment extends RemoteGalleryFragment {

    @Override
    protected void onItemClicked(int position, String url) {
        super.onItemClicked(position, url);
        if (getActivity() == null)
            return;
        
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra("image_address", imagePaths);
        intent.putExtra("position", position);
        intent.putExtra("mode", "remote");
        this.startActivity(intent);
        
    }

    @Override
    protected String[] filterFiles(String[] fileUrls) {
        ArrayList<String> filesList = new ArrayList<>();
        for(String file: fileUrls){
            if(CommonUtil.isImageFile(file)) filesList.add(file);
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
        // Makes refreshFileList in the base class ask the camera for photos only.
        return CameraBase.modePhoto;
    }
}
