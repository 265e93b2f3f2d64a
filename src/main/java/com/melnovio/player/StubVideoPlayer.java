/*
 * VideoPlayer that does nothing. Lifecycle calls are ignored, playUrl always reports failure and
 * isPlaying always returns false.
 */
package com.melnovio.player;

import android.content.Context;
import android.view.SurfaceView;

public class StubVideoPlayer extends VideoPlayer {
	@Override
	public void release() {
	}

	@Override
	public void initialize(Context context, int playerType, boolean enableGlobalMute) {
	}

	@Override
	public void setSurfaceView(SurfaceView videoView) {
	}

	@Override
	public boolean playUrl(String rtspUrl) {
		return false;
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isPlaying() {
		return false;
	}
}
