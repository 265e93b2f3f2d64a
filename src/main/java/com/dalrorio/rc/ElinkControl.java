/*
 * Sender that maps axes to 0..4096 values and packs the mode flags into one bit field, passing
 * both to the Elink instance fetched in init(), which must run before the other methods.
 */
package com.dalrorio.rc;

import android.util.Log;

import com.dalrorio.network.Elink;

public class ElinkControl extends SendControlData {
	private Elink elink;
	
	/**
	 * Maps -1..1 onto 0..4096: -1 gives 0, 0 gives 2048, 0.5 gives 3072, 1 gives 4096; an input of
	 * 1.2 gives 4505, clamped to 4096.
	 */
	private short toRcValue(float control) {
		short out = (short) ((control + 1.0f) * 2048);
		if (out > 4096) {
			out = 4096;
		}
		if (out < 0) {
			out = 0;
		}
		return out;
	}
	
	@Override
	public void init(String options) {
		Log.d("ElinkRCData", "elink rc data engaged");
		elink = Elink.getInstance();
        native_init("rc=elink");
	}
	
	@Override
	public int setControlMode(int mode) {
		return elink.setControlMode(mode);
	}
	
	@Override
	public int fillControlData(ControlData data, int mode, int kill, int spare1, int rate, boolean tolerance, boolean carefree, boolean followMe, boolean landKill, boolean calibrating) {
		// Bits are 0x01 tolerance, 0x02 land kill, 0x04 carefree, 0x08 follow me and 0x10
		// calibrating; tolerance with carefree gives 0x05, tolerance with landKill gives 0x02.
		short elinkbit = 0;
		if (tolerance) {
			elinkbit |= 0x0001;
		} else {
			elinkbit &= ~(0x0001);
		}
		// flag 0x0002 also clears flag 0x0001
		if (landKill) {
			elinkbit &= ~(0x0001);
			elinkbit |= 0x0002;
		} else {
			elinkbit &= ~(0x0002);
		}
		if (carefree) {
			elinkbit |= 0x0004;
		} else {
			elinkbit &= ~(0x0004);
		}
		if (followMe) {
			elinkbit |= 0x0008;
		} else {
			elinkbit &= ~(0x0008);
		}
		if (calibrating) {
			elinkbit |= 0x0010;
		} else {
			elinkbit &= ~(0x0010);
		}
		// Kill is inverted on the wire: 0 sends 1, any other value sends 0.
		elink.sendRC(toRcValue(data.throttle), toRcValue(data.aileron), toRcValue(data.elevation), toRcValue(data.yaw), (byte)mode, (byte)(kill == 0? 1 : 0), elinkbit);
		return 0;
	}
	
}
