/*
 * Inflates fragment_statusbar_port and binds its signal group and the rc, battery and SD-space
 * text, icon and group views to the fields inherited from BaseStatusFragment.
 */
package com.melnovio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.airselfie2.R;

public class StatusBarPortFragment extends BaseStatusFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false: container only supplies layout params, and the caller attaches
        // the returned view.
        View rootView = inflater.inflate(R.layout.fragment_statusbar_port, container, false);
        signalGroup = rootView.findViewById(R.id.group_signal);
        rcText = rootView.findViewById(R.id.level_rc);
        rcIcon = rootView.findViewById(R.id.level_rc_img);
        batteryGroup = rootView.findViewById(R.id.group_bat);
        batteryText = rootView.findViewById(R.id.level_bat);
        batteryIcon = rootView.findViewById(R.id.level_bat_img);
        sdSpaceGroup = rootView.findViewById(R.id.group_sd_space);
        sdSpaceText = rootView.findViewById(R.id.level_sd_space);
        sdSpaceIcon = rootView.findViewById(R.id.level_sd_space_img);

        return rootView;
    }
}
