/*
 * Formats the camera's SD card from a single button, tied to the connection state that
 * ConnectionFragment reports. When a connection comes up the button is enabled and a camera
 * control is created if none exists; a click sends formatStorage and sets formatting, and the
 * reply under request 13 shows the outcome and clears it. While formatting, the fragment reports
 * busy to a BusyHost activity, and a lost connection leaves the button and controller in place.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnovio.airselfie2.BusyUtil.Busy;
import com.melnovio.airselfie2.BusyUtil.BusyHost;
import com.dalrorio.camera.CameraFactory.CameraControl;
import com.dalrorio.camera.CameraMessage.MessageCallback;
import com.dalrorio.device.DeviceModel;

public class FormatSdCardFragment extends ConnectionFragment
        implements
        View.OnClickListener,
        Busy,
        MessageCallback {

    private Button formatButton;
    private CameraControl sdController;
    private BusyHost host;
    /**
     * True from the click until the request-13 reply; while set, onConnectionLost keeps the
     * controller.
     */
    private boolean formatting = false;

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();

        formatButton.setEnabled(true);

        // An existing controller is reused, so repeated connection events don't create a second
        // one.
        if (sdController == null) {

            sdController = DeviceModel.forContext(getActivity()).getCameraControl();
            sdController.init(getActivity());
        }
    }

    @Override
    public void onResult(int result_request, int result_status, Object _extra_info) {
        switch (result_request) {
            case 13:
                // Status 100 shows the complete text with the connected icon; any other status
                // shows the failed text with the not-connected icon. The button is enabled again
                // either way, so another format can be started.
                if (result_status == 100) {
                    formatButton.setText(R.string.format_complete);
                    formatButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_connected_icon, 0, 0, 0);
                } else {
                    formatButton.setText(R.string.format_failed);
                    formatButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_not_connected_icon, 0, 0, 0);
                }

                formatButton.setEnabled(true);
                formatting = false;
                break;

            default:
                break;
        }

    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();

        if (!formatting) {
            // Only when no format is running are the button disabled and the controller released.
            formatButton.setEnabled(false);

            if (sdController != null) {
                sdController.disconnect();
                sdController = null;
            }
        }
    }

    @Override
    public boolean isBusy() {
        return formatting;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BusyHost) {
            host = (BusyHost) activity;
            host.registerBusy(this);
        }
    }

    @Override
    public void onClick(View v) {

        // connected comes from ConnectionFragment; clicks while disconnected or after a pause has
        // dropped the controller do nothing.
        if (connected && sdController != null) {
            formatButton.setText(R.string.format_formatting);
            formatButton.setEnabled(false);

            sdController.formatStorage(this);

            formatting = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_format_sdcard, container, false);

        formatButton = (Button) view.findViewById(R.id.format_sdcard_button);
        formatButton.setEnabled(false);
        formatButton.setOnClickListener(this);
        // Reset so a newly created view never starts out as busy.
        formatting = false;

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (host != null) {
            host.unregisterBusy(this);
            host = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause dropped the controller; a link that is still up gets it back.
        if (connected) {
            onConnectionEstablished();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The controller is released on every pause; onResume rebuilds it through
        // onConnectionEstablished.
        if (sdController != null) {
            sdController.disconnect();
            sdController = null;
        }
    }

}
