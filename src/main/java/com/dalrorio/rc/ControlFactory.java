/*
 * Maps a control type number to a sender: 1 gives the ElanControl singleton, 2 and 3 the shared
 * NoOpControl and ElinkControl, and any other value throws IllegalArgumentException.
 */
package com.dalrorio.rc;

public class ControlFactory {
	private static NoOpControl noOpControl = new NoOpControl();
	private static ElinkControl elinkControl = new ElinkControl();
	
	public static SendControlData forType(int controlType) {
		if (controlType == 1) {
			return ElanControl.getInstance();
		} else if (controlType == 2) {
			return noOpControl;
		} else if (controlType == 3) {
			return elinkControl;
		}
		throw new IllegalArgumentException("unknown type:" + controlType);
	}
}
