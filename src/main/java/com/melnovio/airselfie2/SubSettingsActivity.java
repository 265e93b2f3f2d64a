/*
 * Hosts one settings page chosen by the sub_fragment string extra. It sets the toolbar title and
 * loads the matching fragment into the sub_fragment container, and an optional sub_extras bundle
 * becomes that fragment's arguments. Pages can register Busy entries through the BusyHost methods,
 * and back navigation, from either the toolbar arrow or the system key, is blocked while allBusy
 * holds. Connection tracking comes from the parent activity.
 */
package com.melnovio.airselfie2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SubSettingsActivity extends ConnectionBaseActivity implements BusyUtil.BusyHost {
    private ArrayList<BusyUtil.Busy> busyEntries = new ArrayList<>();

    private void showSubFragment() {
        Intent intent = getIntent();
        // The tag selects both the title and the fragment. An unknown tag gets the generic
        // settings title and no fragment, which leaves the container empty.
        String tag = intent.getStringExtra("sub_fragment");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so that only the custom title view shows the page
        // name.
        toolbar.setTitle("");

        TextView titleView = (TextView) findViewById(R.id.title);

        int title;
        switch (tag) {
            case "mag_calibration_fragment":
                title = R.string.pref_mag_calibration;
                break;
            case "gyro_calibration_fragment":
                title = R.string.pref_gyro_calibration;
                break;
            case "firmware_update_fragment":
                title = R.string.upd_version_title;
                break;
            case "about_drone_fragment":
                title = R.string.pref_about_drone;
                break;
            case "camera_tone_fragment":
                title = R.string.pref_camera_tone;
                break;
            case "flying_speed_fragment":
                title = R.string.pref_flying_speed;
                break;
            case "format_sdcard_fragment":
                title = R.string.pref_format_sdcard;
                break;
            default:
                title = R.string.title_settings;
                break;
        }
        titleView.setText(title);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        // Routed through onBackPressed so that the busy check also applies to the toolbar arrow.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubSettingsActivity.this.onBackPressed();
            }
        });

        Fragment fragment = null;
        switch (tag) {
            case "mag_calibration_fragment":
                fragment = new MagCalibrationFragment();
                break;
            case "gyro_calibration_fragment":
                fragment = new GyroCalibrationFragment();
                break;
            case "firmware_update_fragment":
                fragment = new FirmwareUpdateFragment();
                break;
            case "about_drone_fragment":
                fragment = new AboutDroneFragment();
                break;
            case "camera_tone_fragment":
                fragment = new CameraToneFragment2();
                break;
            case "flying_speed_fragment":
                fragment = new FlyingSpeedFragment();
                break;
            case "format_sdcard_fragment":
                fragment = new FormatSdCardFragment();
                break;
        }

        if (fragment != null) {
            // Arguments are set only when the extra is present, so pages must handle null
            // arguments.
            if (intent.hasExtra("sub_extras")) {
                fragment.setArguments(intent.getBundleExtra("sub_extras"));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace() runs on every onCreate, so a recreated activity swaps in a fresh fragment
            // in place of the one the fragment manager restored; the tag lets the page be found by
            // the same key.
            transaction.replace(R.id.sub_fragment, fragment, tag);
            transaction.commit();
        }
    }

    @Override
    public void registerBusy(BusyUtil.Busy busy) {
        // Entries go into busyEntries, which onBackPressed consults.
        BusyUtil.addBusy(busy, busyEntries);
    }

    @Override
    public void unregisterBusy(BusyUtil.Busy busy) {
        BusyUtil.removeBusy(busy, busyEntries);
    }

    @Override
    public void onConnectionEstablished() {
        super.onConnectionEstablished();

    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed only when allBusy holds for the registered Busy entries.
        if (BusyUtil.allBusy(busyEntries))
            // do nothing.
            return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before showSubFragment looks up the toolbar and the title view.
        setContentView(R.layout.sub_settings_layout);
        showSubFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
