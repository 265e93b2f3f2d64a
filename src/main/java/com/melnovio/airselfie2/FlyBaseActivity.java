/*
 * Base activity for the drone flying screens. It ties a repeating stick-control loop, a telemetry
 * feed and camera command results to overridable UI hooks. In onCreate it picks a device model
 * from the Wi-Fi SSID, builds the control sender, sounds, video player and camera, and then starts
 * ControlThread, which every 60 ms reads the subclass stick values and sends them once a link
 * exists and a flight status has arrived. Telemetry events are moved onto the UI thread and
 * decoded into the stateFlags bitmask, which fires each hook only when its condition changes.
 * Camera results in onResult update recording, mode and free space, and handler runnables keep the
 * record timer and SD polling going.
 */
package com.melnovio.airselfie2;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.melnovio.player.EmptyPlayerListener;
import com.melnovio.player.VideoPlayer;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.CommonUtil;
import com.melnovio.util.DebugLog;
import com.melnovio.util.FlightRecorder;
import com.melnovio.util.SoundPlayer2;
import com.melnovio.util.VibratorHelper;
import com.melnovio.widget.VideoOverlayView;
import com.dalrorio.camera.CameraBase;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.device.DefaultDevice;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.rc.ControlData;
import com.dalrorio.rc.SendControlData;

/**
 * Base activity for all flying controller.
 *
 */
public abstract class FlyBaseActivity extends ConnectionBaseActivity implements CameraMessage.MessageCallback, Telemetry.TelemetryCallback {

    private final static String TAG = "FlyBaseActivity";

    /**
     * The rcState ladder. Sensor bit 24 moves INITIAL to CALIBRATION_DONE and then to FLY_READY,
     * bit 25 enters and leaves FLY_IN_MODE, and bit 21 drops back to INITIAL. ControlThread reads
     * the current step each cycle to choose tolerance and motor-ready values.
     */
    protected static final int RC_STATE_INITIAL = 100;
    private static final int RC_STATE_CALIBRATION_DONE = 101;
    private static final int RC_STATE_FLY_READY = 102;
    private static final int RC_STATE_FLY_IN_MODE = 103;

    /**
     * flightStage becomes STARTING when a status reports flight 2, and STARTED when a later status
     * leaves 2. That second transition fires onFlightStarted once.
     */
    private static final int FLIGHT_STAGE_INITIAL = 200;
    private static final int FLIGHT_STAGE_STARTING = 201;
    private static final int FLIGHT_STAGE_STARTED = 202;

    /**
     * Compared against flightState, which holds status.flight. flightModeName also names value 0
     * as the ready mode.
     */
    private static final int FLIGHT_STATE_READY = 0;

    /**
     * cameraMode picks the preview source: 0 plays the photo stream URL, 1 plays the video stream
     * URL.
     */
    private static final int CAMERA_MODE_CAMERA = 0;
    private static final int CAMERA_MODE_FILE = 1;

    /**
     * When the record ticker reaches 895 seconds (14 min 55 s), it asks the camera to stop
     * recording.
     */
    private static final int MAX_RECORD_SECONDS_DEFAULT = 895;

    // bits of stateFlags
    private static final int FLAG_CRASHED = 0x1;
    private static final int FLAG_CALIBRATION_DONE = 0x2;
    private static final int FLAG_MOTOR_STATE = 0x4;
    private static final int FLAG_INITIALIZING = 0x8;
    private static final int FLAG_UNAUTHORIZED = 0x10;
    private static final int FLAG_ALTITUDE_TOO_HIGH = 0x20;
    private static final int FLAG_FLY_MODE = 0x40;
    private static final int FLAG_MAG_ERROR = 0x80;
    private static final int FLAG_BARO_ERROR = 0x100;
    private static final int FLAG_SD_CARD_ERROR = 0x200;
    private static final int FLAG_SONAR_ERROR = 0x400;
    private static final int FLAG_OPTIC_FLOW_ERROR = 0x800;
    /**
     * Both space bits are driven by freeSpace thresholds: below 100 raises SPACE_WARNING, and
     * below 10 raises SPACE_CRITICAL.
     */
    private static final int FLAG_SPACE_CRITICAL = 0x1000;
    private static final int FLAG_SPACE_WARNING = 0x2000;
    /**
     * updateBattery keeps BATTERY_LOW and BATTERY_CRITICAL exclusive. Setting one clears the
     * other.
     */
    private static final int FLAG_BATTERY_LOW = 0x4000;
    private static final int FLAG_BATTERY_CRITICAL = 0x8000;
    private static final int FLAG_SIGNAL_WEAK = 0x10000;
    private static final int FLAG_TAKING_OFF = 0x20000;
    private static final int FLAG_LANDING = 0x40000;
    private static final int FLAG_TARGET_TRACKING = 0x80000;
    /**
     * Raised only at a low or critical level while the motor is off. It is cleared only when the
     * level returns to 0.
     */
    private static final int FLAG_BATTERY_WARNING = 0x100000;
    private static final int FLAG_ALTITUDE_HOLD = 0x200000;

    /**
     * ControlThread sleeps this long between packets, which gives at most about 16 sends per
     * second (1000 / 60).
     */
    private final int controlPeriod = 60; // ms

    /**
     * After an id 1 camera result, camera operations are blocked for this long before enableCamera
     * sets cameraAllowed again.
     */
    private final int cameraDelay = 688; // ms

    protected CameraFactory.CameraControl camera;
    protected boolean paused;
    protected boolean recording;
    protected int motorState;
    protected boolean toleranceOn;
    protected int cameraMode;
    protected int flightState;
    protected int clickSound;
    protected int recordSound;
    protected int lowBatterySound;
    protected int criticalBatterySound;
    protected int weakSignalSound;
    protected int focusSound;
    protected int delayHintSound;
    protected Chronometer flightTimer;
    protected boolean calibrating;
    protected AppSettings settings;
    protected DeviceModel device;
    /**
     * motorState takes one of these two values. The first flight status after connecting chooses
     * between them.
     */
    protected int motorStateOff = 0;
    protected int motorStateOn = 1;
    protected int rcMode = 0;
    /**
     * Written from telemetry callbacks and onConnectionLost, and read by ControlThread on every
     * cycle. It is volatile so the loop sees the change without locking.
     */
    protected volatile boolean statusReceived = false;
    /**
     * Holds the flight value that was in place before the last change, and stays -1 until the
     * first change. handleFlightStatus uses it to detect leaving flight 2.
     */
    protected int previousFlight = -1;
    /**
     * -1 until the first SD reading arrives. Because -1 is below both thresholds,
     * startRecordingSafely and capturePhoto refuse until a real value comes in.
     */
    protected long freeSpace = -1L;
    protected long totalSpace = -1L;
    protected boolean recordLocked = false;

    private SendControlData rcSender;
    private VibratorHelper vibrator;
    private SoundPool soundPool;
    /**
     * Held by setPendingMode and copied into cameraMode only when the id 6 result reports success.
     */
    private int pendingMode;
    private VideoPlayer videoPlayer;
    /**
     * The first successful free-space reading sets cameraAllowed. This flag makes sure that
     * happens once only.
     */
    private boolean firstSpaceCheck = true;
    /**
     * Limits the player-restart check in onTelemetryEvent to one post per 6 seconds.
     */
    private long lastPlayerReset = 0L;

    private ControlThread controlThread;

    /**
     * Does nothing if a thread already exists, so repeated calls never start a second sender loop.
     */
    private void startControlThread() {
        if (controlThread == null) {
            controlThread = new ControlThread();
            controlThread.running = true;
            controlThread.start();
        }
    }

    /**
     * Volatile because ControlThread reads it from its own thread while UI-thread callbacks change
     * it.
     */
    protected volatile int rcState = RC_STATE_INITIAL;

    protected int flightStage = FLIGHT_STAGE_INITIAL;

    private long pausedAt = 0;

    /**
     * Clears running and waits for the loop to see it, which happens within about one control
     * period. If the join is interrupted, that is only logged, and the reference is dropped either
     * way.
     */
    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.running = false;
            try {
                controlThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "mControlThread:" + e.getMessage());
            }
            controlThread = null;
        }
    }

    /**
     * Bitmask that remembers the last reported value of each condition. Each update method
     * compares against it and calls its hook only on a change.
     */
    private int stateFlags = 0;

    // all methods for override in child class

    protected void onFlightStarted() { }

    protected void onOpticFlowErrorChanged(boolean error) { }

    protected void onAltitudeTooHighChanged(boolean tooHigh) { }

    protected void onAltitudeHoldChanged(boolean holding) { }

    protected void onInitializingChanged(boolean initializing) { }

    protected void onLockChanged(boolean locking) { }

    protected void onCrashedChanged(boolean crashed) { }

    protected void onTrackingChanged(boolean tracking) { }

    protected void onMagErrorChanged(boolean error) { }

    protected void onBaroErrorChanged(boolean error) { }

    protected void onSonarErrorChanged(boolean error) { }

    protected void onUnauthorizedChanged(boolean unauthorized) { }

    protected void onPreviewChanged(boolean changed) { }

    protected void onBatteryWarningChanged(boolean warning) { }

    protected void onWeakSignalChanged(boolean weak) { }

    protected void onMotorLockChanged(boolean locked) { }

    /**
     * By default, an SD card error is also reported as capture being blocked.
     */
    protected void onSdCardErrorChanged(boolean error) {
        onCaptureBlockedChanged(error);
    }

    protected void onCaptureBlockedChanged(boolean blocked) { }

    protected abstract SurfaceView getPreviewView();

    protected abstract void initViews();

    /**
     * Both edges of sensor bit 21 call this, and the argument is not read. Either way rcState
     * returns to INITIAL and calibration stops.
     */
    protected void resetRcState(boolean reset) {
        rcState = RC_STATE_INITIAL;
        calibrating = false;
    }

    /**
     * A rising edge moves only INITIAL to CALIBRATION_DONE, and a falling edge moves only
     * CALIBRATION_DONE to FLY_READY. All other states are left alone.
     */
    protected void advanceRcState(boolean advance) {
        if (advance) {
            if (rcState == RC_STATE_INITIAL) {
                rcState = RC_STATE_CALIBRATION_DONE;
            }
        } else {
            if (rcState == RC_STATE_CALIBRATION_DONE) {
                rcState = RC_STATE_FLY_READY;
            }
        }
    }

    /**
     * A rising edge enters FLY_IN_MODE from FLY_READY or CALIBRATION_DONE. On a falling edge,
     * FLY_IN_MODE goes back to FLY_READY if flightState is not 0, and to INITIAL if it is 0.
     */
    protected void updateFlightMode(boolean modeChanged) {
        if (modeChanged) {
            if (rcState == RC_STATE_FLY_READY || rcState == RC_STATE_CALIBRATION_DONE) {
                rcState = RC_STATE_FLY_IN_MODE;
            }
        } else {
            if (flightState != FLIGHT_STATE_READY && rcState == RC_STATE_FLY_IN_MODE) {
                rcState = RC_STATE_FLY_READY;
            } else if (rcState == RC_STATE_FLY_IN_MODE) {
                rcState = RC_STATE_INITIAL;
            }
        }
    }

    protected void onStateChanged(boolean updated, final boolean motorReady) { }

    /**
     * Maps status.flight values to string resources. Any value not listed returns null, so callers
     * must handle null.
     */
    protected String flightModeName(int mode) {
        int modeName;
        switch (mode) {
            case 0:
                modeName = R.string.rc_flight_mode_ready;
                break;
            case 1:
                modeName = R.string.rc_flight_mode_failsafe;
                break;
            case 2:
                modeName = R.string.rc_turn_180;
                break;
            case 6:
                modeName = R.string.rc_flight_mode_att;
                break;
            case 13:
                modeName = R.string.rc_flight_mode_nav;
                break;
            case 21:
                modeName = R.string.rc_flight_mode_opt;
                break;
            default:
                return null;
        }
        return getString(modeName);
    }

    /**
     * The base version only logs GPS accuracy. An override that skips super also loses that
     * logging.
     */
    protected void onFlightStatus(boolean received, final FlightStatus status) {
        if (received) {
            logGpsStatus(status);
        }
    }

    /**
     * Writes only while a flight recorder is active. A null status is skipped.
     */
    protected void logGpsStatus(FlightStatus status) {
        if (!isFlightRecording()) {
            return;
        }
        if (status != null) {
            String s = "gps: " + status.gps + ", hacc: " + status.hacc + ", vacc: " + status.vacc;
            flightRecorder.record("gps", s);
        }
    }

    protected void logRcData(ControlData data) {
        if (!isFlightRecording()) {
            return;
        }
        if (data != null) {
            // carefree and followme are logged as false, matching the fixed false arguments
            // ControlThread passes to fillControlData. landkill logs isMotorReady alone, without
            // the rcState check.
            String s = "[thr: " + data.throttle + ", ali: " + data.aileron + ", ele: " + data.elevation + ", yaw: " + data.yaw + "], mode: " + rcMode
                    + ", kill: " + motorState + ", tol: " + toleranceOn + ", carefree: false, followme: false, landkill: " + isMotorReady();
            flightRecorder.record("rc_data", s);
        }
    }

    /**
     * These four getters are called from ControlThread on every cycle, not on the UI thread.
     */
    protected abstract float getThrottle();

    protected abstract float getRoll();

    protected abstract float getPitch();

    protected abstract float getYaw();

    protected void onPhotoProgress(int cur, int total) { }

    /**
     * Sender loop. Each pass reads the sticks, packs them into one reused ControlData and hands
     * the packet to rcSender, then sleeps controlPeriod.
     */
    private class ControlThread extends Thread {

        private ControlData rcData = new ControlData();

        private float throttle;
        private float roll;
        private float pitch;
        private float yaw;

        /**
         * Volatile so that stopControlThread's write from the UI thread ends the loop.
         */
        volatile boolean running = true;

        ControlThread() {
            setName("Control Thread");
        }

        @Override
        public void run() {
            while (running) {
                // While paused, all four axes are forced to zero. If the link and status still
                // stand, neutral sticks keep being sent.
                if (paused) {
                    roll = pitch = yaw = throttle = 0f;
                } else {
                    throttle = getThrottle();
                    roll = getRoll();
                    pitch = getPitch();
                    yaw = getYaw();
                }

                // Nothing is sent until a link exists and at least one flight status has come in.
                // onConnectionLost clears statusReceived, so sending stops again until the next
                // status arrives.
                if (connected && statusReceived) {
                    // Pitch is sign-inverted before packing.
                    rcData.set(throttle, roll, -pitch, yaw);

                    // Controllable devices get tolerance on during the INITIAL and
                    // CALIBRATION_DONE steps. FLY_READY and FLY_IN_MODE turn it off. In any other
                    // case the previous value is kept.
                    if (device.isControllable()
                            && (rcState == RC_STATE_INITIAL || rcState == RC_STATE_CALIBRATION_DONE)) {
                        toleranceOn = true;
                    }
                    if (rcState == RC_STATE_FLY_READY || rcState == RC_STATE_FLY_IN_MODE) {
                        toleranceOn = false;
                    }

                    // Motor-ready is never sent as true while rcState is still INITIAL, whatever
                    // the subclass reports.
                    boolean motorReady = isMotorReady() && rcState != RC_STATE_INITIAL;
                    rcSender.fillControlData(rcData, rcMode, motorState,
                            0, 0, toleranceOn,
                            false, false, motorReady, calibrating);

                    logRcData(rcData);
                }

                // An interrupt only cuts the sleep short. The loop ends only when running is
                // cleared.
                try {
                    //noinspection BusyWait
                    Thread.sleep(controlPeriod);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * The same instance is started in onResume and destroyed in onPause, so the telemetry callback
     * is active only while the activity is resumed.
     */
    private Telemetry telemetry = Telemetry.createInstance();

    private SoundPlayer2 soundPlayer;

    /**
     * The request is asynchronous. The outcome arrives as onResult id 4, which clears recording
     * and the timers.
     */
    public void stopRecording() {
        if (camera != null) {
            camera.stopRecording(this);
        }
    }

    /**
     * Delegates to soundPlayer, which releaseSound sets to null in onDestroy.
     */
    public void playSound(int soundId, int priority, boolean loop) {
        soundPlayer.play(soundId, priority, loop);
    }

    public void playSound(int soundId) {
        playSound(soundId, 0, false);
    }

    public void stopSound(int soundId) {
        soundPlayer.stopSound(soundId);
    }

    public void vibrate(long[] pattern) {
        vibrator.vibrate(pattern);
    }

    public void cancelVibration(long[] pattern) {
        vibrator.cancelPattern(pattern);
    }

    /**
     * Created when the activity is constructed, so it posts to the main looper. The record ticker,
     * the status poller, enableCamera and the delayed preview start all run through it.
     */
    protected Handler handler = new Handler();

    /**
     * Does nothing while a recorder exists. stopFlightRecord drops the reference, so the next
     * start creates a fresh recorder.
     */
    public void startFlightRecord() {
        if (flightRecorder == null) {
            flightRecorder = new FlightRecorder(getApplicationContext());
            flightRecorder.start();
        }
    }

    public void stopFlightRecord() {
        if (flightRecorder != null) {
            flightRecorder.stop();
            flightRecorder = null;
        }
    }

    public FlightRecorder getFlightRecorder() {
        return flightRecorder;
    }

    /**
     * Every log method checks this first, so logging is a no-op whenever no recorder is running.
     */
    public boolean isFlightRecording() {
        return flightRecorder != null && flightRecorder.isRecording();
    }

    private FlightRecorder flightRecorder;

    protected static final long[] warningPattern = new long[]{0L, 300L, 1000L, 300L, 1000L, 300L, 1000L};

    protected static final long[] alertPattern = new long[]{0L, 200L, 200L, 200L, 200L, 200L, 600L, 800L, 500L, 800L, 500L, 800L, 1000L};

    protected abstract boolean isMotorReady();

    /**
     * Resuming shifts the base by the paused duration so the display continues where it stopped.
     * For example, base 1000 and pausedAt 5000 show 4 s; resuming at 8000 sets base to 4000, which
     * still shows 4 s. The first start has pausedAt 0 and begins from now.
     */
    protected void startTimer() {
        if (flightTimer != null && !timerRunning) {
            flightTimer.setBase(pausedAt != 0 ? flightTimer.getBase() + (SystemClock.elapsedRealtime() - pausedAt) : SystemClock.elapsedRealtime());
            flightTimer.start();
            timerRunning = true;
        }
    }

    /**
     * Records the moment of stopping so startTimer can skip the paused interval.
     */
    protected void stopTimer() {
        if (flightTimer != null && timerRunning) {
            flightTimer.stop();
            pausedAt = SystemClock.elapsedRealtime();
            timerRunning = false;
        }
    }

    // maps the used share of total to a level 0..4, 99 when invalid
    protected int getLevel(long used, long total) {
        // A negative used or total falls through to 99, and so does used greater than total.
        if (used >= 0L && total >= 0L) {
            if (used > total) {
                return 99;
            }
            // percent is the unused share, truncated by integer division. For example, used 30 of
            // 100 gives 70, which is level 3. Used 1 of 3 gives 100 - 33 = 67, which is level 2.
            // Used equal to total gives 0, which is level 0.
            int percent = (int) (100L - used * 100L / total);
            if (percent >= 0 && percent < 10) {
                return 0;
            }
            if (percent >= 10 && percent < 30) {
                return 1;
            }
            if (percent >= 30 && percent < 70) {
                return 2;
            }
            if (percent >= 70 && percent < 90) {
                return 3;
            }
            if (percent >= 90) {
                return 4;
            }
        }
        return 99;
    }

    protected void onSpaceWarningChanged(boolean warning) { }

    protected void onAttitude(int cputime, int flighttime, float phi, float theta, float psi) { }

    protected void onMotionData(float altitude, float dist2home, float speed, float dronelat, float dronelon) { }

    protected void onAlertChanged(boolean down, int alert) { }

    protected void onDeviceConnected() { }

    /**
     * Dispatches on event type: 0 error status, 19 photo progress, 20 flight status, 22 RSSI, 1
     * attitude, 2 motion. Other types do nothing beyond the player check at the end. Most values
     * are read here and passed to the UI thread in final locals; types 1 and 2 read telemetry
     * later, inside the posted runnable.
     */
    @Override
    public void onTelemetryEvent(int type) {
        // Events are dropped entirely while there is no link, including the player-restart check.
        if (!connected) {
            return;
        }
        if (type == 0) {
            final int errStatus = telemetry.getDroneErrStatus();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyErrorStatus(errStatus);
                }
            });
        } else if (type == 19) {
            final int taken = telemetry.getmPicTaken();
            final int total = telemetry.getmPicTotal();
            // Progress is reported only when the photo total is positive.
            if (total > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPhotoProgress(taken, total);
                    }
                });
            }
        } else if (type == 20) {
            final FlightStatus status = telemetry.getFlightStatus();
            // The first status after (re)connecting seeds motorState. Flight 0 means off; any
            // other value means the drone is already flying, so the sticks go straight to
            // FLY_READY. statusReceived is a volatile write made after these, so ControlThread
            // sees the seeded values once it starts sending.
            if (!statusReceived) {
                if (status.flight == 0) {
                    motorState = motorStateOff;
                } else {
                    motorState = motorStateOn;
                    rcState = RC_STATE_FLY_READY;
                }
                final boolean motorOn = motorState == motorStateOn;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStateChanged(true, motorOn);
                    }
                });
                statusReceived = true;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFlightStatus(true, status);
                    // previousFlight changes only when the value changes, so it keeps the last
                    // distinct value, which handleFlightStatus needs.
                    if (flightState != status.flight) {
                        previousFlight = flightState;
                    }
                    flightState = status.flight;
                    // Flight value 21 forces FLY_READY, whatever step the sensor bits had reached.
                    if (flightState == 21) {
                        rcState = RC_STATE_FLY_READY;
                    }
                    handleFlightStatus(status);
                    updateBattery(true, status.battery, status.batt_cap);
                    applySensorFlags(status.sensor);
                }
            });
        } else if (type != 22) {
            if (type == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAttitude(telemetry.getCpuTime(), telemetry.getFlightTime(), telemetry.getPhi(),
                                telemetry.getTheta(), telemetry.getPsi());
                    }
                });
            } else if (type == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMotionData(telemetry.getFlightAltitude(), telemetry.getFlightDist2Home(),
                                telemetry.getFlightSpeed(), telemetry.getLatitude(), telemetry.getLongitude());
                    }
                });
            }
        } else {
            final int rssi = telemetry.getRSSI();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRssi(true, rssi);
                }
            });
        }
        // recreate the video player and restart the preview when it has stopped, at most every 6
        // seconds
        if (System.currentTimeMillis() - lastPlayerReset > 6000L) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a player that exists and has stopped is rebuilt. A playing player is
                    // left alone.
                    if (videoPlayer == null || videoPlayer.isPlaying()) {
                        return;
                    }
                    videoPlayer.release();
                    videoPlayer = null;
                    initVideoPlayer();
                    showPreview();
                }
            });
            // The timestamp moves even when the posted check finds nothing to do, so checks stay 6
            // seconds apart.
            lastPlayerReset = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and before any content view is created.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this);

        initViews();
        flightTimer = (Chronometer) findViewById(R.id.debug_flight_time);
        if (!settings.isDevelopMode() && flightTimer != null) {
            flightTimer.setVisibility(View.GONE);
        }

        // The device model comes from the current Wi-Fi SSID. A DefaultDevice result means the
        // SSID matched no known model, so the user is told and the activity finishes.
        DeviceModel deviceModel = DeviceModel.forSsid(CommonUtil.getWifiInfo(this).getSSID());
        if (deviceModel instanceof DefaultDevice) {
            CommonUtil.showToast(FlyBaseActivity.this, R.string.device_not_connected, 2);
            finish();
        }
        device = deviceModel;
        vibrator = new VibratorHelper(this);

        // The sender, player and camera all come from device, so device must be assigned first.
        // The control thread starts last because it uses rcSender and device.
        initRcSender();

        initSound();
        initVideoPlayer();
        initCamera();

        startControlThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The control loop is stopped before rcSender.deinit, so no packet is sent through a
        // released sender.
        stopControlThread();
        // Removing both runnables stops any further record ticks and SD polls from posting after
        // teardown.
        handler.removeCallbacks(recordTicker);
        handler.removeCallbacks(statusPoller);
        rcSender.deinit();
        releaseSound();
        if (camera != null) {
            camera.disconnect();
            camera = null;
        }
        videoPlayer.release();
        videoPlayer = null;
        vibrator.cancelAll();
        if (isFlightRecording()) {
            stopFlightRecord();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ControlThread sees this flag and sends neutral sticks until onResume.
        paused = true;
        vibrator.cancel();
        soundPlayer.pause();
        stopTelemetry();
        stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        startTelemetry();
        vibrator.resume();
        soundPlayer.resume();
        // previewShown becomes true only after a camera mode is known (results 6 or 34), so the
        // preview returns only after setup is done.
        if (previewShown) {
            showPreview();
        }
    }

    @Override
    public void onBackPressed() {
        int message;
        if (recording && connected) {
            message = R.string.rc_exit_recording;
        } else {
            if (motorState != motorStateOn || !connected) {
                finish();
                return;
            }
            message = R.string.rc_exit_motor_on;
        }
        CommonUtil.showToast(this, message, 2);
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        checkDeviceChanged();
        registerCameraCallbacks();
        onDeviceConnected();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        previewShown = false;
        statusReceived = false;
        stopPreview();
        stopRecordTicker();
        checkDeviceChanged();
    }

    @Override
    protected void onConnectionChanged() {
        Log.w(TAG, "device changed in flying UI");
        onConnectionLost();
    }

    private void initRcSender() {
        rcSender = device.getControlData();
        rcSender.init("app=airselfie2");
        DebugLog.log("rc-sender :" + rcSender.toString());
    }

    private void initCamera() {
        camera = device.getCameraControl();
        camera.connect(this, "rssi");
        DebugLog.log("rc-sender :" + camera.toString());
    }

    /**
     * An existing player is reused but initialized again, with the current preview surface and
     * listener.
     */
    private void initVideoPlayer() {
        if (videoPlayer == null) {
            videoPlayer = VideoPlayer.create(3);
        }
        videoPlayer.initialize(this, 1, false);
        videoPlayer.setSurfaceView(getPreviewView());
        videoPlayer.setListener(previewListener);
        DebugLog.log("rc-sender :" + videoPlayer.toString());
    }

    /**
     * Stops any running playback, then starts the stream 200 ms later through the handler. The URL
     * is chosen from cameraMode at that later moment. Without a link nothing happens.
     */
    private void showPreview() {
        DebugLog.log("showPreview");
        if (connected) {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.stop();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log("showPreview play");
                    if (videoPlayer != null && camera != null) {
                        videoPlayer.playUrl(cameraMode == CAMERA_MODE_CAMERA
                                ? camera.getPhotoStreamUrl()
                                : camera.getVideoStreamUrl());
                    }
                }
            }, 200);
        }
    }

    private void stopPreview() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.stop();
        }
    }

    /**
     * The callback is registered after start, and stopTelemetry removes it before destroy, so
     * events arrive only between onResume and onPause.
     */
    private void startTelemetry() {
        telemetry.start();
        telemetry.setmTelemetryReceiveCallback(this);
    }

    private void stopTelemetry() {
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
        }
    }

    private void initSound() {
        // At most 3 simultaneous streams on the music stream, with sample-rate quality 0.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        loadSounds(soundPool);
        soundPlayer = new SoundPlayer2(soundPool);
    }

    private void releaseSound() {
        soundPool.release();
        soundPool = null;
        soundPlayer.release();
        soundPlayer = null;
    }

    /**
     * Overridable. The returned sample IDs are stored in the sound fields that subclasses pass to
     * playSound.
     */
    protected void loadSounds(SoundPool pool) {
        clickSound = pool.load(this, R.raw.camera_click, 1);
        recordSound = pool.load(this, R.raw.video_record, 1);
        lowBatterySound = pool.load(this, R.raw.lowbat, 1);
        criticalBatterySound = pool.load(this, R.raw.cribat, 1);
        weakSignalSound = pool.load(this, R.raw.rcweak, 1);
        focusSound = pool.load(this, R.raw.camera_focus, 1);
        delayHintSound = pool.load(this, R.raw.delay_hint, 1);
    }

    protected void setOverlay(VideoOverlayView overlay) {
        this.overlay = overlay;
    }

    /**
     * Each query answers through onResult. Nothing is asked while paused, without a link or
     * without a camera.
     */
    private void registerCameraCallbacks() {
        if (connected && !paused && camera != null) {
            camera.queryRecordState(this);
            camera.queryRecordTime(this);
            camera.queryFirmwareVersion(this);
            camera.querySerialNumber(this);
            camera.querySdStatus(this);
            camera.querySdFileInfo(this);
        }
    }

    private void checkDeviceChanged() {
        // The local device shadows the field. When the SSID now maps to a different model, the
        // player is reinitialized and the sender and camera are rebuilt from the new model.
        DeviceModel device = DeviceModel.forSsid(CommonUtil.getWifiInfo(this).getSSID());
        if (!device.equals(this.device)) {
            DebugLog.log("device changed :" + device.toString());
            this.device = device;
            initVideoPlayer();
            rcSender.deinit();
            initRcSender();
            camera.disconnect();
            initCamera();
        }
    }

    protected void onCriticalSpace(boolean critical) {
    }

    /**
     * The four space helpers call their hook only when the bit actually flips, so repeated
     * readings on the same side of a threshold stay silent.
     */
    private void onSpaceCritical() {
        if ((stateFlags & FLAG_SPACE_CRITICAL) != FLAG_SPACE_CRITICAL) {
            onCriticalSpace(true);
            stateFlags |= FLAG_SPACE_CRITICAL;
        }
    }

    private void onSpaceRecovered() {
        if ((stateFlags & FLAG_SPACE_CRITICAL) == FLAG_SPACE_CRITICAL) {
            onCriticalSpace(false);
            stateFlags = stateFlags & ~FLAG_SPACE_CRITICAL;
        }
    }

    private void onSpaceWarning() {
        if ((stateFlags & FLAG_SPACE_WARNING) != FLAG_SPACE_WARNING) {
            onSpaceWarningChanged(true);
            stateFlags |= FLAG_SPACE_WARNING;
        }
    }

    private void onSpaceClear() {
        if ((stateFlags & FLAG_SPACE_WARNING) == FLAG_SPACE_WARNING) {
            onSpaceWarningChanged(false);
            stateFlags = stateFlags & ~FLAG_SPACE_WARNING;
        }
    }

    private int bitAnd(int value, int mask) {
        return value & mask;
    }

    private boolean timerRunning;
    protected boolean previewShown = false;
    private VideoOverlayView overlay;
    protected boolean cameraAllowed = false;

    /**
     * Example: a status with flight 2 sets STARTING. The next status with flight 6 makes
     * previousFlight 2, which fires onFlightStarted and sets STARTED. Staying at 6 does not fire
     * again, because the stage is no longer STARTING.
     */
    private void handleFlightStatus(FlightStatus status) {
        if (status.flight == 2) {
            flightStage = FLIGHT_STAGE_STARTING;
        }

        if (previousFlight == 2 && flightStage == FLIGHT_STAGE_STARTING) {
            onFlightStarted();
            flightStage = FLIGHT_STAGE_STARTED;
        }
    }

    /**
     * Bits 0, 1 and 2 of the error status are edge-triggered the same way as the sensor bits. Bit
     * 0 shares FLAG_SD_CARD_ERROR with updateFreeSpace, so either source can set it or clear it.
     */
    private void applyErrorStatus(final int errStatus) {
        // Example: errStatus 5 (binary 101) sets the SD card error and the optic-flow error, and
        // leaves sonar clear.
        boolean sdCardError = bitAnd(errStatus, 1) == 1;
        boolean sonarError = bitAnd(errStatus >> 1, 1) == 1;
        boolean opticFlowError = bitAnd(errStatus >> 2, 1) == 1;

        if (sdCardError) {
            if ((stateFlags & FLAG_SD_CARD_ERROR) != FLAG_SD_CARD_ERROR) {
                onSdCardErrorChanged(true);
                stateFlags |= FLAG_SD_CARD_ERROR;
            }
        } else if ((stateFlags & FLAG_SD_CARD_ERROR) == FLAG_SD_CARD_ERROR) {
            onSdCardErrorChanged(false);
            stateFlags = stateFlags & ~FLAG_SD_CARD_ERROR;
        }

        if (sonarError) {
            if ((stateFlags & FLAG_SONAR_ERROR) != FLAG_SONAR_ERROR) {
                onSonarErrorChanged(true);
                stateFlags |= FLAG_SONAR_ERROR;
            }
        } else if ((stateFlags & FLAG_SONAR_ERROR) == FLAG_SONAR_ERROR) {
            onSonarErrorChanged(false);
            stateFlags = stateFlags & ~FLAG_SONAR_ERROR;
        }

        if (opticFlowError) {
            if ((stateFlags & FLAG_OPTIC_FLOW_ERROR) != FLAG_OPTIC_FLOW_ERROR) {
                onOpticFlowErrorChanged(true);
                stateFlags |= FLAG_OPTIC_FLOW_ERROR;
            }
        } else {
            // The optic-flow bit was already clear and is still clear, so there is nothing to
            // report.
            if ((stateFlags & FLAG_OPTIC_FLOW_ERROR) != FLAG_OPTIC_FLOW_ERROR) {
                return;
            }
            onOpticFlowErrorChanged(false);
            stateFlags = stateFlags & ~FLAG_OPTIC_FLOW_ERROR;
        }
    }

    /**
     * Each bit fires its callback only on an edge. The matching stateFlags bit remembers the last
     * value, so repeated statuses with the same bits stay silent. Some flag names do not match the
     * callbacks they guard. Each flag is only a memory slot for its sensor bit.
     */
    private void applySensorFlags(int sensorData) {
        // Bits are handled in a fixed order. The bit 21 reset runs before bits 24 and 25, so if
        // bits 21 and 24 rise in the same status, rcState ends at CALIBRATION_DONE.
        if (bitAnd(sensorData, 1) == 1) {
            if ((stateFlags & FLAG_MAG_ERROR) != FLAG_MAG_ERROR) {
                onMagErrorChanged(true);
                stateFlags |= FLAG_MAG_ERROR;
            }
        } else if ((stateFlags & FLAG_MAG_ERROR) == FLAG_MAG_ERROR) {
            onMagErrorChanged(false);
            stateFlags = stateFlags & ~FLAG_MAG_ERROR;
        }

        if (bitAnd(sensorData >> 1, 1) == 1) {
            if ((stateFlags & FLAG_FLY_MODE) != FLAG_FLY_MODE) {
                onLockChanged(true);
                stateFlags |= FLAG_FLY_MODE;
            }
        } else if ((stateFlags & FLAG_FLY_MODE) == FLAG_FLY_MODE) {
            onLockChanged(false);
            stateFlags = stateFlags & ~FLAG_FLY_MODE;
        }

        if (bitAnd(sensorData >> 2, 1) == 1) {
            if ((stateFlags & FLAG_BARO_ERROR) != FLAG_BARO_ERROR) {
                onBaroErrorChanged(true);
                stateFlags |= FLAG_BARO_ERROR;
            }
        } else if ((stateFlags & FLAG_BARO_ERROR) == FLAG_BARO_ERROR) {
            onBaroErrorChanged(false);
            stateFlags = stateFlags & ~FLAG_BARO_ERROR;
        }

        // 0x40000 is bit 18, tested by mask here rather than by shift.
        if ((sensorData & 0x40000) == 0x40000) {
            if ((stateFlags & FLAG_CRASHED) != FLAG_CRASHED) {
                onCrashedChanged(true);
                stateFlags |= FLAG_CRASHED;
            }
        } else if ((stateFlags & FLAG_CRASHED) == FLAG_CRASHED) {
            onCrashedChanged(false);
            stateFlags = stateFlags & ~FLAG_CRASHED;
        }

        if (bitAnd(sensorData >> 16, 1) == 1) {
            if ((stateFlags & FLAG_CALIBRATION_DONE) != FLAG_CALIBRATION_DONE) {
                onPreviewChanged(true);
                stateFlags |= FLAG_CALIBRATION_DONE;
            }
        } else if ((stateFlags & FLAG_CALIBRATION_DONE) == FLAG_CALIBRATION_DONE) {
            onPreviewChanged(false);
            stateFlags = stateFlags & ~FLAG_CALIBRATION_DONE;
        }

        // Bit 21 resets rcState on both edges.
        if (bitAnd(sensorData >> 21, 1) == 1) {
            if ((stateFlags & FLAG_MOTOR_STATE) != FLAG_MOTOR_STATE) {
                resetRcState(true);
                stateFlags |= FLAG_MOTOR_STATE;
            }
        } else if ((stateFlags & FLAG_MOTOR_STATE) == FLAG_MOTOR_STATE) {
            resetRcState(false);
            stateFlags = stateFlags & ~FLAG_MOTOR_STATE;
        }

        if (bitAnd(sensorData >> 22, 1) == 1) {
            if ((stateFlags & FLAG_ALTITUDE_TOO_HIGH) != FLAG_ALTITUDE_TOO_HIGH) {
                onAltitudeTooHighChanged(true);
                stateFlags |= FLAG_ALTITUDE_TOO_HIGH;
            }
        } else if ((stateFlags & FLAG_ALTITUDE_TOO_HIGH) == FLAG_ALTITUDE_TOO_HIGH) {
            onAltitudeTooHighChanged(false);
            stateFlags = stateFlags & ~FLAG_ALTITUDE_TOO_HIGH;
        }

        if (bitAnd(sensorData >> 23, 1) == 1) {
            if ((stateFlags & FLAG_INITIALIZING) != FLAG_INITIALIZING) {
                onInitializingChanged(true);
                stateFlags |= FLAG_INITIALIZING;
            }
        } else if ((stateFlags & FLAG_INITIALIZING) == FLAG_INITIALIZING) {
            onInitializingChanged(false);
            stateFlags = stateFlags & ~FLAG_INITIALIZING;
        }

        // Bits 24 and 25 drive the rcState steps through advanceRcState and updateFlightMode.
        if (bitAnd(sensorData >> 24, 1) == 1) {
            if ((stateFlags & FLAG_TAKING_OFF) != FLAG_TAKING_OFF) {
                advanceRcState(true);
                stateFlags |= FLAG_TAKING_OFF;
            }
        } else if ((stateFlags & FLAG_TAKING_OFF) == FLAG_TAKING_OFF) {
            advanceRcState(false);
            stateFlags = stateFlags & ~FLAG_TAKING_OFF;
        }

        if (bitAnd(sensorData >> 25, 1) == 1) {
            if ((stateFlags & FLAG_LANDING) != FLAG_LANDING) {
                updateFlightMode(true);
                stateFlags |= FLAG_LANDING;
            }
        } else if ((stateFlags & FLAG_LANDING) == FLAG_LANDING) {
            updateFlightMode(false);
            stateFlags = stateFlags & ~FLAG_LANDING;
        }

        if (bitAnd(sensorData >> 26, 1) == 1) {
            if ((stateFlags & FLAG_UNAUTHORIZED) != FLAG_UNAUTHORIZED) {
                onUnauthorizedChanged(true);
                stateFlags |= FLAG_UNAUTHORIZED;
            }
        } else if ((stateFlags & FLAG_UNAUTHORIZED) == FLAG_UNAUTHORIZED) {
            onUnauthorizedChanged(false);
            stateFlags = stateFlags & ~FLAG_UNAUTHORIZED;
        }

        if (bitAnd(sensorData >> 27, 1) == 1) {
            if ((stateFlags & FLAG_ALTITUDE_HOLD) != FLAG_ALTITUDE_HOLD) {
                onAltitudeHoldChanged(true);
                stateFlags |= FLAG_ALTITUDE_HOLD;
            }
        } else if ((stateFlags & FLAG_ALTITUDE_HOLD) == FLAG_ALTITUDE_HOLD) {
            onAltitudeHoldChanged(false);
            stateFlags = stateFlags & ~FLAG_ALTITUDE_HOLD;
        }

        if (bitAnd(sensorData >> 28, 1) == 1) {
            if ((stateFlags & FLAG_TARGET_TRACKING) != FLAG_TARGET_TRACKING) {
                onTrackingChanged(true);
                stateFlags |= FLAG_TARGET_TRACKING;
            }
        } else if ((stateFlags & FLAG_TARGET_TRACKING) == FLAG_TARGET_TRACKING) {
            onTrackingChanged(false);
            stateFlags = stateFlags & ~FLAG_TARGET_TRACKING;
        }
    }

    /**
     * The weak-signal threshold is the device model's decision. Every received reading is logged,
     * whether or not it changes the flag.
     */
    protected void updateRssi(boolean received, int rssi) {
        if (received) {
            if (device.isWeakSignal(rssi)) {
                if ((stateFlags & FLAG_SIGNAL_WEAK) != FLAG_SIGNAL_WEAK) {
                    onWeakSignalChanged(true);
                    stateFlags |= FLAG_SIGNAL_WEAK;
                }
            } else if ((stateFlags & FLAG_SIGNAL_WEAK) == FLAG_SIGNAL_WEAK) {
                onWeakSignalChanged(false);
                stateFlags = stateFlags & ~FLAG_SIGNAL_WEAK;
            }
            logRssi(rssi);
        }
    }

    protected void updateBattery(boolean received, int battery, int capacity) {
        if (received) {
            boolean motorOn = motorState == motorStateOn;
            // The device model maps the reading to level 0 (normal), 1 (low) or 2 (critical),
            // taking motor state and capacity into account. Any other level changes no flags and
            // is only logged.
            int level = device.batteryToWarning(battery, motorOn, capacity);
            if (level != 0) {
                // Moving from critical back to low fires onAlertChanged(true, 1) again, because
                // the low bit was cleared when critical was set.
                if (level == 1) {
                    if ((stateFlags & FLAG_BATTERY_LOW) != FLAG_BATTERY_LOW) {
                        onAlertChanged(true, 1);
                        stateFlags |= FLAG_BATTERY_LOW;
                        stateFlags &= ~FLAG_BATTERY_CRITICAL;
                    }
                    if (motorState == motorStateOff && (stateFlags & FLAG_BATTERY_WARNING) != FLAG_BATTERY_WARNING) {
                        onBatteryWarningChanged(true);
                        stateFlags |= FLAG_BATTERY_WARNING;
                    }
                } else if (level == 2) {
                    if ((stateFlags & FLAG_BATTERY_CRITICAL) != FLAG_BATTERY_CRITICAL) {
                        onAlertChanged(true, 2);
                        stateFlags |= FLAG_BATTERY_CRITICAL;
                        stateFlags &= ~FLAG_BATTERY_LOW;
                    }
                    if (motorState == motorStateOff && (stateFlags & FLAG_BATTERY_WARNING) != FLAG_BATTERY_WARNING) {
                        onBatteryWarningChanged(true);
                        stateFlags |= FLAG_BATTERY_WARNING;
                    }
                }
            } else {
                // A single onAlertChanged(false, 0) clears whichever alert was active. The
                // motor-off warning is cleared here too, and only here.
                if ((stateFlags & FLAG_BATTERY_CRITICAL) == FLAG_BATTERY_CRITICAL
                        || (stateFlags & FLAG_BATTERY_LOW) == FLAG_BATTERY_LOW) {
                    onAlertChanged(false, 0);
                    stateFlags &= ~FLAG_BATTERY_LOW;
                    stateFlags &= ~FLAG_BATTERY_CRITICAL;
                }
                if ((stateFlags & FLAG_BATTERY_WARNING) == FLAG_BATTERY_WARNING) {
                    onBatteryWarningChanged(false);
                    stateFlags = stateFlags & ~FLAG_BATTERY_WARNING;
                }
            }
            logBattery(battery);
        }
    }

    /**
     * The thresholds read the freeSpace field, not the space argument. onResult case 9 stores the
     * reading in freeSpace before calling, so both agree there.
     */
    protected void updateFreeSpace(boolean received, long space) {
        if (!received) {
            return;
        }
        // Zero or negative space raises the shared FLAG_SD_CARD_ERROR bit and skips the space
        // thresholds.
        if (space <= 0L) {
            if ((stateFlags & FLAG_SD_CARD_ERROR) != FLAG_SD_CARD_ERROR) {
                onSdCardErrorChanged(true);
                stateFlags |= FLAG_SD_CARD_ERROR;
            }
            return;
        }
        if ((stateFlags & FLAG_SD_CARD_ERROR) == FLAG_SD_CARD_ERROR) {
            onSdCardErrorChanged(false);
            stateFlags &= ~FLAG_SD_CARD_ERROR;
        }
        // Example: freeSpace 5 while recording requests a stop and raises the warning, but skips
        // critical because recording stays true until the stop result arrives. freeSpace 50 raises
        // only the warning.
        if (freeSpace < 100L) {
            if (recording) {
                stopRecording();
            }
            onSpaceWarning();
        } else {
            onSpaceClear();
        }
        if (freeSpace < 10L) {
            if (!recording) {
                onSpaceCritical();
            }
        } else {
            onSpaceRecovered();
        }
    }

    protected void logBattery(int battery) {
        if (!isFlightRecording()) {
            return;
        }
        flightRecorder.record("battery", String.valueOf(battery));
    }

    protected void logRssi(int rssi) {
        if (!isFlightRecording()) {
            return;
        }
        flightRecorder.record("rssi", String.valueOf(rssi));
    }

    private int recordSeconds;

    /**
     * After its first post, the ticker reposts itself every second, even when not recording, until
     * stopRecordTicker or onDestroy removes it. Removing before posting keeps at most one tick
     * queued.
     */
    private Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                recordSeconds++;
                onRecordTimerChanged(true, recordSeconds);
                // recording stays true until result 4 arrives, so the count keeps rising and a
                // stop is requested again on each tick until then.
                if (recordSeconds >= MAX_RECORD_SECONDS_DEFAULT) {
                    stopRecording();
                }
            }
            handler.removeCallbacks(recordTicker);
            handler.postDelayed(recordTicker, 1000);
        }
    };

    protected void stopRecordTicker() {
        handler.removeCallbacks(recordTicker);
    }

    /**
     * Forgets the last sensor and error bits, so conditions still present are reported again
     * after reconnecting.
     */
    protected void clearFlightState() {
        stateFlags = 0;
    }

    /**
     * Replaces soundPlayer with a new one over the same soundPool, so later playSound calls still
     * have a player.
     */
    public void releaseDevices() {
        vibrator.cancelAll();
        soundPlayer.release();
        soundPlayer = new SoundPlayer2(soundPool);
    }

    protected void onRecordingChanged(boolean start) { }

    protected void onRecordStateChanged(boolean recordStarted) { }

    protected void onStopRecordResult(boolean stopped) { }

    protected void onRecordTimerChanged(boolean updated, int time) { }

    protected void onModeChanged(boolean updated, int cameraMode) {
    }

    protected void onSetupReady() {
    }

    /**
     * While recording and connected, asks for SD file info every 5 seconds; the answer arrives as
     * result 9 and refreshes free space. Once either condition is false it stops reposting.
     * Results 3 and 5 start it.
     */
    private Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            if (recording && connected) {
                if (camera != null) {
                    camera.querySdFileInfo(FlyBaseActivity.this);
                }
                handler.postDelayed(statusPoller, 5000);
            }
        }
    };

    /**
     * When the stream ends, the same stream is requested again while a link and camera exist.
     */
    private EmptyPlayerListener previewListener = new EmptyPlayerListener() {
        @Override
        public void onPlaybackCompleted() {
            if (connected && camera != null) {
                videoPlayer.playUrl(cameraMode == CAMERA_MODE_CAMERA
                        ? camera.getPhotoStreamUrl()
                        : camera.getVideoStreamUrl());
            }
        }
    };

    private Runnable enableCamera = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "camera operation allowed");
            cameraAllowed = true;
        }
    };

    /**
     * Recording needs at least 100 units of free space. Below that, failure is reported through
     * onRecordStateChanged(false) and no request is sent. The outcome of a real request arrives as
     * result 3.
     */
    protected void startRecordingSafely() {
        if (freeSpace < 100) {
            onSpaceWarning();
            onRecordStateChanged(false);
        } else {
            onSpaceClear();
            if (camera != null) {
                camera.startRecording(this);
            }
        }
    }

    /**
     * On devices that are not Wi-Fi only, the preview is stopped during the switch. Result 6
     * starts it again.
     */
    protected void setPendingMode(int mode) {
        pendingMode = mode;
        if (!device.isWifiOnly()) {
            stopPreview();
        }
        if (camera != null) {
            camera.setCameraMode(this, mode);
        }
    }

    /**
     * A capture needs at least 10 units of free space, and refusal is reported through
     * onRecordingChanged(false). After a capture request, SD info is queried so free space is
     * refreshed at once.
     */
    public void capturePhoto(int type) {
        if (freeSpace < 10L) {
            onSpaceCritical();
            onRecordingChanged(false);
        } else {
            onSpaceRecovered();
            if (camera != null) {
                camera.takePhoto(this, type);
                camera.querySdFileInfo(this);
            }
        }
    }

    @Override
    public void onResult(int id, int status, Object extra_info) {
        switch (id) {
            case 1:
                if (status == 100) {
                    onRecordingChanged(true);
                } else {
                    onRecordingChanged(false);
                }
                // Camera operations are blocked for cameraDelay after every id 1 result, whether
                // it succeeded or failed.
                cameraAllowed = false;
                handler.postDelayed(enableCamera, cameraDelay);
                break;
            case 3:
                if (status == 100) {
                    recording = true;
                    onRecordStateChanged(true);
                    // Removing before posting keeps only one ticker queued, even if a ticker is
                    // already running.
                    handler.removeCallbacks(recordTicker);
                    handler.postDelayed(recordTicker, 1000);
                    handler.post(statusPoller);
                } else {
                    onRecordStateChanged(false);
                    if (camera != null) {
                        camera.queryRecordTime(this);
                    }
                }
                break;
            case 4:
                if (status == 100) {
                    recording = false;
                    onStopRecordResult(true);
                    handler.removeCallbacks(recordTicker);
                    handler.removeCallbacks(statusPoller);
                    // The counter resets only on a confirmed stop. A failed stop re-queries the
                    // record time instead.
                    recordSeconds = 0;
                } else {
                    onStopRecordResult(false);
                    if (camera != null) {
                        camera.queryRecordTime(this);
                    }
                }
                break;
            case 5:
                if (status == 100) {
                    if (extra_info instanceof Integer) {
                        int v = (int) extra_info;
                        // A positive value is the number of seconds already recorded, and the
                        // ticker resumes from it. For example, 120 shows 121 one second later. A
                        // value of 0 or less means the camera is not recording.
                        if (v > 0) {
                            recording = true;
                            onRecordTimerChanged(true, v);
                            recordSeconds = v;
                            handler.removeCallbacks(recordTicker);
                            handler.postDelayed(recordTicker, 1000);
                            handler.post(statusPoller);
                        } else {
                            recording = false;
                            handler.removeCallbacks(recordTicker);
                            onRecordTimerChanged(false, 0);
                        }
                    } else {
                        Log.e(TAG, "extra_info is not Integer");
                    }
                }
                break;
            case 6:
                if (status == 100) {
                    // pendingMode is committed only on success. The first success also marks setup
                    // ready and starts the preview.
                    cameraMode = pendingMode;
                    onModeChanged(true, cameraMode);
                    if (!previewShown) {
                        previewShown = true;
                        onSetupReady();
                        showPreview();
                    }
                } else {
                    onModeChanged(false, cameraMode);
                }

                if (!device.isWifiOnly()) {
                    showPreview();
                }

                break;
            case 9:
                if (status == 100) {
                    // A success without data leaves everything as it was. updateFreeSpace with
                    // received false returns at once, so a failed reading changes nothing.
                    if (extra_info == null) {
                        return;
                    }
                    try {
                        // Free space comes either as a Long or as a StorageSpace, where free holds
                        // free space and total holds total space. Camera actions are first
                        // allowed after the first good reading.
                        if (extra_info instanceof Long) {
                            freeSpace = (Long) extra_info;
                            updateFreeSpace(true, freeSpace);
                            if (firstSpaceCheck) {
                                cameraAllowed = true;
                                firstSpaceCheck = false;
                            }
                        } else if (extra_info instanceof CameraBase.StorageSpace) {
                            freeSpace = ((CameraBase.StorageSpace) extra_info).free;
                            totalSpace = ((CameraBase.StorageSpace) extra_info).total;
                            updateFreeSpace(true, freeSpace);
                            if (firstSpaceCheck) {
                                cameraAllowed = true;
                                firstSpaceCheck = false;
                            }
                        } else {
                            Log.e(TAG, " extra_info is not Long");
                            updateFreeSpace(false, -1);
                            return;
                        }
                        return;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, " get sd free space error. -->" + e.getMessage());
                    }
                }
                updateFreeSpace(false, -1);
                break;
            case 19:
                if (status == 100 && extra_info != null && extra_info instanceof Boolean) {
                    recordLocked = (Boolean) extra_info;
                }
                break;
            case 27:
                if (status != 100) {
                    return;
                }
                if (extra_info instanceof Boolean) {
                    onRecordTimerChanged((Boolean) extra_info, 0);
                } else {
                    Log.e(TAG, "toggle record exception" + extra_info.toString());
                }
                break;
            case 34:
                DebugLog.log("get current:" + status);
                if (status != 100) {
                    return;
                }

                if (!(extra_info instanceof Integer)) {
                    return;
                }

                // The reported mode is stored as is. Values other than 0 or 1 make the activity
                // request the device model's mode, whose id 6 result then commits it.
                cameraMode = (Integer) extra_info;
                if (cameraMode == CAMERA_MODE_CAMERA || cameraMode == CAMERA_MODE_FILE) {
                    onModeChanged(true, cameraMode);
                    if (!previewShown) {
                        previewShown = true;
                        onSetupReady();
                    }
                    showPreview();
                } else if (!(device instanceof DefaultDevice)) {
                    setPendingMode(device.getMode());
                } else {
                    Log.e(TAG, "should not happen");
                }
                break;
            default:
                break;
        }
    }

}
