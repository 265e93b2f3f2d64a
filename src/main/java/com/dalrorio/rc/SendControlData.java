package com.dalrorio.rc;

public abstract class SendControlData {
    
	public abstract void init(String options);
	
	public void deinit() {
		native_deinit();
	}

    public int setControlMode(int spare) {
        return -1;
    }

    /**
     * The ten-argument form drops b4 and shifts spare2 into the native b1 slot; subclasses may
     * override.
     */
    public int fillControlData(ControlData data, int spare0, int yawLimit, int spare1, int rate, boolean spare2, boolean b1, boolean b2, boolean b3, boolean b4) {
        return native_fillControlData(data.throttle, data.yaw, data.elevation, data.aileron, spare0, yawLimit, spare1, rate, spare2, b1, b2, b3);
    }
    
    protected native int native_init(String options);

    protected native int native_deinit();

    protected native int native_fillControlData(float gaz, float yaw, float pitch, float roll, int spare0, int yawLimit, int spare1, int rate, boolean b1, boolean b2, boolean b3, boolean b4);
}
