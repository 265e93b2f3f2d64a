/*
 * Keeps two radio groups, continuous shot and time lapse, in step with the shared app settings.
 * Subclasses inflate a layout and assign both groups in createContentView. onCreateView then
 * checks the buttons that match the stored values and listens for changes, which onCheckedChanged
 * writes back as a picture count or a number of seconds. Settings are fetched in onCreate, which
 * runs before onCreateView, so they are ready when the groups are first checked.
 */
package com.melnovio.airselfie2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.melnovio.settings.AppSettings;

public abstract class CameraSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    protected RadioGroup continuousShotGroup;
    protected RadioGroup timeLapseGroup;
    private AppSettings settings;

    /**
     * The listener is attached before check(). A check that changes the selection therefore calls
     * onCheckedChanged and stores the mapped value again, so a stored value outside the known set,
     * such as 4, can end up saved as 0 when off is checked.
     */
    private void applyCheckedState() {
        if (this.continuousShotGroup != null) {
            this.continuousShotGroup.setOnCheckedChangeListener(this);

            // Stored values 0, 3 and 5 map to their buttons, and anything else falls back to off.
            int mode = this.settings.getContinuousShooting();
            switch (mode) {
                case 0:
                    this.continuousShotGroup.check(R.id.camera_continuous_shot_off);
                    break;
                case 3:
                    this.continuousShotGroup.check(R.id.camera_continuous_shot_3pics);
                    break;
                case 5:
                    this.continuousShotGroup.check(R.id.camera_continuous_shot_5pics);
                    break;
                default:
                    this.continuousShotGroup.check(R.id.camera_continuous_shot_off);
                    break;
            }
        }

        if (this.timeLapseGroup != null) {
            this.timeLapseGroup.setOnCheckedChangeListener(this);

            // Time lapse uses the same mapping, with 10 as a fourth value.
            int mode = this.settings.getDelayShooting();
            switch (mode) {
                case 0:
                    this.timeLapseGroup.check(R.id.camera_time_lapse_off);
                    break;
                case 3:
                    this.timeLapseGroup.check(R.id.camera_time_lapse_3sec);
                    break;
                case 5:
                    this.timeLapseGroup.check(R.id.camera_time_lapse_5sec);
                    break;
                case 10:
                    this.timeLapseGroup.check(R.id.camera_time_lapse_10sec);
                    break;
                default:
                    this.timeLapseGroup.check(R.id.camera_time_lapse_off);
                    break;
            }
        }
    }

    /**
     * Implementations must inflate the view and assign both continuousShotGroup and
     * timeLapseGroup, or onCreateView throws.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group is matched against the two fields, so events from any other group store
        // nothing.
        if (group.equals(this.continuousShotGroup)) {
            // A checkedId that matches no case, such as the -1 that RadioGroup reports after
            // clearCheck, leaves newValue at 0 and is stored as off.
            int newValue = 0;
            switch (checkedId) {
                case R.id.camera_continuous_shot_off:
                    newValue = 0;
                    break;
                case R.id.camera_continuous_shot_3pics:
                    newValue = 3;
                    break;
                case R.id.camera_continuous_shot_5pics:
                    newValue = 5;
                    break;
            }
            this.settings.setContinuousShooting(newValue);
        } else if (group.equals(this.timeLapseGroup)) {
            int newValue = 0;
            switch (checkedId) {
                case R.id.camera_time_lapse_off:
                    newValue = 0;
                    break;
                case R.id.camera_time_lapse_3sec:
                    newValue = 3;
                    break;
                case R.id.camera_time_lapse_5sec:
                    newValue = 5;
                    break;
                case R.id.camera_time_lapse_10sec:
                    newValue = 10;
                    break;
            }
            this.settings.setDelayShooting(newValue);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = AppSettings.getInstance(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = createContentView(inflater, container);
        // Both groups must be non-null before their state can be applied; a subclass that skipped
        // one gets an IllegalArgumentException.
        if (this.continuousShotGroup != null && this.timeLapseGroup != null) {
            applyCheckedState();
        } else {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }
        return view;
    }
}
