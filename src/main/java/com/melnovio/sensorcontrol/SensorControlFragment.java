/*
 * Supplies remote-control channel values from one on-screen stick and the accelerometer. The
 * stick's x and y feed throttle and elevation. Tilt feeds yaw and aileron, but only while a finger
 * is held on the hint view. The sensor listener is registered in onAttach and removed in onDetach;
 * it writes normalized pitch and roll, which the getters pass through the inherited shape
 * functions.
 */
package com.melnovio.sensorcontrol;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.airselfie2.R;
import com.melnovio.widget.JoyStickView;
import com.dalrorio.rc.RemoteControlFragment;

public class SensorControlFragment extends RemoteControlFragment implements JoyStickView.JoyStickListener, View.OnTouchListener {

	private JoyStickView joyStick;
	/**
	 * A single buffer that getPosition fills in both getElevation and getThrottle, so no PointF is
	 * created per read.
	 */
	private PointF touchPoint = new PointF();

	private TextView hintView;
	private boolean touching = false;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Vibrator vibrator;

	/**
	 * Android vibration pattern: wait 100 ms, buzz 10 ms, pause 100 ms, then buzz 80 ms; it plays
	 * once because vibrateFeedback passes a repeat of -1.
	 */
	private long[] vibratePattern = { 100, 10, 100, 80 };

	/**
	 * Written by the sensor callback and read by the getters; volatile so a getter on any thread
	 * sees the latest value.
	 */
	private volatile float pitchValue;
	private volatile float rollValue;

	private void bindViews(View view) {
		hintView = view.findViewById(R.id.motion_hint);
		hintView.setOnTouchListener(this);

		joyStick = view.findViewById(R.id.joyStickView1);
		joyStick.setSize(0.65f);

		joyStick.setMovable(true);
		joyStick.setImages(R.drawable.rc_stick_bg_sensor_land, R.drawable.rc_stick_handler_sensor_land_normal);

		joyStick.setJoyStickListener(this);
		joyStick.setZOrderMediaOverlay(true);

	}

	private void vibrateFeedback() {
		if (vibrator != null) {
			vibrator.vibrate(vibratePattern, -1);
		}
	}

	@Override
	public float getElevation() {
		// Until onCreateView binds the stick, elevation and throttle read 0.
		if (joyStick != null) {
			joyStick.getPosition(touchPoint);
			return shapeElevation(touchPoint.y);
		}
		return 0;
	}

	@Override
	public void onPress(JoyStickView stickView) {
		if (stickView.equals(joyStick)) {
			joyStick.setImages(R.drawable.rc_stick_bg_sensor_land, R.drawable.rc_stick_handler_sensor_land_pressed);
		}
	}

	@Override
	public float getAileron() {
		// Tilt counts only while the hint view is held; otherwise aileron and yaw are 0.
		if (touching) {
			return shapeAileron(rollValue);
		}
		return 0;
	}

	@Override
	public void onRelease(JoyStickView stickView) {
		if (stickView.equals(joyStick)) {
			joyStick.setImages(R.drawable.rc_stick_bg_sensor_land, R.drawable.rc_stick_handler_sensor_land_normal);
		}
	}

	@Override
	public float getYaw() {
		if (touching) {
			// Yaw comes from pitchValue, which is the negated accelerometer x.
			return shapeYaw(pitchValue);
		}
		return 0;
	}

	@Override
	public float getThrottle() {
		if (joyStick != null) {
			joyStick.getPosition(touchPoint);
			return shapeThrottle(touchPoint.x);
		}
		return 0;
	}

	@Override
	public void onDoubleTap(JoyStickView stickView) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, pitch and roll stay 0, so tilt gives no input.
		if (accelerometer != null) {
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		// faceSign is inherited; a false drone_face_switch sets it to 1, and otherwise it keeps
		// its inherited value.
		boolean faceSwitch = getResources().getBoolean(R.bool.drone_face_switch);
		if (!faceSwitch) {
			// 设置正面的方向
			faceSign = 1;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_sensor_control, container, false);
		bindViews(view);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (accelerometer != null) {
			sensorManager.unregisterListener(sensorListener, accelerometer);
		}

		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	private SensorEventListener sensorListener = new SensorEventListener() {

		// Readings are scaled by 100, clamped to plus or minus this limit, then divided by it, so
		// readings of 8.4 m/s² or more in either direction map to plus or minus 1.
		private int limit = 840;

		private int clamp(int value) {
			if (value < -limit) {
				return -limit;
			}
			if (value > limit) {
				return limit;
			}
			return value;
		}

		private float normalize(int value) {
			return value * 1.0f / (limit * 1.0f);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// Example: values[0] = 4.5 gives 450, negated to -450, so pitchValue is about -0.54.
			// values[1] = 9.81 gives 981, clamped to 840, so rollValue = 1.0. The int cast
			// truncates toward zero.
			int x = clamp((int) (100 * event.values[0]));

			x = -x;
			pitchValue = normalize(x);

			int y = clamp((int) (100 * event.values[1]));

			rollValue = normalize(y);
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.equals(hintView)) {
			// Only down and up are consumed; a cancel ends the touch as a lift does.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touching = true;
				// Clearing the hint while the view is held, and restoring it on lift, shows
				// whether tilt control is active.
				hintView.setText("");
				vibrateFeedback();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				touching = false;
				hintView.setText(R.string.rc_press_to_control);
				return true;
			}
		}
		// Moves, other actions and other views are not consumed.
		return false;
	}
}
