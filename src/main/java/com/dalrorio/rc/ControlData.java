/*
 * Mutable holder for the four stick axes handed to a SendControlData sender.
 */
package com.dalrorio.rc;

public class ControlData {
	
	public float yaw;
	public float throttle;
	public float aileron;
	public float elevation;
	
	/**
	 * Arguments come in throttle, yaw, elevation, aileron order, unlike the fields.
	 */
	public void set(float gaz, float yaw, float elevation, float aileron) {
		this.yaw = yaw;
		this.throttle = gaz;
		this.aileron = aileron;
		this.elevation = elevation;
	}
	
	public String toString() {
		return "Control Data: gaz:" + throttle + " yaw:" + yaw + " ali:" + aileron + " ele:" + elevation;
	}
}
