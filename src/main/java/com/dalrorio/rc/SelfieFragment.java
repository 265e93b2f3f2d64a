/*
 * Sets up the single joystick of the portrait control and maps its position to flight axes: each
 * getElevation or getThrottle call reads the stick into the shared touchPoint and passes its y or
 * x value to the inherited shaping. Until onCreateView has run, both return 0. A double tap is
 * forwarded as an ACTION_DOUBLE_TAP broadcast, and onAttach sets faceSign to 1 when the
 * drone_face_switch resource is false.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.airselfie2.R;
import com.melnovio.widget.JoyStickView;

/**
 * Easy single-hand control (single_hand_mode 0): one joystick in portrait; its y axis gives
 * elevation and its x axis throttle. A double tap on the stick asks the screen to turn 180.
 */
public class SelfieFragment extends RemoteControlFragment implements JoyStickView.JoyStickListener {
    public static final String ACTION_DOUBLE_TAP = "com.dalrorio.broadcast.double_tap";

    private JoyStickView joyStick;
    /**
     * Reused by both getters, so no point is allocated per reading; each call overwrites it before
     * use.
     */
    private PointF touchPoint = new PointF();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!getResources().getBoolean(R.bool.drone_face_switch)) {
            faceSign = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_control, container, false);
        joyStick = (JoyStickView) view.findViewById(R.id.joyStickView1);
        joyStick.setSize(0.65f);
        joyStick.setMovable(true);
        joyStick.setGestureEnabled(true);
        joyStick.setJoyStickListener(this);
        joyStick.setZOrderMediaOverlay(true);
        return view;
    }

    @Override
    public float getElevation() {
        if (joyStick != null) {
            joyStick.getPosition(touchPoint);
            return shapeElevation(touchPoint.y);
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
    public void onPress(JoyStickView v) {
    }

    @Override
    public void onRelease(JoyStickView v) {
    }

    @Override
    public void onDoubleTap(JoyStickView v) {
        // Skipped when the fragment is detached, since getActivity() is then null.
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent(ACTION_DOUBLE_TAP));
        }
    }
}
