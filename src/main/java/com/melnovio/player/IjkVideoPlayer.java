/*
 * Plays a URL through IjkMediaPlayer on a SurfaceView and forwards player and surface events to
 * the shared listener. The native player is created lazily by ensurePlayer, rebuilt by
 * openDataSource whenever the URL changes, and released when the surface is destroyed, so a later
 * call builds a fresh one. Callers must attach a SurfaceView before playUrl, because startPlayback
 * refuses to prepare without a surface holder. Preparation is asynchronous: playUrl returns once
 * prepareAsync is requested, and readiness or failure arrives later through onPrepared and
 * onError.
 */
package com.melnovio.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

class IjkVideoPlayer extends VideoPlayer implements SurfaceHolder.Callback,
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {
	/**
	 * Null after release; methods that use it call ensurePlayer first.
	 */
	private IjkMediaPlayer player;
	/**
	 * Set by playUrl; true tells startPlayback to rebuild the player and set the new source before
	 * preparing.
	 */
	private boolean sourceChanged = false;
	private boolean prepared = false;
	private boolean started = false;
	/**
	 * Kept current by the SurfaceHolder callbacks and cleared when the surface is destroyed.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * Last URL given to playUrl; kept across release so a repeat call can be compared against it.
	 */
	private String dataSource;

	private void ensurePlayer() {
		if (player == null) {
			createPlayer();
		}
	}

	/**
	 * Always discards the current player and builds a new one before setting the source, so the
	 * source goes onto a player carrying the createPlayer options. If setDataSource throws, it
	 * returns false and leaves the fresh player without a source.
	 */
	private boolean openDataSource() {
		release();
		createPlayer();

		try {
			player.setDataSource(dataSource);
			return true;
		} catch (IOException | IllegalArgumentException | IllegalStateException ex) {
			Log.e("IJK", "fail to open video location:" + ex.getMessage());
			return false;
		}
	}

	@Override
	public void release() {
		if (player != null) {
			// reset comes before release, and the field is then nulled so the next ensurePlayer
			// builds a new player.
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public void initialize(Context context, int playerType, boolean enableGlobalMute) {
		release();
		createPlayer();
	}

	@Override
	public void setSurfaceView(SurfaceView videoView) {
		ensurePlayer();
		if (videoView == null) {
			Log.e("IJK", "no surface view was assgined");
			return;
		}

		SurfaceHolder holder = videoView.getHolder();
		// Registering this object means later surface create, change and destroy events rebind or
		// release the player.
		holder.addCallback(this);
		player.setDisplay(holder);
		surfaceHolder = holder;
	}

	@Override
	public boolean playUrl(String rtspUrl) {
		ensurePlayer();
		if (rtspUrl == null) {
			Log.e("IJK", "Video Location can not be null");
			return false;
		}

		// Example: the first call compares the URL against a null dataSource and marks a change; a
		// repeat with the same URL keeps the existing player and its source.
		if (!rtspUrl.equals(dataSource)) {
			sourceChanged = true;
			dataSource = rtspUrl;
		} else {
			sourceChanged = false;
		}

		return startPlayback();
	}

	@Override
	public void stop() {
		ensurePlayer();
		// Acts only while playing, so the listener hears onPlaybackStopped only when a stop
		// actually happens.
		if (player.isPlaying()) {
			player.stop();
			listener.onPlaybackStopped();
		} else {
			Log.i("IJK", "player has been alrady stopped");
		}
	}

	@Override
	public boolean isPlaying() {
		ensurePlayer();
		return player.isPlaying();
	}

	public void createPlayer() {
		// Every path that builds a player comes through here, so each new player gets the same
		// RTSP-over-TCP, small probe and buffer sizes, frame dropping and start-on-prepared
		// settings.
		player = new IjkMediaPlayer();
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 10240);

		// Player callbacks come back to this object, which relays them to listener.
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
	}

	public boolean startPlayback() {
		ensurePlayer();
		if (player.isPlaying()) {
			Log.e("IJK", "I'm playing already");
			return false;
		}

		if (surfaceHolder == null) {
			Log.e("IJK", "set SurfaceView before call play");
			return false;
		}

		// With an unchanged URL the existing player is prepared again as is. If prepareAsync
		// throws IllegalStateException, the catch rebuilds the player with dataSource and retries
		// once; an exception from the retry propagates to the caller.
		if (sourceChanged && !openDataSource()) {
			return false;
		} else {
			player.setDisplay(surfaceHolder);
			try {
				player.prepareAsync();
			} catch (IllegalStateException ex) {
				Log.d("IJK", "player in illegal state, reset and retry");
				if (openDataSource()) {
					player.setDisplay(surfaceHolder);
					player.prepareAsync();
				}
			}
		}

		// True means preparation was requested; readiness arrives later through onPrepared.
		return true;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		listener.onPlaybackCompleted();
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		listener.onPlaybackError();
		// Returning false reports the error to the player as not handled.
		return false;
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		listener.onPrepared();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Rebinding the display keeps the player drawing to the holder the system currently
		// reports.
		surfaceHolder = holder;
		ensurePlayer();
		player.setDisplay(holder);
		if (listener != null) {
			listener.onSurfaceChanged(holder, format, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		ensurePlayer();
		player.setDisplay(holder);
		if (listener != null) {
			listener.onSurfaceCreated(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder makes startPlayback refuse until a new surface arrives, and the
		// released player is rebuilt by the next call that needs it.
		surfaceHolder = null;
		release();
		if (listener != null) {
			listener.onSurfaceDestroyed(holder);
		}
	}
}
