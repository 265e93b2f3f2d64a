/*
 * Base for control senders: subclasses supply init(), while deinit() and fillControlData() hand
 * work to native methods implemented outside Java, and setControlMode() answers directly.
 */
package com.dalrorio.rc;

public abstract class SendControlData {
    
	public abstract void init(String options);
	
	public void deinit() {
		native_deinit();
	}

    /**
     * Returns -1 unless overridden; ElinkControl forwards the mode to Elink.
     */
    public int setControlMode(int spare) {
        return -1;
    }

    /**
     * The ten-argument form drops calibrating and sends the other four flags in order; subclasses may
     * override.
     */
    public int fillControlData(ControlData data, int mode, int kill, int spare1, int rate, boolean tolerance, boolean carefree, boolean followMe, boolean landKill, boolean calibrating) {
        // Axes go out as throttle, yaw, elevation, aileron, matching the native gaz, yaw, pitch,
        // roll parameters.
        return native_fillControlData(data.throttle, data.yaw, data.elevation, data.aileron, mode, kill, spare1, rate, tolerance, carefree, followMe, landKill);
    }
    
    protected native int native_init(String options);

    protected native int native_deinit();

    protected native int native_fillControlData(float gaz, float yaw, float pitch, float roll, int mode, int kill, int spare1, int rate, boolean tolerance, boolean carefree, boolean followMe, boolean landKill);
}
