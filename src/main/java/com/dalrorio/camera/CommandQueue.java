/*
 * Serializes camera commands so only one is outstanding at a time. Each request method packs an
 * android Message, where what picks the CameraBase call, arg2 is the code echoed to the caller and
 * arg1 or obj carry parameters, into a CameraMessage and enqueues it. The queue head is the
 * command in flight: dispatch sends it with the shared Messenger, and the reply reaches the
 * handler, which removes the head, sends the next command, then reports status 100 or 101 to the
 * callback. File lists return through fileListCallback instead. init or connect must run first;
 * disconnect drops the api and the queue.
 */
package com.dalrorio.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

class CommandQueue implements CameraFactory.CameraControl {

    /**
     * Created on the first getInstance call, without locking; every caller then shares its queue
     * and api.
     */
    private static CommandQueue instance = null;
    /**
     * Null until init and again after disconnect; dispatch and deleteFile check it before use.
     */
    private CameraBase api;
    /**
     * FIFO of commands: the head is the one sent to the camera and awaiting its reply, and the
     * rest wait their turn.
     */
    private Queue<CameraMessage> pending;
    /**
     * Wraps handler and is passed to every messenger-based api call, so replies come back to
     * handleMessage.
     */
    private Messenger messenger;
    /**
     * Reply path for what 11 only, since api.listFiles takes a ResultCallback instead of the
     * messenger; the caller's own callback travels in message.obj.
     */
    private CameraBase.ResultCallback fileListCallback = new CameraBase.ResultCallback() {
        @Override
        public void onFileList(String[] list) {
            // The head is the listFiles command that caused this callback; removing it first makes
            // the next waiting command the new head.
            CameraMessage msg = dequeue();
            if (msg != null) {
                ((CameraBase.ResultCallback) msg.message.obj).onFileList(list);

            } else {
                Log.e("NovatekCommand", "Exception! no message found in GetMediaFileCallback");
            }
            // The next command is already at the head after the dequeue, so it is dispatched
            // directly rather than re-added.
            CameraMessage m = pending.peek();
            if (m != null) {
                Log.i("NovatekCommand", "next msg:" + m.message.what);
                dispatch(m);
            }
        }
    };
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that first
     * calls getInstance, and every reply is handled on that thread.
     */
    private Handler handler = new Handler() {

        // Generic success path: status 100 in msg.arg2 hands msg.obj to the callback under the
        // request code stored in the queued message's arg2; any other status goes to handleError.
        private void handleResult(Message msg, CameraMessage m) {
            if (m == null) {
                Log.e("NovatekCommand", "Exception! no message found in queue");
                return;
            }
            if (msg.arg2 == 100) {
                if (m.callback != null)
                    m.callback.onResult(m.message.arg2, 100, msg.obj);
            } else {
                handleError(m);
            }
        }

        // Failure is reported as status 101 with a null result, still tagged with the request
        // code, e.g. a failed formatStorage reaches its callback as onResult(13, 101, null).
        private void handleError(CameraMessage m) {
            if (m.callback != null)
                m.callback.onResult(m.message.arg2, 101, null);
            else
                Log.w("NovatekCommand", "no callback,error callback abort");
        }

        // Queues the opposite recording command to toggle the current state
        private void handleRecordingResult(CameraMessage m, Boolean isRecording) {
            Message msg = Message.obtain();
            if (isRecording) {
                msg.what = 4;
            } else {
                msg.what = 3;
            }
            // Tagging the new command with arg2 27 and the caller's callback routes its start or
            // stop reply through the toggle branch of handleRecordingStatus.
            msg.arg2 = 27;
            m = new CameraMessage(msg, m.callback);
            // Goes through enqueue, so it is sent at once only when nothing else is pending;
            // otherwise it waits behind the queued commands.
            enqueue(m);
        }

        // Handles replies to start (3) and stop (4) recording, which differ from the generic path
        // only for commands tagged with arg2 27.
        private void handleRecordingStatus(Message msg, CameraMessage q) {
            if (q == null) {
                Log.e("NovatekCommand", "Exception! no message found in queue");
                return;
            }

            // A toggle-generated command reports the new recording state instead of the raw reply
            // object.
            if (q.message.arg2 == 27) {
                if (msg.arg2 != 100) {
                    handleError(q);
                    return;
                }
                if (q.callback == null) {
                    return;
                }
                // A successful reply with arg1 3 (start) yields true and one with arg1 4 (stop)
                // yields false, delivered as onResult(27, 100, isRecording).
                Boolean isRecording = msg.arg1 == 3;
                q.callback.onResult(q.message.arg2, 100, isRecording);
                return;
            }

            // Plain start or stop requests use the generic path, e.g. startRecording reports
            // onResult(3, 100, obj).
            handleResult(msg, q);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraMessage m = null;
            Log.i("NovatekCommand", "receive msg:" + msg.toString());
            // Only what 1 is a command reply; its arg1 names the request type and its arg2 the
            // status, 100 meaning success.
            switch (msg.what) {
                case 1:
                    // The head is taken as the command this reply answers; m is null if the queue
                    // was emptied, for example by disconnect, and each branch below checks for
                    // that before use.
                    m = dequeue();
                    // The next command is sent before any callback runs, so work a callback
                    // enqueues while commands are still pending is appended behind them.
                    CameraMessage mm = pending.peek();
                    if (mm != null) {
                        Log.i("NovatekCommand", "next msg:" + mm.message.what);
                        dispatch(mm);
                    }
                    // Reply types not listed below, such as 11 or 35, still advance the queue but
                    // reach no callback.
                    switch (msg.arg1) {
                        case 1:
                        case 6:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                            handleResult(msg, m);
                            break;

                        case 3:
                        case 4:
                            handleRecordingStatus(msg, m);
                            break;

                        case 5://query recording status
                            if (m == null) {
                                Log.e("NovatekCommand", "Exception! REQUEST_TYPE_IS_RECORDING no message found in queue");
                                break;
                            }
                            if (msg.arg2 == 100) {
                                if (m.callback == null) {
                                    break;
                                }
                                // On success msg.obj has to be a numeric string here; the parsed
                                // value is passed on as an Integer.
                                Integer recordingStatus = Integer.parseInt((String) msg.obj);
                                // arg2 27 marks a toggle request: a status of 2 is greater than
                                // zero, so recording is on and a stop (what 4) is queued, while a
                                // status of 0 queues a start.
                                if (m.message.arg2 == 27) {
                                    handleRecordingResult(m, recordingStatus > 0);
                                } else {
                                    // For example, queryRecordTime (arg2 5) receives onResult(5,
                                    // 100, recordingStatus).
                                    m.callback.onResult(m.message.arg2, 100, recordingStatus);
                                }
                            } else {
                                handleError(m);
                            }
                            break;

                        case 14:
                            if (m == null) {
                                Log.e("NovatekCommand", "Exception! REQUEST_GET_FLIGHT_STATUS no message found in queue");
                                break;
                            }
                            if (msg.arg2 == 100) {
                                if (m.callback != null) {
                                    // A success whose object has another type is only logged, so
                                    // the callback receives neither a result nor an error.
                                    if (msg.obj instanceof CameraBase.FlightStatus) {
                                        m.callback.onResult(m.message.arg2, 100, msg.obj);
                                    } else {
                                        Log.e("NovatekCommand", "msg.obj is not FlightStatus");
                                    }
                                }
                            } else {
                                handleError(m);
                            }
                            break;

                        case 20:
                        case 25:
                        case 26:
                        case 28:
                            if (m == null) {
                                Log.e("NovatekCommand", "Exception! REQUEST_GET_TRIM no message found in queue");
                                break;
                            }
                            if (msg.arg2 == 100) {
                                if (m.callback != null) {
                                    // Same rule as the case above, here requiring a
                                    // CameraBase.Size.
                                    if (msg.obj instanceof CameraBase.Size) {
                                        m.callback.onResult(m.message.arg2, 100, msg.obj);
                                    } else {
                                        Log.e("NovatekCommand", "msg.obj is not TrimOffset");
                                    }
                                }
                            } else {
                                handleError(m);
                            }
                            break;

                        case 8:
                            if (m == null) {
                                Log.e("NovatekCommand", "Exception! REQUEST_GET_VERSION no message found in queue");
                                break;
                            }
                            if (msg.arg2 == 100) {
                                if (m.callback != null) {
                                    // Same rule again, requiring a CameraBase.VersionInfo.
                                    if (msg.obj instanceof CameraBase.VersionInfo) {
                                        m.callback.onResult(m.message.arg2, 100, msg.obj);
                                    } else {
                                        Log.e("NovatekCommand", "msg.obj is not ElanVersion");
                                    }
                                }
                            } else {
                                handleError(m);
                            }
                            break;

                    }
                    break;

                default:
                    Log.e("NovatekCommand", "Should never receive other message");
                    break;
            }
        }
    };

    /**
     * Private so instances only come from getInstance; one Messenger wraps the handler and is
     * reused for every command.
     */
    private CommandQueue() {
        pending = new LinkedList<>();
        messenger = new Messenger(handler);
    }

    public static CommandQueue getInstance() {
        if (instance == null)
            instance = new CommandQueue();
        return instance;
    }

    private void enqueue(CameraMessage m) {
        // An empty queue means nothing is in flight, so the command is sent now; otherwise the
        // reply handling of the current head dispatches it later.
        if (pending.peek() == null) {
            pending.add(m);
            dispatch(m);
        } else {
            pending.add(m);
        }
        Log.i("NovatekCommand", "enqueue: " + m.toString());
    }

    /**
     * Removes and returns the head, or null on an empty queue; peek is used only so the log names
     * the command before it is removed.
     */
    private CameraMessage dequeue() {
        CameraMessage q = pending.peek();
        if (q != null) {
            Log.i("NovatekCommand", "dequeue: " + q.toString());
        } else {
            Log.i("NovatekCommand", "dequeue:  null");
        }
        return pending.poll();
    }

    private void dispatch(CameraMessage m) {
        // After disconnect the api is null, so queued commands are dropped here without a reply.
        // The command leaves the queue, so a later enqueue is sent once the api is back.
        if (api == null) {
            Log.e("NovatekCommand", "Command has been stopped");
            pending.remove(m);
            return;
        }
        Log.i("NovatekCommand", "send cmd :" + m.message.what);
        // what selects the api call and the parameters come from arg1 or obj depending on the
        // command, e.g. takePhoto passes arg1 as the mode and setSetting passes obj as a String.
        switch (m.message.what) {
            case 1:
                api.takePhoto(messenger, m.message.arg1);
                break;

            case 3://start recording
                api.startRecording(messenger);
                break;

            case 4://stop recording
                api.stopRecording(messenger);
                break;

            case 5:
                api.getCameraInfo(messenger);
                break;

            case 6:
                api.setVideoResolution(messenger, m.message.arg1);
                break;

            case 8:
                api.getFirmwareVersion(messenger);
                break;

            case 9:
                api.getStorageInfo(messenger);
                break;

            case 10:
                api.takePicture(messenger);
                break;

            case 11://file list is delivered through the callback
                api.listFiles(fileListCallback);
                break;

            case 12:
                api.setSetting(messenger, (String) m.message.obj);
                break;

            case 13:
                api.getRecordTime(messenger);
                break;

            case 14:
                api.powerOff(messenger);
                break;

            case 15:
                api.setParameter(messenger, (String) m.message.obj);
                break;

            case 16:
                api.requestUpgrade(messenger);
                break;

            case 17:
                api.getStatus(messenger);
                break;

            case 18:
                api.setCameraMode(messenger, m.message.arg1);
                break;

            case 19:
                api.getFreeSpace(messenger);
                break;

            case 20:
                api.getMediaList(messenger);
                break;

            case 21:
                api.deleteFile(messenger, (String) m.message.obj);
                break;

            case 22:
                api.getCameraState(messenger);
                break;

            case 23:
                api.getSdStatus(messenger);
                break;

            case 24:
                api.sendCommand(messenger, (String) m.message.obj);
                break;

            case 25:
                api.getWifiInfo(messenger);
                break;

            case 26:
                api.resetDevice(messenger);
                break;

            case 28:
                api.calibrate((String) m.message.obj, messenger);
                break;

            case 29:
                api.reboot(messenger);
                break;

            case 30:
                api.startPlayback(messenger);
                break;

            case 31:
                api.pausePlayback(messenger);
                break;

            case 32:
                api.resumePlayback(messenger);
                break;

            case 33:
                api.syncClock(messenger);
                break;

            case 34:
                api.formatStorage(messenger);
                break;

            case 35:
            // All five types call downloadRange, with obj as a String followed by the messenger,
            // arg2 and arg1 in that order.
            case 36:
            case 37:
            case 38:
            case 39:
                api.downloadRange((String) m.message.obj, messenger, m.message.arg2, m.message.arg1);
                break;

        }
    }

    @Override
    public void init(Context context) {
        // Creates the api only once; a later init keeps the existing one, so a new context takes
        // effect only after disconnect.
        if (api == null)
            api = CameraBase.create(context, 100);
    }

    @Override
    public void connect(Context context, String ssid) {
        // The ssid is not used; connecting only makes sure the api exists.
        init(context);
    }

    @Override
    public void takePhoto(CameraMessage.MessageCallback callback, int mode) {
        // arg2 1 is the request code the callback receives back, and arg1 carries the mode handed
        // to api.takePhoto.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = mode;
        msg.arg2 = 1;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void startRecording(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 3;
        msg.what = 3;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void stopRecording(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 4;
        msg.what = 4;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void queryStorage(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 14;
        msg.what = 14;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public String getVideoUrl(String param) {
        return CameraBase.movieUrl + param;
    }

    @Override
    public String getPhotoPath(String param) {
        return CameraBase.photoPath + param;
    }

    @Override
    public String getPhotoUrl(String param) {
        return CameraBase.photoUrl + param;
    }

    @Override
    public void queryFirmwareVersion(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 8;
        msg.what = 8;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void queryRecordState(CameraMessage.MessageCallback callback) {
        // Uses the same what 22 and arg2 34 as queryCameraState, so both send getCameraState and
        // the callback sees code 34.
        Message msg = Message.obtain();
        msg.arg2 = 34;
        msg.what = 22;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void querySdStatus(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 23;
        msg.what = 23;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void querySdFileInfo(CameraMessage.MessageCallback callback) {
        // what 19 sends getFreeSpace while the callback is tagged with code 9.
        Message msg = Message.obtain();
        msg.arg2 = 9;
        msg.what = 19;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void capturePhoto(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 9;
        msg.what = 9;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void querySerialNumber(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 17;
        msg.what = 17;
        msg.arg1 = 0;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void queryCameraState(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 34;
        msg.what = 22;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void queryRecordTime(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 5;
        msg.what = 5;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void startGyroCalibration(String value, CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 28;
        msg.what = 28;
        msg.obj = value;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    /**
     * The caller's ResultCallback rides in obj and the CameraMessage callback is null, so the
     * result arrives only through fileListCallback.
     */
    public void listFiles(CameraBase.ResultCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 11;
        msg.what = 11;
        msg.obj = callback;
        CameraMessage m = new CameraMessage(msg, null);
        enqueue(m);
    }

    @Override
    public void fetchFileList(int offset,
                              CameraBase.ResultCallback callback) {
        // The offset is not passed on; the whole list is requested.
        listFiles(callback);
    }

    @Override
    public void disconnect() {
        // Stopping and dropping the api makes later dispatches discard commands; clearing the
        // queue means pending callbacks are never called, and a late reply finds no head and is
        // only logged.
        if (api != null) {
            api.stop();
            api = null;
        }
        pending.clear();
    }

    @Override
    public void setCaptureFormat(CameraMessage.MessageCallback callback, int format) {
        Message msg = Message.obtain();
        msg.arg2 = 18;
        // what 6 sends setVideoResolution with the format in arg1, while the callback sees code
        // 18.
        msg.what = 6;
        msg.arg1 = format;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void setCameraMode(CameraMessage.MessageCallback callback, int mode) {
        Message msg = Message.obtain();
        msg.arg2 = 6;
        // what 18 sends setCameraMode with the mode in arg1, while the callback sees code 6.
        msg.what = 18;
        msg.arg1 = mode;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    @Override
    public void setParameter(CameraMessage.MessageCallback callback, String data) {

    }

    @Override
    public String getVideoPath(String file) {
        return CameraBase.moviePath + file;
    }

    @Override
    public String getVideoThumbnailUrl(String file) {
        // Same file URL as getVideoUrl with a fixed query string appended; the photo thumbnail
        // below follows the same pattern.
        return CameraBase.movieUrl + file + "?custom=1&cmd=4001";
    }

    @Override
    public String getPhotoThumbnailUrl(String file) {
        return CameraBase.photoUrl + file + "?custom=1&cmd=4001";
    }

    @Override
    public String getPhotoStreamUrl() {
        return CameraBase.apiUrl;
    }

    @Override
    public String getVideoStreamUrl() {
        return CameraBase.rtspUrl;
    }

    @Override
    public boolean deleteFile(String file) {
        // Runs synchronously outside the queue, so it does not wait for the command in flight;
        // returns false before init or after disconnect.
        if (api == null) {
            Log.e("NovatekCommand", "CameraCommand not started!");
            return false;
        }
        return api.deleteFile(file);
    }

    @Override
    public void formatStorage(CameraMessage.MessageCallback callback) {
        Message msg = Message.obtain();
        msg.arg2 = 13;
        // what 34 sends formatStorage, and its replies report code 13.
        msg.what = 34;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }

    /**
     * Sent as the 3013 request (requestUpgrade), which replies with code 29; the version
     * is not sent.
     */
    @Override
    public void requestUpgrade(CameraMessage.MessageCallback callback, String version) {
        Message msg = Message.obtain();
        msg.arg2 = 29;
        msg.what = 16;
        CameraMessage m = new CameraMessage(msg, callback);
        enqueue(m);
    }
}
