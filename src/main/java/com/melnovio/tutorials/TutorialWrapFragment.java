/*
 * Supplies a fragment whose view is only the fragment_tutorial_wrap layout, inflated without
 * attaching so the fragment manager can add it to the container.
 */
package com.melnovio.tutorials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.airselfie2.R;

public class TutorialWrapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_wrap, container, false);
    }
}
