/*
 * Plays the video named by the launching Intent's data URI in a VideoView with a MediaController.
 * onCreate wires the controller and starts playback, and a touch on the video toggles the
 * controller. onPause and onResume save and restore the position and whether playback should
 * continue.
 */
package com.melnovio.widget;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melnovio.airselfie2.R;

public class LocalVideoPlayerActivity extends Activity implements View.OnTouchListener {
    private Handler handler = new Handler();
    private MediaController mediaController;
    private VideoView videoView;

    private void toggleController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }


    /**
     * A second start while playing is skipped, and without a data URI nothing is loaded.
     */
    public void playVideo() {
        if (videoView.isPlaying()) {
            return;//避免 重复播放
        }
        Uri uri = getIntent().getData();
        if (uri == null) return;
        videoView.setVideoPath(uri.toString());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The controller appears as soon as the media is ready; after completion it stays
                // for 5000 ms.
                mediaController.show();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaController.show(5000);
            }
        });
        videoView.requestFocus();
        videoView.start();
        resumePlaying = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);

        videoView = findViewById(R.id.video_view);
        videoView.setOnTouchListener(this);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        playVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        resumePlaying = false;
        savedPosition=0;
        mediaController.hide();
    }

    /**
     * Written in onPause and read in onResume: whether playback was running, and the position in
     * milliseconds to seek back to.
     */
    private boolean resumePlaying = false;
    private int savedPosition = 0;

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            resumePlaying = true;
        } else {
            resumePlaying = false;
        }
        // The position is read after pausing, so it matches the frame left on screen.
        savedPosition=videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks back to the saved position and restarts only if playback was running when paused;
        // a paused video stays paused.
        if(!videoView.isPlaying()){
            videoView.seekTo(savedPosition);
            if(resumePlaying){
                resumePlaying=false;
                videoView.start();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        toggleController();
        // Returning false leaves the touch to the VideoView's own handling.
        return false;
    }
}
