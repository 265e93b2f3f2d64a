/*
 * Keeps app preferences in the private SharedPreferences file "app_settings", with a single shared
 * instance obtained through getInstance. The constructor loads each persisted value once into a
 * field with a default. Getters read those cached fields, and each setter updates its field and
 * writes it back with apply, which commits asynchronously. Some methods read and write keys built
 * from a caller's tag directly, so those values are never cached. The public float limits are
 * plain fields and are never saved.
 */
package com.melnovio.settings;

import android.content.Context;

public class AppSettings {
	/**
	 * Not loaded from or saved to preferences; changes last only as long as this instance.
	 */
	public float neutralValue = 0.0f;
	public float lowerDeadZone = -0.5f;
	public float upperDeadZone = 0.7f;
	public float minX = -0.8f;
	public float maxX = 0.8f;
	public float minY = -0.8f;
	public float maxY = 0.8f;
	public float minZ = -0.8f;
	public float maxZ = 0.8f;

	private static AppSettings instance;
	private Context context;

	private int operationMode;
	// bit mask of tips that are still to be shown
	private int tipFlags = 31;
	private int joystickMode;
	private int sensitivityPercent;
	private boolean developMode;
	private boolean firstEntry;
	private boolean policyRead;
	private int droneFace;
	private int continuousShooting;
	private int delayShooting;
	private boolean rcCheckDontShow;
	private boolean wifiSwitchHintShow;

	/**
	 * Reads every cached setting once. Values written to the same keys later by other code are not
	 * reflected in these fields.
	 */
	private AppSettings(Context context) {
		this.context = context;

		operationMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("operation_mode_key", 1);
		joystickMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("joystick_mode_key", 1);
		sensitivityPercent = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("sensitivity_percent_key", 70);
		developMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_develop_mode_key", false);
		firstEntry = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("first_entry_key", true);
		policyRead = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_policy_read_key", false);
		continuousShooting = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("camera_continuous_shooting_key", 0);
		delayShooting = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("camera_delay_shooting_key", 0);
		droneFace = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("drone_face_key", 1);
		// Defaults to true, so shouldShowRcCheck returns false until false is stored through
		// setRcCheckDontShow.
		rcCheckDontShow = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("rc_check_dont_show", true);
		wifiSwitchHintShow = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("wifi_switch_hint_show", true);
		// The default 31 has the lowest five bits set, so every tip bit from 1 through 16 starts
		// set.
		tipFlags = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("show_tip", 31);
	}

	/**
	 * The Context passed on the first call is kept for all later preference access, and later
	 * arguments are ignored. Synchronizing on the class stops two threads from both building an
	 * instance.
	 */
	public static AppSettings getInstance(Context context) {
		synchronized (AppSettings.class) {
			if (instance == null) {
				instance = new AppSettings(context);
			}
		}

		return instance;
	}

	public int getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(int operationMode) {
		this.operationMode = operationMode;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("operation_mode_key", this.operationMode).apply();
	}

	/**
	 * tip is a bit mask: true sets its bits, false clears them, and the new mask is saved under
	 * show_tip. Values above 31 are ignored. Example: from 31, setTipShown(4, false) gives 31 & ~4
	 * = 27, and isTipShown(4) then returns false.
	 */
	public void setTipShown(int tip, boolean shown) {
		if (tip > 31) {
			return;
		}

		if (shown) {
			tipFlags = tipFlags | tip;
		} else {
			tipFlags = tipFlags & (~tip);
		}
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("show_tip", tipFlags).apply();
	}

	/**
	 * Writes an int under a key the caller chooses and skips null or empty keys. isCountBelow
	 * reads keys stored this way.
	 */
	public void saveInt(String key, int value) {
		if (key != null && key.length() > 0) {
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
		}
	}

	/**
	 * Stores under the tag plus "_entered", the same key isNotEntered reads.
	 */
	public void setEntered(String tag, boolean entered) {
		if (tag != null && tag.length() > 0) {
			String key = tag + "_entered";
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean(key, entered).apply();
		}
	}

	public void setDevelopMode(boolean developMode) {
		this.developMode = developMode;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_develop_mode_key", this.developMode).apply();
	}

	/**
	 * A tag never stored reads the default false and so counts as not entered. A null or empty tag
	 * returns false.
	 */
	public boolean isNotEntered(String tag) {
		if (tag != null && tag.length() > 0) {
			String key = tag + "_entered";
			boolean entered = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean(key, false);
			return !entered;
		} else return false;
	}

	public int getJoystickMode() {
		return joystickMode;
	}

	public void setJoystickMode(int joystickMode) {
		this.joystickMode = joystickMode;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("joystick_mode_key", this.joystickMode).apply();
	}

	public void setLastConnectedWifi(String wifiSsid) {
		if (wifiSsid != null && wifiSsid.length() > 0) {
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("last_connected_wifi", wifiSsid).apply();
		}
	}

	public void setFirstEntry(boolean firstEntry) {
		this.firstEntry = firstEntry;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("first_entry_key", this.firstEntry).apply();
	}

	/**
	 * Reads the int stored under the tag itself, defaulting to 0. Example: with nothing saved,
	 * isCountBelow(tag, 3) is 0 < 3, true; after saveInt(tag, 3) it is false. Null or empty tags
	 * return false.
	 */
	public boolean isCountBelow(String tag, int maxCount) {
		if (tag != null && tag.length() > 0) {
			return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt(tag, 0) < maxCount;
		}

		return false;
	}

	public int getSensitivityPercent() {
		return sensitivityPercent;
	}

	public void setSensitivityPercent(int sensitivityPercent) {
		this.sensitivityPercent = sensitivityPercent;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("sensitivity_percent_key", this.sensitivityPercent).apply();
	}

	public void setPolicyRead(boolean policyRead) {
		this.policyRead = policyRead;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("is_policy_read_key", this.policyRead).apply();
	}

	/**
	 * Converts the stored percent to a fraction; the default 70 gives 0.7.
	 */
	public float getSensitivity() {
		return sensitivityPercent / 100.0f;
	}

	public void setContinuousShooting(int shooting) {
		continuousShooting = shooting;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("camera_continuous_shooting_key", continuousShooting).apply();
	}

	public void setRcCheckDontShow(boolean dontShow) {
		rcCheckDontShow = dontShow;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("rc_check_dont_show", rcCheckDontShow).apply();
	}

	public void setDelayShooting(int delay) {
		this.delayShooting = delay;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("camera_delay_shooting_key", this.delayShooting).apply();
	}

	public boolean isDevelopMode() {
		return developMode;
	}

	public void setDroneFace(int droneFace) {
		this.droneFace = droneFace;
		context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("drone_face_key", this.droneFace).apply();
	}

	public boolean isFirstEntry() {
		return firstEntry;
	}

	public boolean isPolicyRead() {
		return policyRead;
	}

	/**
	 * True if any bit of tip is set, so a multi-bit mask passes when any one of its tips is set;
	 * tip 0 always gives false.
	 */
	public boolean isTipShown(int tip) {
		return (tipFlags & tip) != 0;
	}

	public int getContinuousShooting() {
		return continuousShooting;
	}

	public int getDelayShooting() {
		return delayShooting;
	}

	public int getDroneFace() {
		return droneFace;
	}

	public boolean shouldShowRcCheck() {
		return !rcCheckDontShow;
	}

	/**
	 * Read from preferences on each call; null until setLastConnectedWifi has stored a non-empty
	 * value.
	 */
	public String getLastConnectedWifi() {
		return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("last_connected_wifi", null);
	}
}
