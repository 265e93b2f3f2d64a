/*
 * Runs gyro calibration through the drone's camera control and reports the outcome from telemetry.
 * When a connection is established a camera control is chosen from the current Wi-Fi SSID and the
 * button is enabled; a click sends startGyroCalibration, and its request-28 reply opens a progress
 * dialog when the extra reports fullScreen. Telemetry status events then move ahrsState from 0 to
 * 1 while sensor bit 23 is set and to 2 when it clears, at which point bit 28 decides success and
 * a result dialog finishes the activity on OK. Telemetry is started in onResume and stopped in
 * onPause.
 */
package com.melnovio.airselfie2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnovio.util.CommonUtil;
import com.dalrorio.camera.CameraFactory.CameraControl;
import com.dalrorio.camera.CameraMessage.MessageCallback;
import com.dalrorio.camera.CameraBase.ExtendedSize;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.network.Telemetry.TelemetryCallback;

public class GyroCalibrationFragment extends ConnectionFragment
        implements
        View.OnClickListener,
        MessageCallback,
        TelemetryCallback {

    private Button calibrationButton;
    private CameraControl controller;
    private Telemetry telemetry;
    /**
     * Non-null only after a full-screen request-28 reply; the telemetry handler shows a result
     * only when it is set.
     */
    private ProgressDialog progressDialog;
    /**
     * 0 when a calibration starts, 1 once bit 23 is seen set, 2 once it clears after that. A clear
     * bit seen before any set one leaves the state unchanged.
     */
    private int ahrsState;

    @Override
    protected void onConnectionEstablished() {
        // Connection events can arrive after detach, when there is no activity for the SSID lookup
        // or init.
        if (getActivity() == null) {
            return;
        }
        super.onConnectionEstablished();
        // A new control is built on each call; onPause disconnects it and onResume calls this
        // again while still connected.
        controller = DeviceModel.forSsid(CommonUtil.getWifiInfo(getActivity()).getSSID()).getCameraControl();
        controller.init(getActivity());
        calibrationButton.setEnabled(true);
    }

    @Override
    public void onTelemetryEvent(int on_telemetry_event) {
        if (on_telemetry_event == 20) {

            FlightStatus status = telemetry.getFlightStatus();

            // For example, a status with bit 23 set while ahrsState is 0 moves it to 1, and
            // repeated events keep it at 1.
            if ((status.sensor >> 23 & 1) == 1) {
                Log.e("GyroCalibrationFragment", "ahrs process");
                if (ahrsState == 0) {
                    ahrsState = 1;
                }
            } else {
                Log.e("GyroCalibrationFragment", "ahrs ok");
                if (ahrsState == 1) {
                    ahrsState = 2;
                    // Bit 28 clear means success; a status with bit 28 set gives false and the
                    // failed message.
                    final boolean result = ((status.sensor >> 28 & 1) == 1)?false:true;

                    // Without a progress dialog, meaning calibration was not started here, no
                    // result is shown. The callback comes off the UI thread, so the dialogs are
                    // handled on it.
                    if (progressDialog != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showResult(result);
                            }
                        });
                    }


                }
            }


        }
    }

    private void showResult(boolean success) {
        // A late result after detach has no activity to build the dialog on.
        if (getActivity() == null) {
            return;
        }

        int messageId = R.string.gyro_calibration_completed;

        if (success == false) {
            messageId = R.string.gyro_calibration_failed;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_gyro_calibration)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onResult(int result_request, int result_status, Object _extra_info) {
        // Replies may arrive after detach, when no toast or dialog can be shown.
        if (getActivity() == null) {
            return;
        }

        switch (result_request) {
            case 28:

                // The button is enabled again on every request-28 reply, whatever its status.
                calibrationButton.setEnabled(true);

                // A status-100 reply whose extra is not an ExtendedSize shows nothing; any other
                // status shows a failure toast.
                if (result_status == 100 && _extra_info instanceof ExtendedSize) {

                    ExtendedSize es = (ExtendedSize) _extra_info;

                    if (es.fullScreen) {
                        // Reset before the dialog so the following telemetry events track this run
                        // from the start. The dialog is indeterminate and cannot be cancelled, so
                        // only the telemetry result dismisses it.
                        ahrsState = 0;

                        progressDialog = ProgressDialog.show(
                                getActivity(),
                                getString(R.string.str_wait),
                                getString(R.string.gyro_calibration_processing),
                                true,
                                false
                        );
                    } else {
                        CommonUtil.showToast(getActivity(), R.string.str_operation_failure);
                    }
                } else if (result_status != 100) {
                    CommonUtil.showToast(getActivity(), R.string.str_operation_failure);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(calibrationButton)) {
            // The request goes out only on a whitelisted Wi-Fi network; otherwise a toast asks the
            // user to connect to the drone.
            if (CommonUtil.isCurrentWifiWhitelisted(getActivity())) {

                calibrationButton.setEnabled(false);

                // The "3,3" argument to startGyroCalibration triggers calibration, and its reply arrives
                // as request 28.
                controller.startGyroCalibration("3,3", this);
            } else {
                CommonUtil.showToast(getActivity(), getResources().getString(R.string.hint_connect_drone));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gyro_calibration, container, false);
        calibrationButton = (Button) view.findViewById(R.id.calibration_button);
        calibrationButton.setOnClickListener(this);
        calibrationButton.setEnabled(false);

        // Created once per view, then started in each onResume and stopped in each onPause.
        telemetry = Telemetry.createInstance();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (controller != null) {
            controller.disconnect();
            controller = null;
        }

        stopTelemetry();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause dropped the controller; a link that is still up gets it back.
        if (connected) {
            onConnectionEstablished();
        }

        // Telemetry starts whether or not a connection is up, so status events arrive as soon as
        // the fragment resumes.
        startTelemetry();
    }

    private void startTelemetry() {
        telemetry.start();
        telemetry.setmTelemetryReceiveCallback(this);
    }

    private void stopTelemetry() {
        // The null check covers a pause that comes before onCreateView has created the telemetry
        // object.
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);

            telemetry.destroy();
        }
    }
}
