/*
 * Abstract playback contract plus a factory. create picks an implementation by integer type;
 * callers then initialize, attach a SurfaceView, set a listener and call playUrl. Implementations
 * report playback and surface lifecycle events back through PlayerListener.
 */
package com.melnovio.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class VideoPlayer {
	/**
	 * Only types 3 and 4 are accepted; any other value throws IllegalArgumentException rather than
	 * returning null.
	 */
	public static VideoPlayer create(int playerType) {
		switch (playerType) {
			case 3:
				return new IjkVideoPlayer();
			case 4:
				return new StubVideoPlayer();
			default:
				throw new IllegalArgumentException("Unknown RTVPlayer :" + playerType);
		}
	}

	public abstract void release();

	public abstract void initialize(Context context, int playerType, boolean enableGlobalMute);

	public abstract void setSurfaceView(SurfaceView videoView);

	/**
	 * Protected so subclasses call it directly; it stays null until setListener is called.
	 */
	protected PlayerListener listener;

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public abstract boolean playUrl(String rtspUrl);

	public abstract void stop();

	public abstract boolean isPlaying();

	public interface PlayerListener {
		void onPlaybackCompleted();

		void onSurfaceCreated(SurfaceHolder holder);

		void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

		void onPlaybackError();

		void onSurfaceDestroyed(SurfaceHolder holder);

		void onPrepared();

		void onPlaybackStopped();
	}
}
