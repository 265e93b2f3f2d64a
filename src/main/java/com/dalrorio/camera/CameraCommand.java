/*
 * Defines commands that answer camera queries from cached state. Each subclass's handle reads the
 * CameraInfo it is given, which may be null, along with the mode held by CommandManager. It then
 * reports a message id, a result code and data to its callback through handler.scheduleNow.
 * Commands hold only their callback and arguments, so every command handled by one CommandManager
 * shares its cameraMode.
 */
package com.dalrorio.camera;

import android.util.Log;

import com.dalrorio.camera2.CameraInfo;

public abstract class CameraCommand {
    CameraMessage.MessageCallback callback;

    CameraCommand(CameraMessage.MessageCallback cb) {
        callback = cb;
    }

    public abstract void handle(CommandManager handler, CameraInfo info);

    public static class ModeCommand extends CameraCommand {
        private int mode;

        ModeCommand(CameraMessage.MessageCallback cb, int mode) {
            super(cb);
            this.mode = mode;
        }

        @Override
        public void handle(CommandManager handler, CameraInfo info) {
            if (handler.cameraMode != mode) {
                handler.cameraMode = mode;
            }
            // while recording, the mode is forced back to 1
            if (info != null && handler.cameraMode != 1 && info.isRecording()) {
                handler.cameraMode = 1;
            }
            // The reply is always result 100, even when info is null. For example, asking for mode
            // 0 during a recording stores and reports 1.
            handler.scheduleNow(callback, 6, 100,
                    handler.cameraMode);
        }
    }

    public static class RecordTimeCommand extends CameraCommand {

        RecordTimeCommand(CameraMessage.MessageCallback cb) {
            super(cb);
        }

        @Override
        public void handle(CommandManager handler, CameraInfo info) {
            if (info != null) {
                int recordTime = 0;
                if (info.isRecording()) {
                    // Elapsed milliseconds are divided by 1000 and truncated: a start 12,750 ms
                    // ago gives 12. When nothing is recording, the time stays 0.
                    recordTime = (int) ((System.currentTimeMillis() - info.getRecordStartTime())
                            / 1000L);
                    Log.d("WJJ100", "Set record time: " + recordTime);
                }
                handler.scheduleNow(callback, 5, 100, recordTime);
                return;
            }
            // Without info the reply is result 101 with null data instead of a time.
            handler.scheduleNow(callback, 5, 101, null);
        }
    }

    public static class RecordStateCommand extends CameraCommand {
        RecordStateCommand(CameraMessage.MessageCallback callback) {
            super(callback);
        }

        @Override
        public void handle(CommandManager handler, CameraInfo info) {
            // Same rule as ModeCommand: an active recording pins cameraMode to 1 before it is reported.
            if (info != null && handler.cameraMode != 1
                    && info.isRecording()) {
                handler.cameraMode = 1;
            }
            handler.scheduleNow(callback, 34, 100,
                    handler.cameraMode);
        }
    }

    public static class SdPlugInCommand extends CameraCommand {
        SdPlugInCommand(CameraMessage.MessageCallback callback) {
            super(callback);
        }

        @Override
        public void handle(CommandManager handler, CameraInfo info) {
            if (info != null) {
                // The Boolean sent is true when the card status is anything other than plugged in,
                // so a plugged-in card yields false.
                boolean isNotPlugIn = info.getSdStatus() != CameraInfo.SdCardStatus.STS_SD_PLUG_IN
                        .ordinal();
                handler.scheduleNow(callback, 19, 100,
                        Boolean.valueOf(isNotPlugIn));
            } else {
                handler.scheduleNow(callback, 19, 101, null);
            }
        }
    }

    public static class SdFileCommand extends CameraCommand {
        SdFileCommand(CameraMessage.MessageCallback callback) {
            super(callback);
        }

        @Override
        public void handle(CommandManager handler, CameraInfo info) {
            // Space is reported only for a plugged-in card; a null info or any other status gives
            // result 101 with null data.
            if (info != null && info.getSdStatus() == CameraInfo.SdCardStatus.STS_SD_PLUG_IN
                    .ordinal()) {
                // Total space goes in total and free space in free.
                CameraBase.StorageSpace out = new CameraBase.StorageSpace(info.getSdcardTotalSpace(),
                        info.getSdcardFreeSpace());
                handler.scheduleNow(callback, 9, 100, out);
            } else {
                handler.scheduleNow(callback, 9, 101, null);
            }
        }
    }
}
