/*
 * Camera client that reuses the NovatekClient request machinery but points it at its own host and
 * HTTP command paths. start fills the URL and storage-path fields, request methods queue HTTP
 * commands tagged with a request type, and handleResult turns successful JSON bodies for types 5,
 * 9 and 14 into strings before they are returned.
 */
package com.dalrorio.camera;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

class NuvotonCommand extends NovatekClient {
    @Override
    protected Object handleResult(Message msg, Object in, CameraBase.Payload p) {
        // Starts from the unmodified body, so other request types, or replies whose p.data is not
        // "HTTPCODE OK", pass through unchanged.
        Object ret = in;
        Log.v("Nuvoton", "Commond : " + ret);
        switch (msg.arg1) {
            case 5:
                if ("HTTPCODE OK".equals(p.data)) {
                    try {
                        // Gives "true" only when the JSON value field equals 1; a missing field or
                        // malformed JSON yields the internal-error string instead.
                        ret = String.valueOf(new JSONObject((String) ret)
                                .getInt("value") == 1);
                    } catch (JSONException e) {
                        ret = "HTTPCODE Internal Error";
                    }
                }
                break;

            case 14:
                if ("HTTPCODE OK".equals(p.data)) {
                    try {
                        ret = String.valueOf(new JSONObject((String) ret)
                                .getInt("value"));
                    } catch (JSONException e) {
                        ret = "HTTPCODE Internal Error";
                    }
                }
                break;

            case 9:
                // The pattern always shows two decimals but drops a leading zero: 5242880
                // available bytes gives "5.00" and 524288 gives ".50".
                DecimalFormat f1 = new DecimalFormat("#.00");
                if ("HTTPCODE OK".equals(p.data)) {
                    try {
                        JSONObject obj = new JSONObject((String) ret);
                        ret = f1.format((float) (obj.getLong("available") / 1024.0 / 1024.0));
                    } catch (JSONException e) {
                        ret = "HTTPCODE Internal Error";
                    }
                }
                break;
        }

        // Set on every call, whatever the request type and even after a parse failure, so the
        // status text checked above is no longer on p afterwards.
        p.data = "special_response_handled";
        return ret;
    }

    @Override
    public void start() {
        // The host can be overridden by the drone.host system property, and every URL below is
        // built from it.
        host = System.getProperty("drone.host", "192.168.100.1");
        baseUrl = "http://" + host + "/";
        rtspUrl = "rtsp://" + host + "/cam1/mpeg4";
        photoUrl = baseUrl + "image.cgi";
        movieUrl = baseUrl + "video.cgi";
        // Device storage prefixes; each double backslash in the literal is a single backslash in
        // the path.
        photoPath = "A:\\CARDV\\PHOTO\\";
        moviePath = "A:\\CARDV\\MOVIE\\";
        jpgExt = ".JPG";
        movExt = ".MOV";
    }

    @Override
    public void getCameraInfo(Messenger result) {
        String cmd = "SkyEye/server.command?command=is_recording";
        // Request type 5 matches the is_recording branch of handleResult, which turns the JSON
        // value into "true" or "false".
        queueRequest(baseUrl + cmd, result, 5, 301);
    }

    @Override
    public void takePhoto(Messenger result, int mode) {
        String cmd = "server.command?command=snapshot&pipe=0";
        queueRequest(baseUrl + cmd, result, 1, 302);
    }

    @Override
    public void listFiles(CameraBase.ResultCallback callback) {
    }

    @Override
    public void takePicture(Messenger result) {
    }

    @Override
    public void setVideoResolution(Messenger result, int level) {
    }

    @Override
    public void startRecording(Messenger result) {
        String cmd = "SkyEye/server.command?command=start_record_pipe&type=h264&pipe=0";
        queueRequest(baseUrl + cmd, result, 3, 302);
    }

    @Override
    public void setSetting(Messenger result, String option) {
    }

    @Override
    public void stopRecording(Messenger result) {
        String cmd = "SkyEye/server.command?command=stop_record&type=h264&pipe=0";
        queueRequest(baseUrl + cmd, result, 4, 302);
    }

    @Override
    public void getRecordTime(Messenger result) {
    }

    @Override
    public void getFirmwareVersion(Messenger result) {
    }

    @Override
    public void getStorageInfo(Messenger result) {
        String cmd = "SkyEye/GetStorageCapacity.ncgi";
        // Type 9 matches the storage branch of handleResult, which converts the available byte
        // count into megabytes.
        queueRequest(baseUrl + cmd, result, 9, 303);
    }

    @Override
    public void getSdStatus(Messenger result) {
    }

    @Override
    public void powerOff(Messenger result) {
    }

    @Override
    public void syncClock(Messenger result) {
    }
}
