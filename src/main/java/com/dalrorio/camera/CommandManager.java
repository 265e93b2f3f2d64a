package com.dalrorio.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrorio.camera2.CameraInfo;
import com.dalrorio.camera2.CameraProtocol;
import com.dalrorio.camera2.JsonUtil;
import com.dalrorio.network.FtpClient;
import com.dalrorio.network.TCPClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera control of the main drone family. Commands go one at a time over the TCPClient link, on
 * one worker thread: a JsonUtil request {"CMD":n,...} is answered by one line
 * {"CMD":n,"RESULT":r,"PARAM":{status}}, where RESULT 0 means done and PARAM is the status that
 * CameraInfo.fromJson reads, with the firmware version ("FirmWare") and serial number ("SN") that
 * queryFirmwareVersion and querySerialNumber give. The queued CameraCommand then answers its callback on
 * the main thread. Files are listed over FTP in the camera's photo and video folders.
 */
public class CommandManager implements CameraFactory.CameraControl {

    /**
     * Both the folder the FTP listing reads and the prefix of the paths and URLs built below; the
     * slashes at both ends let a bare name be appended, as in "/photo/" + name.
     */
    private static final String PHOTO_FOLDER = "/photo/";
    private static final String VIDEO_FOLDER = "/video/";

    private static CommandManager instance = null;

    /**
     * The camera mode: 0 photo, 1 video, 2 playback. ModeCommand and RecordStateCommand read and
     * write it.
     */
    public int cameraMode;

    /**
     * Answers are posted through this handler, so every callback runs on the main thread, whatever
     * thread sent the command.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread keeps commands, deletes and FTP listings in queue order, so only one
     * request waits on the link at a time and reply is never shared.
     */
    private ExecutorService worker = Executors.newSingleThreadExecutor();
    private TCPClient link = TCPClient.getsInstance();
    private boolean started = false;

    /**
     * Counts disconnect() calls. Commands queued before the last one are dropped with their
     * replies, as CommandQueue drops its pending commands, so no reply reaches a closed screen.
     */
    private volatile int session;

    /**
     * The reply to the command being handled; only the worker thread uses it.
     */
    private JSONObject reply;

    /**
     * Answers id with 100 and data() when the camera reports RESULT 0, else with 101 and no data.
     */
    private static class ResultCommand extends CameraCommand {
        private int id;

        ResultCommand(CameraMessage.MessageCallback cb, int id) {
            super(cb);
            this.id = id;
        }

        Object data(JSONObject param) {
            return null;
        }

        @Override
        public void handle(CommandManager handler, CameraInfo info) {
            // A null info (no reply came) or a missing RESULT (read as -1) both count as failure.
            if (info != null && handler.reply.optInt("RESULT", -1) == 0) {
                handler.scheduleNow(callback, id, 100, data(handler.reply.optJSONObject("PARAM")));
            } else {
                handler.scheduleNow(callback, id, 101, null);
            }
        }
    }

    private CommandManager() {
    }

    public static CommandManager getInstance() {
        if (instance == null)
            instance = new CommandManager();
        return instance;
    }

    /**
     * cb must not be null. The call is always posted, so even a caller on the main thread gets its
     * answer after this returns.
     */
    public void scheduleNow(final CameraMessage.MessageCallback cb, final int id, final int result,
                            final Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(id, result, data);
            }
        });
    }

    /**
     * Sends json and returns the reply with the same CMD, or null when the link fails or no reply
     * comes in time.
     */
    private JSONObject request(CameraProtocol.Command cmd, String json) {
        // A negative count from send means the request never left, so there is no reply to wait
        // for.
        if (link.send(json) < 0) {
            Log.e("CommandManager", "send failed: " + json);
            return null;
        }
        String line;
        // Lines that are not JSON, and lines whose CMD differs, such as a late reply to an earlier
        // command, are skipped. A reply without CMD reads as -1 and never matches. A null from
        // receive ends the wait.
        while ((line = link.receive()) != null) {
            try {
                JSONObject answer = new JSONObject(line);
                if (answer.optInt("CMD", -1) == cmd.ordinal()) {
                    return answer;
                }
            } catch (JSONException e) {
                Log.e("CommandManager", "bad reply: " + line);
            }
        }
        Log.e("CommandManager", "no reply: " + json);
        return null;
    }

    /**
     * Queues the request; the command then runs on the worker with the status of the reply, or
     * with null when none came. Nothing runs or answers after a disconnect().
     */
    private void execute(final CameraProtocol.Command cmd, final String json,
                         final CameraCommand command) {
        // The session is taken at queue time and checked twice: before the request runs, and again
        // when the answer reaches the main thread, since disconnect() may come in between.
        final int queuedIn = session;
        final CameraMessage.MessageCallback cb = command.callback;
        if (cb != null) {
            // Commands answer through their callback field, so replacing it here gates every
            // answer they post; a null callback stays null.
            command.callback = new CameraMessage.MessageCallback() {
                @Override
                public void onResult(int msgId, int result, Object data) {
                    if (queuedIn == session)
                        cb.onResult(msgId, result, data);
                }
            };
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A disconnect() after queuing drops the request without touching the link.
                if (queuedIn != session)
                    return;
                // Set before handle(), which reads handler.reply for RESULT and PARAM.
                reply = request(cmd, json);
                CameraInfo info = null;
                if (reply != null) {
                    info = CameraInfo.fromJson(reply);
                }
                command.handle(CommandManager.this, info);
            }
        });
    }

    private void queryStatus(CameraCommand command) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_STATUS;
        execute(cmd, JsonUtil.createCmdJson(cmd.ordinal()), command);
    }

    /**
     * Opens the link and sets the camera's clock to the phone's; the link stays open until
     * disconnect().
     */
    @Override
    public void init(final Context appContext) {
        // A second init() or connect() before disconnect() neither reopens the link nor sets the
        // clock again.
        if (started)
            return;
        started = true;
        // Queued before the time command on the same single worker, so the link is open before the
        // first request is sent.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                link.init(appContext);
            }
        });
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_SET_TIME;
        // No callback: the outcome is only logged.
        execute(cmd, JsonUtil.createTimeJson(cmd.ordinal()), new CameraCommand(null) {
            @Override
            public void handle(CommandManager handler, CameraInfo info) {
                Log.i("CommandManager", "time set: " + (info != null));
            }
        });
    }

    @Override
    public void connect(Context appContext, String ssid) {
        // ssid is not used; connecting is the same as init().
        init(appContext);
    }

    @Override
    public void disconnect() {
        if (!started)
            return;
        // started is cleared and session bumped first, so commands still queued are dropped and
        // deinit runs after the request in progress. A later init() queues link.init after this
        // deinit.
        started = false;
        session++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                link.deinit();
            }
        });
    }

    @Override
    public String getPhotoStreamUrl() {
        return CameraBase.rtspUrl;
    }

    /**
     * Deletes the file at path (a folder and a name) on the camera; blocks until the camera
     * answers, so it must not run on the main thread.
     */
    @Override
    public boolean deleteFile(String path) {
        // Splits at the last slash: "/video/a.mp4" gives folder "/video/" and name "a.mp4". A path
        // with no slash gives folder "" and the whole path as the name.
        int last = path.lastIndexOf('/');
        final String json = JsonUtil.createDeleteFilesJson(
                CameraProtocol.Command.CMD_REQ_DELETE_FILES.ordinal(),
                path.substring(0, last + 1), new String[]{path.substring(last + 1)});
        try {
            // Runs on the worker, so the delete waits its turn behind queued commands. get()
            // blocks the caller until then, and any failure or interrupt returns false.
            return worker.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    JSONObject answer = request(CameraProtocol.Command.CMD_REQ_DELETE_FILES, json);
                    return answer != null && answer.optInt("RESULT", -1) == 0;
                }
            }).get();
        } catch (Exception e) {
            Log.e("CommandManager", "delete failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void startRecording(CameraMessage.MessageCallback callback) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_START_RECORD;
        execute(cmd, JsonUtil.createCmdJson(cmd.ordinal()), new ResultCommand(callback, 3));
    }

    @Override
    public void stopRecording(CameraMessage.MessageCallback callback) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_STOP_RECORD;
        execute(cmd, JsonUtil.createCmdJson(cmd.ordinal()), new ResultCommand(callback, 4));
    }

    @Override
    public void queryRecordTime(CameraMessage.MessageCallback cb) {
        queryStatus(new CameraCommand.RecordTimeCommand(cb));
    }

    @Override
    public void queryRecordState(CameraMessage.MessageCallback cb) {
        queryStatus(new CameraCommand.RecordStateCommand(cb));
    }

    /**
     * One photo, as takePhoto(callback, 0).
     */
    @Override
    public void capturePhoto(CameraMessage.MessageCallback callback) {
        takePhoto(callback, 0);
    }

    /**
     * Lists the photo folder (CameraBase.modePhoto), the video folder (modeVideo) or both; the
     * names reach the callback on the main thread, null when the FTP listing fails.
     */
    @Override
    public void fetchFileList(final int pageNumber, final CameraBase.ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> names = null;
                // modeVideo lists only videos, modePhoto only photos, and any other value lists
                // both, photos first.
                if (pageNumber != CameraBase.modeVideo) {
                    names = addNames(names, FtpClient.getInstance().listFiles(PHOTO_FOLDER));
                }
                if (pageNumber != CameraBase.modePhoto) {
                    names = addNames(names, FtpClient.getInstance().listFiles(VIDEO_FOLDER));
                }
                // null only when no folder listing came back; empty folders give an empty array.
                final String[] list = names == null ? null : names.toArray(new String[names.size()]);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFileList(list);
                    }
                });
            }
        });
    }

    /**
     * names stays null until some listing returns, so a failed listing is told apart from an empty
     * folder.
     */
    private static ArrayList<String> addNames(ArrayList<String> names, String[] list) {
        if (list == null)
            return names;
        if (names == null)
            names = new ArrayList<>();
        Collections.addAll(names, list);
        return names;
    }

    /**
     * Starts the gyro calibration; value is the "3,3" the calibration screen sends, echoed back
     * as the size of the reply.
     */
    @Override
    public void startGyroCalibration(final String value, CameraMessage.MessageCallback cb) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_GYRO_CALIBRATION;
        execute(cmd, JsonUtil.createStringParamJson(cmd.ordinal(), value),
                new ResultCommand(cb, 28) {
                    @Override
                    Object data(JSONObject param) {
                        // value must be two integers split by a comma; "3,3" gives a 3 by 3 size,
                        // marked full screen.
                        String[] size = value.split(",");
                        CameraBase.ExtendedSize es = new CameraBase.ExtendedSize(
                                Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                        es.fullScreen = true;
                        return es;
                    }
                });
    }

    /**
     * Takes mode photos at once: 0 is one photo, 3 and 5 are continuous shots.
     */
    @Override
    public void takePhoto(CameraMessage.MessageCallback callback, int mode) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_TAKE_PHOTO;
        execute(cmd, JsonUtil.createNumDelayJson(cmd.ordinal(), mode, 0),
                new ResultCommand(callback, 1));
    }

    @Override
    public void setParameter(CameraMessage.MessageCallback callback, String value) {
        // this camera has no such parameter
        scheduleNow(callback, 30, 101, null);
    }

    /**
     * Switches the camera mode (0 photo, 1 video, 2 playback); the reply carries the mode now
     * set.
     */
    @Override
    public void setCameraMode(CameraMessage.MessageCallback callback, int mode) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_SET_MODE;
        // The mode goes as a string PARAM; ModeCommand gets the mode asked for.
        execute(cmd, JsonUtil.createStringParamJson(cmd.ordinal(), String.valueOf(mode)),
                new CameraCommand.ModeCommand(callback, mode));
    }

    /**
     * Magnetometer calibration: 1 starts, 2 stops, 0 finishes; "0" on success.
     */
    @Override
    public void setCaptureFormat(CameraMessage.MessageCallback cb, int fmt) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_MAG_CALIBRATION;
        // fmt is the calibration step, sent as PARAM. The "0" answered below is fixed, not read
        // from the reply.
        execute(cmd, JsonUtil.createStringParamJson(cmd.ordinal(), String.valueOf(fmt)),
                new ResultCommand(cb, 18) {
                    @Override
                    Object data(JSONObject param) {
                        return "0";
                    }
                });
    }

    @Override
    public void formatStorage(CameraMessage.MessageCallback cb) {
        // createFormatJson takes no code, so the JSON it builds must carry CMD_REQ_FORMAT's
        // ordinal, or request() never matches the reply.
        execute(CameraProtocol.Command.CMD_REQ_FORMAT, JsonUtil.createFormatJson(),
                new ResultCommand(cb, 13));
    }

    /**
     * Asks the camera to install the firmware that UpgradeManager uploaded over FTP.
     */
    @Override
    public void requestUpgrade(CameraMessage.MessageCallback cb, String version) {
        CameraProtocol.Command cmd = CameraProtocol.Command.CMD_REQ_UPGRADE;
        execute(cmd, JsonUtil.createStringParamJson(cmd.ordinal(), version),
                new ResultCommand(cb, 29));
    }

    /**
     * The download URL of a video.
     */
    @Override
    public String getVideoUrl(String name) {
        return "ftp://" + CameraBase.host + VIDEO_FOLDER + name;
    }

    /**
     * The thumbnail URL of a photo: the photo itself, which the thumbnail loader samples; the query
     * keeps it apart from the full-size image's URL in the shared memory cache.
     */
    @Override
    public String getPhotoThumbnailUrl(String name) {
        // ImageDownloader reads only the path of an ftp url, so the query changes the cache key
        // but not the file fetched.
        return "ftp://" + CameraBase.host + PHOTO_FOLDER + name + "?thumbnail";
    }

    /**
     * The camera path of a video, which deleteFile deletes.
     */
    @Override
    public String getVideoPath(String name) {
        return VIDEO_FOLDER + name;
    }

    /**
     * The thumbnail URL of a video: none, as this camera makes no video thumbnails; the gallery
     * shows its placeholder instead of fetching the whole video.
     */
    @Override
    public String getVideoThumbnailUrl(String name) {
        return null;
    }

    @Override
    public String getVideoStreamUrl() {
        return CameraBase.rtspUrl;
    }

    /**
     * The download URL of a photo.
     */
    @Override
    public String getPhotoUrl(String name) {
        return "ftp://" + CameraBase.host + PHOTO_FOLDER + name;
    }

    /**
     * The camera path of a photo, which deleteFile deletes.
     */
    @Override
    public String getPhotoPath(String name) {
        return PHOTO_FOLDER + name;
    }

    /**
     * The serial number (a String).
     */
    @Override
    public void querySerialNumber(CameraMessage.MessageCallback cb) {
        queryStatus(new ResultCommand(cb, 17) {
            @Override
            Object data(JSONObject param) {
                // optString gives "" when the reply has no SN.
                return param.optString("SN");
            }
        });
    }

    /**
     * true when no card is in.
     */
    @Override
    public void querySdStatus(CameraMessage.MessageCallback cb) {
        queryStatus(new CameraCommand.SdPlugInCommand(cb));
    }

    /**
     * Total and free space (MB) as a StorageSpace.
     */
    @Override
    public void querySdFileInfo(CameraMessage.MessageCallback cb) {
        queryStatus(new CameraCommand.SdFileCommand(cb));
    }

    @Override
    public void queryStorage(CameraMessage.MessageCallback callback) {
        queryStatus(new CameraCommand.SdFileCommand(callback));
    }

    /**
     * The firmware version, in the version field of a VersionInfo.
     */
    @Override
    public void queryFirmwareVersion(CameraMessage.MessageCallback cb) {
        queryStatus(new ResultCommand(cb, 8) {
            @Override
            Object data(JSONObject param) {
                // A reply without FirmWare gives an empty version string.
                return new CameraBase.VersionInfo(null, param.optString("FirmWare"), null);
            }
        });
    }

    @Override
    public void queryCameraState(CameraMessage.MessageCallback callback) {
        queryStatus(new CameraCommand.RecordStateCommand(callback));
    }

}
