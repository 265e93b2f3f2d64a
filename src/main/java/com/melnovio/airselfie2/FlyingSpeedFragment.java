/*
 * Supplies the full speed layout to BaseFlyingSpeedFragment and assigns its radio group to
 * speedGroup, which the base class needs set before it returns the view.
 */
package com.melnovio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class FlyingSpeedFragment extends BaseFlyingSpeedFragment {

    @Override
    protected View createSpeedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_flying_speed, container, false);
        speedGroup = (RadioGroup) view.findViewById(R.id.flying_speed_group);
        return view;
    }

}
