/*
 * Supplies the lite speed layout to BaseFlyingSpeedFragment; the layout must use the
 * flying_speed_group id, or speedGroup stays null and onCreateView throws.
 */
package com.melnovio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class FlyingSpeedLiteFragment extends BaseFlyingSpeedFragment {

    @Override
    protected View createSpeedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_flying_speed_lite, container, false);
        speedGroup = (RadioGroup) view.findViewById(R.id.flying_speed_group);
        return view;
    }

}
