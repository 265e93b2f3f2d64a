/*
 * Shows drone information once a Wi-Fi link to it exists. The app version is filled in when the
 * view is built. Firmware version, serial number and SD storage are requested from a camera
 * control chosen by the current Wi-Fi SSID. All three queries pass this fragment as their
 * callback, so each answer arrives in onResult and is routed by its message number to one text
 * view. The session lives from a connection event until onPause, which disconnects it, and a later
 * connection event builds a fresh one.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.util.CommonUtil;
import com.dalrorio.camera.CameraBase;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.device.DeviceModel;

public class AboutDroneFragment extends ConnectionFragment implements CameraMessage.MessageCallback {
    /**
     * Created anew on each connection event and set back to null in onPause, so a non-null value
     * means a session was started and not yet disconnected.
     */
    private CameraFactory.CameraControl droneSession;

    private TextView firmwareVersionView;
    private TextView appVersionView;
    private TextView nameView;
    private TextView storageView;
    private TextView snView;

    private void showStorageUnknown() {
        storageView.setText(R.string.about_drone_storage_unknown);
    }

    @Override
    protected void onConnectionEstablished() {
        // Without an attached activity there is no context for the Wi-Fi lookup or for init, so
        // the event is dropped before the parent's handler runs.
        Activity activity = getActivity();
        if (activity == null)
            return;

        super.onConnectionEstablished();

        String ssid = CommonUtil.getWifiInfo(activity).getSSID();
        // The device model, and with it the camera control type, is picked from the SSID of the
        // network the phone is joined to.
        DeviceModel model = DeviceModel.forSsid(ssid);
        droneSession = model.getCameraControl();
        droneSession.init(getActivity());
        // Each query passes this fragment as its callback, and the answers come back through
        // onResult keyed by message number: 8 for firmware, 17 for serial number and 9 for
        // storage.
        droneSession.queryFirmwareVersion(this);
        droneSession.querySerialNumber(this);
        droneSession.querySdFileInfo(this);
    }

    @Override
    public void onResult(int message, int extra_code, Object extra_info) {
        // Only extra_code 100 is taken as a usable result here; any other code shows the matching
        // unknown text.
        switch (message) {
            case 9:
                if (extra_code == 100) {
                    // A null payload returns early and leaves the storage text as it was, instead
                    // of showing unknown.
                    if (extra_info == null)
                        return;

                    // refresh storage space value.
                    try {
                        String result;
                        // Two payload types are accepted: a Long is formatted directly, and a
                        // StorageSpace is formatted from its free field; any other type logs an
                        // error and shows unknown.
                        if (extra_info instanceof Long) {
                            result = CommonUtil.formatMegaSize((Long) extra_info);
                        } else if (extra_info instanceof CameraBase.StorageSpace) {
                            long endNum = ((CameraBase.StorageSpace) extra_info).free;
                            // For a StorageSpace only free is shown as the storage size.
                            result = CommonUtil.formatMegaSize(endNum);
                        } else {
                            Log.e("AboutDroneFragment", " extra_info is not Long");
                            showStorageUnknown();
                            return;
                        }
                        storageView.setText(result);
                        return;
                    } catch (NumberFormatException e) {
                        Log.e("AboutDroneFragment", " get sd free space error. -->" + e.getMessage());
                    }
                }
                showStorageUnknown();
                break;
            case 8:
                if (extra_code == 100
                        && extra_info instanceof CameraBase.VersionInfo) {
                    CameraBase.VersionInfo info = (CameraBase.VersionInfo) extra_info;
                    // The firmware version string arrives in the version field of a VersionInfo.
                    firmwareVersionView.setText(info.version);
                } else {
                    firmwareVersionView.setText(R.string.about_drone_version_unknown);
                }
                break;
            case 17:
                // This text is shown both for a non-String payload and for a code other than 100.
                String sn_unknown = getResources().getString(R.string.about_drone_storage_unknown);
                if (extra_code == 100) {
                    if (extra_info instanceof String){
                        String sn = (String)extra_info;
                        snView.setText(sn);
                    }else{
                        Log.e("AboutDroneFragment", "extra is not String");
                        snView.setText(sn_unknown);
                    }
                }else {
                    snView.setText(sn_unknown);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_drone, container, false);

        firmwareVersionView = (TextView)view.findViewById(R.id.firmware_version_value);
        appVersionView = (TextView)view.findViewById(R.id.app_version_value);
        nameView = (TextView)view.findViewById(R.id.name_value);
        storageView = (TextView)view.findViewById(R.id.storage_value);
        snView = (TextView)view.findViewById(R.id.sn_value);

        // The app version needs no connection, so it is set here, while the other values wait for
        // onResult.
        appVersionView.setText(CommonUtil.getAppVersion(getActivity()));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause that happens before any connection event created a
        // session.
        if (droneSession != null) {
            droneSession.disconnect();
            droneSession = null;
        }
    }
}
