/*
 * Mimics the player's state machine: setDataSource moves it from idle to initialized, and
 * prepareAsync moves it to preparing. A result posted to the main thread then moves it to
 * prepared, started or error, but only if the session counter is unchanged and the player is still
 * preparing.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for IjkMediaPlayer of the ijkplayer library (a native video renderer), written
 * from the app's callers. It decodes and draws nothing. prepareAsync only checks that the data
 * source can be opened and reports the outcome on the main thread: a local path or file: URI must
 * name an existing readable file, an http(s) URL must answer with a status below 400 (checked on a
 * background thread), and any other scheme (rtsp, udp, content, ...) is accepted as given, since
 * only a decoder could open it. Options are kept; "start-on-prepared" makes the player playing
 * once prepared.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 2;
    /** The four-character code "RV32" as a little-endian int. */
    public static final int SDL_FCC_RV32 = 'R' | ('V' << 8) | ('3' << 16) | ('2' << 24);

    private static final String TAG = "IjkMediaPlayer";
    private static final int CHECK_TIMEOUT_MS = 10000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_ERROR = 6;
    private static final int STATE_RELEASED = 7;

    private static boolean librariesLoaded;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Map<String, String>> options = new HashMap<>();
    private int state = STATE_IDLE;
    /** Bumped by stop, reset and release so that a pending preparation result is dropped. */
    private int session;
    private String dataSource;
    private SurfaceHolder display;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    public IjkMediaPlayer() {
    }

    /** No native libraries exist behind this stand-in; the call is only noted. */
    public static void loadLibrariesOnce(Object libLoader) {
        synchronized (IjkMediaPlayer.class) {
            if (!librariesLoaded) {
                librariesLoaded = true;
                Log.d(TAG, "stand-in player: no native libraries to load");
            }
        }
    }

    /**
     * Empty here; in ijkplayer this and native_profileEnd are native calls that start and stop
     * profiling of a library.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, String value) {
        Map<String, String> values = options.get(category);
        if (values == null) {
            values = new HashMap<>();
            options.put(category, values);
        }
        values.put(name, value);
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        if (state != STATE_IDLE) {
            throw new IllegalStateException("data source already set");
        }
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("empty data source");
        }
        dataSource = path;
        state = STATE_INITIALIZED;
    }

    /**
     * Only stored and never drawn to, whereas the real player renders video frames onto this
     * holder's surface.
     */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void prepareAsync() throws IllegalStateException {
        if (state != STATE_INITIALIZED) {
            throw new IllegalStateException("prepareAsync called in state " + state);
        }
        state = STATE_PREPARING;
        final int mySession = session;
        final String source = dataSource;
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            File file = new File(scheme == null ? source : uri.getPath());
            postOpenResult(mySession, file.isFile() && file.canRead());
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postOpenResult(mySession, httpAnswers(source));
                }
            }, TAG + "-open").start();
        } else {
            postOpenResult(mySession, true);
        }
    }

    /**
     * Answered from this stub's own state field, where the real player asks its native core
     * whether playback is running.
     */
    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    @Override
    public void start() throws IllegalStateException {
        if (state == STATE_IDLE || state == STATE_RELEASED) {
            throw new IllegalStateException("start called without a data source");
        }
        if (state == STATE_PREPARED || state == STATE_STARTED) {
            state = STATE_STARTED;
        }
    }

    /** Nothing is decoded, so there is no position to move. */
    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (state == STATE_RELEASED) {
            throw new IllegalStateException("seekTo called after release");
        }
    }

    public void stop() throws IllegalStateException {
        if (state == STATE_IDLE || state == STATE_RELEASED) {
            throw new IllegalStateException("stop called without a data source");
        }
        session++;
        state = STATE_STOPPED;
    }

    public void reset() {
        session++;
        dataSource = null;
        state = STATE_IDLE;
    }

    public void release() {
        session++;
        dataSource = null;
        display = null;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        state = STATE_RELEASED;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    private boolean httpAnswers(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(CHECK_TIMEOUT_MS);
            connection.setReadTimeout(CHECK_TIMEOUT_MS);
            int code = connection.getResponseCode();
            return code > 0 && code < 400;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot open " + source + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postOpenResult(final int forSession, final boolean opened) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (forSession != session || state != STATE_PREPARING) {
                    return;
                }
                if (opened) {
                    state = isStartOnPrepared() ? STATE_STARTED : STATE_PREPARED;
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                } else {
                    state = STATE_ERROR;
                    boolean handled = onErrorListener != null
                            && onErrorListener.onError(IjkMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    // As with the platform player, an error left unhandled ends in completion.
                    if (!handled && onCompletionListener != null) {
                        onCompletionListener.onCompletion(IjkMediaPlayer.this);
                    }
                }
            }
        });
    }

    private boolean isStartOnPrepared() {
        Map<String, String> values = options.get(OPT_CATEGORY_PLAYER);
        String value = values == null ? null : values.get("start-on-prepared");
        try {
            return value != null && Long.parseLong(value) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
