/*
 * Runs a two-handed remote-control screen for a flying camera device. It puts a joystick or sensor
 * control fragment into place based on the stored operation mode, and passes that fragment's axis
 * values to the base class through getThrottle, getRoll, getYaw and getPitch. Status callbacks
 * inherited from FlyBaseActivity become EventBar items, sounds and vibration. They also feed
 * activeWarningCount, which decides whether the takeoff icon is enabled. A long press on the
 * takeoff button, timed through takeoffHandler, switches motor state, and flight recording plus
 * the timer follow motor and flight state. Photo and video actions come through recordListener,
 * while recordBlocked and captureBlocked keep storage blocks in force across callbacks that
 * re-enable the camera controls.
 */
package com.melnovio.airselfie2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnovio.sensorcontrol.SensorControlFragment;
import com.melnovio.util.CommonUtil;
import com.melnovio.util.CountdownTimer;
import com.melnovio.widget.BaseStatusFragment;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.FlightInfoView;
import com.melnovio.widget.PreCheckToggleButton;
import com.melnovio.widget.RcStatusDialog;
import com.melnovio.widget.TipDialogFragment;
import com.melnovio.widget.TossHintFragment;
import com.melnovio.widget.TouchEventListenerViewGroup;
import com.melnovio.widget.VideoOverlayView;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.rc.JoystickControlFragment;
import com.dalrorio.rc.RemoteControlFragment;

public class DualHandsRCActivity extends FlyBaseActivity implements View.OnClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener, BaseFlyingSpeedFragment.SpeedListener,
		PreCheckToggleButton.PreCheckListener, TouchEventListenerViewGroup.InterceptListener {

    private static final String  TAG            = "DualHandsRCActivity";
    private TextView delayHint;
    /**
     * Passed to Vibrator.vibrate with repeat index -1, so the pattern plays once: it starts with a
     * 100 ms wait, then alternates on and off durations in milliseconds.
     */
    private static final long[]  vibratePattern = new long[]{100, 10, 100, 80};
    private Vibrator             feedbackVibrator;
    /**
     * Used as the fragment tag when showModeLabel shows the tip dialog for the joystick or the
     * motion operation mode.
     */
    public static final String TIP_DUAL_HAND_JOYSTICK_MODE = "tip_dual_hand_joystick_mode";
	public static final String TIP_DUAL_HAND_MOTION_MODE = "tip_dual_hand_motion_mode";

    private boolean              recordBlocked  = false;  //录像是否因sdcard空间不足被禁用
    private boolean              captureBlocked = false;  //拍照是否被sdcard满禁用

    private RemoteControlFragment controlFragment;

	private SurfaceView videoView;

	private ImageButton btnCameraTone;
	private ImageButton btnFlightInfo;
	private Button btnEmergencyStop;
	private Button btnSwitchModeRc;
	private ImageButton btnSwitchModeCam;
	private ImageButton btnRecentPhoto;
	private PreCheckToggleButton btnGoHome;
	private PreCheckToggleButton btnLanding;
	private ImageButton btnHome;
	private ImageButton btnTakeOff;
	/**
	 * Records where ACTION_DOWN landed on the takeoff button; ACTION_MOVE measures drift from here
	 * to decide whether to cancel the pending long press.
	 */
	private float touchStartX;
	private float touchStartY;

	private RecordFragment camcorderFragment;

	private BaseStatusFragment statusBar;
	private EventBar eventBar;

    private FlightInfoView flightInfoView;
    private TossHintFragment tossHintFragment;
    private TextView battDebugInfo;

	private TextView flyingSpeedView;
	private ViewGroup flyingSpeedFrame;
	/**
	 * Holds the flight-mode event currently in the bar, so onFlightStatus can remove it before
	 * adding the item for the next mode.
	 */
	private EventBar.EventItem lastFlightEvent;

	/**
	 * Drives the delayed shot started in onSnapshot: each tick writes the msec value into
	 * delayHint and beeps. The finish step takes the same capture path as a shot with no delay,
	 * then hides the hint.
	 */
	private CountdownTimer.TickListener countdownListener = new CountdownTimer.TickListener() {
        @Override
        public void onTick(int msec) {
            delayHint.setText(String.valueOf(msec));
            playSound(delayHintSound);
        }

        @Override
        public void onFinish() {
            int repeat = settings.getContinuousShooting();
            capturePhoto(repeat);
            playSound(focusSound);
            delayHint.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * onSnapshot starts this with a 1000 ms tick and a total of 1000 times the delay setting; for
     * example, a 3 s delay gives start(1000, 3000). onPause cancels it.
     */
    private CountdownTimer countdownTimer = new CountdownTimer(countdownListener);

	/**
	 * Every action here is gated by cameraAllowed. When it is refused, the toast depends on
	 * recordLocked: the too-frequent hint when unlocked, the SD-card-not-detected hint when
	 * locked.
	 */
	private RecordFragment.RecordListener recordListener = new RecordFragment.RecordListener() {

		@Override
        public void onSnapshot() {
		    if (cameraAllowed) {
                // Capture progress stays disabled until onRecordingChanged reports the result, or
                // until onPause cancels a countdown that has not finished.
                camcorderFragment.setProgressEnabled(false);
                // The mode switch stays disabled until onRecordingChanged turns it back on.
                btnSwitchModeCam.setEnabled(false);
                camcorderFragment.setProgress(0);
		        int repeat = settings.getContinuousShooting();
		        int delaySec = settings.getDelayShooting();
                // With no delay the photo is taken at once; otherwise only the hint and countdown
                // start here, and the shot is taken in countdownListener.onFinish.
                if (delaySec == 0) {
                    capturePhoto(repeat);
                    playSound(focusSound);
                } else {
                    delayHint.setVisibility(View.VISIBLE);
                    countdownTimer.start(1000, 1000 * delaySec);
                }
            } else {
                Log.i(TAG, "snapshot operation too frequency");
                if (!recordLocked) {
                    CommonUtil.showToast(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToast(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
            }
		}
		@Override
        public void onStart() {
		    Log.d(TAG, "onStartRecord");
		    if (cameraAllowed) {
                // The toggle is re-enabled by onRecordStateChanged, whether the start succeeded or
                // failed.
                camcorderFragment.setToggleEnabled(false);
                startRecordingSafely();
            } else {
                Log.i(TAG, "record operation too frequency");
                if (!recordLocked) {
                    CommonUtil.showToast(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToast(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
            }
		}
		@Override
        public void onStop() {
		    Log.d(TAG, "onStopRecord");
		    if (cameraAllowed) {
                // The toggle is re-enabled by onStopRecordResult once the stop result arrives.
                camcorderFragment.setToggleEnabled(false);
                stopRecording();
            } else {
                Log.i(TAG, "record operation too frequency");
                if (!recordLocked) {
                    CommonUtil.showToast(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToast(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
            }
		}
	};

    /**
     * Message 1 fires only when the takeoff button has been held without moving for the full delay
     * posted in onTouch; it vibrates, then toggles takeoff or landing through onTakeoffLongPress.
     */
    private Handler takeoffHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
            	vibrateFeedback();
                Log.i(TAG, "## switch takeoff!");
                onTakeoffLongPress();
                break;
            }
        }
    };

    /**
     * Used only on the confirm-dialog path of onTakeoffLongPress. Accepting does the same as the
     * direct takeoff path, except that the toss hint is not enabled; rejecting only puts the
     * takeoff icon back.
     */
    private SlideConfirmDialog.ConfirmListener takeoffConfirmListener = new SlideConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean accepted) {
        	if(accepted) {
				motorState = motorStateOn;
				updateTakeOffButton(true);
				startFlightRecord();
                if(eventBar != null) {
                    eventBar.setFlightRecord(getFlightRecorder());
                }
				startTimer();
        	} else {
        		updateTakeOffButton(false);
        	}
        }
    };

    /**
     * A long press toggles this while the motors are on, and isMotorReady reports true while it is
     * set. resetRcState, onCrashedChanged and onFlightStatus clear it when the flight ends.
     */
    private boolean landingRequested = false;

    /**
     * On acceptance this drops the local motor state to off, resets rcState to RC_STATE_INITIAL
     * and hides and disables the toss hint on streamable devices; a rejection changes nothing.
     */
    private SlideConfirmDialog.ConfirmListener landConfirmListener = new SlideConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean accepted) {
            if(accepted) {
                motorState = motorStateOff;
                updateTakeOffButton(false);
                rcState = RC_STATE_INITIAL;
				if(device.isStreamable()) {
					tossHintFragment.hideHint();
					tossHintFragment.setHintEnabled(false);
				}
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The RC status dialog appears only when the settings ask for the check. The vibrator is
		// fetched once here for vibrateFeedback.
		if(settings.shouldShowRcCheck()){
			RcStatusDialog.showRcStatus(this, true);
		}
		feedbackVibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
	}

    @Override
    protected void onPause() {
        super.onPause();
        countdownTimer.cancel();
        // The cancelled shot brings no capture result, so the controls it disabled come back here.
        if (delayHint.getVisibility() == View.VISIBLE) {
            delayHint.setVisibility(View.INVISIBLE);
            btnSwitchModeCam.setEnabled(true);
            camcorderFragment.setProgressEnabled(!captureBlocked);
        }
    }

    /**
     * Branch order matters. A device with zoom whose motors are off goes through the confirm
     * dialog. Motors on only flips landingRequested and keeps the land icon. Motors off without
     * zoom takes off directly. When motorState is neither value, nothing happens.
     */
    private void onTakeoffLongPress() {
		if(device.hasZoom() && motorState == motorStateOff) {
			TkoConfirmDialog tkoDialog = new TkoConfirmDialog(this);
			tkoDialog.setConfirmListener(takeoffConfirmListener);
			tkoDialog.show();
		} else if(motorState == motorStateOn ) {
			if(landingRequested){
				landingRequested = false;
			}else{
				landingRequested = true;
			}
			updateTakeOffButton(true);
		} else if(motorState == motorStateOff) {
			motorState = motorStateOn;
			updateTakeOffButton(true);
			startFlightRecord();
            if(eventBar != null) {
                eventBar.setFlightRecord(getFlightRecorder());
            }
			startTimer();
			if(device.isStreamable()) {
				tossHintFragment.setHintEnabled(true);
			}

		}
	}

	private void vibrateFeedback() {
		feedbackVibrator.vibrate(vibratePattern, -1);
	}

	/**
	 * The takeoff icon is enabled only while activeWarningCount is zero or less, and the land icon
	 * is always enabled. Example: with motors off and two active warnings, this shows the takeoff
	 * icon disabled.
	 */
	private void updateTakeOffButton(boolean enableLand) { // true: 电机已开启，显示降落图标  false：显示起飞图标
		int rid;
		boolean enabled;

		if (!enableLand) {
			rid = R.drawable.rc_takeoff_land;
			enabled = activeWarningCount <= 0;
		} else {
            rid = R.drawable.rc_goto_land_land;
            enabled = true;
		}
		btnTakeOff.setEnabled(enabled);
		btnTakeOff.setImageResource(rid);
	}
    /**
     * Counts the active flags reported through adjustWarningCount. Each true report adds one,
     * including a repeated report of the same flag. A clearing report at zero is ignored, so the
     * count never goes negative.
     */
    private int activeWarningCount = 0;
    private void adjustWarningCount(boolean selected){
        if (selected) {
            activeWarningCount ++;
        } else if (activeWarningCount > 0){
            activeWarningCount --;
        }
		// Redraws the takeoff button for the current motor state so a change in the count takes
		// effect at once.
		if(motorState == motorStateOn){
				updateTakeOffButton(true);
		}else if(motorState == motorStateOff){
				updateTakeOffButton(false);
		}
    }

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_dual_hands_rc);
		// The control fragment is added before the rest of the views are bound. showModeLabel
		// is called further down because it writes to btnSwitchModeRc, which must be looked up
		// first.
		replaceControlFragment();
		videoView = (SurfaceView) findViewById(R.id.video_view);

		eventBar = (EventBar) findViewById(R.id.event_bar);
		eventBar.setAnimation(1);

		btnHome = (ImageButton) findViewById(R.id.btn_home);
		btnHome.setOnClickListener(this);

        // The toss hint and status bar are fragments declared in the layout, so they are looked up
        // by id rather than created.
        tossHintFragment = (TossHintFragment) getSupportFragmentManager()
                .findFragmentById(R.id.toss_hint);

		statusBar = (BaseStatusFragment) getSupportFragmentManager()
				.findFragmentById(R.id.status_bar);

		btnGoHome = (PreCheckToggleButton) findViewById(R.id.btn_go_home);
        btnGoHome.setPreCheckListener(this);

		btnLanding = (PreCheckToggleButton) findViewById(R.id.btn_landing);
        btnLanding.setPreCheckListener(this);

		btnSwitchModeRc = (Button) findViewById(R.id.switch_mode_rc);
		btnSwitchModeRc.setOnClickListener(this);

		showModeLabel();

		btnSwitchModeCam = (ImageButton) findViewById(R.id.switch_mode_cam);
		btnSwitchModeCam.setOnClickListener(this);

		btnRecentPhoto = (ImageButton) findViewById(R.id.recent_photo);
		btnRecentPhoto.setOnClickListener(this);

		camcorderFragment = (RecordFragment) getSupportFragmentManager()
				.findFragmentById(R.id.camcorder_fragment);
		camcorderFragment.setListener(recordListener);

        delayHint = (TextView) findViewById(R.id.delay_hint);

        btnFlightInfo = (ImageButton) findViewById(R.id.btn_flight_info);
        btnFlightInfo.setOnClickListener(this);
        // Flight info starts hidden behind its button; onDeviceConnected shows the view in develop
        // mode, and clicks on the button or the view swap the two.
        btnFlightInfo.setVisibility(View.GONE);

        flightInfoView = (FlightInfoView) findViewById(R.id.flight_info);
        flightInfoView.setOnClickListener(this);
        flightInfoView.setVisibility(View.GONE);

		btnTakeOff = (ImageButton) findViewById(R.id.btn_take_off);
		btnTakeOff.setOnClickListener(this);
		btnTakeOff.setOnTouchListener(this);

		btnCameraTone = (ImageButton) findViewById(R.id.btn_camera_tone);
		btnCameraTone.setOnClickListener(this);

		cameraToneFrame = (ViewGroup) findViewById(R.id.camera_tone_frame);
		eventListFrame = (ViewGroup) findViewById(R.id.event_list_frame);
		flyingSpeedView = (TextView) findViewById(R.id.flying_speed);
		flyingSpeedView.setOnClickListener(this);
		flyingSpeedFrame = (ViewGroup) findViewById(R.id.flying_speed_frame);

		btnEmergencyStop = (Button) findViewById(R.id.btn_emergency_stop);
		btnEmergencyStop.setOnClickListener(this);

        battDebugInfo = (TextView) findViewById(R.id.batt_debug_info);
        // The battery debug text is hidden outside develop mode, but updateBattery still writes to
        // it.
        if(!settings.isDevelopMode()) {
			battDebugInfo.setVisibility(View.GONE);
		}
        VideoOverlayView overlay = (VideoOverlayView) findViewById(R.id.video_overlay);
        // Puts the overlay surface above the video SurfaceView so it is drawn over the preview.
        overlay.setZOrderOnTop(true);
        setOverlay(overlay);

		((TouchEventListenerViewGroup) findViewById(R.id.control_fragment)).setOnInterceptListener(this);
	}

	@Override
	protected SurfaceView getPreviewView() {
		return (SurfaceView) findViewById(R.id.video_view);
	}

	/**
	 * Each status handler like this builds a new EventItem with the same text and level for both
	 * add and remove, so removal is handed an equal item rather than the one that was added.
	 */
	@Override
	protected void onMotorLockChanged(boolean active) {
		super.onMotorLockChanged(active);
        adjustWarningCount(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_accel_error), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onLockChanged(boolean active) {
		super.onLockChanged(active);
		adjustWarningCount(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_gyro_calibration_required), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onUnauthorizedChanged(boolean active) {
		super.onUnauthorizedChanged(active);
        adjustWarningCount(active);
		if(active) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_unauthorized), 4));
		} else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_unauthorized), 4));
		}
	}

	@Override
	protected void onMagErrorChanged(boolean active) {
		super.onMagErrorChanged(active);
        adjustWarningCount(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_mag_error), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onBaroErrorChanged(boolean active) {
		super.onBaroErrorChanged(active);
        adjustWarningCount(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_baro_error), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	/**
	 * Altitude hold only counts towards the warning total that disables takeoff; it adds no event.
	 */
	@Override
	protected void onAltitudeHoldChanged(boolean active) {
		super.onAltitudeHoldChanged(active);
        adjustWarningCount(active);
	}

	@Override
	protected void onTrackingChanged(boolean active) {
		super.onTrackingChanged(active);
        adjustWarningCount(active);
	}

	/**
	 * Unlike the flags above, an SD card error adds an event but is not counted as a warning, so
	 * it does not block takeoff.
	 */
	@Override
	protected void onSdCardErrorChanged(boolean active) {
		super.onSdCardErrorChanged(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_sd_card_error), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onSonarErrorChanged(boolean active) {
		super.onSonarErrorChanged(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_sonar_error), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onAltitudeTooHighChanged(boolean active) {
		super.onAltitudeTooHighChanged(active);
        adjustWarningCount(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_elevation_too_high), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onOpticFlowErrorChanged(boolean active) {
		super.onOpticFlowErrorChanged(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_optic_flow_error), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onInitializingChanged(boolean active) {
		super.onInitializingChanged(active);
        adjustWarningCount(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_drone_initializing), 4);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
	}

    /**
     * Shows a level-1 taking-off event for as long as the flag is active.
     */
    @Override
    protected void advanceRcState(boolean active) {
        super.advanceRcState(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_taking_off), 1);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
    }

    /**
     * Shows a level-1 landing event for as long as the flag is active.
     */
    @Override
    protected void updateFlightMode(boolean active) {
        super.updateFlightMode(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_landing), 1);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
    }

    @Override
    protected void resetRcState(boolean active) {
        super.resetRcState(active);
		if(active) {
			motorState = motorStateOff;
			updateTakeOffButton(false);
			landingRequested = false;

            if(eventBar != null) {
                eventBar.detachFlightRecord();
            }
            stopFlightRecord();
            stopTimer();

			if(device.isStreamable()) {
				tossHintFragment.hideHint();
				tossHintFragment.setHintEnabled(false);
			}
		}
    }

    @Override
    protected void onPreviewChanged(boolean active) {
        super.onPreviewChanged(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_drone_crashed), 3);
		if(active) {
			eventBar.addEvent(event);
		} else {
			eventBar.removeEvent(event);
		}
    }

	@Override
	protected void onCrashedChanged(boolean active) {
		super.onCrashedChanged(active);
		EventBar.EventItem event = new EventBar.EventItem(getString(R.string.rc_drone_crashed), 4);
		adjustWarningCount(active);
		if(active) {
			if(eventBar != null) {
				eventBar.addEvent(event);
				eventBar.detachFlightRecord();
			}
			stopFlightRecord();
			stopTimer();
			landingRequested = false;
		} else {
			eventBar.removeEvent(event);
		}
	}

	@Override
	protected void onAlertChanged(boolean active, int level) {
		super.onAlertChanged(active, level);
		EventBar.EventItem lowBattery = new EventBar.EventItem(getString(R.string.rc_low_battery), 2);
		EventBar.EventItem criLowBattery = new EventBar.EventItem(getString(R.string.rc_critical_low_battery), 3);
		if(active) {
			vibrate(alertPattern);
			if(level == 1) {
				eventBar.removeEvent(criLowBattery);
				eventBar.addEvent(lowBattery);
				stopSound(criticalBatterySound);
				playSound(lowBatterySound, 10000, true);
			} else if(level == 2) {
				eventBar.removeEvent(lowBattery);
				eventBar.addEvent(criLowBattery);
				stopSound(lowBatterySound);
				playSound(criticalBatterySound, 5000, true);
			}
		} else {
			cancelVibration(alertPattern);
			stopSound(lowBatterySound);
			stopSound(criticalBatterySound);
			eventBar.removeEvent(lowBattery);
			eventBar.removeEvent(criLowBattery);
		}
	}

	/**
	 * Low storage blocks recording until the warning is cleared again.
	 */
	@Override
	protected void onSpaceWarningChanged(boolean active) {
		super.onSpaceWarningChanged(active);
		EventBar.EventItem warnStorage = new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2);
		if(active) {
			eventBar.addEvent(warnStorage);
			camcorderFragment.setToggleEnabled(false);
			// onCaptureBlockedChanged and onStopRecordResult read this flag so that their own
			// re-enabling does not lift the storage block.
			recordBlocked = true;
		} else {
			eventBar.removeEvent(warnStorage);
			recordBlocked = false;
			camcorderFragment.setToggleEnabled(true);
		}
	}

	/**
	 * The capture block is lifted again once space recovers.
	 */
	@Override
	protected void onCriticalSpace(boolean active) {
		super.onCriticalSpace(active);
		if(active) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2));
			camcorderFragment.setProgressEnabled(false);
			// onCaptureBlockedChanged, onRecordingChanged and onPause read this flag so that a
			// capture result does not re-enable capture while space is critical.
			captureBlocked = true;
		} else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), 2));
			captureBlocked = false;
			camcorderFragment.setProgressEnabled(true);
		}
	}

	@Override
	protected void onModeChanged(boolean success, int mode) {
		super.onModeChanged(success, mode);
		btnSwitchModeCam.setEnabled(true);
		if(!success) {
			return;
		}
		if (mode == 1) {
			btnSwitchModeCam.setImageResource(R.drawable.rc_sm_record_land);
			camcorderFragment.showRecordControls();
			btnCameraTone.setVisibility(View.INVISIBLE);
			if (isCameraToneShown()) {
				hideCameraTone();
			}
		} else if (mode == 0){
			btnSwitchModeCam.setImageResource(R.drawable.rc_sm_capture_land);
			camcorderFragment.showProgress();
			btnCameraTone.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void onWeakSignalChanged(boolean active) {
        super.onWeakSignalChanged(active);
        if(active) {
			eventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_weak_signal), 2));
            vibrate(warningPattern);
            playSound(weakSignalSound, 3000, true);
        } else {
			eventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_weak_signal), 2));
            cancelVibration(warningPattern);
            stopSound(weakSignalSound);
        }
    }

    @Override
	protected void onRecordTimerChanged(boolean success, int secs) {
		super.onRecordTimerChanged(success, secs);
		if (success) {
			camcorderFragment.setRecording(true);
			camcorderFragment.setTimerSeconds(secs);
		} else {
			camcorderFragment.setRecording(false);
			camcorderFragment.resetTimer();
		}
	}

	@Override
	protected void onCaptureBlockedChanged(boolean error) {
		super.onCaptureBlockedChanged(error);
		if (camcorderFragment != null) {
			camcorderFragment.setProgressEnabled(!error && !captureBlocked);
			camcorderFragment.setToggleEnabled(!error && !recordBlocked);
		}
	}

	@Override
	protected void onRecordStateChanged(boolean success) {
		super.onRecordStateChanged(success);
		camcorderFragment.setToggleEnabled(true);
		if (success) {
			camcorderFragment.setRecording(true);
			camcorderFragment.resetTimer();
			playSound(recordSound);
		} else {
			camcorderFragment.setRecording(false);
			CommonUtil.showToast(this, R.string.rc_record_failed,
					2);
		}
	}

	/**
	 * On disconnect every control is disabled and the status icons are zeroed before the alarms
	 * are stopped and the flight state and events are cleared.
	 */
	@Override
	protected void stopRecordTicker() {
		super.stopRecordTicker();
		camcorderFragment.setProgressEnabled(false);
		camcorderFragment.setToggleEnabled(false);
		btnSwitchModeCam.setEnabled(false);

		btnTakeOff.setEnabled(false);
		btnLanding.setEnabled(false);
		btnGoHome.setEnabled(false);
        statusBar.setBatteryIconLevel(0);
        statusBar.setRcIconLevel(0);

        btnFlightInfo.setEnabled(false);

		releaseDevices();
		clearFlightState();
		eventBar.clearEvents();
	}

	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		if (!device.isConnectable() || !device.isPhotoCapable()) {
			btnLanding.setVisibility(View.GONE);
		} else {
			btnLanding.setEnabled(true);
		}

		if (!device.hasFlash()) {
			btnGoHome.setVisibility(View.GONE);
		} else {
			btnGoHome.setEnabled(true);
		}

        if(!device.hasFlightInfo()) {
            flightInfoView.setVisibility(View.GONE);
        }

        if(settings.isDevelopMode()) {
            flightInfoView.setVisibility(View.VISIBLE);
        }

        btnFlightInfo.setEnabled(true);
	}

	@Override
	protected void onSetupReady() {
		super.onSetupReady();
		camcorderFragment.setToggleEnabled(true);
		camcorderFragment.setProgressEnabled(true);
		btnSwitchModeCam.setEnabled(true);
		if (cameraMode == 0) {
			btnCameraTone.setVisibility(View.VISIBLE);
		} else {
			btnCameraTone.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected boolean isMotorReady() {
		if(landingRequested){
			return true;
		}
		if(btnLanding.getVisibility() != View.VISIBLE) {
			return false;
		}
		return btnLanding.isChecked();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnSwitchModeCam)) {
			if (recording) {
                CommonUtil.showToast(this, R.string.rc_exit_recording);
				return;
			}
			if (cameraMode == 1) {
				setPendingMode(0);
			} else if (cameraMode == 0) {
				setPendingMode(1);
			} else {
				throw new IllegalStateException("unexpected mCurrentMode:"
						+ cameraMode);
			}
			btnSwitchModeCam.setEnabled(false);
		} else if (v.equals(btnCameraTone)) {
			// The event list is closed first so that it and the camera tone panel are not open
			// together.
			if (isEventListShown()) {
				hideEventList();
			}
			if (!isCameraToneShown()) {
				showCameraTone();
			} else {
				hideCameraTone();
			}
		} else if (v.equals(videoView)) {
			if (isCameraToneShown()) {
				hideCameraTone();
			}
			if (isFlyingSpeedShown()) {
				hideFlyingSpeed();
			}
		} else if (v.equals(btnSwitchModeRc)) {
			toggleOperationMode();
		} else if (v.equals(btnFlightInfo)) {
			btnFlightInfo.setVisibility(View.INVISIBLE);
			flightInfoView.setVisibility(View.VISIBLE);
		} else if (v.equals(flightInfoView)) {
			btnFlightInfo.setVisibility(View.VISIBLE);
			flightInfoView.setVisibility(View.INVISIBLE);
		} else if (v.equals(eventBar)) {
			if (isCameraToneShown()) {
				hideCameraTone();
			}
			if (isFlyingSpeedShown()) {
				hideFlyingSpeed();
			}
			if (isEventListShown()) {
				hideEventList();
			} else {
				showEventList();
			}
		} else if (v.equals(btnEmergencyStop)) {
			// Changes only the state held in this activity: motors off, takeoff icon restored and
			// rcState reset to initial.
			motorState = motorStateOff;
			updateTakeOffButton(false);
			rcState = RC_STATE_INITIAL;
			if(device.isStreamable()) {
				tossHintFragment.hideHint();
				tossHintFragment.setHintEnabled(false);
			}
		} else if(v.equals(btnHome)) {
			onBackPressed();
		} else if (v.equals(flyingSpeedView)) {
			if (isEventListShown()) {
				hideEventList();
			}
			if (!isFlyingSpeedShown()) {
				showFlyingSpeed();
			} else {
				hideFlyingSpeed();
			}
		} else if (v.equals(btnRecentPhoto)) {
			// Leaving for the gallery is refused while recording or while motors are on, but only
			// when connected; it then finishes this activity.
			if (recording && connected) {
                CommonUtil.showToast(this, R.string.rc_exit_recording, 2);
				return;
			}
			if (motorState == motorStateOn && connected) {
				CommonUtil.showToast(this, R.string.rc_exit_motor_on, 2);
				return;
			}
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("current_fragment", "Gallery");
			startActivity(intent);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		boolean handled = false;
		if (isEventListShown()) {
			hideEventList();
			handled = true;
		}
		if (isCameraToneShown()) {
			hideCameraTone();
			handled = true;
		}
		if (isFlyingSpeedShown()) {
			hideFlyingSpeed();
			handled = true;
		}
		if (!handled) {
			super.onBackPressed();
		}
	}

	/**
	 * True when the event list panel is visible.
	 */
	private boolean isEventListShown() {
		return eventListFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing with one event or none, since the bar itself already shows a single event. The
	 * animator starts before the frame becomes visible and the list fragment is put in under the
	 * "EventList" tag.
	 */
	private void showEventList() {
		if (eventBar.getEvents().size() <= 1) {
			return;
		}
		final Animator animator = AnimatorInflater.loadAnimator(this,
				R.animator.animator_top_in);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// The listener detaches itself once the animation ends, so repeated opens do not
				// pile up listeners on the inflated animator.
				animator.removeAllListeners();
			}
		});
		animator.setTarget(eventListFrame);
		animator.start();
		eventListFrame.setVisibility(View.VISIBLE);
		EventBar.EventListFragment fragment = eventBar.createListFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.event_list_frame, fragment, "EventList");
		transaction.commit();
	}

	/**
	 * The fragment removal and GONE happen only when the animation ends, so isEventListShown keeps
	 * returning true until then.
	 */
	private void hideEventList() {
		final Animator animator = AnimatorInflater.loadAnimator(this,
				R.animator.animator_top_out);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animator.removeAllListeners();
				android.support.v4.app.Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag("EventList");
				eventBar.releaseListFragment();
				if (fragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				eventListFrame.setVisibility(View.GONE);
			}
		});
		animator.setTarget(eventListFrame);
		animator.start();

	}

	/**
	 * Each overlay frame's visibility serves as its shown or hidden state for the is...Shown
	 * checks.
	 */
	private ViewGroup cameraToneFrame;
	private ViewGroup eventListFrame;

	private boolean isCameraToneShown() {
		return cameraToneFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * A fresh CameraToneLiteFragment is made on each open and tagged "CameraTone" so that
	 * hideCameraTone can find it for removal.
	 */
	private void showCameraTone() {
		final Animator animator = AnimatorInflater.loadAnimator(this,
				R.animator.animator_pop_in);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animator.removeAllListeners();
			}
		});
		animator.setTarget(cameraToneFrame);
		animator.start();
		cameraToneFrame.setVisibility(View.VISIBLE);
		cameraToneFrame.setOnClickListener(this);
		CameraToneLiteFragment fragment = new CameraToneLiteFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.camera_tone_frame, fragment, "CameraTone");
		transaction.commit();
	}

	private void hideCameraTone() {
		final Animator animator = AnimatorInflater.loadAnimator(this,
				R.animator.animator_pop_out);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animator.removeAllListeners();
				android.support.v4.app.Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag("CameraTone");
				if (fragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				cameraToneFrame.setVisibility(View.GONE);
			}
		});
		animator.setTarget(cameraToneFrame);
		animator.start();
	}

	private boolean isFlyingSpeedShown() {
		return flyingSpeedFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * The fragment reports speed changes back through onSpeedChanged, which is registered here
	 * before the fragment is committed.
	 */
	private void showFlyingSpeed() {
		final Animator animator = AnimatorInflater.loadAnimator(this,
				R.animator.animator_pop_in);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animator.removeAllListeners();
			}
		});
		animator.setTarget(flyingSpeedFrame);
		animator.start();
		flyingSpeedFrame.setVisibility(View.VISIBLE);
		flyingSpeedFrame.setOnClickListener(this);
		FlyingSpeedLiteFragment fragment = new FlyingSpeedLiteFragment();
		fragment.setSpeedListener(this);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.flying_speed_frame, fragment, "FlyingSpeed");
		transaction.commit();
	}

	private void hideFlyingSpeed() {
		final Animator animator = AnimatorInflater.loadAnimator(this,
				R.animator.animator_pop_out);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animator.removeAllListeners();
				android.support.v4.app.Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag("FlyingSpeed");
				if (fragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				flyingSpeedFrame.setVisibility(View.GONE);
				// The frame's click listener set in showFlyingSpeed is removed once the panel is
				// gone.
				flyingSpeedFrame.setOnClickListener(null);
			}
		});
		animator.setTarget(flyingSpeedFrame);
		animator.start();
	}

	@Override
	public void onSpeedChanged(int speed) {
		if (controlFragment != null) {
			controlFragment.loadConfig(this);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.equals(btnTakeOff)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					vibrateFeedback();
					touchStartX = event.getX();
					touchStartY = event.getY();
					if (takeoffHandler.hasMessages(1)) {
						takeoffHandler.removeMessages(1);
					}
					// 长按起飞按钮一段时间后触发起飞/降落
					takeoffHandler.sendEmptyMessageDelayed(1, 2400L);
					if(device.isStreamable()) {
						tossHintFragment.startCountdown(motorState == motorStateOff);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					boolean isLongPress = false;
					// Drift beyond 50 px on either axis cancels the press. For example, sliding 60
					// px sideways with no vertical movement cancels it.
					if (Math.abs(event.getX() - touchStartX) > 50) {
						isLongPress = true;
					}
					if (Math.abs(event.getY() - touchStartY) > 50) {
						isLongPress = true;
					}
					if (isLongPress) {
						if (takeoffHandler.hasMessages(1)) {
							Log.w(TAG, "## Cancel Takeoff!");
							takeoffHandler.removeMessages(1);
							if(device.isStreamable()) {
								tossHintFragment.hideHint();
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Releasing (or a cancelled touch) before the delay elapses removes the pending
					// message, so a short tap never triggers takeoff or landing.
					if (takeoffHandler.hasMessages(1)) {
						Log.w(TAG, "## Cancel Takeoff!");
						takeoffHandler.removeMessages(1);
						if(device.isStreamable()) {
							tossHintFragment.hideHint();
						}
					}
					break;
			}
		}
		return false;
	}

	@Override
	public float getThrottle() {
		if (controlFragment != null) {
			return controlFragment.getAileron();
		}
		return 0.0f;
	}

	@Override
	public float getRoll() {
		if (controlFragment != null) {
			// Returns the fragment's elevation value as roll.
			float val = controlFragment.getElevation();
			if (val != 0) {
				return val;
			}
		}
		return 0.0f;
	}

	@Override
	public float getYaw() {
		if (controlFragment != null) {
			return controlFragment.getYaw();
		}
		return 0.0f;
	}

	@Override
	public float getPitch() {
		// Returns the fragment's throttle value as pitch.
		if (controlFragment != null && controlFragment.getThrottle() != 0) {
			return controlFragment.getThrottle();
		}
		return 0.0f;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * Modes 0 and 1 both get the joystick fragment and mode 2 gets the sensor fragment. Any other
	 * mode keeps the previous controlFragment; on the first call that is null, so nothing is
	 * committed.
	 */
	private void replaceControlFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		String tag = null;
		switch (settings.getOperationMode()) {
		case 0:
		case 1:
			controlFragment = new JoystickControlFragment();
			tag = "JoyStickControlFragment";
			break;
		case 2:
			controlFragment = new SensorControlFragment();
			tag = "SensorControlFragment";
			break;
		};
		if (controlFragment != null) {
			transaction.replace(R.id.control_fragment, controlFragment, tag);
			transaction.commit();
		}
	}

	/**
	 * The label is set for modes 0, 1 and 2. The tip dialog is shown only when isTipShown returns
	 * true for 16 in joystick modes or 8 in motion mode; other modes change nothing.
	 */
	private void showModeLabel() {
		final TipDialogFragment tipFragment;
		final android.support.v4.app.FragmentManager tipManager;
		final String tipTag;

		switch (settings.getOperationMode()) {
		case 0:
		case 1:
			btnSwitchModeRc.setText("J Mode");
            if(settings.isTipShown(16)) {
                tipFragment = new TipDialogFragment();
                tipManager = getSupportFragmentManager();
                tipTag = TIP_DUAL_HAND_JOYSTICK_MODE;
            } else {
                return;
            }
			break;
		case 2:
			btnSwitchModeRc.setText("M Mode");
            if(settings.isTipShown(8)) {
                tipFragment = new TipDialogFragment();
                tipManager = getSupportFragmentManager();
                tipTag = TIP_DUAL_HAND_MOTION_MODE;
            } else {
                return;
            }
			break;
		default:
            return;
		}

        tipFragment.show(tipManager, tipTag);

    }

	/**
	 * Modes 0 and 1 go to 2, and 2 goes back to 1, so mode 0 is never chosen again here. An
	 * unknown mode is left as it is and the fragment is not replaced.
	 */
	private void toggleOperationMode() {
		int mode = settings.getOperationMode();
		boolean modeChanged;
		switch (mode) {
		case 0:
		case 1:
			settings.setOperationMode(2);
			modeChanged = true;
			break;
		case 2:
			settings.setOperationMode(1);
			modeChanged = true;
			break;
		default:
			modeChanged = false;
			break;
		}
		if (modeChanged) {
			replaceControlFragment();
			showModeLabel();
		}
	}

    @Override
    protected void onStopRecordResult(boolean success) {
        super.onStopRecordResult(success);
        camcorderFragment.setToggleEnabled(true);
        if(success) {
            camcorderFragment.setRecording(false);
            camcorderFragment.resetTimer();
            if(recordBlocked) {
                camcorderFragment.setToggleEnabled(false);
            }
			playSound(recordSound);
        } else {
            camcorderFragment.setRecording(true);
            CommonUtil.showToast(this, R.string.rc_record_failed, 2);
        }
    }

    @Override
	protected void onPhotoProgress(int count, int total) {
        Log.e(TAG, "onCaptureStateUpdate :"+count+" , "+total);
		super.onPhotoProgress(count, total);
		int percent = count * 100 / total;
		camcorderFragment.setProgress(percent);
		// The click sound plays for each intermediate shot only; the last shot is covered by
		// onRecordingChanged, which also plays it.
		if (count != total) {
			playSound(clickSound);
		}
	}

	@Override
	protected void onAttitude(int type, int state, float roll, float pitch, float heading) {
		super.onAttitude(type, state, roll, pitch, heading);
		if (flightInfoView.getVisibility() == View.VISIBLE) {
			flightInfoView.setPitch(pitch);
			flightInfoView.setRoll(roll);
			flightInfoView.setHeading(heading);
		}
	}

	@Override
	protected void loadSounds(SoundPool pool) {
		super.loadSounds(pool);
	}

	@Override
	protected void onRecordingChanged(boolean success) {
		super.onRecordingChanged(success);
		camcorderFragment.setProgressEnabled(true);
		btnSwitchModeCam.setEnabled(true);
		if (captureBlocked) {
			camcorderFragment.setProgressEnabled(false);
		}
		camcorderFragment.setProgress(0);
		playSound(clickSound);
		if (!success) {
			CommonUtil.showToast(this, R.string.rc_capture_failed, 2);
		}
	}


    @Override
    protected void updateRssi(boolean active, int level) {
        super.updateRssi(active, level);
        if(active) {
            int iconLevel = device.rssiToLevel(level);
            Log.i(TAG, "## onWiFiSignalUpdate, level:"+iconLevel);
            statusBar.setRcIconLevel(iconLevel);
			statusBar.setRcVisible(settings.isDevelopMode());
            if(settings.isDevelopMode()) {
                statusBar.setRcText(level);
            }
        }
    }

    @Override
	protected void updateBattery(boolean active, int percent, int capacity) {
		super.updateBattery(active, percent, capacity);
        if(active) {
            // Passes the motor-on state, not an on-ground reading, as the onGround argument of
            // batteryToLevel.
            boolean onGround = motorState == motorStateOn;
            int level = device.batteryToLevel(percent, onGround, capacity);
            Log.i(TAG, "## onBatteryUpdate, level:"+level);
            statusBar.setBatteryIconLevel(level);
            statusBar.setBatteryVisible(settings.isDevelopMode());
            if(settings.isDevelopMode()) {
                statusBar.setBatteryText(capacity);
            }

            battDebugInfo.setText(String.valueOf(percent));
        }
	}

    @Override
    protected void updateFreeSpace(boolean success, long freeSpace) {
        super.updateFreeSpace(success, freeSpace);
        if(success) {
            int level = getLevel(freeSpace, totalSpace);
            Log.i(TAG, "## onSDFreeSpaceUpdate, level:"+level);
            statusBar.setSdSpaceIconLevel(level);
			statusBar.setSdSpaceVisible(settings.isDevelopMode());
			if(!settings.isDevelopMode()) return;
            statusBar.setSdSpaceText(freeSpace);
        } else {
            statusBar.setSdSpaceIconLevel(99);
			statusBar.setSdSpaceVisible(settings.isDevelopMode());
			if(!settings.isDevelopMode()) return;
            statusBar.setSdSpaceText(-1);
        }
    }

    @Override
    protected void onFlightStatus(boolean success, FlightStatus status) {
        super.onFlightStatus(success, status);
        if(flightState != status.flight) {
            if(lastFlightEvent != null) {
                eventBar.removeEvent(lastFlightEvent);
            }
            String modeName = flightModeName(status.flight);
            // A mode with no name still removes the old event but adds no new one.
            if(modeName != null) {
                lastFlightEvent = new EventBar.EventItem(modeName, 0);
                eventBar.addEvent(lastFlightEvent);
            }
            if(flightState == 0) {
                startFlightRecord();
                if(eventBar != null) {
                    eventBar.setFlightRecord(getFlightRecorder());
                }
                startTimer();
            } else if(status.flight == 0) {
                if(eventBar != null) {
                    eventBar.detachFlightRecord();
                }
                stopFlightRecord();
                stopTimer();
                landingRequested = false;
            }
        }
    }

	@Override
	protected void onStateChanged(boolean locked, boolean onGround) {
		super.onStateChanged(locked, onGround);
        Log.i(TAG, "onMotorLockUpdate :"+locked+" motor on:"+onGround);
        btnTakeOff.setEnabled(locked);
		motorState = onGround ? motorStateOn
				: motorStateOff;
		updateTakeOffButton(onGround);
		if(device.isStreamable() && tossHintFragment != null) {
			tossHintFragment.setHintEnabled(onGround);
		}
	}

	@Override
	public boolean onIntercept(MotionEvent event) {
		if (isEventListShown()) {
			hideEventList();
		}
		if (isCameraToneShown()) {
			hideCameraTone();
		}
		if (isFlyingSpeedShown()) {
			hideFlyingSpeed();
		}
		return false;
	}

	@Override
	public boolean onPreCheck(View v) {
		if(v.equals(btnLanding) && motorState == motorStateOff) {
			CommonUtil.showToast(this, R.string.rc_landing_disable_hint);
			return false;
		}
		return true;
	}
}
