/*
 * No-op implementation of every PlayerListener callback, usable where a listener must be set but
 * events are ignored, or as a base class that overrides only the callbacks it needs.
 */
package com.melnovio.player;

import android.view.SurfaceHolder;

public class EmptyPlayerListener implements VideoPlayer.PlayerListener {
	@Override
	public void onPlaybackCompleted() {
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void onPlaybackError() {
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPrepared() {
	}

	@Override
	public void onPlaybackStopped() {
	}
}
