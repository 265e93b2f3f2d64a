/*
 * Base for a capture control panel that holds a record toggle, a timer text and a tappable
 * progress bar, with the host deciding what shows. Subclasses inflate the layout and assign all
 * three views. onCreateView then wires a tap on the bar to onSnapshot and a release on the toggle
 * to onStart or onStop. The toggle's checked state changes only through setRecording and
 * showProgress, while showProgress and showRecordControls switch between the bar and the record
 * controls.
 */
package com.melnovio.airselfie2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnovio.util.CommonUtil;
import com.melnovio.widget.NumberCircleProgressBar;

public abstract class RecordFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    protected NumberCircleProgressBar progressBar;
    protected ToggleButton recordToggle;
    protected TextView timerView;

    private RecordListener listener;
    /**
     * Mirrors the toggle's checked state so that setRecording can skip repeated calls.
     */
    private boolean recording = false;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    /**
     * onSnapshot comes from tapping the progress bar; onStart and onStop come from releasing the
     * record toggle.
     */
    interface RecordListener {
        void onSnapshot();

        void onStart();

        void onStop();
    }

    public void showProgress() {
        // hide record control
        this.recordToggle.setVisibility(View.INVISIBLE);
        this.timerView.setVisibility(View.INVISIBLE);
        // show progressbar
        this.progressBar.setVisibility(View.VISIBLE);
        // Progress mode ends the recording state, toggle included, so a later setRecording(true)
        // updates the controls again.
        this.recordToggle.setChecked(false);
        this.recording = false;
    }

    public void setProgress(int value) {
        this.progressBar.setProgress(value);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setProgressEnabled(boolean enabled) {
        this.progressBar.setEnabled(enabled);
    }

    /**
     * Resets the timer to 00:00 but leaves it hidden until setRecording(true) shows it; the
     * toggle's checked state is not touched.
     */
    public void showRecordControls() {
        resetTimer();
        // show record control
        this.recordToggle.setVisibility(View.VISIBLE);
        // hide progressbar
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    public void setTimerSeconds(int seconds) {
        this.timerView.setText(CommonUtil.formatDuration(seconds));
    }

    public void setToggleEnabled(boolean enabled) {
        this.recordToggle.setEnabled(enabled);
    }

    @SuppressLint("SetTextI18n")
    public void resetTimer() {
        this.timerView.setText("00:00");
    }

    public void setRecording(boolean recording) {
        // A repeated call with the same value does nothing, so the toggle and timer visibility
        // only change on a real switch.
        if (this.recording != recording) {
            this.recording = recording;
            if (recording) {
                this.recordToggle.setChecked(true);
                this.timerView.setVisibility(View.VISIBLE);
            } else {
                this.recordToggle.setChecked(false);
                this.timerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(progressBar)) {
            if (listener != null)
                listener.onSnapshot();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = createContentView(inflater, container);
        // All three views are required; a subclass that leaves one null makes this throw.
        if (progressBar != null && recordToggle != null && timerView != null) {
            progressBar.setOnClickListener(this);
            recordToggle.setOnTouchListener(this);
        } else {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }
        return view;
    }

    /**
     * processing touch event of recordToggle.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so the toggle never flips itself; its checked state
        // changes only through setRecording or showProgress.
        if (v.equals(recordToggle)) {
            if (listener != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                    // The checked state still shows the current recording, so a release while
                    // checked asks to stop and a release while unchecked asks to start.
                    if (recordToggle.isChecked()) {
                        listener.onStop();
                    } else {
                        listener.onStart();
                    }
                }
            } else {
                // With no listener the touch is passed on, and the toggle behaves as a plain
                // ToggleButton.
                return false;
            }
        }

        return true;
    }
}
