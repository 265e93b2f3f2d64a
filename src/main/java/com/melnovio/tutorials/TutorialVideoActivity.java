/*
 * Plays a tutorial video named by the intent's data URI. Bundled resources play directly, while
 * remote URLs go through an HttpProxyCacheServer that caches them as they stream. onCreate wires
 * up the VideoView and MediaController, then posts startPlayback to run one second later. onPause
 * and onResume save and restore the position and whether playback was running. onDestroy cancels a
 * pending start and releases the player and the cache listener; touches on the video toggle the
 * controller.
 */
package com.melnovio.tutorials;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melnovio.airselfie2.AirSelfie2Application;
import com.melnovio.airselfie2.R;
import com.melnovio.util.CommonUtil;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;

public class TutorialVideoActivity extends AppCompatActivity implements View.OnTouchListener, CacheListener {

    private VideoView videoView;
    private MediaController mediaController;
    private ProgressBar progressBar;
    private Handler handler = new Handler();
    /**
     * Set by onPause when it interrupted running playback, so onResume restarts playback only in
     * that case.
     */
    private boolean wasPlaying = false;
    /**
     * Position in milliseconds captured in onPause; it is 0 until the first pause.
     */
    private int savedPosition = 0;

    private boolean isAndroidResource(String url) {
        return url != null && url.startsWith("android.resource://");
    }

    private void toggleControls() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    public void onCacheAvailable(File file, String url, int percentsAvailable) {
        Log.d("TutorialVideoActivity", String.format("onCacheAvailable. percents: %d, file: %s, url: %s", percentsAvailable, file, url));
    }

    public void startPlayback() {
        // Returns early so a video that is already running is not restarted.
        if (videoView.isPlaying()) return;
        Uri data = getIntent().getData();

        if (data == null) {
            return;
        }

        String videoUrl = data.toString();
        if (!isAndroidResource(videoUrl)) {
            // Remote videos are streamed through the caching proxy
            HttpProxyCacheServer proxy = AirSelfie2Application.getRequestQueue(this);
            // A fully cached URL can play without network, so the connectivity check is skipped
            // for it.
            if (proxy.isCached(videoUrl)) {
                Log.d("TutorialVideoActivity", "video is fully cached " + videoUrl);
            } else if (!CommonUtil.hasUsableNetwork(this)) {
                // With no cache and no usable network, OK or cancel finishes the activity, and the
                // return below means playback never starts.
                new AlertDialog.Builder(this, android.support.design.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(R.string.hint_no_internet)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create().show();
                return;
            }
            // Reached for a cached URL or when the network is usable; the VideoView is then
            // pointed at the proxy's local URL instead of the remote one.
            proxy.registerCacheListener(this, videoUrl);
            String proxyUrl = proxy.getProxyUrl(videoUrl);
            Log.d("TutorialVideoActivity", "Use proxy url " + proxyUrl + " instead of original url " + videoUrl);
            videoUrl = proxyUrl;
        }

        videoView.setVideoPath(videoUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Hides the loading spinner once the media is ready and shows the playback
                // controls.
                progressBar.setVisibility(View.INVISIBLE);
                mediaController.show();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After the video ends, the controls are shown for 5000 ms.
                mediaController.show(5000);
            }
        });
        videoView.requestFocus();
        videoView.start();
        // Cleared so that a later onResume does not call start a second time.
        wasPlaying = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);

        videoView = findViewById(R.id.video_view);
        videoView.setOnTouchListener(this);

        progressBar = findViewById(R.id.progressBar);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);

        // Playback begins one second after creation; onDestroy removes this runnable if the
        // activity closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlayback();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, including a
        // startPlayback that has not run yet.
        handler.removeCallbacksAndMessages(null);
        AirSelfie2Application.getRequestQueue(this).unregisterCacheListener(this);
        videoView.stopPlayback();
        wasPlaying = false;
        savedPosition = 0;
        mediaController.hide();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPlaying = false;
        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlaying = true;
        }
        // Read after pausing, so the saved position matches where playback stopped.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume savedPosition is 0, so this seeks to the start before the delayed
        // startPlayback has run.
        if (!videoView.isPlaying()) {
            videoView.seekTo(savedPosition);

            if (wasPlaying) {
                wasPlaying = false;
                videoView.start();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("TutorialVideoActivity", "event :" + event.toString());
        toggleControls();
        // Returning false does not consume the event, so the view still handles it itself.
        return false;
    }
}
