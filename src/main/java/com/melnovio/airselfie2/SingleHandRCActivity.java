/*
 * Runs a one-handed flight-control screen for a camera drone on top of FlyBaseActivity. The base
 * class reports device, flight, storage, battery and signal changes through protected callbacks,
 * and this subclass turns each one into button states, event-bar items, sounds and vibration.
 * Input from the take-off button's long press, taps on the video view and the toggle buttons lands
 * in shared fields such as motorState, landingRequested and pendingWarningCount, which
 * updateTakeOffButton and isMotorReady read back. Stick values come from whichever
 * RemoteControlFragment initViews installs, and getRoll, getPitch, getYaw and getThrottle forward
 * them. Photo and video commands disable their controls until a result callback turns them back
 * on, and the double-tap receiver is registered only between onResume and onPause.
 */
package com.melnovio.airselfie2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.melnovio.util.CommonUtil;
import com.melnovio.util.CountdownTimer;
import com.melnovio.widget.BaseStatusFragment;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.EventBar.EventItem;
import com.melnovio.widget.OrientationHintToast;
import com.melnovio.widget.PreCheckToggleButton;
import com.melnovio.widget.RcStatusDialog;
import com.melnovio.widget.SingleHandFirstInPromptFragment;
import com.melnovio.widget.TossHintFragment;
import com.melnovio.widget.VideoOverlayView;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.rc.MotionFragment;
import com.dalrorio.rc.RemoteControlFragment;
import com.dalrorio.rc.SelfieFragment;

public class SingleHandRCActivity extends FlyBaseActivity implements View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, BaseFlyingSpeedFragment.SpeedListener, PreCheckToggleButton.PreCheckListener {
    private static final String TAG = "SingleHandRCActivity";
    /** Declared in the manifest at signature level: only this app may send the double tap. */
    private static final String DOUBLE_TAP_PERMISSION = "com.melnovio.airselfie2.permission.DOUBLE_TAP";
    /**
     * In the Vibrator pattern format, the first entry is a delay and the rest alternate on and
     * off: wait 100 ms, vibrate 10 ms, pause 100 ms, vibrate 80 ms.
     */
    private static final long[] vibratePattern = new long[]{100l, 10l, 100l, 80l};

    private ImageButton switchModeButton;
    private RecordFragment camcorderFragment;

    private TossHintFragment tossHintFragment;
    private RemoteControlFragment remoteController;

    private EventBar eventBar;
    private EventItem lastEvent;
    private BaseStatusFragment statusBarFragment;
    private TextView delayHintView;
    private ViewGroup cameraToneFrame;
    private ViewGroup eventListFrame;
    private ViewGroup flyingSpeedFrame;
    private SurfaceView videoView;
    private PreCheckToggleButton landingButton;
    private PreCheckToggleButton goHomeButton;
    private ImageButton cameraToneButton;
    private ImageButton takeOffButton;
    private ImageButton recentPhotoButton;
    private TextView flyingSpeedView;
    private Button emergencyStopButton;

    private TextView battDebugInfoView;

    /**
     * Set and cleared by onSpaceWarningChanged. While true, the record toggle stays disabled and
     * handleCaptureClick refuses to start a recording.
     */
    private boolean storageLowForRecord = false;
    /**
     * Set and cleared by onCriticalSpace. While true, the snapshot progress control stays disabled
     * and handleCaptureClick refuses to take a snapshot.
     */
    private boolean storageLowForSnapshot = false;
    /**
     * Flipped by each completed long press while the motors are on, and read by isMotorReady,
     * where true wins over the landing toggle. A crash, a state reset or a return of the flight
     * state to 0 sets it back to false.
     */
    private boolean landingRequested = false;

    /**
     * Counts raise calls minus clear calls from adjustPendingWarnings, with a floor of 0. Any
     * value above 0 disables the take-off button while it shows its take-off look.
     */
    private int pendingWarningCount = 0; //警告数


    /**
     * The point where the current touch on the take-off button went down. ACTION_MOVE measures
     * drift from here to decide whether the long press is cancelled.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * Looked up in onCreate. vibrateFeedback uses it on every ACTION_DOWN and when the long press
     * fires, so it must be set before the first touch.
     */
    private Vibrator feedbackVibrator;

    /**
     * Drives the delayed shot that takePhoto starts. Each tick shows the remaining seconds and
     * plays the hint sound, and the finish fires the capture itself, using the continuous-shooting
     * mode read at that moment rather than at the start of the delay.
     */
    private CountdownTimer.TickListener countdownListener = new CountdownTimer.TickListener() {
        @Override
        public void onFinish() {
            int photoMode = settings.getContinuousShooting();
            capturePhoto(photoMode);
            playSound(focusSound);
            delayHintView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTick(int secondsRemaining) {
            delayHintView.setText(String.valueOf(secondsRemaining));
            playSound(delayHintSound);
        }
    };
    /**
     * Ticks once per second. See takePhoto for how the total length is set.
     */
    private CountdownTimer countdownTimer = new CountdownTimer(countdownListener);
    /**
     * Receives the buttons of the camcorder fragment. Start and stop first disable its toggle, and
     * only onRecordStateChanged, onStopRecordResult, onSetupReady or onCaptureBlockedChanged
     * enable it again, so a second command cannot be sent while one is pending.
     */
    private RecordFragment.RecordListener recordListener = new RecordFragment.RecordListener() {
        @Override
        public void onSnapshot() {
            takePhoto();
        }

        @Override
        public void onStart() {
            Log.d(TAG, "onStartRecord");
            camcorderFragment.setToggleEnabled(false);
            SingleHandRCActivity.this.startRecordingSafely();
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStopRecord");
            camcorderFragment.setToggleEnabled(false);
            SingleHandRCActivity.this.stopRecording();
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Message
     * 1 is posted on ACTION_DOWN with a 2400 ms delay, and if no release or large move removes it
     * first, it fires the long-press action.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            switch (what) {
                case 1:
                    vibrateFeedback();
                    onTakeoffLongPress();
                    break;
            }
        }
    };
    //起飞按钮-扣弹确认器
    private SlideConfirmDialog.ConfirmListener takeOffConfirmListener = new SlideConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean res) {
            // res is the slide outcome. On rejection the motors stay off, and
            // updateTakeOffButton(false) restores the take-off look, enabled only when no warnings
            // are pending.
            if (res) {
                // The take-off confirmation was accepted. This mirrors the direct take-off path in
                // onTakeoffLongPress, minus the toss hint.
                motorState = motorStateOn;
                updateTakeOffButton(true);
                startFlightRecord();
                if (null != eventBar) {
                    eventBar.setFlightRecord(getFlightRecorder());
                }
                startTimer();
            } else {//击发未成功
                updateTakeOffButton(false);
            }
        }
    };
    //降落按钮-扣弹确认器
    private SlideConfirmDialog.ConfirmListener landConfirmListener = new SlideConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean res) {
            if (res) {
                motorState = motorStateOff;
                updateTakeOffButton(false);
                rcState = RC_STATE_INITIAL;
                if (device.isStreamable()) {
                    tossHintFragment.hideHint();
                    tossHintFragment.setHintEnabled(false);
                }

            }

        }
    };
    /**
     * The flag changes only while the motors are on. Each double tap inverts calibrating, so two
     * taps return it to its earlier value, and a double tap with the motors off does nothing.
     */
    private BroadcastReceiver doubleTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.double_tap".equals(intent.getAction())) {
                if (motorState == motorStateOn) {
                    calibrating = !calibrating;
                    Log.i(TAG, "turn 180 :" + calibrating);
                }
            }
        }
    };

    @Override
    protected void loadSounds(SoundPool sp) {
        super.loadSounds(sp);
    }

    /**
     * Both snapshot paths, a tap on the video view in photo mode and the fragment's snapshot
     * button, end here. The cameraAllowed check comes first, so a refused shot disables nothing.
     */
    private void takePhoto() {
        if (!cameraAllowed) {
            Log.i(TAG, "snapshot operation too frequency");
            CommonUtil.showToast(this, recordLocked ? R.string.hint_sdcard_not_detected :
                    R.string.hint_snapshot_too_frequency);
            return;
        }
        // The mode switch and the progress control stay disabled until onRecordingChanged reports
        // the capture result, or until onPause cancels a pending delayed shot.
        switchModeButton.setEnabled(false);
        camcorderFragment.setProgressEnabled(false);
        camcorderFragment.setProgress(0);
        int photoMode = settings.getContinuousShooting();
        int delay = settings.getDelayShooting();
        // A delay of 0 shoots at once. Any other value shows the countdown hint and leaves the
        // capture to countdownListener.onFinish.
        if (delay == 0) {
            capturePhoto(photoMode);
            playSound(focusSound);
        } else {
            delayHintView.setVisibility(View.VISIBLE);
            // The interval is one second and the total is the delay in milliseconds. For example,
            // a delay setting of 3 gives start(1000, 3000).
            countdownTimer.start(1000, delay * 1000);
        }
    }

    /**
     * Reports whether the camera-tone panel is currently shown.
     */
    private boolean isCameraToneShown() {
        // Stays true during the pop-out animation started by hideCameraTone, because the frame
        // goes GONE only when that animation ends.
        return cameraToneFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The frame is made VISIBLE right after the pop-in animation starts, so isCameraToneShown
     * reports true at once. The fragment is swapped in under the tag that hideCameraTone later
     * searches for.
     */
    private void showCameraTone() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Dropping the listeners at the end keeps the inflated animator from holding this
                // callback once it has finished.
                animator.removeAllListeners();
            }
        });
        animator.setTarget(cameraToneFrame);
        animator.start();
        cameraToneFrame.setVisibility(View.VISIBLE);
        // Clicks on the panel background reach onClick, match none of its branches and are
        // absorbed there instead of reaching the video view underneath.
        cameraToneFrame.setOnClickListener(this);
        CameraToneLiteFragment fragment = new CameraToneLiteFragment();
        FragmentTransaction f = getSupportFragmentManager().beginTransaction();
        f.replace(R.id.camera_tone_frame, fragment, "CameraTone");
        f.commit();
    }

    /**
     * Only the animation starts here. The fragment removal, the GONE state and the listener reset
     * all happen at the animation's end, so the panel counts as shown until then.
     */
    private void hideCameraTone() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
                // The search is by the "CameraTone" tag. If the fragment is already gone, the null
                // check skips the transaction, but the frame is still hidden.
                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("CameraTone");
                if (fragment != null) {
                    FragmentTransaction f = getSupportFragmentManager().beginTransaction();
                    f.remove(fragment);
                    f.commit();
                }
                cameraToneFrame.setVisibility(View.GONE);
                cameraToneFrame.setOnClickListener(null);
            }
        });
        animator.setTarget(cameraToneFrame);
        animator.start();
    }

    private boolean isFlyingSpeedShown() {
        return flyingSpeedFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Built like showCameraTone. The difference is that this activity is registered as the
     * fragment's speed listener, so changes made in the panel arrive at onSpeedChanged.
     */
    private void showFlyingSpeed() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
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
        FragmentTransaction f = getSupportFragmentManager().beginTransaction();
        f.replace(R.id.flying_speed_frame, fragment, "FlyingSpeed");
        f.commit();
    }

    /**
     * Closes the flying-speed panel after its pop-out animation, in the same way as hideCameraTone.
     */
    private void hideFlyingSpeed() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("FlyingSpeed");
                if (fragment != null) {
                    FragmentTransaction f = getSupportFragmentManager().beginTransaction();
                    f.remove(fragment);
                    f.commit();
                }
                flyingSpeedFrame.setVisibility(View.GONE);
                flyingSpeedFrame.setOnClickListener(null);
            }
        });
        animator.setTarget(flyingSpeedFrame);
        animator.start();
    }

    private boolean isEventListShown() {
        return eventListFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * With one event or none, the list does not open. For example, when the bar holds a single
     * low-battery item, a tap on the bar changes nothing.
     */
    private void showEventList() {
        if (eventBar.getEvents().size() <= 1) {
            return;
        }

        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget(eventListFrame);
        animator.start();
        // Unlike the two popup panels, this frame gets no click listener. A tap on the video view
        // closes it through onClick.
        eventListFrame.setVisibility(View.VISIBLE);
        EventBar.EventListFragment f = eventBar.createListFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.event_list_frame, f, "EventList");
        ft.commit();
    }

    /**
     * Runs when a photo capture ends. It re-enables the video view, the mode switch and the
     * progress control that takePhoto and handleCaptureClick disabled, and keeps the progress
     * control off while storage is low for snapshots. A false result shows the capture-failed
     * toast.
     */
    @Override
    protected void onRecordingChanged(boolean recording) {
        super.onRecordingChanged(recording);
        videoView.setClickable(true);
        camcorderFragment.setProgressEnabled(true);

        switchModeButton.setEnabled(true);
        if (storageLowForSnapshot) {
            camcorderFragment.setProgressEnabled(false);
        }

        camcorderFragment.setProgress(0);
        playSound(clickSound);
        if (!recording) {
            CommonUtil.showToast(this, R.string.rc_capture_failed, 2);
        }
    }

    /**
     * The motor flag from the base class replaces the local motorState, and the take-off button is
     * redrawn to match. The null check covers a toss hint fragment the layout did not provide.
     */
    @Override
    protected void onStateChanged(boolean locked, boolean motorOn) {
        super.onStateChanged(locked, motorOn);
        Log.i(TAG, "onMotorLockUpdate :" + locked + " motor on:" + motorOn);
        takeOffButton.setEnabled(locked);
        motorState = motorOn ? motorStateOn : motorStateOff;
        updateTakeOffButton(motorOn);
        if (device.isStreamable() && null != tossHintFragment) {
            tossHintFragment.setHintEnabled(motorOn);
        }
    }


    /**
     * releaseListFragment is called at the animation's end, just before the list fragment is found
     * and removed by its "EventList" tag.
     */
    private void hideEventList() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
                android.support.v4.app.Fragment f = getSupportFragmentManager().findFragmentByTag("EventList");
                eventBar.releaseListFragment();
                if (f != null) {
                    FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
                    fr.remove(f);
                    fr.commit();
                }
                eventListFrame.setVisibility(View.GONE);
            }
        });
        animator.setTarget(eventListFrame);
        animator.start();
    }

    /**
     * The prompt is a dialog fragment shown under its own tag. Whether it is needed depends only
     * on the stored counters checked in shouldShowFirstInPrompt.
     */
    private void showFirstInPrompt() {
        boolean needShow = shouldShowFirstInPrompt();

        if (needShow) {
            SingleHandFirstInPromptFragment df = new SingleHandFirstInPromptFragment();
            df.show(getSupportFragmentManager(), "SingleHandFirstInPrompt");
        }
    }

    private boolean shouldShowFirstInPrompt() {
        boolean needShow = false;
        // A single passing check is enough to show the prompt. The face-tracking key is checked
        // against 2 and the other four keys against 1.
        if (settings.isCountBelow("first_in_prompt_face_tracking_s", 2) ||
                settings.isCountBelow("first_in_prompt_shot_s", 1) ||
                settings.isCountBelow("first_in_prompt_flying_speed_s", 1) ||
                settings.isCountBelow("first_in_prompt_land_s", 1) ||
                settings.isCountBelow("first_in_prompt_takeoff_s", 1)) {
            needShow = true;
        }
        return needShow;
    }

    private void onTakeoffLongPress() {
        // Runs when the long press completes. Devices that answer true to hasZoom() need a slide
        // confirmation before take-off; other devices take off directly.
        if (device.hasZoom() && motorState == motorStateOff) {
            TkoConfirmDialog dialog = new TkoConfirmDialog(this);
            dialog.setConfirmListener(takeOffConfirmListener);
            dialog.show();
        } else if (motorState == motorStateOn) {//降落
            if (landingRequested) { // unset override landing if press the button again
                landingRequested = false;
            } else {
                landingRequested = true;
            }
            updateTakeOffButton(true);
        } else if (motorState == motorStateOff) {//起飞
            motorState = motorStateOn;
            updateTakeOffButton(true);
            startFlightRecord();
            if (null != eventBar) {
                eventBar.setFlightRecord(getFlightRecorder());
            }
            startTimer();
            if (device.isStreamable()) {
                tossHintFragment.setHintEnabled(true);
            }
        }
    }

    /**
     * The repeat index of -1 plays the pattern once and does not loop.
     */
    private void vibrateFeedback() {
        feedbackVibrator.vibrate(vibratePattern, -1);
    }

    @Override
    protected SurfaceView getPreviewView() {
        // Looks the view up by id on every call instead of using the videoView field set in
        // initViews.
        return (SurfaceView) findViewById(R.id.video_view);
    }

    /**
     * Reached only from a tap on the video view while connected and with no panel open. cameraMode
     * 1 starts or stops recording, 0 takes a snapshot, and any other value does nothing.
     */
    private void handleCaptureClick(View v) {
        String message = "";
        if (cameraMode == 1) {
            if (!cameraAllowed) {
                Log.i(TAG, "record operation too frequency");
                CommonUtil.showToast(this, recordLocked ? R.string.hint_sdcard_not_detected :
                        R.string.hint_snapshot_too_frequency);
                return;
            }
            if (recording) {
                message = "click action : stop  record";
                Log.i(TAG, message);
                super.stopRecording();
                // The view stays unclickable until the result callback (onRecordStateChanged,
                // onStopRecordResult or onRecordingChanged) re-enables it. This prevents a second
                // command while one is pending.
                v.setClickable(false);
                return;
            } else {
                message = "click action : start record";
                Log.i(TAG, message);
                // When storage is low for recording, the start is refused and the method falls
                // through to the final log with the abort message. The view stays clickable in
                // that case.
                if (!storageLowForRecord) {
                    super.startRecordingSafely();
                    v.setClickable(false);
                    return;
                } else {
                    message = "storage full, record abort";
                }

            }
        } else if (cameraMode == 0) {
            message = "click action : snapshot";
            Log.i(TAG, message);
            // The storage check comes before cameraAllowed, so with storage low no toast is shown
            // and only the log records the abort.
            if (!storageLowForSnapshot) {
                if (!cameraAllowed) {
                    Log.i(TAG, "snapshot operation too frequency");
                    CommonUtil.showToast(this, recordLocked ? R.string.hint_sdcard_not_detected :
                            R.string.hint_snapshot_too_frequency);
                    return;
                }
                takePhoto();
                // Blocks further taps until onRecordingChanged reports the capture result and sets
                // the view clickable again.
                v.setClickable(false);
                return;
            } else {
                message = "storage full, snapshot abort";
            }

        } else {
            return;
        }
        Log.i(TAG, message);
    }

    /**
     * The argument selects the look, not the motor state itself. In the take-off look the button
     * is enabled only while pendingWarningCount is 0; in the landing look it is enabled whatever
     * the warning count.
     */
    private void updateTakeOffButton(boolean landing) {
        ImageButton b;
        int drawable;
        boolean enable;
        if (!landing) {
            drawable = R.drawable.rc_takeoff_port;
            // For example, an active crash warning leaves the count at 1, so the take-off button
            // stays disabled until onCrashedChanged(false) lowers it to 0.
            if (pendingWarningCount > 0) {
                b = takeOffButton;
                enable = false;
            } else {
                b = takeOffButton;
                enable = true;
            }
        } else {
            drawable = R.drawable.rc_goto_land_port;
            b = takeOffButton;
            enable = landingRequested ? true : true;
        }
        b.setEnabled(enable);
        takeOffButton.setImageResource(drawable);
    }

    /**
     * Counts calls, not distinct warnings. Raising the same warning twice adds 2, and clearing it
     * once leaves the button disabled. A clear at 0 is ignored, so the count never goes negative.
     */
    private void adjustPendingWarnings(boolean flag) {
        if (flag) {
            pendingWarningCount++;
        } else {
            if (pendingWarningCount > 0) {
                pendingWarningCount--;
            }
        }
        // The button is redrawn right away so that a new or cleared warning takes effect without
        // waiting for another motor change.
        if (motorState == motorStateOn) {
            updateTakeOffButton(true);
        } else if (motorState == motorStateOff) {
            updateTakeOffButton(false);
        }
    }


    /**
     * Converts the step count into a whole percent for the progress control and plays a click for
     * every step but the last.
     */
    @Override
    protected void onPhotoProgress(int progress, int max) {
        Log.e(TAG, "onCaptureStateUpdate :" + progress + " , " + max);
        super.onPhotoProgress(progress, max);
        // Integer arithmetic drops the fraction: 2 of 3 gives 66. max must not be 0, since integer
        // division by zero throws ArithmeticException.
        int percent = progress * 100 / max;
        camcorderFragment.setProgress(percent);
        if (progress != max) {
            playSound(clickSound);
        }
    }

    /**
     * Result of a start-recording request. Either outcome unlocks the video view and the toggle.
     * On success the timer restarts from zero; on failure the control is set back to not recording
     * and a toast is shown.
     */
    @Override
    protected void onRecordStateChanged(boolean start) {
        super.onRecordStateChanged(start);
        videoView.setClickable(true);
        camcorderFragment.setToggleEnabled(true);
        if (start) {
            camcorderFragment.setRecording(true);
            camcorderFragment.resetTimer();
            playSound(recordSound);
        } else {
            camcorderFragment.setRecording(false);
            CommonUtil.showToast(this, R.string.rc_record_failed, 2);
        }

    }

    /**
     * Result of a stop request, where true means the stop succeeded. On failure the control goes
     * back to recording, because the recording is still running.
     */
    @Override
    protected void onStopRecordResult(boolean start) {
        super.onStopRecordResult(start);
        videoView.setClickable(true);
        camcorderFragment.setToggleEnabled(true);
        if (start) {
            camcorderFragment.setRecording(false);
            camcorderFragment.resetTimer();
            // The toggle was just enabled above, but with low record storage it is disabled again
            // so that no new recording can start.
            if (storageLowForRecord) {
                camcorderFragment.setToggleEnabled(false);
            }
            playSound(recordSound);
        } else {
            camcorderFragment.setRecording(true);
            CommonUtil.showToast(this, R.string.rc_record_failed, 2);
        }
    }

    /**
     * The mode switch is re-enabled whether or not the change worked, ending the disabled period
     * that onClick began. Only a successful change swaps the icon and the controls.
     */
    @Override
    protected void onModeChanged(boolean success, int mode) {
        super.onModeChanged(success, mode);
        switchModeButton.setEnabled(true);
        if (!success) {
            return;
        }
        if (mode == 1) {
            switchModeButton.setImageResource(R.drawable.rc_sm_record_port);
            camcorderFragment.showRecordControls();
            cameraToneButton.setVisibility(View.INVISIBLE);
            // The tone panel belongs to photo mode, so it is closed when record mode takes over.
            // Its button is also hidden just before.
            if (isCameraToneShown()) {
                hideCameraTone();
            }
        } else if (mode == 0) {
            switchModeButton.setImageResource(R.drawable.rc_sm_capture_port);
            camcorderFragment.showProgress();
            cameraToneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The add and remove calls each build a new EventItem with the same text and level 2, rather
     * than reusing one instance. onSpaceWarningChanged posts the same low-storage text for the
     * record side.
     */
    @Override
    protected void onCriticalSpace(boolean critical) {
        super.onCriticalSpace(critical);
        if (critical) {
            EventItem event = new EventItem(getString(R.string.rc_sd_card_low_storage), 2);
            eventBar.addEvent(event);
            camcorderFragment.setProgressEnabled(false);
            storageLowForSnapshot = true;
        } else {
            EventItem event = new EventItem(getString(R.string.rc_sd_card_low_storage), 2);
            eventBar.removeEvent(event);
            storageLowForSnapshot = false;
            camcorderFragment.setProgressEnabled(true);
        }
    }

    /**
     * Both battery events are built on every call so that either branch can remove the one not in
     * use. With the alert active and a level other than 1 or 2, only the vibration starts.
     */
    @Override
    protected void onAlertChanged(boolean active, int level) {
        super.onAlertChanged(active, level);
        EventItem batteryLowEvent = new EventItem(getString(R.string.rc_low_battery), 2);
        EventItem batteryCriticalEvent = new EventItem(getString(R.string.rc_critical_low_battery), 3);
        if (active) {
            vibrate(alertPattern);
            // Level 1 is low battery, with a sound every 10 s; level 2 is critical, with a sound
            // every 5 s. The other event and sound are cleared first, so only one of them is
            // active at a time.
            if (level == 1) {
                eventBar.removeEvent(batteryCriticalEvent);
                eventBar.addEvent(batteryLowEvent);
                stopSound(criticalBatterySound);
                playSound(lowBatterySound, 10000, true);
            } else if (level == 2) {
                eventBar.removeEvent(batteryLowEvent);
                eventBar.addEvent(batteryCriticalEvent);
                stopSound(lowBatterySound);
                playSound(criticalBatterySound, 5000, true);
            }
        } else {
            cancelVibration(alertPattern);
            stopSound(lowBatterySound);
            stopSound(criticalBatterySound);
            eventBar.removeEvent(batteryLowEvent);
            eventBar.removeEvent(batteryCriticalEvent);
        }
    }

    /**
     * Record-side counterpart of onCriticalSpace. It toggles storageLowForRecord and the record
     * toggle, which handleCaptureClick and onStopRecordResult also check.
     */
    @Override
    protected void onSpaceWarningChanged(boolean flag) {
        super.onSpaceWarningChanged(flag);
        if (flag) {
            EventItem event = new EventItem(getString(R.string.rc_sd_card_low_storage), 2);
            eventBar.addEvent(event);
            camcorderFragment.setToggleEnabled(false);
            storageLowForRecord = true;
        } else {
            EventItem event = new EventItem(getString(R.string.rc_sd_card_low_storage), 2);
            eventBar.removeEvent(event);
            storageLowForRecord = false;
            camcorderFragment.setToggleEnabled(true);
        }
    }

    /**
     * Weak signal repeats its sound at 3000 ms, in the same way the battery sounds use 10000 and
     * 5000 ms. Unlike those, it does not touch the warning count.
     */
    @Override
    protected void onWeakSignalChanged(boolean weakSignal) {
        super.onWeakSignalChanged(weakSignal);
        if (weakSignal) {
            eventBar.addEvent(new EventItem(getString(R.string.rc_weak_signal), 2));
            vibrate(warningPattern);
            playSound(weakSignalSound, 3000, true);
        } else {
            eventBar.removeEvent(new EventItem(getString(R.string.rc_weak_signal), 2));
            cancelVibration(warningPattern);
            stopSound(weakSignalSound);
        }
    }

    /**
     * A crash counts as a pending warning and ends the flight record and timer, but it does not
     * change motorState. The eventBar null check guards only the raise branch.
     */
    @Override
    protected void onCrashedChanged(boolean critical) {
        super.onCrashedChanged(critical);
        final EventItem droneCrashed = new EventItem(getString(R.string.rc_drone_crashed), 4);
        adjustPendingWarnings(critical);
        if (critical) {
            if (eventBar != null) {
                eventBar.addEvent(droneCrashed);
                eventBar.detachFlightRecord();
            }
            stopFlightRecord();
            stopTimer();
            landingRequested = false;
        } else {
            eventBar.removeEvent(droneCrashed);
        }
    }

    /**
     * Adds or removes a level-3 interference event. It does not change the warning count.
     */
    @Override
    protected void onPreviewChanged(boolean critical) {
        super.onPreviewChanged(critical);
        final EventItem magInterfered = new EventItem(getString(R.string.rc_mag_interfered), 3);
        if (critical) {
            eventBar.addEvent(magInterfered);
        } else {
            eventBar.removeEvent(magInterfered);
        }
    }

    /**
     * A reset returns everything to the grounded state: motors off, take-off look, no landing
     * request, no flight record or timer, and the toss hint hidden and disabled on streamable
     * devices. A false argument changes nothing here.
     */
    @Override
    protected void resetRcState(boolean reset) {
        super.resetRcState(reset);
        if (reset) {
            motorState = motorStateOff;
            updateTakeOffButton(false);
            landingRequested = false;
            if (eventBar != null) {
                eventBar.detachFlightRecord();
            }
            stopFlightRecord();
            stopTimer();
            if (device.isStreamable()) {
                tossHintFragment.hideHint();
                tossHintFragment.setHintEnabled(false);
            }
        }
    }

    /**
     * An accelerometer error counts as a pending warning and shows a level-4 event until it is
     * cleared.
     */
    @Override
    protected void onLockChanged(boolean needCalibration) {
        super.onLockChanged(needCalibration);
        final EventItem accelError = new EventItem(
                getString(R.string.rc_accel_error), 4);
        adjustPendingWarnings(needCalibration);
        if (needCalibration) {
            eventBar.addEvent(accelError);
        } else {
            eventBar.removeEvent(accelError);
        }
    }


    /**
     * Shows a level-1 taking-off event while unlocked and removes it otherwise. It does not change
     * the warning count.
     */
    @Override
    protected void advanceRcState(boolean unlocked) {
        super.advanceRcState(unlocked);
        EventItem takingOff = new EventItem(getString(R.string.rc_taking_off),
                1);
        if (unlocked) {
            eventBar.addEvent(takingOff);
        } else {
            eventBar.removeEvent(takingOff);
        }
    }

    /**
     * Shows a level-1 landing event while in landing mode. The add and remove calls build separate
     * instances with the same text and level.
     */
    @Override
    protected void updateFlightMode(boolean isLandingMode) {
        super.updateFlightMode(isLandingMode);
        EventItem landing = new EventItem(getString(R.string.rc_landing),
                1);
        if (isLandingMode) {
            eventBar.addEvent(landing);
        } else {
            eventBar.removeEvent(landing);
        }
    }

    /**
     * Initialization counts as a pending warning, so take-off stays disabled until it ends.
     */
    @Override
    protected void onInitializingChanged(boolean initializing) {
        super.onInitializingChanged(initializing);
        final EventItem droneInitializing = new EventItem(getString(R.string.rc_drone_initializing), 4);
        adjustPendingWarnings(initializing);
        if (initializing) {
            eventBar.addEvent(droneInitializing);
        } else {
            eventBar.removeEvent(droneInitializing);
        }
    }

    /**
     * An invalid reading sets the icon level to 99 and, in develop mode, the text to -1. A valid
     * one computes the level from the free bytes and totalSpace. Outside develop mode the icon is
     * hidden in both cases.
     */
    @Override
    protected void updateFreeSpace(boolean valid, long availableBytes) {
        super.updateFreeSpace(valid, availableBytes);
        if (!valid) {
            statusBarFragment.setSdSpaceIconLevel(99);
            statusBarFragment.setSdSpaceVisible(settings.isDevelopMode());
            if (settings.isDevelopMode()) {
                statusBarFragment.setSdSpaceText(-1L);
            }
            return;
        }
        int level = getLevel(availableBytes, totalSpace);
        statusBarFragment.setSdSpaceIconLevel(level);
        statusBarFragment.setSdSpaceVisible(settings.isDevelopMode());
        if (settings.isDevelopMode()) {
            statusBarFragment.setSdSpaceText(availableBytes);
        }
    }

    /**
     * Invalid readings are ignored and the previous icon stays. The armed flag is read from
     * motorState at this moment, so the same percentage can map to a different level in flight.
     */
    @Override
    protected void updateBattery(boolean valid, int percent, int capacity) {
        super.updateBattery(valid, percent, capacity);
        if (!valid) {
            return;
        }
        boolean armed = motorState == motorStateOn;
        // The icon level depends on whether the motors are armed, in addition to the percentage
        // and the capacity value.
        int level = device.batteryToLevel(percent, armed, capacity);
        statusBarFragment.setBatteryIconLevel(level);
        statusBarFragment.setBatteryVisible(settings.isDevelopMode());
        if (settings.isDevelopMode()) {
            statusBarFragment.setBatteryText(capacity);
        }
        // Written on every valid reading, even though initViews hides this view outside develop
        // mode.
        battDebugInfoView.setText(String.valueOf(percent));
    }

    /**
     * Invalid readings leave the previous level. Valid quality values go through
     * device.rssiToLevel, and the raw number is shown only in develop mode.
     */
    @Override
    protected void updateRssi(boolean valid, int quality) {
        super.updateRssi(valid, quality);
        if (!valid) {
            return;
        }
        int level = device.rssiToLevel(quality);

        statusBarFragment.setRcIconLevel(level);
        statusBarFragment.setRcVisible(settings.isDevelopMode());
        if (settings.isDevelopMode()) {
            statusBarFragment.setRcText(quality);
        }
    }

    /**
     * Runs only when status.flight differs from flightState as it stands after the base handler,
     * and it ignores valid. status must not be null. For example, going from 0 to 3 starts the
     * record, 3 to 0 stops it, and 3 to 5 only swaps the event.
     */
    @Override
    protected void onFlightStatus(boolean valid, FlightStatus status) {
        super.onFlightStatus(valid, status);
        if (flightState != status.flight) {
            // replace the previous flight state event with the current one
            if (lastEvent != null) {
                eventBar.removeEvent(lastEvent);
            }
            // When flightModeName returns null, no new event is added and lastEvent still points
            // at the item just removed.
            String text = flightModeName(status.flight);
            if (text != null) {
                lastEvent = new EventItem(text, 0);
                eventBar.addEvent(lastEvent);
            }
            // Leaving state 0 starts the flight record and timer. The early return skips the
            // state-0 check below, which could not hold on this path anyway.
            if (flightState == 0) {
                startFlightRecord();
                if (eventBar != null) {
                    eventBar.setFlightRecord(getFlightRecorder());
                }
                startTimer();
                return;
            }
            if (status.flight == 0) {
                if (eventBar != null) {
                    eventBar.detachFlightRecord();
                }
                stopFlightRecord();
                stopTimer();
                landingRequested = false;
            }
        }
    }

    /**
     * Turns on the capture controls that stopRecordTicker disabled. The tone button is shown only
     * in photo mode (cameraMode 0).
     */
    @Override
    protected void onSetupReady() {
        super.onSetupReady();
        camcorderFragment.setToggleEnabled(true);
        camcorderFragment.setProgressEnabled(true);
        switchModeButton.setEnabled(true);
        if (cameraMode == 0) {
            cameraToneButton.setVisibility(View.VISIBLE);
        } else {
            cameraToneButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The landing button appears only when both isConnectable() and isPhotoCapable() hold. Go-home depends on hasFlash()
        // alone.
        if (device.isConnectable() && device.isPhotoCapable()) {
            // Only the enabled state is set here, not the visibility. isMotorReady treats an
            // invisible landing button as not ready.
            landingButton.setEnabled(true);
        } else {
            landingButton.setVisibility(View.INVISIBLE);
        }
        if (!device.hasFlash()) {
            goHomeButton.setVisibility(View.INVISIBLE);
            return;
        }
        goHomeButton.setEnabled(true);
    }

    /**
     * Each control comes back only if its storage flag also allows it. For example, with error
     * false and storageLowForRecord true, the snapshot control returns but the record toggle stays
     * off.
     */
    @Override
    protected void onCaptureBlockedChanged(boolean error) {
        super.onCaptureBlockedChanged(error);
        if (camcorderFragment != null) {
            camcorderFragment.setProgressEnabled(!error && !storageLowForSnapshot);
            camcorderFragment.setToggleEnabled(!error && !storageLowForRecord);
        }
        videoView.setClickable(!error);
    }

    /**
     * A magnetometer error counts as a pending warning and shows a level-4 event.
     */
    @Override
    protected void onMagErrorChanged(boolean flag) {
        super.onMagErrorChanged(flag);
        EventItem item = new EventItem(getString(R.string.rc_mag_error), 4);
        adjustPendingWarnings(flag);
        if (flag) {
            eventBar.addEvent(item);
        } else {
            eventBar.removeEvent(item);
        }
    }

    /**
     * A sonar error shows a level-4 event but does not change the warning count, so take-off stays
     * available.
     */
    @Override
    protected void onSonarErrorChanged(boolean flag) {
        super.onSonarErrorChanged(flag);
        EventItem item = new EventItem(getString(R.string.rc_sonar_error), 4);
        if (flag) {
            eventBar.addEvent(item);
        } else {
            eventBar.removeEvent(item);
        }
    }

    /**
     * Like the sonar error, this shows a level-4 event without touching the warning count.
     */
    @Override
    protected void onOpticFlowErrorChanged(boolean flag) {
        super.onOpticFlowErrorChanged(flag);
        EventItem item = new EventItem(getString(R.string.rc_optic_flow_error), 4);
        if (flag) {
            eventBar.addEvent(item);
        } else {
            eventBar.removeEvent(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here keeps a delayed shot from firing while the activity is paused.
        countdownTimer.cancel();
        // The cancelled shot brings no capture result, so the controls it disabled come back here.
        if (delayHintView.getVisibility() == View.VISIBLE) {
            delayHintView.setVisibility(View.INVISIBLE);
            videoView.setClickable(true);
            switchModeButton.setEnabled(true);
            camcorderFragment.setProgressEnabled(!storageLowForSnapshot);
        }
        // Pairs with the registration in onResume. The receiver must be registered at this point,
        // or unregisterReceiver throws IllegalArgumentException.
        unregisterReceiver(doubleTapReceiver);
    }

    /**
     * The gyro-calibration flag counts as a pending warning and shows a level-4 event until it is
     * cleared.
     */
    @Override
    protected void onTrackingChanged(boolean needCalibration) {
        super.onTrackingChanged(needCalibration);
        final EventItem gyroCalibrationRequired = new EventItem(
                getString(R.string.rc_gyro_calibration_required), 4);
        adjustPendingWarnings(needCalibration);
        if (needCalibration) {
            eventBar.addEvent(gyroCalibrationRequired);
        } else {
            eventBar.removeEvent(gyroCalibrationRequired);
        }
    }

    /**
     * Counts as a pending warning but adds no event to the bar.
     */
    @Override
    protected void onAltitudeHoldChanged(boolean locked) {
        super.onAltitudeHoldChanged(locked);
        adjustPendingWarnings(locked);
    }

    /**
     * A pending landing request always counts as ready. Otherwise the landing toggle must be
     * visible and checked; on devices where onDeviceConnected hid it, the result is false unless a
     * landing was requested.
     */
    @Override
    protected boolean isMotorReady() {
        if (landingRequested) {
            return true;
        }
        if (landingButton.getVisibility() != View.VISIBLE)
        {
            return false;
        }
        return landingButton.isChecked();
    }

    /**
     * Counts as a pending warning, with no event shown.
     */
    @Override
    protected void onMotorLockChanged(boolean locked) {
        super.onMotorLockChanged(locked);
        adjustPendingWarnings(locked);
    }

    /**
     * Disables every control, zeroes the status icons and clears all events. Devices are released
     * and the flight state forgotten before the events are cleared.
     */
    @Override
    protected void stopRecordTicker() {
        super.stopRecordTicker();
        camcorderFragment.setProgressEnabled(false);
        camcorderFragment.setToggleEnabled(false);
        switchModeButton.setEnabled(false);
        takeOffButton.setEnabled(false);
        landingButton.setEnabled(false);
        goHomeButton.setEnabled(false);

        statusBarFragment.setBatteryIconLevel(0);
        statusBarFragment.setRcIconLevel(0);
        releaseDevices();
        clearFlightState();
        eventBar.clearEvents();
    }

    /**
     * Every view field is bound here, so the callbacks above assume this has run first. The
     * single_hand_mode extra selects the stick fragment: 0 gives SelfieFragment, 1 or a missing
     * extra gives MotionFragment, and any other value leaves remoteController null.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_single_hand_rc);
        switchModeButton = (ImageButton) findViewById(R.id.switch_mode);
        switchModeButton.setOnClickListener(this);
        int type = getIntent().getIntExtra("single_hand_mode", 1);
        if (type == 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SelfieFragment fragment = new SelfieFragment();
            transaction.replace(R.id.control_fragment, fragment, "SelfieFragment");
            transaction.commit();
            remoteController = fragment;
        } else if (type == 1) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            MotionFragment fragment = new MotionFragment();
            transaction.replace(R.id.control_fragment, fragment, "MotionFragment");
            transaction.commit();
            remoteController = fragment;
        }

        // The toss hint, camcorder and status bar fragments come from the layout and are found by
        // id, not created in code.
        tossHintFragment = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.toss_hint);
        camcorderFragment = (RecordFragment) getSupportFragmentManager().findFragmentById(R.id.camcorder_fragment);
        camcorderFragment.setListener(recordListener);
        takeOffButton = (ImageButton) findViewById(R.id.btn_take_off);
        takeOffButton.setOnClickListener(this);
        // The same button gets both listeners. onTouch returns false, so the button's own touch
        // handling still runs after the long-press logic.
        takeOffButton.setOnTouchListener(this);
        recentPhotoButton = (ImageButton) findViewById(R.id.recent_photo);
        recentPhotoButton.setOnClickListener(this);

        ImageButton homeButton = (ImageButton) findViewById(R.id.btn_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the home button through onBackPressed, so an open panel is closed before
                // the screen can be left.
                onBackPressed();
            }
        });
        eventBar = (EventBar) findViewById(R.id.event_bar);
        eventBar.setAnimation(2);
        statusBarFragment = (BaseStatusFragment) getSupportFragmentManager().findFragmentById(R.id
                .status_bar);
        landingButton = (PreCheckToggleButton) findViewById(R.id.btn_landing);
        goHomeButton = (PreCheckToggleButton) findViewById(R.id.btn_go_home);
        cameraToneButton = (ImageButton) findViewById(R.id.btn_camera_tone);
        delayHintView = (TextView) findViewById(R.id.delay_hint);
        cameraToneFrame = (ViewGroup) findViewById(R.id.camera_tone_frame);
        eventListFrame = (ViewGroup) findViewById(R.id.event_list_frame);
        videoView = (SurfaceView) findViewById(R.id.video_view);
        landingButton.setPreCheckListener(this);
        goHomeButton.setPreCheckListener(this);
        cameraToneButton.setOnClickListener(this);
        videoView.setOnClickListener(this);

        flyingSpeedView = (TextView) findViewById(R.id.flying_speed);
        flyingSpeedView.setOnClickListener(this);
        flyingSpeedFrame = (ViewGroup) findViewById(R.id.flying_speed_frame);
        emergencyStopButton = (Button) findViewById(R.id.btn_emergency_stop);
        emergencyStopButton.setOnClickListener(this);

        //debug
        battDebugInfoView = (TextView) findViewById(R.id.batt_debug_info);
        if (!settings.isDevelopMode()) {
            battDebugInfoView.setVisibility(View.GONE);
        }
        VideoOverlayView mVideoOverlayView = (VideoOverlayView) findViewById(R.id.video_overlay);
        // Draws the overlay surface above the video surface view, which would otherwise cover it.
        mVideoOverlayView.setZOrderOnTop(true);
        setOverlay(mVideoOverlayView);
        // Runs last, after every view and fragment has been bound.
        showFirstInPrompt();
    }

    /**
     * One press can close the tone panel and the speed panel together. The event list is not
     * checked, so with only the list open the press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        boolean eventHandled = false;
        if (isCameraToneShown()) {
            hideCameraTone();
            eventHandled = true;
        }
        if (isFlyingSpeedShown()) {
            hideFlyingSpeed();
            eventHandled = true;
        }

        if (!eventHandled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Dispatches on identity, comparing the view against each stored control. Views not listed,
     * such as the panel frames, fall through and are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(switchModeButton)) {
            // Switching is refused while recording. Otherwise the pending mode is set to the other
            // mode and the button stays disabled until onModeChanged answers.
            if (recording) { //录制不能中断
                CommonUtil.showToast(this, R.string.rc_exit_recording);
                return;
            }
            if (cameraMode == 1) {
                setPendingMode(0);
            } else if (cameraMode == 0) {
                setPendingMode(1);
            } else {
                // cameraMode is expected to be only 0 or 1; any other value stops here with an
                // exception.
                throw new IllegalStateException("unexpected mCurrentMode:" + cameraMode);
            }
            switchModeButton.setEnabled(false);
        } else if (v.equals(cameraToneButton)) { // 拍照参数设置
            if (isEventListShown()) {
                hideEventList();
            }
            if (!isCameraToneShown()) {
                showCameraTone();
            } else {
                hideCameraTone();
            }
        } else if (v.equals(videoView)) {
            // A tap first closes whatever panels are open. Only a tap that closes nothing, made
            // while connected, reaches capture. For example, with the tone panel open, the first
            // tap closes it and the second tap takes the shot.
            boolean eventHandled = false;
            if (isCameraToneShown()) {
                hideCameraTone();
                eventHandled = true;
            }
            if (isFlyingSpeedShown()) {
                hideFlyingSpeed();
                eventHandled = true;
            }
            if (isEventListShown()) {
                hideEventList();
                eventHandled = true;
            }

            if (!eventHandled && connected) {
                handleCaptureClick(v);
            }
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
                // Opening may still do nothing, because showEventList needs at least two events.
                showEventList();
            }
        } else if (v.equals(emergencyStopButton)) {
            // Only local state changes here: motors off, calibration cleared, rc state back to
            // RC_STATE_INITIAL, the take-off look restored and, on streamable devices, the toss
            // hint hidden and disabled.
            motorState = motorStateOff;
            calibrating = false;
            updateTakeOffButton(false);
            rcState = RC_STATE_INITIAL;
            if (device.isStreamable()) {
                tossHintFragment.hideHint();
                tossHintFragment.setHintEnabled(false);
            }
        } else if (v.equals(flyingSpeedView)) {
            if (isEventListShown()) {
                hideEventList();
            }
            if (!isFlyingSpeedShown()) {
                showFlyingSpeed();
            } else {
                hideFlyingSpeed();
            }
        } else if (v.equals(recentPhotoButton)) {
            // Leaving for the gallery is blocked while recording or while the motors are on, but
            // only when connected; when disconnected, both checks are skipped.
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
            // The gallery opens in MainActivity, and this activity finishes instead of staying on
            // the back stack.
            finish();
        }
    }

    /**
     * The RC status dialog is shown before the vibrator is fetched, and both happen after the base
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shouldShowRcCheck() gates the RC status dialog shown at start.
        if (settings.shouldShowRcCheck()) {
            RcStatusDialog.showRcStatus(this, false);
        }
        feedbackVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalrorio.broadcast.double_tap");
        // Registered in onResume and unregistered in onPause, so the two calls stay paired. Only
        // senders holding the app's signature permission reach it.
        registerReceiver(doubleTapReceiver, filter, DOUBLE_TAP_PERMISSION, null);
    }

    /**
     * Implements the take-off long press. Down arms a 2400 ms message; up, cancel or a move beyond
     * 50 px removes it while it is still pending. Once it has fired, later events on the same
     * touch change nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(takeOffButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrateFeedback();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // Any earlier message is removed first so that only one long-press timer is
                    // pending at a time.
                    if (longPressHandler.hasMessages(1)) {
                        longPressHandler.removeMessages(1);
                    }
                    longPressHandler.sendEmptyMessageDelayed(1, 1200 * 2);
                    if (device.isStreamable()) {
                        // The countdown is told whether this press would take off (motors off) or
                        // not.
                        tossHintFragment.startCountdown(motorState == motorStateOff);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A release (or a cancelled touch) before the threshold cancels the long press
                    // and hides the hint.
                    // After the message has fired, a release changes nothing.
                    if (longPressHandler.hasMessages(1)) {
                        longPressHandler.removeMessages(1);
                        if (device.isStreamable()) {
                            tossHintFragment.hideHint();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    float dx = Math.abs((event.getX() - touchDownX)), dy = Math.abs((event
                            .getY() - touchDownY));
                    // Either axis alone is enough. For example, a drift of 60 px sideways cancels
                    // the press, while 40 px on both axes does not.
                    boolean isMoveAction = dx > 50 || dy > 50;
                    if (isMoveAction) {
                        if (longPressHandler.hasMessages(1)) {
                            longPressHandler.removeMessages(1);
                            //抛投
                            if (device.isStreamable()) {
                                tossHintFragment.hideHint();
                            }
                        }
                    }

                    break;
            }
        }
        return false;
    }

    /**
     * The new value is not used; the controller reloads its whole config instead.
     */
    @Override
    public void onSpeedChanged(int length) {
        if (remoteController != null) {
            remoteController.loadConfig(this);
        }
    }

    /**
     * Supplies the controller's elevation as the roll value, or 0 when initViews installed no
     * controller.
     */
    @Override
    public float getRoll() {
        if (remoteController != null) {
            float elevation = remoteController.getElevation();
            if (elevation != 0) {
                return elevation;
            }
        }
        return 0;
    }

    /**
     * Supplies the controller's throttle as the pitch value, or 0 without a controller.
     */
    @Override
    public float getPitch() {
        if (remoteController != null && remoteController.getThrottle() != 0) {
            return remoteController.getThrottle();
        }
        return 0;
    }

    @Override
    public float getYaw() {
        if (remoteController != null) {
            return remoteController.getYaw();
        }
        return 0;
    }

    /**
     * Supplies the controller's aileron as the throttle value, or 0 without a controller.
     */
    @Override
    public float getThrottle() {
        if (remoteController != null) {
            return remoteController.getAileron();
        }
        return 0;
    }

    /**
     * Only the landing toggle is checked: with the motors off it returns false and shows a hint.
     * The go-home toggle and every other case return true.
     */
    @Override
    public boolean onPreCheck(View v) {
        if (v.equals(landingButton)) {
            if (motorState == motorStateOff) {
                CommonUtil.showToast(this, R.string.rc_landing_disable_hint);
                return false;
            }
        }
        return true;
    }


    /**
     * Excess altitude counts as a pending warning and shows a level-4 event.
     */
    @Override
    protected void onAltitudeTooHighChanged(boolean flag) {
        super.onAltitudeTooHighChanged(flag);
        EventItem item = new EventItem(getString(R.string.rc_elevation_too_high), 4);
        adjustPendingWarnings(flag);
        if (flag) {
            eventBar.addEvent(item);
        } else {
            eventBar.removeEvent(item);
        }
    }

    /**
     * An SD card error shows a level-4 event but leaves the warning count unchanged.
     */
    @Override
    protected void onSdCardErrorChanged(boolean critical) {
        super.onSdCardErrorChanged(critical);
        final EventItem sdCardError = new EventItem(getString(R.string.rc_sd_card_error), 4);
        if (critical) {
            eventBar.addEvent(sdCardError);
        } else {
            eventBar.removeEvent(sdCardError);
        }
    }

    @Override
    protected void onFlightStarted() {
        super.onFlightStarted();
        // When the drone_face_switch resource is set, each flight start toggles the drone face setting between
        // 0 and 1 and shows the orientation hint.
        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            if (settings.getDroneFace() == 0) {
                settings.setDroneFace(1);
            } else {
                settings.setDroneFace(0);
            }
            OrientationHintToast.showOrientationHint(this, false);
        }
        // The config reload runs on every flight start, whether or not the drone face setting was
        // switched above.
        if (remoteController != null) {
            remoteController.loadConfig(this);
        }
    }

    /**
     * An unauthorized state counts as a pending warning, so take-off stays disabled until it is
     * cleared.
     */
    @Override
    protected void onUnauthorizedChanged(boolean flag) {
        super.onUnauthorizedChanged(flag);
        adjustPendingWarnings(flag);
        if (flag) {
            EventItem item = new EventItem(getString(R.string.rc_unauthorized), 4);
            eventBar.addEvent(item);
        } else {
            EventItem item = new EventItem(getString(R.string.rc_unauthorized), 4);
            eventBar.removeEvent(item);
        }
    }

    /**
     * Keeps the camcorder timer in step with the base class: while recording, it shows the elapsed
     * seconds given; otherwise it resets.
     */
    @Override
    protected void onRecordTimerChanged(boolean recording, int time) {
        super.onRecordTimerChanged(recording, time);
        if (recording) {
            camcorderFragment.setRecording(true);
            camcorderFragment.setTimerSeconds(time);
        } else {
            camcorderFragment.setRecording(false);
            camcorderFragment.resetTimer();
        }
    }

    /**
     * A barometer error counts as a pending warning and shows a level-4 event.
     */
    @Override
    protected void onBaroErrorChanged(boolean flag) {
        super.onBaroErrorChanged(flag);
        EventItem item = new EventItem(getString(R.string.rc_baro_error), 4);
        adjustPendingWarnings(flag);
        if (flag) {
            eventBar.addEvent(item);
        } else {
            eventBar.removeEvent(item);
        }
    }

}
