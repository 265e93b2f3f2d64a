/*
 * Shows a countdown hint. After startCountdown, stepRunnable runs showStep about once a second:
 * steps 1 to 3 each light one more of three indicators and play a countdown sound, and step 4 may
 * play a ready sound before fading the root view out. The field step is the shared cursor:
 * scheduleNextStep advances it before posting, and hideHint resets it to 0 and removes any pending
 * run. The sounds come from a SoundPool created in onAttach and released in onDetach.
 */
package com.melnovio.widget;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melnovio.airselfie2.R;

public class TossHintFragment extends Fragment {

    private TextView hintView;
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private ViewGroup indicatorGroup;
    private SoundPool soundPool;
    private int countdownSoundId;
    private int readySoundId;

    private Handler handler = new Handler();
    /**
     * Next step stepRunnable will show; 0 means idle.
     */
    private int step = 0;
    private boolean hintEnabled;
    private boolean countdownArmed;

    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the field at run time, so the value advanced by scheduleNextStep is the one
            // shown.
            showStep(step);
        }
    };

    private void showStep(int step) {
        // With no view, the step is dropped and nothing is rescheduled, which ends the sequence.
        if (getView() == null) {
            return;
        }
        if (getView().getVisibility() != View.VISIBLE) {
            getView().setVisibility(View.VISIBLE);
        }
        switch (step) {
            case 1:
                // The first step swaps the text hint for the indicator row.
                if (indicatorGroup.getVisibility() == View.INVISIBLE) {
                    indicatorGroup.setVisibility(View.VISIBLE);
                }
                if (hintView.getVisibility() == View.VISIBLE) {
                    hintView.setVisibility(View.INVISIBLE);
                }
                indicator1.setEnabled(true);
                indicator2.setEnabled(false);
                indicator3.setEnabled(false);
                playSound(countdownSoundId);
                scheduleNextStep();
                break;
            case 2:
                indicator1.setEnabled(true);
                indicator2.setEnabled(true);
                indicator3.setEnabled(false);
                playSound(countdownSoundId);
                scheduleNextStep();
                break;
            case 3:
                indicator1.setEnabled(true);
                indicator2.setEnabled(true);
                indicator3.setEnabled(true);
                playSound(countdownSoundId);
                scheduleNextStep();
                break;
            case 4:
                // The ready sound needs both the hint setting and the sound flag of the last
                // startCountdown.
                if (countdownArmed && hintEnabled) {
                    playSound(readySoundId);
                }
                final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is hidden only after the fade finishes, so it stays visible
                        // while the animation plays.
                        hideHint();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                getView().startAnimation(fadeOut);
                break;
        }
    }

    private void scheduleNextStep() {
        step++;
        handler.postDelayed(stepRunnable, 1000);
    }

    private void playSound(int soundId) {
        if (soundPool != null) {
            // Plays at full volume on both channels, priority 0, without looping, at normal rate;
            // skipped once onDetach has released the pool.
            soundPool.play(soundId, 1, 1, 0, 0, 1.0f);
        }
    }

    public void hideHint() {
        if (getView() != null) {
            if (indicatorGroup.getVisibility() == View.VISIBLE) {
                indicatorGroup.setVisibility(View.INVISIBLE);
            }
            if (hintView.getVisibility() == View.VISIBLE) {
                hintView.setVisibility(View.INVISIBLE);
            }
            // GONE takes the view out of layout, while the children are returned to their starting
            // visibility for the next run.
            getView().setVisibility(View.GONE);
        }
        step = 0;
        handler.removeCallbacks(stepRunnable);
    }

    public void startCountdown(boolean withSound) {
        countdownArmed = withSound;
        // A fade-out still playing from the last run must not hide this one when it ends.
        if (getView() != null && getView().getAnimation() != null) {
            getView().getAnimation().setAnimationListener(null);
        }
        handler.removeCallbacks(stepRunnable);
        // With hint and sound both on, the countdown is skipped and step 4 goes straight to the
        // ready sound and fade; otherwise the run starts at step 1.
        step = hintEnabled && countdownArmed ? 4 : 1;
        // The first step runs 400 ms after the call, and later steps 1000 ms apart.
        handler.postDelayed(stepRunnable, 400);
    }

    public void setHintEnabled(boolean enabled) {
        hintEnabled = enabled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With one stream, a new sound can stop one that is still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownSoundId = soundPool.load(activity, R.raw.toss_counterdown, 1);
        readySoundId = soundPool.load(activity, R.raw.toss_ready, 1);
        step = 0;
        // The cursor and both flags reset on every attach, so setHintEnabled must be called again
        // after re-attaching.
        hintEnabled = false;
        countdownArmed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_toss_hint, container, false);
        hintView = rootView.findViewById(R.id.hint);
        indicatorGroup = rootView.findViewById(R.id.indicator_group);
        indicator1 = rootView.findViewById(R.id.indicator1);
        indicator2 = rootView.findViewById(R.id.indicator2);
        indicator3 = rootView.findViewById(R.id.indicator3);

        // Starts hidden; showStep makes the view visible when a step runs.
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        soundPool.release();
        // Cleared so that playSound skips playback after release.
        soundPool = null;
    }
}
