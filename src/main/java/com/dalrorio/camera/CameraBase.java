/*
 * Declares the abstract contract for camera clients, in which most operations take a Messenger for
 * their reply, along with small value types for storage space, version, sizes and flight status.
 * Static fields hold the connection host and the media URLs, paths and file extensions built from
 * it. create() picks a concrete client by platform code and starts it before handing it back.
 */
package com.dalrorio.camera;

import android.content.Context;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public abstract class CameraBase {
    public interface ResultCallback {
        void onFileList(String[] names);
    }

    /**
     * Total and free space of the camera's storage.
     */
    public static class StorageSpace {
        public long total;
        public long free;

        public StorageSpace(long total, long free) {
            this.total = total;
            this.free = free;
        }
    }

    public static class Payload {
        String data;
    }

    public static class VersionInfo implements Parcelable {
        public String name;
        public String version;
        public String dateTime;

        public VersionInfo(String n, String p, String dt) {
            this.name = n;
            this.version = p;
            this.dateTime = dt;
        }

        public String toString() {
            return name + "," + version + "," + dateTime;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flag) {
            // Holds this object's monitor while the three fields are written, so code that also
            // synchronizes on the instance cannot interleave with the write.
            synchronized (this) {
                dest.writeString(name);
                dest.writeString(version);
                dest.writeString(dateTime);
            }
        }

        /**
         * createFromParcel delegates to readFile, which reads name, version and dateTime in the
         * same order writeToParcel writes them; changing one order without the other swaps fields.
         * newArray likewise delegates to newFileArray.
         */
        public static final Creator<VersionInfo> CREATOR = new Creator() {
            public VersionInfo readFile(Parcel in) {
                String name = in.readString();
                String version = in.readString();
                String datetime = in.readString();
                return new VersionInfo(name, version, datetime);
            }

            public VersionInfo[] newFileArray(int size) {
                return new VersionInfo[size];
            }

            public VersionInfo createFromParcel(Parcel in) {
                return readFile(in);
            }

            public VersionInfo[] newArray(int size) {
                return newFileArray(size);
            }
        };
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class ExtendedSize extends Size {
        public boolean fullScreen;

        /**
         * fullScreen is not set by the constructor and so starts false.
         */
        public ExtendedSize(int width, int height) {
            super(width, height);
        }
    }

    public static class FlightStatus {
        public long timeMillis;
        public long latency;
        public long duration;
        public int width;
        public int height;
        public int bitrate;
        public boolean hasSensors;
        public int errorCode;

        /**
         * The constructor used decides hasSensors: this six-argument form sets it true and leaves
         * errorCode at 0, while the seven-argument form sets errorCode and makes hasSensors false.
         */
        public FlightStatus(long time, long latency, long duration, int width, int height,
                int bitrate) {
            this.timeMillis = time;
            this.latency = latency;
            this.duration = duration;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.hasSensors = true;
        }

        public FlightStatus(long time, long latency, long duration, int width, int height,
                int bitrate, int errorCode) {
            this.timeMillis = time;
            this.latency = latency;
            this.duration = duration;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.errorCode = errorCode;
            this.hasSensors = false;
        }

        /**
         * hasSensors is left out of the text, so output from the six-argument constructor simply
         * ends in ",0".
         */
        public String toString() {
            return ("Flight status:" + this.timeMillis + "," + this.latency + "," + this.duration
                    + "," + this.width + "," + this.height + "," + this.bitrate + "," + this.errorCode);
        }
    }

    public abstract void start();

    public abstract void stop();

    public abstract void getSdStatus(Messenger msg);

    public abstract void getCameraInfo(Messenger msg);

    public abstract void getFirmwareVersion(Messenger msg);

    public abstract void requestUpgrade(Messenger msg);

    public abstract void getWifiInfo(Messenger msg);

    public abstract void startRecording(Messenger msg);

    public abstract void stopRecording(Messenger msg);

    public abstract void getRecordTime(Messenger msg);

    public abstract void takePicture(Messenger msg);

    public abstract void listFiles(ResultCallback callback);

    public abstract boolean deleteFile(String path);

    public abstract void deleteFile(Messenger msg, String path);

    public abstract void calibrate(String value, Messenger msg);

    public abstract void downloadRange(String path, Messenger msg, int start, int end);

    public abstract void getStorageInfo(Messenger msg);

    public abstract void formatStorage(Messenger msg);

    public abstract void setVideoResolution(Messenger msg, int resolution);

    public abstract void setParameter(Messenger msg, String parameter);

    public abstract void takePhoto(Messenger msg, int mode);

    public abstract void getStatus(Messenger msg);

    public abstract void resetDevice(Messenger msg);

    public abstract void setSetting(Messenger msg, String setting);

    public abstract void getMediaList(Messenger msg);

    public abstract void setCameraMode(Messenger msg, int mode);

    public abstract void startPlayback(Messenger msg);

    public abstract void pausePlayback(Messenger msg);

    public abstract void resumePlayback(Messenger msg);

    public abstract void powerOff(Messenger msg);

    public abstract void syncClock(Messenger msg);

    public abstract void getFreeSpace(Messenger msg);

    public abstract void reboot(Messenger msg);

    public abstract void getCameraState(Messenger msg);

    public abstract void sendCommand(Messenger msg, String cmd);

    /**
     * An instance field, so it reads host when each client is constructed; static fields are
     * initialized first, so host is already set by then.
     */
    protected String baseUrl = "http://" + host + "/";

    /**
     * Both timeouts start equal and are protected instance fields, so a subclass can change them
     * per client.
     */
    protected int connectTimeout = 15000;
    protected int readTimeout = 15000;

    /**
     * The system property drone.host points the app at another address (a stand-in).
     */
    public static String host = System.getProperty("drone.host", "192.168.1.254");
    /**
     * These URLs are built once when the class initializes. Reassigning host later leaves them at
     * the old address, while clients built afterwards get the new host in baseUrl.
     */
    public static String rtspUrl = "rtsp://" + host + "/xxxx.mov";
    public static String apiUrl = "http://" + host + ":8192";
    public static String photoUrl = "http://" + host + "/DCIM/PHOTO/";
    public static String movieUrl = "http://" + host + "/DCIM/MOVIE/";

    /**
     * Backslash-separated paths with a drive prefix, unlike the slash-separated URLs above.
     */
    public static String photoPath = "A:\\DCIM\\PHOTO\\";
    public static String moviePath = "A:\\DCIM\\MOVIE\\";

    public static String movExt = ".MOV";
    public static String mp4Ext = ".MP4";
    public static String jpgExt = ".JPG";

    public static int lastStatus = 0;

    /**
     * Photo is 1 and video is 2 here, unlike the camera modes of setCameraMode (0 photo, 1 video).
     */
    public static int modePhoto = 1;
    public static int modeVideo = 2;
    // all media: photos and videos
    public static int modeAll = 0;

    /**
     * Maps 100 and 101 to the two concrete clients. Any other code is logged and yields null
     * without starting a client, so callers must check for null. Example: create(ctx, 101) builds
     * a NuvotonCommand, calls start() on it and returns it.
     */
    public static CameraBase create(Context appContext, int platform) {
        CameraBase client = null;
        switch (platform) {
            case 100:
                client = new NovatekClient();
                break;
            case 101:
                client = new NuvotonCommand();
                break;
            default:
                Log.e("IPCameraManager", "Unknown Camera: " + platform);
                return null;
        }
        client.start();
        return client;
    }

}
