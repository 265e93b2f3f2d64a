/*
 * Lazily creates one shared Elink on first call to getInstance and hands the same object back
 * afterwards. Every other member is a native method. They pass stick values, servo channel values,
 * RC channel and switch values, mode numbers and command or serial strings straight to native code
 * with no checks or state on the Java side.
 */
package com.dalrorio.network;

public class Elink {
    public static Elink mInstance;

    private Elink() {

    }

    /**
     * Not synchronized: the null check and the assignment are two separate steps. The field is
     * public, so code elsewhere can also replace or clear it.
     */
    public static Elink getInstance() {
        if (mInstance == null) {
            mInstance = new Elink();
        }
        return mInstance;
    }

    public native int fillPwmData(float pitch, float roll, float yaw, float throttle);
    public native void factoryMode(boolean enable);
    public native void factoryModeOnly(boolean enable);
    public native void snRequest();
    public native void snWrite(String snStr);
    public native void sendEncrypt();
    public native void startDebug();
    public native void verionRequest();
    public native void calibationRequest(int type, int arg1, int arg2);
    public native int enablePWMData(boolean enable);
    public native int enableTempertureCalibration();
    public native int fillServoData(int channel, int value);
    public native int queryTempertureCalibrationStatus();
    public native void sendRC(short channel1, short channel2, short channel3, short channel4, byte switch1, byte switch2, short extra);
    public native int setControlMode(int mode);
    public native int statisticsRequest();
    public native int systemCMD(String cmd);
}
