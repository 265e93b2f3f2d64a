/*
 * Plays the bundled guide video one second after creation and then moves on to the policy screen
 * or MainActivity. On the first launch the first-entry flag is cleared at once, a skip button is
 * shown, and the end of the video starts the next screen. Later launches show playback controls
 * instead and re-show them at the end. onPause and onResume keep the position and play state
 * across interruptions.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnovio.settings.AppSettings;
import com.melnovio.util.CommonUtil;

public class StartupGuideActivity extends Activity {
    private VideoView videoView;
    private TextView skipButton;
    private MediaController mediaController;
    private AppSettings settings;
    private Handler handler = new Handler();

    private boolean finishOnComplete = false;
    private boolean wasPlaying = false;
    private int savedPosition = 0;

    private void startNextScreen() {
        Intent intent;
        // The policy screen appears only for a China locale with the show_policy resource true and
        // the policy not yet read; every other case goes to MainActivity.
        if (CommonUtil.isChinaLocale(this)) {
            boolean showPolicy = getResources().getBoolean(R.bool.show_policy);
            if (!AppSettings.getInstance(this).isPolicyRead() && showPolicy) {
                intent = new Intent(this, PolicyActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
    }

    public void playTutorialVideo() {
        // Skips the call if the video is already playing, so the delayed start cannot restart it.
        if (videoView.isPlaying()) {
            return;
        }
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.app_guide;
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The flag is cleared before leaving so the next screen is started only once.
                if (finishOnComplete) {
                    finishOnComplete = false;
                    startNextScreen();
                    finish();
                } else {
                    // mediaController exists only on later launches, the same ones where
                    // finishOnComplete is false.
                    mediaController.show(5000);
                }
            }
        });
        videoView.requestFocus();
        videoView.start();
        wasPlaying = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the flag stops a later completion from opening the next screen after the user
        // backs out.
        if (finishOnComplete) {
            finishOnComplete = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup_guide);

        videoView = findViewById(R.id.video_view);
        skipButton = findViewById(R.id.video_skip);

        settings = AppSettings.getInstance(this);
        if (settings.isFirstEntry()) {
            Log.i("TutorialVideoActivity", "First entry!");
            settings.setFirstEntry(false);
            finishOnComplete = true;
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.INVISIBLE);

            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        }

        // The one-second delay gives the layout time to appear before playback starts; onDestroy
        // removes this callback if the activity ends first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playTutorialVideo();
            }
        }, 1000L);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnComplete = false;
                startNextScreen();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        wasPlaying = false;
        savedPosition = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlaying = true;
        } else {
            wasPlaying = false;
        }
        // The position is saved even when paused, so onResume seeks back to where the video
        // stopped.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes play only if the video was playing when paused, and otherwise just restores the
        // position.
        if (!videoView.isPlaying()) {
            videoView.seekTo(savedPosition);
            if (wasPlaying) {
                wasPlaying = false;
                videoView.start();
            }
        }
    }
}
