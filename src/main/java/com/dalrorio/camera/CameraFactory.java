/*
 * Hands out a CameraControl implementation by type code. CameraControl is the callback-style
 * camera API whose operations report back through MessageCallback.onResult.
 */
package com.dalrorio.camera;

import android.content.Context;

public class CameraFactory {

    /**
     * The same NullCameraControl instance is returned for every type 102 request.
     */
    private static NullCameraControl nullCamera = new NullCameraControl();

    public static interface CameraControl {
        void init(Context appContext);

        void connect(Context appContext, String ssid);

        void disconnect();

        String getPhotoStreamUrl();

        /**
         * Returns its outcome directly, unlike most operations here, which report through a
         * callback.
         */
        boolean deleteFile(String path);

        void startRecording(CameraMessage.MessageCallback callback);

        void stopRecording(CameraMessage.MessageCallback callback);

        /**
         * get record time in seconds
         */
        void queryRecordTime(CameraMessage.MessageCallback cb);

        void queryRecordState(CameraMessage.MessageCallback cb);

        void capturePhoto(CameraMessage.MessageCallback callback);

        void fetchFileList(int pageNumber, CameraBase.ResultCallback callback);

        void startGyroCalibration(String value, CameraMessage.MessageCallback cb);

        // @param mode 0: one photo, 3 or 5: continuous shots
        void takePhoto(CameraMessage.MessageCallback callback, int mode);

        void setParameter(CameraMessage.MessageCallback callback, String value);

        void setCameraMode(CameraMessage.MessageCallback callback, int mode);

        void setCaptureFormat(CameraMessage.MessageCallback cb, int fmt);

        void formatStorage(CameraMessage.MessageCallback cb);

        // camera feature API
        String getVideoUrl(String name);

        String getPhotoThumbnailUrl(String name);

        String getVideoPath(String name);

        String getVideoThumbnailUrl(String name);

        String getVideoStreamUrl();

        String getPhotoUrl(String name);

        String getPhotoPath(String name);

        void querySerialNumber(CameraMessage.MessageCallback cb);

        void querySdStatus(CameraMessage.MessageCallback cb);

        void querySdFileInfo(CameraMessage.MessageCallback cb);

        void queryStorage(CameraMessage.MessageCallback callback);

        void queryFirmwareVersion(CameraMessage.MessageCallback cb);

        void queryCameraState(CameraMessage.MessageCallback callback);

        void requestUpgrade(CameraMessage.MessageCallback cb, String version);

    }

    /**
     * 100 yields the CommandQueue singleton and 103 the CommandManager singleton. Any other code,
     * including 101 which CameraBase.create accepts, throws IllegalArgumentException rather than
     * returning null.
     */
    public static CameraControl create(int type) {
        if (type == 100) {
            return CommandQueue.getInstance();
        } else if (type == 102) {
            return nullCamera;
        } else if (type == 103) {
            return CommandManager.getInstance();
        }
        throw new IllegalArgumentException("no matched camera");
    }

}
