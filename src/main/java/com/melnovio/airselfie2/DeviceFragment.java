/*
 * The home screen shows whether the drone is connected, lets the user open Wi-Fi settings or a
 * how-to dialog, and launches the single-hand and dual-hand control activities. Building on
 * ConnectionFragment, each established or changed connection lazily creates the telemetry,
 * control-data and camera objects, asks the camera for its firmware version and switches from the
 * disconnected to the connected views; a lost connection or onPause tears these objects down. The
 * firmware reply in onResult decides whether the update banner and the find-drone button appear,
 * and telemetry flight status enables or disables the control buttons.
 */
package com.melnovio.airselfie2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.settings.AppSettings;
import com.melnovio.util.CommonUtil;
import com.melnovio.widget.TipDialogFragment;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraBase.VersionInfo;
import com.dalrorio.camera2.UpgradeManager;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.Telemetry;
import com.dalrorio.rc.SendControlData;

/**
 * Serves as click listener for every button in the layout, as the firmware-version callback passed
 * to queryFirmwareVersion, and as the telemetry callback; all three are registered from within
 * this class.
 */
@SuppressLint("InflateParams")
public class DeviceFragment extends ConnectionFragment implements View.OnClickListener, CameraMessage.MessageCallback,Telemetry.TelemetryCallback {

    private ImageView smallLogo;
    private Button easyModeButton;
    private Button mediumModeButton;
    private Button expertModeButton;
    private ImageView droneImage;
    private TextView connStatus;
    private TextView howToConnectText;
    private Button connectDeviceButton;
    private ImageButton findDroneButton;
    private View connectedContainer;
    private View disconnectedContainer;
    private TextView connWifi;
    private View connStatusContainer;
    private View deviceUpdateContainer;
    private TextView deviceUpdateButton;
    /**
     * Separate from the base class's private Handler; here it only schedules resetClickCount.
     */
    private Handler handler = new Handler();
    /**
     * Counts logo taps for the developer-mode toggle; resetClickCount zeroes it 3 seconds after
     * the most recent tap.
     */
    private int clickCount;
    private Runnable resetClickCount = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    private AppSettings settings;
    private CameraFactory.CameraControl cameraControl;
    private Telemetry telemetry;
    private SendControlData controlData;
    /**
     * Version name returned by the update check; null until a version reply is handled, and reset
     * to null each time a new check starts.
     */
    private String latestVersionName = null;
    /**
     * Gates both the firmware query on connect and the update button's action.
     */
    private boolean updateCheckEnabled = true;

    public DeviceFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device,
                container, false);

        settings = AppSettings.getInstance(getActivity());

        smallLogo = (ImageView)view.findViewById(R.id.small_logo);
        smallLogo.setOnClickListener(this);

        findDroneButton = (ImageButton)view.findViewById(R.id.find_my_drone);
        // Disabled until a connection is established; only develop mode makes it visible here, and
        // otherwise onResult may reveal it after the firmware check.
        findDroneButton.setEnabled(false);
        findDroneButton.setOnClickListener(this);

        if (settings.isDevelopMode()) {
            findDroneButton.setVisibility(View.VISIBLE);
        }

        droneImage = (ImageView)view.findViewById(R.id.drone_img);

        disconnectedContainer = view.findViewById(R.id.disconnected_container);
        connectedContainer = view.findViewById(R.id.connected_container);

        connStatus = (TextView)view.findViewById(R.id.conn_status);
        connWifi = (TextView)view.findViewById(R.id.conn_wifi);

        // Shows the last remembered SSID, or a placeholder when none is stored or it is empty.
        String lastWifi = settings.getLastConnectedWifi();
        if (lastWifi != null && lastWifi.length() > 0) {
            connWifi.setText(String.format(getString(R.string.last_connected_wifi), lastWifi));
        } else {
            connWifi.setText(R.string.no_connected_wifi);
        }

        connStatusContainer = view.findViewById(R.id.conn_status_container);
        deviceUpdateContainer = view.findViewById(R.id.device_update_container);
        deviceUpdateButton = (TextView)view.findViewById(R.id.device_update_button);
        deviceUpdateButton.setOnClickListener(this);

        howToConnectText = (TextView)view.findViewById(R.id.how_to_connect);
        howToConnectText.setOnClickListener(this);
        connectDeviceButton = (Button)view.findViewById(R.id.connect_device);
        // Stays disabled until the daemon service is bound and onServiceReady runs.
        connectDeviceButton.setEnabled(false);
        connectDeviceButton.setOnClickListener(this);

        easyModeButton = (Button)view.findViewById(R.id.goto_easy_mode);
        easyModeButton.setOnClickListener(this);
        mediumModeButton = (Button)view.findViewById(R.id.goto_medium_mode);
        mediumModeButton.setOnClickListener(this);
        expertModeButton = ( Button)view.findViewById(R.id.goto_expert_mode);
        expertModeButton.setOnClickListener(this);

        return view;
    }

    private void showHowToConnectDialog() {
        if (getActivity() == null) return;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_how_to_connect, null);
        ImageView wifiAnimation = (ImageView)view.findViewById(R.id.wifi_animation);
        // The animation is started only if the layout's drawable really is an AnimationDrawable.
        if (wifiAnimation.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable)wifiAnimation.getDrawable()).start();
        }
        Dialog dialog = new Dialog(getActivity(), R.style.transparent_dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void openWifiSettings() {
        if (getActivity() == null) return;
        Intent intent = new Intent();
        // Opens the system Wi-Fi picker through its action string.
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(intent);
    }

    private void resetUpdateState() {
        latestVersionName = null;
        // Outside develop mode the find-drone button is hidden until onResult finds the firmware
        // recent enough; in develop mode it stays visible.
        if (settings == null || !settings.isDevelopMode()) {
            findDroneButton.setVisibility(View.INVISIBLE);
        }
        if (cameraControl != null) {
            // The reply arrives in onResult. This only runs when cameraControl exists.
            cameraControl.queryFirmwareVersion(this);
        }
    }

    private void openFirmwareUpdate() {
        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
        // The extras name the firmware update screen and pass latestVersionName, which is still
        // null if no version reply has arrived yet.
        intent.putExtra("sub_fragment", "firmware_update_fragment");
        Bundle args = new Bundle();
        args.putString("key_update_new_version_name", latestVersionName);
        intent.putExtra("sub_extras", args);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(howToConnectText)) {
            showHowToConnectDialog();
        } else if (view.equals(connectDeviceButton)) {
            openWifiSettings();
        } else if (view.equals(smallLogo)) {
            // Tapping the logo repeatedly within a short time toggles developer mode
            if (clickCount >= 5) {
                if (settings.isDevelopMode()) {
                    settings.setDevelopMode(false);
                    CommonUtil.showToast(getActivity(), R.string.dev_disabled);
                } else {
                    settings.setDevelopMode(true);
                    CommonUtil.showToast(getActivity(), R.string.dev_enabled);
                }
                clickCount = 0;
                handler.removeCallbacks(resetClickCount);
            } else {
                ++clickCount;
                // Removing before re-posting restarts the 3-second window from this tap rather
                // than from the first one.
                handler.removeCallbacks(resetClickCount);
                handler.postDelayed(resetClickCount, 3000);
            }
        } else if (view.equals(easyModeButton)) {
            // When isTipShown reports true for a mode, a tip dialog is shown instead of launching
            // the activity; the three modes use flags 1, 2 and 4 and each has its own fragment
            // tag.
            if (settings.isTipShown(1)) {
                TipDialogFragment tip = new TipDialogFragment();
                tip.show(getFragmentManager(), "tip_easy_single_hand");
            } else {
                Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
                // Mode index 0 for the easy button, 1 for the medium button; both open the same
                // single-hand activity.
                intent.putExtra("single_hand_mode", 0);
                startActivity(intent);
            }
        } else if (view.equals(mediumModeButton)) {
            if (settings.isTipShown(2)) {
                TipDialogFragment tip = new TipDialogFragment();
                tip.show(getFragmentManager(), "tip_medium_single_hand");
            } else {
                Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
                intent.putExtra("single_hand_mode", 1);
                startActivity(intent);
            }
        } else if (view.equals(expertModeButton)) {
            if (settings.isTipShown(4)) {
                TipDialogFragment tip = new TipDialogFragment();
                tip.show(getFragmentManager(), "tip_expert_dual_hand");
            } else {
                // Expert mode opens the dual-hand activity and passes no mode extra.
                Intent intent = new Intent(getActivity(), DualHandsRCActivity.class);
                startActivity(intent);
            }
        } else if (view.equals(findDroneButton)) {
            showFindMyDroneDialog();
        } else if (view.equals(deviceUpdateButton)) {
            if (updateCheckEnabled) {
                openFirmwareUpdate();
            }
        }
    }

    private void showFindMyDroneDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.find_my_drone_dialog, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(layout).create();
        ImageButton positive = (ImageButton)layout.findViewById(R.id.positive);
        ImageButton negative = (ImageButton)layout.findViewById(R.id.negative);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends control mode 32 through controlData only while connected; otherwise it
                // shows a hint. The dialog is dismissed either way.
                if (connected) {
                    controlData.setControlMode(32);
                } else {
                    CommonUtil.showToast(getActivity(), R.string.hint_connect_drone);
                }
                dialog.dismiss();
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Transparent background so only the custom layout is visible; with setCancelable(false),
        // back presses do not close it and only the two buttons do.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(false);
        dialog.show();
        // The width is set after show(): a 1080-pixel-wide display, for example, gives 1080 * 2 /
        // 3 = 720 pixels, with the height wrapping the content.
        int windowWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = windowWidth * 2 / 3;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(p);
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // The base call has already set connected, so the flag stays correct even when the
        // fragment is detached and the UI work below is skipped.
        if (getActivity() == null) return;

        // Each object is created only when missing, so repeated calls through onConnectionChanged
        // reuse the existing instances.
        if (null == telemetry) {
            telemetry = Telemetry.createInstance();
            telemetry.start();
            telemetry.setmTelemetryReceiveCallback(this);
        }

        if (null == controlData){
            controlData = DeviceModel.forContext(getActivity()).getControlData();
            controlData.init("app=airselfie2");
        }

        if (cameraControl == null) {
            cameraControl = DeviceModel.forContext(getActivity()).getCameraControl();
            cameraControl.init(getActivity());
        }
        // Each connect event restarts the firmware check, which hides the find-drone button
        // outside develop mode and asks the camera for its version.
        if (updateCheckEnabled) {
            resetUpdateState();
        }
        findDroneButton.setEnabled(true);

        disconnectedContainer.setVisibility(View.GONE);
        connectedContainer.setVisibility(View.VISIBLE);
        connStatus.setText(R.string.device_connected);
        connStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.device_connected_icon), null, null, null);
        // Stores the current SSID so that the disconnected view can show it later.
        settings.setLastConnectedWifi(DeviceModel.forContext(getActivity()).getSsid());

        DeviceModel.DeviceInfo deviceInfo = DeviceModel.infoForContext(getActivity());
        if (deviceInfo != null) {
            droneImage.setImageResource(deviceInfo.imageRes);
        }

        // The status row is the default; onResult swaps in the update banner if a newer firmware
        // is reported.
        connStatusContainer.setVisibility(View.VISIBLE);
        deviceUpdateContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectionLost() {
        // Releases the three device objects in the same way onPause does, and nulls them so the
        // next connect recreates them.
        super.onConnectionLost();
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
            telemetry = null;
        }
        if (controlData != null){
            controlData.deinit();
            controlData = null;
        }
        if (cameraControl != null) {
            cameraControl.disconnect();
            cameraControl = null;
        }
        findDroneButton.setEnabled(false);

        disconnectedContainer.setVisibility(View.VISIBLE);
        connectedContainer.setVisibility(View.GONE);
        connStatus.setText(R.string.device_not_connected);
        connStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.device_not_connected_icon), null, null, null);

        // Re-reads the stored SSID, which onConnectionEstablished may have updated since the view
        // was created.
        String lastWifi = settings.getLastConnectedWifi();
        if (lastWifi != null && lastWifi.length() > 0) {
            connWifi.setText(String.format(getString(R.string.last_connected_wifi), lastWifi));
        } else {
            connWifi.setText(R.string.no_connected_wifi);
        }

        connStatusContainer.setVisibility(View.VISIBLE);
        deviceUpdateContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        // The base call and onConnectionEstablished both set connected; the point is to rerun the
        // full connect setup, including a fresh firmware query.
        onConnectionEstablished();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // The Wi-Fi button is usable only once the daemon service is bound.
        connectDeviceButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This recreates telemetry and control data that onPause released. cameraControl is only
        // recreated on the next connect event.
        if (connected) {
            if (null == telemetry) {
                telemetry = Telemetry.createInstance();
                telemetry.start();
                telemetry.setmTelemetryReceiveCallback(this);
            }

            if (null == controlData){
                controlData =  DeviceModel.forContext(getActivity()).getControlData();
                controlData.init("app=airselfie2");
            }
        }

        // Taps counted before the pause do not carry over.
        clickCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
            telemetry = null;
        }
        if (controlData != null){
            controlData.deinit();
            controlData = null;
        }
        if (cameraControl != null) {
            cameraControl.disconnect();
            cameraControl = null;
        }
        // Cancels a pending reset so that it does not fire while paused.
        handler.removeCallbacks(resetClickCount);
    }

    @Override
    public void onResult(int what, int arg1, Object obj) {
        // Only replies whose what equals 8 are handled; arg1 equal to 100 marks a usable reply,
        // and any other value is logged as a failure.
        if (what != 8) return;
        if (arg1 == 100) {
            if (obj instanceof VersionInfo) {
                VersionInfo info = (VersionInfo) obj;
                Log.i("DeviceFragment", "ElanVersion: " + info.toString());
                if (info.version == null) return;
                // A non-empty name from checkUpdate replaces the status row with the update
                // banner.
                latestVersionName = UpgradeManager.getInstance().checkUpdate(
                        getActivity(), info.version, true);
                if (latestVersionName != null && latestVersionName.length() > 0) {
                    deviceUpdateContainer.setVisibility(View.VISIBLE);
                    connStatusContainer.setVisibility(View.GONE);
                }
                // In develop mode the button is already visible, so the version comparison is
                // skipped.
                if (settings != null && settings.isDevelopMode()) return;
                // Find-my-drone is offered only for firmware that compares as equal or newer
                int compareResult = UpgradeManager.compareVersions(info.version, "ESMDA-1.0.9");
                // A result of 0 or 1 reveals the button at once; only -1 falls through to the
                // second reference version, and any other result leaves the button hidden.
                if (compareResult == 0 || compareResult == 1) {
                    findDroneButton.setVisibility(View.VISIBLE);
                    return;
                }
                if (compareResult == -1) {
                    compareResult = UpgradeManager.compareVersions(info.version, "ESMD-6.1.3");
                    if (compareResult == 0 || compareResult == 1) {
                        findDroneButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                Log.e("DeviceFragment", "Not ElanVersion");
            }
        } else {
            Log.e("DeviceFragment", "ElanVersion get failed");
        }
    }

    @Override
    public void onTelemetryEvent(int event) {
        if(getActivity() == null)
            return;
        // Other event codes are ignored.
        if (event == 20) {
            // Computed on the callback's thread; only the view updates are posted with
            // runOnUiThread, because views must be changed on the UI thread.
            final boolean flying = telemetry.getFlightStatus().flight == 3;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // While the flight status equals 3, the find-drone button and all three mode
                    // buttons are disabled; any other status re-enables them.
                    findDroneButton.setEnabled(!flying);
                    easyModeButton.setEnabled(!flying);
                    mediumModeButton.setEnabled(!flying);
                    expertModeButton.setEnabled(!flying);
                }
            });
        }
    }

}
