package com.melnovio.airselfie2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnovio.widget.NumberCircleProgressBar;

/**
 * The flight screens' record panel: the progress circle is the photo shutter, the toggle starts
 * and stops video, and the timer shows the recording time. It opens in photo mode.
 */
public class CamcorderFragment extends RecordFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Sets the three views RecordFragment drives; each id must be in fragment_camcorder, or
        // its field stays null.
        View view = inflater.inflate(R.layout.fragment_camcorder, container, false);
        progressBar = (NumberCircleProgressBar) view.findViewById(R.id.camcorder_progress);
        recordToggle = (ToggleButton) view.findViewById(R.id.camcorder_record_toggle);
        timerView = (TextView) view.findViewById(R.id.camcorder_timer);
        return view;
    }
}
