/*
 * Wraps one IjkMediaPlayer and the SurfaceView it draws on, so callers only set a listener and a
 * path. setVideoPath builds a fresh player, hands it the stored listener and the surface holder,
 * then starts asynchronous preparation, and results come back through the listener. The surface
 * callbacks attach and detach the player's display as the surface comes and goes, and detaching
 * from the window releases the player. The player field is null whenever no player exists, and
 * every method that touches it checks that first.
 */
package com.melnovio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video path with IjkMediaPlayer on a surface it holds, reporting the player's events to
 * a PlayerEventListener. The player is released when the view leaves its window.
 */
public class VideoPlayerIJK extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "VideoPlayerIJK";

    private final SurfaceView surfaceView;
    private IjkMediaPlayer player;
    private PlayerEventListener listener;

    public VideoPlayerIJK(Context context) {
        this(context, null);
    }

    public VideoPlayerIJK(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerIJK(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        // Registering this view as the holder's callback is what makes surfaceCreated and
        // surfaceDestroyed run.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
        // A listener set while a player exists is wired into it at once; one set earlier is picked
        // up by attachListener when the next player is made.
        if (player != null) {
            attachListener();
        }
    }

    /**
     * Opens the path in a new player, replacing any earlier one; the listener hears onPrepared (or
     * onError) when it is ready.
     */
    public void setVideoPath(String path) {
        // Releasing first stops any earlier player and frees its resources before the field is
        // overwritten.
        release();
        player = new IjkMediaPlayer();
        attachListener();
        try {
            player.setDataSource(path);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "cannot open " + path + ": " + e.getMessage());
            return;
        }
        // surfaceCreated sets the display again whenever the surface is created or recreated, so
        // this call and the surface's creation may happen in either order.
        player.setDisplay(surfaceView.getHolder());
        player.prepareAsync();
    }

    private void attachListener() {
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
    }

    private void release() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // The player stops drawing to a surface that is going away; surfaceCreated attaches it
            // again if the surface returns.
            player.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}
