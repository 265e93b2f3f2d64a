/*
 * Writes messages to Logcat under the tag DEBUG while enabled stays true.
 */
package com.melnovio.util;

import android.util.Log;

public class DebugLog {

	private static boolean enabled = true;

	public static void log(String message) {
		if(enabled) {
			Log.d("DEBUG", message);
		}
	}
}
