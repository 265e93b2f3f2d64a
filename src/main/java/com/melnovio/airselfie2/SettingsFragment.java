/*
 * Builds the main settings screen from R.xml.pref_main, removes entries according to the device
 * model and resource flags, and routes taps and value changes to sub-screens, AppSettings, cache
 * tasks and update checks. A tap is first mapped from its preference key to a local command number
 * and then dispatched. Several commands need droneConnected, which the connection callbacks set
 * and clear; without it they post a connect-drone hint through MainActivity. droneLink exists only
 * between onResume and onPause. The firmware check runs on a worker thread that waits on syncLock
 * until onResult delivers a VersionInfo or five seconds pass, while app updates go through the two
 * SDK listeners at the end.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;

import com.melnovio.cache.CachePaths;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.CommonUtil;
import com.melnovio.util.DisplayUtil;
import com.melnovio.util.download.WebCache;
import com.melnovio.widget.ModeSelectPreference;
import com.melnovio.widget.SeekBarPreferenceCompat;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.camera2.UpgradeManager;
import com.dalrorio.camera.CameraBase.VersionInfo;
import com.dalrorio.device.DeviceModel;

/**
 * Acts as its own click, change and camera-message listener, so every callback is told apart by
 * preference key or message code.
 */
public class SettingsFragment extends ConnectionPrefFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        CameraMessage.MessageCallback {

    private static final String TAG = "SettingsFragment";

    /**
     * Each preference is looked up once in initPreferences. The ones removed from their category
     * there keep their field but are no longer shown and get no listener.
     */
    private PreferenceCategory deviceCategory;
    private Preference magCalibration;
    private Preference gyroCalibration;
    private Preference cameraTone;
    private Preference flyingSpeed;

    private CheckBoxPreference rcConfirm;
    private ListPreference droneFace;

    private ModeSelectPreference joystickMode;

    private PreferenceCategory systemCategory;
    private Preference clearCache;
    private Preference aboutAircraft;
    private Preference checkAppUpdate;
    private Preference checkFwUpdate;
    private CheckBoxPreference showTip;
    private Preference formatSdcard;

    private AppSettings settings;

    /**
     * Shared by the firmware check, the app-update check and the download bar, and dismissProgress
     * closes whichever one is current; ClearCacheTask keeps a separate dialog of its own.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned in onResume and disconnected and nulled in onPause.
     */
    private CameraFactory.CameraControl droneLink;

    private UpgradeManager versionChecker;
    /**
     * Written by onResult on the camera callback thread and read by the checking thread after its
     * wait on syncLock.
     */
    private VersionInfo elanVersion = null;
    private final Object syncLock = new Object();
    /**
     * Set by the checking thread, then read on the UI thread by the posted runnable and by
     * openFirmwareUpdate.
     */
    private String newVersionName = null;
    private boolean droneConnected = false;

    /**
     * Gates both whether the firmware-update entry is kept and whether a found update opens the
     * update screen.
     */
    private boolean showUpdatePrompt = true;

    /**
     * Hints are dropped when the fragment is detached or hosted by any activity other than
     * MainActivity.
     */
    private void showMessage(String message) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addEvent(message);
        }
    }

    private void updateJoystickMode(int newMode) {
        String[] entries = getResources().getStringArray(R.array.pref_joystick_mode_entries);
        // newMode indexes the entries array, e.g. mode 1 with two entries shows entries[1] as the
        // summary, while mode 2 is only logged.
        if (newMode < entries.length) {
            String entry = entries[newMode];
            joystickMode.setSummary(entry);
        } else {
            Log.e(TAG, "invalid mode:" + newMode);
        }
    }

    /**
     * Removes the given message from MainActivity's event list.
     * onConnectionEstablished uses it to clear the connect-drone hint.
     */
    private void removeMessage(String message) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).removeEvent(message);
        }
    }

    /**
     * Only modes 0 and 1 are stored; any other value leaves the saved joystick mode unchanged.
     */
    private void applyJoystickSwitch(int mode) {
        switch (mode) {
            case 0:
                settings.setJoystickMode(0);
                break;
            case 1:
                settings.setJoystickMode(1);
                break;
            default:
                break;
        }
    }

    /**
     * Must run after setPreferencesFromResource, because every findPreference call here assumes
     * its key exists in pref_main.
     */
    private void initPreferences() {
        settings = AppSettings.getInstance(getActivity());
        versionChecker = UpgradeManager.getInstance();
        DeviceModel deviceModel = DeviceModel.forContext(getActivity());

        deviceCategory = (PreferenceCategory) findPreference("pref_category_device_key");
        magCalibration = findPreference("pref_mag_calibration_key");
        // The mag and gyro calibration entries stay only when the matching deviceModel flag is
        // true; otherwise they are removed from the device category.
        if (deviceModel.isRebooting()) {
            magCalibration.setOnPreferenceClickListener(this);
        } else {
            deviceCategory.removePreference(magCalibration);
        }
        gyroCalibration = findPreference("pref_gyro_calibration_key");
        if (deviceModel.isAutoConnect()) {
            gyroCalibration.setOnPreferenceClickListener(this);
        } else {
            deviceCategory.removePreference(gyroCalibration);
        }
        cameraTone = findPreference("pref_camera_tone_key");
        cameraTone.setOnPreferenceClickListener(this);
        flyingSpeed = findPreference("pref_flying_speed_key");
        flyingSpeed.setOnPreferenceClickListener(this);

        // rcConfirm and joystickMode are always removed, so their change branches in
        // onPreferenceChange are reached only if they are shown some other way.
        rcConfirm = (CheckBoxPreference) findPreference("pref_rc_confirm_key");
        deviceCategory.removePreference(rcConfirm);

        joystickMode = (ModeSelectPreference) findPreference("pref_joystick_mode_key");
        deviceCategory.removePreference(joystickMode);
        droneFace = (ListPreference) findPreference("pref_drone_face_key");
        // The drone-face list is kept only when the drone_face_switch resource is true, and it is
        // seeded from the stored value so its summary shows the matching entry.
        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            droneFace.setValue(String.valueOf(settings.getDroneFace()));
            droneFace.setSummary(droneFace.getEntry());
            droneFace.setOnPreferenceChangeListener(this);
        } else {
            deviceCategory.removePreference(droneFace);
        }

        systemCategory = (PreferenceCategory) findPreference("pref_category_system_key");
        clearCache = findPreference("pref_clear_cache_key");
        clearCache.setOnPreferenceClickListener(this);
        aboutAircraft = findPreference("pref_about_aircraft_key");
        aboutAircraft.setOnPreferenceClickListener(this);
        checkAppUpdate = findPreference("pref_check_app_update_key");
        // The app-update entry is always removed from the system category.
        systemCategory.removePreference(checkAppUpdate);
        checkFwUpdate = findPreference("pref_check_fw_update_key");
        // The firmware-update entry needs both deviceModel.isAutoReconnect() and showUpdatePrompt;
        // otherwise it is removed.
        if (deviceModel.isAutoReconnect() && showUpdatePrompt) {
            checkFwUpdate.setOnPreferenceClickListener(this);
        } else {
            systemCategory.removePreference(checkFwUpdate);
        }

        showTip = (CheckBoxPreference) findPreference("pref_show_tip_key");
        // The checkbox mirrors the stored tip flag for id 31, and onPreferenceChange writes the
        // same id back.
        showTip.setChecked(settings.isTipShown(31));
        showTip.setOnPreferenceChangeListener(this);

        formatSdcard = findPreference("pref_format_sdcard_key");
        formatSdcard.setOnPreferenceClickListener(this);
    }

    /**
     * Shows a cancellable wait dialog, then a background thread sends the version query with this
     * fragment as callback and blocks on syncLock. The notifyAll in onResult ends the wait early;
     * otherwise the wait times out after 5000 ms and the thread goes on with whatever onResult
     * left in elanVersion.
     */
    private void checkFirmwareVersion() {
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait), true, true);
        Thread checkVersionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the query so that a version from an earlier check is not taken as
                // this reply.
                elanVersion = null;
                droneLink.queryFirmwareVersion(SettingsFragment.this);
                // wait up to 5 seconds for the version reply in onResult
                synchronized (syncLock) {
                    try {
                        syncLock.wait(5000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }

                newVersionName = null;
                // checkUpdate is called only with a non-null version string; when there is no
                // version, newVersionName stays null and is reported as already latest.
                if (elanVersion != null && elanVersion.version != null) {
                    newVersionName = versionChecker.checkUpdate(getActivity(), elanVersion.version, true);
                }
                Log.i(TAG, "Check new version: " + newVersionName);

                // The fragment may have been detached during the wait, in which case no UI is
                // touched.
                Activity ctx = getActivity();
                if (ctx != null) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            // A null or empty name means no newer firmware, e.g. "" shows the
                            // latest-version message, while a non-empty name opens the update
                            // screen when showUpdatePrompt is set.
                            if (newVersionName == null || newVersionName.length() <= 0) {
                                showMessage(getString(R.string.upd_version_latest));
                                return;
                            }
                            if (showUpdatePrompt) {
                                openFirmwareUpdate();
                            }
                        }
                    });
                }
            }
        });
        checkVersionThread.start();
    }

    /**
     * Depends on elanVersion and newVersionName left by checkFirmwareVersion. Both go, with flag
     * 1, in a nested bundle under sub_extras, and SubSettingsActivity picks its fragment by the
     * sub_fragment name.
     */
    private void openFirmwareUpdate() {
        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
        intent.putExtra("sub_fragment", "firmware_update_fragment");
        Bundle extras = new Bundle();
        extras.putInt("key_update_version_flag", 1);
        extras.putParcelable("key_current_version", elanVersion);
        extras.putString("key_update_new_version_name", newVersionName);
        intent.putExtra("sub_extras", extras);
        startActivity(intent);
    }

    private void dismissProgress() {
        // The null check covers paths where no dialog was ever created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on whatever thread droneLink calls back on, and only code 8 is handled. A result other
     * than 100 leaves elanVersion as the checking thread reset it, null.
     */
    @Override
    public void onResult(int msg, int result, Object data) {
        switch (msg) {
            case 8:
                if (result == 100) {
                    if (data instanceof VersionInfo) {
                        elanVersion = (VersionInfo) data;
                        Log.i(TAG, "ElanVersion: " + elanVersion.toString());
                    } else {
                        Log.e(TAG, "Not ElanVersion");
                        elanVersion = null;
                    }
                } else {
                    Log.e(TAG, "Get ElanVersion failed");
                }
                // Every code-8 reply wakes the waiting thread, so a failure does not sit out the
                // full five seconds.
                synchronized (syncLock) {
                    syncLock.notifyAll();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.pref_main, rootKey);

        // initPreferences needs the hierarchy inflated on the line before.
        initPreferences();
    }

    /**
     * Returns true without acting when detached, and false otherwise, so the default click
     * handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity ctx = getActivity();
        if (ctx == null) {
            return true;
        }
        String key = preference.getKey();
        // Unknown keys keep cmd at -1 and fall through to no action. For example,
        // pref_format_sdcard_key gives cmd 8, and if droneConnected is false msg becomes the
        // connect-drone hint.
        int cmd = -1;
        switch (key) {
            case "pref_clear_cache_key":
                cmd = 0;
                break;
            case "pref_mag_calibration_key":
                cmd = 1;
                break;
            case "pref_gyro_calibration_key":
                cmd = 2;
                break;
            case "pref_about_aircraft_key":
                cmd = 3;
                break;
            case "pref_check_fw_update_key":
                cmd = 4;
                break;
            case "pref_check_app_update_key":
                cmd = 5;
                break;
            case "pref_camera_tone_key":
                cmd = 6;
                break;
            case "pref_flying_speed_key":
                cmd = 7;
                break;
            case "pref_format_sdcard_key":
                cmd = 8;
                break;
            default:
                break;
        }
        Intent intent;
        String msg = null;
        switch (cmd) {
            case 0:
                // Clears the caches off the UI thread; ClearCacheTask then refreshes the size
                // summary itself.
                new ClearCacheTask().execute();
                break;
            case 1:
                if (droneConnected) {
                    intent = new Intent(ctx, SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "mag_calibration_fragment");
                    startActivity(intent);
                } else {
                    msg = getString(R.string.hint_connect_drone);
                }
                break;
            case 2:
                if (droneConnected) {
                    intent = new Intent(ctx, SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "gyro_calibration_fragment");
                    startActivity(intent);
                } else {
                    msg = getString(R.string.hint_connect_drone);
                }
                break;
            case 3:
                intent = new Intent(ctx, SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "about_drone_fragment");
                startActivity(intent);
                break;
            case 4:
                if (droneConnected) {
                    // With no connection, the hint is shown instead of starting the check.
                    if (showUpdatePrompt) {
                        checkFirmwareVersion();
                    }
                } else {
                    msg = getString(R.string.hint_connect_drone);
                }
                break;
            case 5:
                // Needs a usable network; the wait dialog it shows cannot be cancelled and is
                // dismissed first thing in updateListener's callback.
                if (CommonUtil.hasUsableNetwork(getActivity())) {
                    progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_wait), true, false);
                    com.baidu.autoupdatesdk.c.a(ctx, updateListener);
                } else {
                    msg = getResources().getString(R.string.hint_no_internet);
                }
                break;
            case 6:
                intent = new Intent(ctx, SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "camera_tone_fragment");
                startActivity(intent);
                break;
            case 7:
                intent = new Intent(ctx, SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "flying_speed_fragment");
                startActivity(intent);
                break;
            case 8:
                if (droneConnected) {
                    intent = new Intent(ctx, SubSettingsActivity.class);
                    intent.putExtra("sub_fragment", "format_sdcard_fragment");
                    startActivity(intent);
                } else {
                    msg = getString(R.string.hint_connect_drone);
                }
                break;
            default:
                break;
        }
        // The single place where hints from the branches above are posted.
        if (msg != null) {
            showMessage(msg);
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.i(TAG, "## key=" + preference.getKey() + ", newValue=" + newValue);
        String key = preference.getKey();
        // Stays true in every branch, so the framework also keeps the new value in the preference.
        boolean result = true;
        switch (key) {
            case "pref_rc_confirm_key":
                boolean confirm = (Boolean) newValue;
                // Stored inverted, so checking the box calls setRcCheckDontShow(false).
                settings.setRcCheckDontShow(!confirm);
                break;
            case "pref_joystick_mode_key":
                // The cast expects ModeSelectPreference to deliver an Integer.
                Integer mode = (Integer) newValue;
                applyJoystickSwitch(mode);
                result = true;
                updateJoystickMode(mode);
                break;
            case "pref_drone_face_key":
                String faceStr = (String) newValue;
                // ListPreference values are strings, e.g. "2" is parsed to 2 for AppSettings, and
                // the entry matching it becomes the summary.
                int face = Integer.parseInt(faceStr);
                settings.setDroneFace(face);
                droneFace.setValue(faceStr);
                droneFace.setSummary(droneFace.getEntry());
                break;
            case "pref_show_tip_key":
                boolean tipShown = (Boolean) newValue;
                settings.setTipShown(31, tipShown);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // SeekBarPreferenceCompat needs its own dialog fragment, and the target fragment is set so
        // that dialog can reach this fragment. Other preference types fall through to the default
        // dialogs.
        if (preference instanceof SeekBarPreferenceCompat) {
            SeekBarPreferenceCompat.SeekBarDialogFragment f =
                    SeekBarPreferenceCompat.SeekBarDialogFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        droneConnected = true;
        // getString needs an attached fragment, so the hint is cleared only while attached.
        if (getActivity() != null) {
            removeMessage(getString(R.string.hint_connect_drone));
        }
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        droneConnected = false;
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        // Any connection change is treated as an established link: droneConnected becomes true and
        // the hint is removed.
        onConnectionEstablished();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (droneLink != null) {
            droneLink.disconnect();
            droneLink = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new camera control is fetched and initialised on each resume.
        droneLink = DeviceModel.forContext(getActivity()).getCameraControl();
        droneLink.init(getActivity());

        // Recomputes the cache size so the summary reflects current use.
        new CacheSizeTask().execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDivider(getResources().getDrawable(R.drawable.pref_list_divider));
        // The divider is 1 dp converted to pixels for this display.
        int dividerHeight = DisplayUtil.dpToPx(getActivity(), 1.0F);
        setDividerHeight(dividerHeight);
    }

    /**
     * Sums the web cache and CachePaths sizes off the UI thread; a detached fragment yields 0,
     * which formats as an empty-cache size.
     */
    private class CacheSizeTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a placeholder summary until onPostExecute replaces it with the formatted size.
            clearCache.setSummary(R.string.calculating);
        }

        @Override
        protected Long doInBackground(Void... params) {
            Activity ctx = getActivity();
            if (ctx == null) {
                return 0L;
            }
            long cacheSize = 0;

            WebCache webCache = WebCache.getInstance(ctx);
            cacheSize += webCache.getCacheSize();
            cacheSize += CachePaths.getCacheSize();

            return cacheSize;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            String cacheSizeStr = CommonUtil.formatFileSize(result);
            clearCache.setSummary(cacheSizeStr);
        }
    }

    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the fragment's progressDialog, so dismissProgress never touches this dialog.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity ctx = getActivity();
            // Without an activity no dialog is shown, and onPostExecute's null check covers that
            // case.
            if (ctx == null) {
                return;
            }
            progressDialog = ProgressDialog.show(ctx, null, getString(R.string.str_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity ctx = getActivity();
            if (ctx == null) {
                return null;
            }
            WebCache webCache = WebCache.getInstance(ctx);
            webCache.clearCache();
            CachePaths.clearCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Activity ctx = getActivity();
            if (ctx == null) {
                return;
            }

            showMessage(getResources().getString(R.string.clear_cache_ok));
            // Starts a new size task so the summary shows the size after clearing.
            new CacheSizeTask().execute();
        }
    }

    /**
     * Handed to the SDK from the positive button of the download dialog. It feeds the horizontal
     * 0–100 dialog created there and closes it when it gets a path or a failure.
     */
    private com.baidu.autoupdatesdk.e downloadListener
            = new com.baidu.autoupdatesdk.e() {
        @Override
        public void a() {
        }

        @Override
        public void a(int progress, long downloaded, long total) {
            // Moves the horizontal bar to the reported progress value.
            progressDialog.setProgress(progress);
        }

        @Override
        public void b() {
        }

        @Override
        public void a(String path) {
            // Closes the bar, then hands the received path to c.a.
            dismissProgress();
            com.baidu.autoupdatesdk.c.a(getActivity(), path);
        }

        @Override
        public void a(Throwable throwable, String error) {
            Log.w(TAG, "download failed,error:" + error + " exception:" + throwable);
            dismissProgress();
            Activity ctx = getActivity();
            if (ctx == null) {
                return;
            }
            Resources resource = getResources();
            String failedMessage = resource.getString(R.string.upd_app_version_download_failed);
            showMessage(failedMessage);
        }
    };

    /**
     * Receives the result of the c.a call made when the app-update entry is tapped. It closes the
     * wait dialog, then handles three cases: both arguments null shows a message, appInfo alone
     * offers a download, and any non-null patchInfo offers an install.
     */
    private com.baidu.autoupdatesdk.d updateListener = new com.baidu.autoupdatesdk.d() {

        @Override
        public void a(final com.baidu.autoupdatesdk.a_2 appInfo, final com.baidu.autoupdatesdk.b patchInfo) {
            dismissProgress();
            if (getActivity() == null) {
                return;
            }
            if (appInfo == null && patchInfo == null) {
                String msg;
                // The network is rechecked at this point to decide between the latest-version and
                // no-internet messages.
                if (CommonUtil.hasUsableNetwork(getActivity())) {
                    msg = getResources().getString(R.string.upd_app_version_latest);
                } else {
                    msg = getResources().getString(R.string.hint_no_internet);
                }
                showMessage(msg);
                return;
            }

            AlertDialog.Builder builder;
            DialogInterface.OnClickListener dialogListener;
            if (appInfo != null && patchInfo == null) {
                builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.upd_app_version_new_title)
                        .setMessage(R.string.upd_app_version_new_msg_download)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        dismissProgress();
                                        // Replaces the wait dialog with a determinate bar of max
                                        // 100 that downloadListener updates.
                                        progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setMessage(getString(R.string.str_wait));
                                        progressDialog.setMax(100);
                                        progressDialog.show();
                                        com.baidu.autoupdatesdk.c.a(getActivity(), appInfo, downloadListener);
                                    }
                                });
                dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            } else {
                builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.upd_app_version_new_title)
                        .setMessage(R.string.upd_app_version_new_msg_install)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // Passes patchInfo.a() to c.a.
                                        com.baidu.autoupdatesdk.c.a(getActivity(), patchInfo.a());
                                    }
                                });
                dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }

            // Both cases share a Cancel button that only dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, dialogListener)
                    .create().show();
        }
    };
}
