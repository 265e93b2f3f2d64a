/*
 * Base fragment turning raw stick positions in -1..1 into control values. Each shaping method
 * applies a dead zone for values between -0.2 and 0.2, saturates beyond ±0.95 to ±1 and multiplies
 * by the sensitivity scale, and all but elevation also by faceSign. Settings are read on attach
 * and again by loadConfig, and cleared on detach.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.melnovio.airselfie2.R;
import com.melnovio.settings.AppSettings;

public abstract class RemoteControlFragment extends Fragment {
	protected float elevation = 0f;
	protected float throttle = 0f;
	protected float yaw = 0f;
	protected float aileron = 0f;
	protected float scale;
	protected int controlMode;
	/**
	 * 1 or -1 from the drone face setting; stays 0 when the face switch resource is false unless a
	 * subclass sets it.
	 */
	protected int faceSign;
	
	public float getElevation() {
		return elevation;
	}
	
	/**
	 * With scale 0.8: 0.1 gives 0, 0.5 gives 0.4, 0.97 gives 0.8; at the dead-zone edge the output
	 * jumps from 0 to 0.2 times scale.
	 */
	protected float shapeElevation(float progress) {
		float out = 1f * progress;
		if (progress > -0.2 && progress < 0.2) {
			out = 0;
		} else if (progress > 0.95f) {
			out = 1f;
		} else if(progress < -0.95f) {
			out = -1f;
		}
		out *= scale;
		return out;
	}

	/**
	 * Rereads the settings that onAttach read, so changes apply without re-attaching.
	 */
	public void loadConfig(Activity ctx) {
		AppSettings settings = AppSettings.getInstance(ctx);
		scale = settings.getSensitivity();
		controlMode = settings.getJoystickMode();
		if (getResources().getBoolean(R.bool.drone_face_switch)) {
			faceSign = settings.getDroneFace() == 0 ? 1 : -1;
		}
	}
	
	public float getAileron() {
		return aileron;
	}
	
	protected float shapeAileron(float progress) {
		float out = 1f * progress;
		if (progress > -0.2 && progress < 0.2) {
			out = 0;
		} else if (progress > 0.95f) {
			out = 1f;
		} else if(progress < -0.95f) {
			out = -1f;
		}
		// A faceSign of -1 mirrors the axis: 0.5 with scale 1 gives -0.5.
		out *= (scale * faceSign);
		return out;
	}
	
	public float getYaw() {
		return yaw;
	}

	protected float shapeYaw(float progress) {
		float out = 1f * progress;
		if (progress > -0.2 && progress < 0.2) {
			out = 0;
		} else if (progress > 0.95f) {
			out = 1;
		} else if(progress < -0.95f) {
			out = -1;
		}
		out *= (scale * faceSign);
		return out;
	}

	public float getThrottle() {
		return throttle;
	}
	
	protected float shapeThrottle(float progress) {
		float out = 1f * progress; 
		if (progress > -0.2 && progress < 0.2) {
			out = 0;
		} else if (progress > 0.95f) {
			out = 1f;
		} else if(progress < -0.95f) {
			out = -1f;
		}
		out *= (scale * faceSign);
		return out;
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppSettings settings = AppSettings.getInstance(activity);
		scale = settings.getSensitivity();
		controlMode = settings.getJoystickMode();
		if (getResources().getBoolean(R.bool.drone_face_switch)) {
			faceSign = settings.getDroneFace() == 0 ? 1 : -1;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// After detach a scale of 0 makes every shaped value 0.
		scale = 0;
		controlMode = 0;
		faceSign = 0;
	}
}
