package tv.danmaku.ijk.media.player;

/**
 * Plain stand-in for the player interface of the ijkplayer library (a native video renderer),
 * written from the app's callers: the listener interfaces they implement and the two calls they
 * make through this type. Nothing is decoded.
 */
public interface IMediaPlayer {

    void start() throws IllegalStateException;

    void seekTo(long msec) throws IllegalStateException;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
