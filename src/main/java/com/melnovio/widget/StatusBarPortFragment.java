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
        containerGroup = (ViewGroup) rootView.findViewById(R.id.group_signal);
        countText = (TextView) rootView.findViewById(R.id.level_rc);
        countIcon = (ImageView) rootView.findViewById(R.id.level_rc_img);
        iconGroup = (ViewGroup) rootView.findViewById(R.id.group_bat);
        percentText = (TextView) rootView.findViewById(R.id.level_bat);
        percentIcon = (ImageView) rootView.findViewById(R.id.level_bat_img);
        timeGroup = (ViewGroup) rootView.findViewById(R.id.group_sd_space);
        timeText = (TextView) rootView.findViewById(R.id.level_sd_space);
        timeIcon = (ImageView) rootView.findViewById(R.id.level_sd_space_img);

        return rootView;
    }
}
