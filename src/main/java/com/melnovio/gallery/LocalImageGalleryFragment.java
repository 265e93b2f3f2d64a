package com.melnovio.gallery;

import android.content.Intent;

import com.melnovio.cache.CachePaths;
import com.melnovio.gallery.details.ImageActivity;
import com.melnovio.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalImageGalleryFragment extends LocalGalleryFragment {
    @Override
    protected String[] sortFiles(String[] files) {
        // The loader also passes video names, so only image names are kept here.
        ArrayList<String> imageArray = new ArrayList<>();
        for (String file : files) {
            if (CommonUtil.isImageFile(file)) {
                imageArray.add(file);
            }
        }

        // Orders names in reverse string order, so "a.jpg", "c.jpg", "b.jpg" become "c.jpg",
        // "b.jpg", "a.jpg".
        Collections.sort(imageArray, new Comparator<String>() {
            public int compareReverse(String s1, String s2) {
                return s2.compareTo(s1);
            }

            @Override
            public int compare(String o1, String o2) {
                return compareReverse(o1, o2);
            }
        });

        return imageArray.toArray(new String[imageArray.size()]);
    }

    @Override
    protected void onItemClicked(int position, String url) {
        super.onItemClicked(position, url);
        // if activity destroy?
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), ImageActivity.class);
        // Passes the full name list from the last showFiles call with the tapped index, so the
        // viewer can page through every image.
        intent.putExtra("image_address", imagePaths);
        intent.putExtra("position", position);
        intent.putExtra("mode", "local");
        startActivity(intent);
    }

    @Override
    protected String getRootPath() {
        return CachePaths.getDcimAppDir();
    }

    @Override
    protected String getMimeType() {
        return "image/*";
    }
}
