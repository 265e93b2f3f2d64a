/*
 * Camera tone settings page that inflates fragment_camera_tone2 and hands its continuous shot and
 * time lapse radio groups to the parent, which then syncs them with the stored settings.
 */
package com.melnovio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class CameraToneFragment2 extends CameraSettingsFragment {
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_camera_tone2, container, false);
        this.continuousShotGroup = (RadioGroup) view.findViewById(R.id.camera_continuous_shot_group);
        this.timeLapseGroup = (RadioGroup) view.findViewById(R.id.camera_time_lapse_group);
        return view;
    }
}
