/*
 * Implements CameraControl with no camera behind it. Connection methods do nothing, URL and path
 * getters return empty strings, deleteFile returns false, file listing yields an empty array, and
 * every callback method answers at once with result 101. Callbacks run synchronously on the
 * caller's thread before the method returns, so callers must pass a non-null callback and must not
 * expect the reply to arrive later.
 */
package com.dalrorio.camera;

import android.content.Context;

public class NullCameraControl implements CameraFactory.CameraControl {

    /**
     * Nothing is initialized, so init, connect and disconnect can be called in any order or
     * repeatedly.
     */
    @Override
    public void init(Context appContext) {

    }

    @Override
    public void connect(Context appContext, String bssid) { }

    @Override
    public void disconnect() { }

    @Override
    public String getPhotoStreamUrl() {
        // An empty string is returned whatever the input, by this getter and by the other getters
        // below.
        return "";
    }

    @Override
    public boolean deleteFile(String path) {
        return false;
    }

    @Override
    public void startRecording(CameraMessage.MessageCallback cb) {
        // Each method replies with its own message id (here 3), result 101 and null data.
        cb.onResult(3, 101, null);
    }

    @Override
    public void stopRecording(CameraMessage.MessageCallback cb) {
        cb.onResult(4, 101, null);
    }

    @Override
    public void queryRecordTime(CameraMessage.MessageCallback cb) {
        // Unlike the other replies, data here is Boolean false rather than null, so a handler that
        // casts data must allow for a Boolean.
        cb.onResult(5, 101, false);
    }

    @Override
    public void queryRecordState(CameraMessage.MessageCallback callback) {
        callback.onResult(34, 101, null);
    }

    @Override
    public void capturePhoto(CameraMessage.MessageCallback cb) {
        cb.onResult(8, 101, null);
    }

    @Override
    public void fetchFileList(int pageNumber, CameraBase.ResultCallback callback) {
        // pageNumber is ignored, so every page comes back empty.
        callback.onFileList(new String[0]);
    }

    @Override
    public void startGyroCalibration(String value, CameraMessage.MessageCallback cb) {
        cb.onResult(28, 101, null);
    }

    @Override
    public void takePhoto(CameraMessage.MessageCallback cb, int mode) {
        // mode is ignored; the reply always uses id 6.
        cb.onResult(6, 101, null);
    }

    @Override
    public void setParameter(CameraMessage.MessageCallback cb, String value) {
        cb.onResult(30, 101, null);
    }

    @Override
    public void setCameraMode(CameraMessage.MessageCallback callback, int mode) {
        // Replies with id 1, not the id 6 that CameraCommand.ModeCommand uses for its mode reply.
        callback.onResult(1, 101, null);
    }

    @Override
    public void setCaptureFormat(CameraMessage.MessageCallback cb, int fmt) {
        cb.onResult(18, 101, null);
    }

    @Override
    public void formatStorage(CameraMessage.MessageCallback cb) {
        cb.onResult(17, 101, null);
    }

    /**
     * Any two NullCameraControl objects compare equal; hashCode matches.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullCameraControl;
    }

    @Override
    public int hashCode() {
        return NullCameraControl.class.hashCode();
    }

    @Override
    public String getVideoUrl(String name) {
        return "";
    }

    @Override
    public String getPhotoThumbnailUrl(String name) {
        return "";
    }

    @Override
    public String getVideoPath(String name) {
        return "";
    }

    @Override
    public String getVideoThumbnailUrl(String name) {
        return "";
    }

    @Override
    public String getVideoStreamUrl() {
        return "";
    }

    @Override
    public String getPhotoUrl(String name) {
        return "";
    }

    @Override
    public String getPhotoPath(String name) {
        return "";
    }

    @Override
    public void querySerialNumber(CameraMessage.MessageCallback cb) {
        cb.onResult(22, 101, null);
    }

    @Override
    public void querySdStatus(CameraMessage.MessageCallback cb) {
        // Data here is null, whereas SdPlugInCommand sends a Boolean for the same id 19.
        cb.onResult(19, 101, null);
    }

    @Override
    public void querySdFileInfo(CameraMessage.MessageCallback cb) {
        cb.onResult(9, 101, null);
    }

    @Override
    public void queryStorage(CameraMessage.MessageCallback callback) {
        callback.onResult(13, 101, null);
    }

    @Override
    public void queryFirmwareVersion(CameraMessage.MessageCallback callback) {
        callback.onResult(14, 101, null);
    }

    @Override
    public void queryCameraState(CameraMessage.MessageCallback callback) {
        callback.onResult(23, 101, null);
    }

    @Override
    public void requestUpgrade(CameraMessage.MessageCallback cb, String version) {
        cb.onResult(29, 101, null);
    }

}
