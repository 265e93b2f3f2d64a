/*
 * Maps a stored sensitivity percent onto a three-button radio group and writes the chosen button
 * back as a percent. onCreate fetches the AppSettings instance, then onCreateView has the subclass
 * inflate its layout and assign speedGroup through createSpeedView, checks the button that matches
 * the stored value and starts listening for changes. Each later change saves the new percent and,
 * if a SpeedListener was set, passes it on.
 */
package com.melnovio.airselfie2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.melnovio.settings.AppSettings;

public abstract class BaseFlyingSpeedFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Must be assigned inside createSpeedView; onCreateView throws if it is still null afterwards.
     */
    protected RadioGroup speedGroup;

    private SpeedListener speedListener;
    private AppSettings speedSettings;


    private void applySelectedSpeed() {
        if (speedGroup != null) {
            // The listener is registered before check, so an initial selection that differs from
            // the group's current one also runs through onCheckedChanged, which saves and reports
            // it.
            speedGroup.setOnCheckedChangeListener(this);

            int percent = speedSettings.getSensitivityPercent();

            // Ranges: 50 to 69 is slow, 70 to 99 is middle, 100 and up is fast, and anything below
            // 50 also falls back to slow; for example 85 checks the middle button.
            if (percent >= 50 && percent < 70) {
                speedGroup.check(R.id.flying_speed_slow);
            } else if (percent >= 70 && percent < 100) {
                speedGroup.check(R.id.flying_speed_middle);
            } else if (percent >= 100) {
                speedGroup.check(R.id.flying_speed_fast);
            } else {
                speedGroup.check(R.id.flying_speed_slow);
            }
        }
    }

    protected abstract View createSpeedView(LayoutInflater inflater, ViewGroup container);

    public void setSpeedListener(SpeedListener speedListener) {
        this.speedListener = speedListener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.equals(speedGroup)) {

            // Any id other than the three buttons keeps the default of 70. Slow stores 50, which a
            // later applySelectedSpeed maps back to slow.
            int percent = 70;
            switch (checkedId) {
                case R.id.flying_speed_slow:
                    percent = 50;
                    break;

                case R.id.flying_speed_middle:
                    percent = 70;
                    break;

                case R.id.flying_speed_fast:
                    percent = 100;
                    break;

                default:
                    break;
            }

            speedSettings.setSensitivityPercent(percent);

            if (speedListener != null) {
                speedListener.onSpeedChanged(percent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speedSettings = AppSettings.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createSpeedView(inflater, container);

        if (speedGroup != null) {
            applySelectedSpeed();
        } else {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }

        return view;
    }

    public interface SpeedListener {
        void onSpeedChanged(int percent);
    }

}
