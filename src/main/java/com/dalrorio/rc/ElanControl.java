/*
 * Sender singleton whose init logs the given options and always starts the native layer with
 * rc=elan, whatever was passed.
 */
package com.dalrorio.rc;

import android.util.Log;

class ElanControl extends SendControlData {
	private static ElanControl instance;
	
	private ElanControl() {
	}
		
	public static ElanControl getInstance() {
		if (instance == null) {
			instance = new ElanControl();
		}
		return instance;
	}
	
	@Override
	public void init(String options) {
		Log.i("Log", "rc option:" + options);
        native_init("rc=elan");
	}
}
