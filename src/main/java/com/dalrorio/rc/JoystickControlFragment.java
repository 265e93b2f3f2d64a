/*
 * Two on-screen sticks feed the four control axes; each getter reads the current stick position
 * into a reused PointF and passes it through the base class's shaping. controlMode swaps which
 * stick's vertical axis drives elevation and which drives yaw, while aileron always comes from the
 * right stick's x value and throttle from the left stick's x value. Getters return 0 while the
 * sticks are not bound yet, and press and release only swap the handle image.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.airselfie2.R;
import com.melnovio.widget.JoyStickView;

public class JoystickControlFragment extends RemoteControlFragment implements JoyStickView.JoyStickListener {
    private JoyStickView leftStick;
    private JoyStickView rightStick;
    private Vibrator vibrator;
    private long[] vibratePattern = {100, 10, 100, 80};

    /**
     * Reused by every getter so reading a position allocates nothing.
     */
    private PointF leftPoint = new PointF();
    private PointF rightPoint = new PointF();
    
    private void bindSticks(View root) {
        leftStick = (JoyStickView) root.findViewById(R.id.joyStickView1);
        // Both sticks get the same size, movability and landscape images, and report presses back
        // to this fragment.
        leftStick.setSize(0.65f);
        leftStick.setMovable(true);
        leftStick.setImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
        leftStick.setJoyStickListener(this);
        leftStick.setZOrderMediaOverlay(true);
        rightStick = (JoyStickView) root.findViewById(R.id.joyStickView2);
        rightStick.setSize(0.65f);
        rightStick.setMovable(true);
        rightStick.setImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
        rightStick.setJoyStickListener(this);
        rightStick.setZOrderMediaOverlay(true);
    }
    
    @Override
    public float getElevation() {
    	if (controlMode == 1) { // left stick up down
    		if (leftStick == null) {
    			return 0.0f;
    		}
    		leftStick.getPosition(leftPoint);
    		return shapeElevation(leftPoint.y);
    	} else { // right stick up down
    		if (rightStick == null) {
    			return 0.0f;
    		}
    		rightStick.getPosition(rightPoint);
    		return shapeElevation(rightPoint.y);
    	}
    }
    
    @Override
    public float getAileron() {
	    if (rightStick == null) {
			return 0.0f;
		}
		rightStick.getPosition(rightPoint);
		return shapeAileron(rightPoint.x);
	}

    @Override
	public float getYaw() {
    	if (controlMode == 1) { // right stick up down
    		if (rightStick == null) {
    			return 0.0f;
    		}
    		rightStick.getPosition(rightPoint);
    		return shapeYaw(rightPoint.y);
    	} else { // left stick up down
    		if (leftStick == null) {
    			return 0.0f;
    		}
    		leftStick.getPosition(leftPoint);
    		return shapeYaw(leftPoint.y);
    	}
	}
    
	@Override
	public float getThrottle() {
	    if (leftStick == null) {
			return 0.0f;
		}
		leftStick.getPosition(leftPoint);
		// Throttle uses the horizontal x value of the left stick, not its vertical one.
		return shapeThrottle(leftPoint.x);
	}

	@Override
    public void onAttach(Activity ctx) {
		super.onAttach(ctx);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// The base onAttach sets faceSign only when this flag is true; without this line faceSign
		// would stay 0 and zero out aileron, yaw and throttle.
		if (!getResources().getBoolean(R.bool.drone_face_switch)) {	
			faceSign = 1;
		}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View view = inflater.inflate(R.layout.fragment_joystick_control, container, false);
        bindSticks(view);
        return view;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        if (vibrator != null) {
            // Stops any running vibration before the reference is dropped.
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onPress(JoyStickView view) {
        // A view that is neither bound stick is ignored.
        if (view.equals(leftStick)) {
            leftStick.setImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_pressed);
        } else if (view.equals(rightStick)) {
            rightStick.setImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_pressed);
        }
    }

    @Override
    public void onRelease(JoyStickView view) {
        if (view.equals(leftStick)) {
            leftStick.setImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
        } else if (view.equals(rightStick)) {
            rightStick.setImages(R.drawable.rc_stick_bg_land, R.drawable.rc_stick_handler_land_normal);
        }
    }

    @Override
    public void onDoubleTap(JoyStickView view) {
    }
}
