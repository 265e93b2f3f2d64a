package com.melnovio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.airselfie2.R;

/**
 * Portrait variant. It uses the same view ids as the landscape layout with a different layout
 * file.
 */
public class StatusBarPortFragment extends BaseStatusFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_statusbar_port, container, false);
        signalGroup = (ViewGroup) rootView.findViewById(R.id.group_signal);
        rcText = (TextView) rootView.findViewById(R.id.level_rc);
        rcIcon = (ImageView) rootView.findViewById(R.id.level_rc_img);
        batteryGroup = (ViewGroup) rootView.findViewById(R.id.group_bat);
        batteryText = (TextView) rootView.findViewById(R.id.level_bat);
        batteryIcon = (ImageView) rootView.findViewById(R.id.level_bat_img);
        sdSpaceGroup = (ViewGroup) rootView.findViewById(R.id.group_sd_space);
        sdSpaceText = (TextView) rootView.findViewById(R.id.level_sd_space);
        sdSpaceIcon = (ImageView) rootView.findViewById(R.id.level_sd_space_img);

        return rootView;
    }
}
