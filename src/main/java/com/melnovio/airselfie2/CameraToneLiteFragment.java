/*
 * Camera tone page built on the fragment_camera_tone2_lite layout. The two group ids it looks up
 * must exist there, or findViewById yields null and the parent's check in onCreateView throws.
 */
package com.melnovio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class CameraToneLiteFragment extends CameraSettingsFragment {
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_camera_tone2_lite, container, false);
        this.continuousShotGroup = (RadioGroup) view.findViewById(R.id.camera_continuous_shot_group);
        this.timeLapseGroup = (RadioGroup) view.findViewById(R.id.camera_time_lapse_group);
        return view;
    }
}
