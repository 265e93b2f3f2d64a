/*
 * Plays one video in the player view of activity_player and loops it. onCreate loads the ijk
 * native libraries and takes the URL from the "videoPath" extra or, for an ACTION_VIEW intent,
 * from the intent data. By default it swaps that URL for the caching proxy's URL before passing it
 * to playVideo. Playback starts once the source is prepared and restarts from 0 on completion, and
 * the native profiling begun in onCreate is ended in onDestroy.
 */
package com.melnovio.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.melnovio.airselfie2.AirSelfie2Application;
import com.melnovio.airselfie2.R;
import com.danikula.videocache.HttpProxyCacheServer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends Activity implements IMediaPlayer.OnCompletionListener {

    private VideoPlayerIJK playerView;
    private Handler handler = new Handler();

    public void playVideo(String videoUrl) {
        playerView.setVideoPath(videoUrl);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_player);
        // The native libraries must be loaded before any player is used; loadLibrariesOnce loads
        // them only on the first call.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        final Intent intent = getIntent();
        String videoUrl = getIntent().getStringExtra("videoPath");
        String action = intent.getAction();
        // The data URI of a VIEW intent takes precedence over the extra.
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            videoUrl = intent.getDataString();
        }
        playerView = findViewById(R.id.ijk_player);
        // The listener is set before the path is given, so it is in place for what the player
        // reports afterwards.
        playerView.setListener(new PlayerEventListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                // Loops by seeking back to 0 and starting again.
                player.seekTo(0);
                player.start();
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }

            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {

            }

            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {

            }

            @Override
            public void onPrepared(IMediaPlayer p) {
                // Starts playback as soon as the source is prepared.
                p.start();
            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                return false;
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }
        });
        // "useProxy" defaults to true, so a caller must pass false to play the URL directly.
        final boolean useProxy = intent.getBooleanExtra("useProxy", true);
        // The proxy lookup happens by default, and the proxy URL is what gets played.
        if (useProxy) {
            final HttpProxyCacheServer proxyCache = AirSelfie2Application.getRequestQueue(this);
            // Logs whether the whole file is already in the proxy's cache.
            Log.d("VideoPlayerActivity", "full cached:" + proxyCache.isCached(videoUrl));
            final String proxyUrl = proxyCache.getProxyUrl(videoUrl);
            Log.d("VideoPlayerActivity", "use proxy url " + proxyUrl + " instead of " + videoUrl);
            videoUrl = proxyUrl;
        }
        playVideo(videoUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with native_profileBegin in onCreate.
        IjkMediaPlayer.native_profileEnd();
    }
}
