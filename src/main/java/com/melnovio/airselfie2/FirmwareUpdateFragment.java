/*
 * Runs a firmware upload through UpgradeManager once the camera reports mode 2 and the SD free
 * space is known. onResume sets up the camera control, asks it for the record state and SD info,
 * starts Telemetry and posts stateChecker; the replies reach onResult and set cameraMode and
 * sdFreeSpace, while status telemetry keeps lowBattery current. stateChecker polls until both
 * values are ready, then fetches the UpgradeManager, registers this fragment as its listener and
 * enables the button. A click checks battery and free space before startUpgrade, and the
 * UpgradeListener callbacks swap the button and progress bar and end in a dialog that finishes the
 * activity. While an upgrade runs the fragment reports itself busy to a BusyHost activity.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.airselfie2.BusyUtil.Busy;
import com.melnovio.airselfie2.BusyUtil.BusyHost;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraMessage.MessageCallback;
import com.dalrorio.camera.CameraBase.VersionInfo;
import com.dalrorio.camera.CameraBase.StorageSpace;
import com.dalrorio.camera2.UpgradeManager;
import com.dalrorio.camera2.UpgradeManager.UpgradeListener;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.network.Telemetry.TelemetryCallback;
import com.dalrorio.update.UpdateProcess;

public class FirmwareUpdateFragment extends Fragment
        implements
        View.OnClickListener,
        Busy,
        UpgradeListener, MessageCallback, TelemetryCallback {
    private static String TAG = "FirmwareUpdateFragment";

    private TextView versionInfoText;
    private Button updateButton;
    private ProgressBar progressBar;
//    不使用
    private int updateVersionFlag = 0;
    private VersionInfo currentVersion;
    /**
     * Read from the arguments in onCreateView; a click starts nothing while it is null.
     */
    private String newVersionName = null;
//    不使用
    private UpdateProcess resultHandler = null;
    /**
     * Kept between onAttach and onDetach so the fragment can unregister itself.
     */
    private BusyHost host;
    /**
     * Stays null until stateChecker finds both conditions met, so isBusy reports false until then.
     */
    private UpgradeManager updateSession;
    private CameraFactory.CameraControl updater;
    private DeviceModel droneManager;
    /**
     * Rewritten on every telemetry status event and checked only when the button is clicked.
     */
    private boolean lowBattery = false;
    /**
     * -1 means not yet known; stateChecker waits for any other value, and canStartUpdate needs at
     * least 10.
     */
    private long sdFreeSpace = -1;
    // 获取更新信息前，需切换至回放模式，等待切换模式完成后才开始查询更新信息
    private int cameraMode = -1;
    /**
     * Bound to the looper of the thread that creates the fragment; stateChecker runs on it.
     */
    private Handler handler = new Handler();
    private Runnable stateChecker = new Runnable() {
        @Override
        public void run () {
            // Once both fields are set the runnable stops re-posting itself; onPause removes any
            // post still pending.
            if (cameraMode == 2 && sdFreeSpace != -1) {
                updateSession = UpgradeManager.getInstance();
                updateSession.setUpgradeListener(FirmwareUpdateFragment.this);
                updateButton.setText(R.string.upd_version);
                updateButton.setEnabled(true);
            } else {
                // polling every 1 second
                handler.postDelayed(stateChecker, 1000);
            }
        }
    };
    private Telemetry telemetry;

    /**
     * Reads newVersionName, so it must run after the arguments are read; without that argument the
     * label shows the text null. The button starts disabled until stateChecker enables it.
     */
    private void initViews(View view) {
        versionInfoText = (TextView) view.findViewById(R.id.upd_version_info);
        versionInfoText.setText(String.format("%s %s", getString(R.string.upd_name_united_fw),
                newVersionName));

        updateButton = (Button) view.findViewById(R.id.upd_btn);
        updateButton.setOnClickListener(this);
        updateButton.setEnabled(false);

        progressBar = (ProgressBar) view.findViewById(R.id.update_progressbar);
    }

    private void showDialog(String msg, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(msg);
        builder.setIcon(null);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.create().show();
    }

    /**
     * Battery is checked before free space; for example a known free space of 5 with a good
     * battery shows the SD dialog. The OK button of either dialog finishes the activity.
     */
    private boolean canStartUpdate() {
        if (lowBattery) {
            showDialog(getString(R.string.upd_low_battery_warning), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            return false;
        } else if (sdFreeSpace < 10) {
            showDialog(getString(R.string.hint_no_sdcard_no_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onUploadFailed() {
        if (versionInfoText != null)
            versionInfoText.setText(R.string.upd_upload_failed);
        // The button comes back only if the progress bar was showing, and it comes back disabled,
        // so a second upgrade cannot be started from this screen.
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(false);
        }
        showDialog(getString(R.string.upd_upload_exit_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onTelemetryEvent(int on_telemetry_event) {
        if (on_telemetry_event == 11) {
            if (resultHandler != null && resultHandler.isWaiting()) {
                Log.d(TAG, "updateResult = " + telemetry.getmUpdateResult());
                if (telemetry.getmUpdateResult() != -1) {
                    resultHandler.onUpdateFinished(telemetry.getmUpdateResult());
                    telemetry.resetmUpdateResult();
                }
            }
        } else if (on_telemetry_event == 20) {
            FlightStatus status = telemetry.getFlightStatus();
            // DeviceModel turns each flight status into a warning level; a level of 2 sets
            // lowBattery and any other level clears it.
            int quality = droneManager.batteryToWarning(status.battery, status.flight != 0, status.batt_cap);
            lowBattery = quality == 2;
        }
    }

    @Override
    public void onResult(int result_request, int result_status, Object _extra_info) {
        // Only replies with status 100 change state; everything else is ignored.
        switch (result_request) {
            case 9:
                if (result_status == 100) {
                    try {
                        long freeSpace = -1;
                        if (_extra_info != null) {
                            // The reply may be a Long or a StorageSpace, whose free is used as the
                            // value. Any other type stores -1, which keeps the update blocked.
                            if (_extra_info instanceof Long) {
                                freeSpace = (Long) _extra_info;
                            } else if (_extra_info instanceof StorageSpace) {
                                freeSpace = ((StorageSpace) _extra_info).free;
                            } else {
                                freeSpace = -1;
                                Log.e(TAG, "extra_info is not Long");
                            }
                            sdFreeSpace = freeSpace;
                        } else {
                            sdFreeSpace = -1;
                        }
                    } catch (NumberFormatException e) {
                        sdFreeSpace = -1;
                        Log.e(TAG, " get sd free space error: " + e.getMessage());
                    }

                }
                break;
            case 34:
                // A non-Integer extra is ignored, leaving cameraMode at -1 so stateChecker keeps
                // polling.
                if (result_status == 100 && _extra_info instanceof Integer) {
                    int mode = (Integer) _extra_info;
                    // If the mode is not 2, setCameraMode(this, 2) is sent. Its reply comes back as case
                    // 6, which then sets cameraMode.
                    if (mode == 2) {
                        cameraMode = mode;
                    } else if (updater != null) {
                        updater.setCameraMode(this, 2);
                    }
                }
                break;
            case 6:
                // A reply with any mode other than 2 leaves cameraMode at -1 and sends no new
                // request, so polling continues.
                if (result_status == 100 && _extra_info instanceof Integer) {
                    int mode = (Integer) _extra_info;
                    if (mode == 2) {
                        cameraMode = mode;
                    }
                }
                break;
        }
    }

    @Override
    public void onUpgradeSuccess() {
        if (versionInfoText != null)
            versionInfoText.setText(R.string.upd_finish);
        // Unlike the failure callbacks, the button is not made visible again here, so it stays
        // hidden after a successful upgrade.
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            updateButton.setEnabled(false);
        }
        showDialog(getString(R.string.upd_exit_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onUploadProgress(int progress) {
        // The label shows the uploading text followed by the value, so progress 42 shows it with
        // 42%.
        if (versionInfoText != null) {
            String msg = String.format("%s %d%%", getString(R.string.upd_uploading), progress);
            versionInfoText.setText(msg);
        }

        // Only the first progress call swaps the button for the progress bar; later calls just
        // update the text.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpgradeFailed() {
        if (versionInfoText != null)
            versionInfoText.setText(R.string.upd_fw_failed);
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(false);
        }
        showDialog(getString(R.string.upd_failed_exit_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onUploadComplete(int networkStatus) {
        // The networkStatus argument is not read; the bar is kept visible until a success or
        // failure callback hides it.
        if (versionInfoText != null)
            versionInfoText.setText(R.string.upd_fw_waiting);
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isBusy() {
        // True only once stateChecker has fetched the manager and it reports an upgrade in
        // progress.
        return updateSession != null && updateSession.isUpgrading();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration is skipped for activities that are not a BusyHost.
        if (activity instanceof BusyHost) {
            host = (BusyHost) activity;
            host.registerBusy(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(updateButton)) {
            // The button is disabled before the checks, so a blocked click leaves it off while the
            // dialog finishes the activity.
            updateButton.setEnabled(false);
            if (canStartUpdate() && newVersionName != null) {
                // updateSession is non-null here because the button is enabled only after
                // stateChecker assigns it.
                updateSession.startUpgrade(getActivity(), newVersionName);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);

        Bundle args = getArguments();
        // Missing arguments leave newVersionName null, which blocks the upgrade on click.
        if (args != null) {
//            默认值为0---------------不使用
            updateVersionFlag = args.getInt("key_update_version_flag");
            currentVersion = args.getParcelable("key_current_version");
//            最新版本字符串
            newVersionName = args.getString("key_update_new_version_name");
        }
        initViews(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so upgrade callbacks stop reaching a fragment that has been
        // detached.
        if (updateSession != null) {
            updateSession.setUpgradeListener(null);
        }
        if (host != null) {
            host.unregisterBusy(this);
            host = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera control and telemetry are rebuilt in each onResume, so each pause releases
        // them.
        if (updater != null) {
            updater.disconnect();
            updater = null;
        }

        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);

            telemetry.destroy();
        }

        // Stops polling while paused; onResume posts the runnable again.
        handler.removeCallbacks(stateChecker);
    }

    @Override
    public void onResume() {
        super.onResume();

        droneManager = DeviceModel.forContext(getActivity());
        updater = droneManager.getCameraControl();
        // init runs before the two queries, whose replies come back through onResult.
        updater.init(getActivity());
//        查询System或Record或Playback
        updater.queryRecordState(this);
//        获取可用空间
        updater.querySdFileInfo(this);

        // A new Telemetry is created on each resume; its status events feed lowBattery.
        telemetry = Telemetry.createInstance();
        telemetry.start();
        telemetry.setmTelemetryReceiveCallback(this);
        // Polling starts at once and stateChecker re-posts itself every second until ready.
        handler.post(stateChecker);
    }

}
