package com.melnovio.widget;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Everything VideoPlayerIJK's player reports, in one listener.
 */
public interface PlayerEventListener extends IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {
}
