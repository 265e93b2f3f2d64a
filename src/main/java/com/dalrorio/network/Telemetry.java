/*
 * Keeps drone telemetry values and fans out event codes to registered listeners. After start, a
 * HandlerThread runs a self-reposting task that calls native udp_receive and passes each
 * non-negative result to every live callback as a type code. The setMsg methods store values and
 * notify on the caller's thread, and the getters return the latest stored values. Listeners are
 * held through weak references, so the list never keeps a listener alive. destroy only clears the
 * running flag; the loop thread then tears down native state and its own thread under the same
 * lock that start takes, so a quick restart reuses the existing loop.
 */
package com.dalrorio.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Telemetry {

    /**
     * Type codes handed to onTelemetryEvent, either as returned by udp_receive or as fixed by the
     * setters below; they run 0 to 30, then 100 and 101.
     */
    public static final int MSG_CHECK_ERROR = 0;
    public static final int MSG_WECAM_FLT = 1;
    public static final int MSG_WECAM_NAV = 2;
    public static final int MSG_ACCEL_ID = 3;
    public static final int MSG_MAG_ID = 4;
    public static final int MSG_BARO_Z_ID = 5;
    public static final int MSG_CALI_DATA = 6;
    public static final int MSG_BARO_RAW = 7;
    public static final int MSG_SVINFO = 8;
    public static final int GPS_FACTORY = 9;

    public static final int OPTICAL_RAW = 10;
    public static final int MSG_UPDATE_RESULT = 11;

    public static final int MSG_RC_DATA = 12;
    public static final int MSG_RC_BTN_EVENT = 13;

    public static final int MSG_RC_GPS_INFO = 14;
    public static final int MSG_RC_FACTORY_CLI_INPUTDATA = 15;
    public static final int MSG_RC_FACTORY_CLI_RESULT = 16;
    public static final int MSG_RC_FACTORY_BATTERY_INFO = 17;
    public static final int MSG_GYRO_ID = 18;
    public static final int MSG_CAPTURE_STAT = 19;
    public static final int MSG_FLIGHT_STATUS = 20;
    public static final int MSG_POWER_OFF = 21;
    public static final int MSG_WIFI_RSSI = 22;
    public static final int MSG_HEARTBEAT = 23;
    public static final int MSG_VERSION_RSP = 24;
    public static final int MSG_CALIBRATION = 25;
    public static final int MSG_SN_RSP = 26;
    public static final int MSG_SEND_ENCRYPT = 27;
    public static final int MSG_STATISTICS = 28;

    public static final int MSG_TEMPERTURE_CALIB = 29;
    public static final int MSG_START_DEBUG = 30;
    public static final int MSG_ENTER_FACTORY = 100;
    public static final int MSG_EXIT_FACTORY = 101;
    //mock差值标准
    public static final int STANDARD_BAROMETER_DIFF = 5000;
    /**
     * mock气压值标准
     */
    public static final int STANDARD_BAROMETER_VALUE = 101300;
    private static final String TAG = "Telemetry";
    private static Telemetry mInstance;
    /**
     * Bound to mUDPThread's looper; null before the first start and again once the loop has torn
     * itself down.
     */
    private Handler mUDPHandler;
    private HandlerThread mUDPThread;
    private int mCpuTime;
    private int mFlightTime;
    private float mAltitude;
    private float mDist2Home;
    private float mSpeed;
    private float mLongitude;
    private float mLatitude;
    private int mDroneErrStatus;
    private float mPhi = 0;
    private float mTheta = 0;
    private float mPsi = 0;
    private String mVersionString;
    private String mAcceleration = "";
    private String mMagnetism = "";
    private String mAttitude = "";
    private String mBarometer = "";
    private String mBaroZ = "";
    private String mGyro = "";
    private int mFix = 0;
    private int mGPSCount = 0;
    private int mUpdateResult = -1;

    private int mOpticalQual = 0;
    private int mOpticalX_int = 0;
    private int mOpticalY_int = 0;
    private float mOpticalX_v = 0;
    private float mOpticalY_v = 0;
    private int mSonarTimestamp = 0;
    private int mOptcialTimestamp = 0;
    private int mSonarHeight = 0;
    private int mPicTaken = 0;
    private int mPicTotal = 0;
    private float mTempStart;
    private float mTempEnd;
    private FlightStatus mFlightStatus = new FlightStatus();
    private int mEncryptResult = -1;
    private int mStartDebugResult = -1;
    private int mRSSI;
    private String mSNString;
    private String mStatisticsBundle;
    /**
     * Volatile because start and destroy write it from caller threads while the loop thread reads
     * it on each pass without taking a lock.
     */
    private volatile boolean mRunning = false;

    /**
     * Reposts itself instead of looping in place, so other runnables posted to the same handler,
     * such as the RSSI notification, get to run between receives.
     */
    private Runnable mDoUdpReceive = new Runnable() {

        @Override
        public void run() {
            if (mRunning) {
                int rst = udp_receive();
                // A negative result means nothing to report; otherwise the value is the event
                // type, e.g. 20 reaches every callback as MSG_FLIGHT_STATUS.
                if (rst >= 0) {
                    notifyUser(rst);
                }

                if (mUDPHandler != null)
                    mUDPHandler.post(mDoUdpReceive);


            } else synchronized (Telemetry.this) {
                if (mRunning) {
                    // started again before this loop ended: start left the loop to this thread
                    mUDPHandler.post(mDoUdpReceive);
                    return;
                }
                // Native state is released before the thread quits; clearing mUDPThread is what
                // tells the next start to build a fresh thread.
                udp_deinit();
                if (mUDPThread != null) {
                    mUDPThread.quit();
                    mUDPThread = null;
                }

                mUDPHandler = null;
            }
        }
    };
    /**
     * Guarded by synchronizing on the list itself. Entries whose listener was collected are never
     * pruned, so they are skipped in notifyUser but still count toward the size check in destroy.
     */
    private final ArrayList<WeakReference<TelemetryCallback>> mTelemetryReceiveCallback = new ArrayList<WeakReference<TelemetryCallback>>();

    private Telemetry() {
        initData();
    }

    public static Telemetry createInstance() {
        if (mInstance == null) {
            mInstance = new Telemetry();
        }
        return mInstance;
    }

    public static native boolean isBindDeviceSuppeorted();

    private void initData() {
        mDroneErrStatus = 0;
        mAltitude = 0;
        mDist2Home = 0;
        mSpeed = 0;
        mCpuTime = 0;
        mFlightTime = 0;
    }

    /**
     * Runs on whatever thread calls it: the loop thread for received events and RSSI, the caller's
     * thread for the setMsg methods. Callbacks run while the list lock is held.
     */
    private void notifyUser(int type) {
        synchronized (mTelemetryReceiveCallback) {
            for (WeakReference<TelemetryCallback> callbackRef : mTelemetryReceiveCallback) {
                TelemetryCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onTelemetryEvent(type);
                }
            }
        }
    }

    public String getAcceleration() {
        return mAcceleration;
    }

    public String getAttitude() {
        return mAttitude;
    }

    public String getBaroZ() {
        return mBaroZ;
    }

    public String getBarometer() {
        return mBarometer;
    }


    public int getCpuTime() {
        return mCpuTime;
    }


    public int getDroneErrStatus() {
        return mDroneErrStatus;
    }


    public int getEncryptResult() {
        return mEncryptResult;
    }

    public int getFix() {
        return mFix;
    }


    public float getFlightAltitude() {
        return mAltitude;
    }

    public float getFlightDist2Home() {
        return mDist2Home;
    }


    public float getFlightSpeed() {
        return mSpeed;
    }

    public FlightStatus getFlightStatus() {
        return mFlightStatus;
    }

    public int getFlightTime() {
        return mFlightTime;
    }

    public int getGPSCount() {
        return mGPSCount;
    }

    public String getGyro() {
        return mGyro;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public String getMagnetism() {
        return mMagnetism;
    }

    public float getPhi() {
        return mPhi;
    }

    public float getPsi() {
        return mPsi;
    }

    public int getRSSI() {
        return mRSSI;
    }

    public String getSN() {
        return mSNString;
    }

    public int getStartDebugResult() {
        return mStartDebugResult;
    }

    public String getStatisticsBundle() {
        return mStatisticsBundle;
    }

    /**
     * Builds a new pair from the two stored temperature fields on each call.
     */
    public FloatPair getTempertureCalibStatus() {
        return new FloatPair(mTempStart, mTempEnd);
    }

    public float getTheta() {
        return mTheta;
    }

    public String getVersion() {
        return mVersionString;
    }

    public int getmOptcialTimestamp() {
        return mOptcialTimestamp;
    }

    public int getmOpticalQual() {
        return mOpticalQual;
    }

    public int getmOpticalX_int() {
        return mOpticalX_int;
    }

    public float getmOpticalX_v() {
        return mOpticalX_v;
    }

    public int getmOpticalY_int() {
        return mOpticalY_int;
    }

    public float getmOpticalY_v() {
        return mOpticalY_v;
    }

    public int getmPicTaken() {
        return mPicTaken;
    }

    public int getmPicTotal() {
        return mPicTotal;
    }

    public int getmSonarHeight() {
        return mSonarHeight;
    }

    public int getmSonarTimestamp() {
        return mSonarTimestamp;
    }

    public int getmUpdateResult() {
        return mUpdateResult;
    }

    /**
     * Requires the receive loop to be running, since it posts to mUDPHandler; the stored value is
     * set at once, but listeners are told later, on the loop thread.
     */
    public void notifyRSSIExternal(final int rssi) {
        mRSSI = rssi;
        mUDPHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyUser(MSG_WIFI_RSSI);
            }
        });
    }

    public int probe() {
        return udp_probe_cmd();
    }

    /**
     * Matches live listeners by equals and removes only the first match; if nothing matches, it
     * logs a warning and changes nothing.
     */
    public void removeTelemetryCallback(TelemetryCallback callback) {
        synchronized (mTelemetryReceiveCallback) {
            WeakReference<TelemetryCallback> targetCallbackRef = null;
            for (WeakReference<TelemetryCallback> callbackRef : mTelemetryReceiveCallback) {
                TelemetryCallback cb = callbackRef.get();
                if (cb != null && cb.equals(callback)) {
                    targetCallbackRef = callbackRef;
                    break;
                }
            }
            if (targetCallbackRef != null) {
                mTelemetryReceiveCallback.remove(targetCallbackRef);
            } else {
                Log.w(TAG, "callback not exists");
            }
        }
    }

    /**
     * -1 marks that no encrypt result has arrived yet.
     */
    public void resetEncryptResult() {
        mEncryptResult = -1;
    }

    /**
     * Returns the update result to -1, the same "none yet" value it starts with.
     */
    public void resetmUpdateResult() {
        mUpdateResult = -1;
    }

    public void setMsgCheckError(int error) {
        mDroneErrStatus = error;
        notifyUser(MSG_CHECK_ERROR);
    }

    /**
     * Stores the attitude and timing values, then notifies synchronously with MSG_WECAM_FLT before
     * returning.
     */
    public void setMsgFlt(int cpu, int flightTime, float phi, float theta, float psi) {
        mCpuTime = cpu;
        mFlightTime = flightTime;
        mPhi = phi;
        mTheta = theta;
        mPsi = psi;
        notifyUser(MSG_WECAM_FLT);
    }

    /**
     * @param alti Altitude
     * @param d2h  Distance to Home
     * @param s    Speed
     * @param lon  GPS longtitude
     * @param lat  GPS Latitute
     */
    public void setMsgNav(float alti, float d2h, float s, float lon, float lat) {
        mAltitude = alti;
        mDist2Home = d2h;
        mSpeed = s;
        mLongitude = lon;
        mLatitude = lat;
        notifyUser(MSG_WECAM_NAV);
    }

    /**
     * Same as addTelemetryCallback, including the duplicate check.
     */
    public void setmTelemetryReceiveCallback(TelemetryCallback callback) {
        addTelemetryCallback(callback);
    }

    /**
     * Calling it again while running does nothing. If destroy cleared the flag but the old loop
     * has not yet torn down, setting the flag alone is enough, because the loop sees it on its
     * next pass.
     */
    public synchronized void start() {
        if (mRunning) {
            return;
        }

        mRunning = true;
        if (mUDPThread != null) {
            // the last loop still waits in udp_receive: it sees mRunning and goes on
            return;
        }
        mUDPThread = new HandlerThread("UDPClient");
        mUDPThread.start();
        mUDPHandler = new Handler(mUDPThread.getLooper());
        mUDPHandler.post(mDoUdpReceive);
    }

    /**
     * Ignores a listener that equals one already registered. Only a weak reference is stored, so
     * the caller must keep its own strong reference or events stop once the listener is collected.
     */
    public void addTelemetryCallback(TelemetryCallback callback) {
        synchronized (mTelemetryReceiveCallback) {
            for (WeakReference<TelemetryCallback> callbackRef : mTelemetryReceiveCallback) {
                TelemetryCallback cb = callbackRef.get();
                if (cb != null && cb.equals(callback)) {
                    Log.w(TAG, "same callback registered, ignored");
                    return;
                }
            }
            WeakReference<TelemetryCallback> weakRef = new WeakReference<TelemetryCallback>(callback);
            mTelemetryReceiveCallback.add(weakRef);
        }
    }

    /**
     * Stops the loop only when the callback list is empty; it does not wait. The loop notices on
     * its next pass, after the pending udp_receive returns.
     */
    public void destroy() {
        if (mRunning && mTelemetryReceiveCallback.size() == 0) {
            mRunning = false;
        }
    }

    private native int udp_receive();

    private native int udp_deinit();

    private native int udp_probe_cmd();

    public interface TelemetryCallback {
        void onTelemetryEvent(int telemetryIdType);
    }

}
