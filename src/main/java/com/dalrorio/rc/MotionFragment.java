/*
 * Adds tilt steering to the single-stick portrait control. The inherited stick still gives
 * elevation and throttle. An accelerometer listener, registered from onAttach to onDetach, keeps
 * the latest tilt in pitchValue and rollValue as values from -1 to 1. Only while the hint view is
 * held do getAileron and getYaw pass that tilt to the inherited shaping; otherwise both return 0.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.airselfie2.R;

/**
 * Medium single-hand control (single_hand_mode 1): tilt control in portrait. The stick gives
 * elevation and throttle as in SelfieFragment; while the hint view is held, the phone's tilt
 * gives aileron (left/right) and yaw (forward/back).
 */
public class MotionFragment extends SelfieFragment implements View.OnTouchListener {

    /** Accelerometer readings ×100 are clamped to ±840, so 8.4 m/s² of tilt is full deflection. */
    private static final int LIMIT = 840;

    private TextView hintView;
    /**
     * Written by touch and sensor callbacks and read by the getters; volatile so a reading thread
     * sees the latest value without locking.
     */
    private volatile boolean touching = false;
    private volatile float pitchValue;
    private volatile float rollValue;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // In portrait the phone's y axis runs forward/back and its x axis left/right.
            pitchValue = -normalize(event.values[1]);
            rollValue = -normalize(event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Scales a reading by 100, truncates, clamps to ±LIMIT and divides by LIMIT: 4.2 gives 420 and
     * so 0.5, while 9.8 gives 980, which is clamped to 840 and gives 1.0.
     */
    private static float normalize(float value) {
        int scaled = Math.max(-LIMIT, Math.min(LIMIT, (int) (100 * value)));
        return scaled * 1.0f / LIMIT;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device with no accelerometer registers nothing, so the tilt values stay at their
        // initial 0.
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters only what onAttach registered, using the same null check.
        if (accelerometer != null) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        hintView = (TextView) view.findViewById(R.id.motion_hint);
        hintView.setVisibility(View.VISIBLE);
        hintView.setOnTouchListener(this);
        return view;
    }

    @Override
    public float getAileron() {
        return touching ? shapeAileron(rollValue) : 0;
    }

    @Override
    public float getYaw() {
        return touching ? shapeYaw(pitchValue) : 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on ACTION_DOWN claims the gesture, so the view also receives the matching
        // ACTION_UP; any other action returns false and leaves the state as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            hintView.setText("");
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
            hintView.setText(R.string.rc_press_to_control);
            return true;
        }
        return false;
    }
}
