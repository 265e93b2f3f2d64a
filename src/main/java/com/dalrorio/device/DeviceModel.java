package com.dalrorio.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.rc.ControlFactory;
import com.dalrorio.rc.ResourceIds;
import com.dalrorio.rc.SendControlData;

import java.util.HashMap;

/**
 * Abstract class for different device models
 */
public abstract class DeviceModel {

    /**
     * Keyed by the SSID text before the first '_'; filled once in the static block and never
     * changed afterwards.
     */
    private static final HashMap<String, DeviceInfo> models = new HashMap<>();

    /**
     * @param context Activity/fragment context to find wifi manager
     * @return A model based on the ssid
     */
    public static DeviceModel forContext(Context context) {
        String ssid = null;
        if (context != null) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = manager.getConnectionInfo().getSSID();
        }

        return forSsid(ssid);
    }

    private static DeviceModel fallbackDevice;


    /**
     * Used to identify models/types of cameras: the part of the ssid before the first '_'
     * selects the model
     *
     * @param ssid SSID of the device to find out the model of
     * @return A model based on the ssid
     */
    public static DeviceModel forSsid(String ssid) {
        int i = 0;
        if (ssid != null) {
            // Strips quotes so "\"ES-Fun_1234\"" becomes ES-Fun_1234, giving the key ES-Fun.
            ssid = ssid.replaceAll("\"", "").trim();
            i = ssid.indexOf('_');
        }

        // A null SSID, one with no '_', or one starting with '_' gets a fresh DefaultDevice each
        // call.
        if (i <= 0) {
            return new DefaultDevice();
        }

        String modelKey = ssid.substring(0, i);
        DeviceInfo info = models.get(modelKey);
        if (info == null) {
            // Unknown prefixes share one lazily created DefaultDevice, which is not thread-safe
            // and never has its ssid set.
            if (fallbackDevice == null) {
                fallbackDevice = new DefaultDevice();
            }
            return fallbackDevice;
        }

        // Factories return singletons, so this overwrites the ssid on a shared instance seen by
        // every earlier caller of the same model.
        DeviceModel deviceModel = info.factory.create();
        deviceModel.ssid = ssid;
        return deviceModel;
    }

    /**
     * @return Gets all the supported models
     */
    public static DeviceInfo[] getAllModels() {
        DeviceInfo[] infos = new DeviceInfo[models.size()];
        Object[] infoObject = models.values().toArray();
        for (int i = 0; i < infos.length; i++) {
            infos[i] = (DeviceInfo) infoObject[i];
        }

        return infos;
    }

    /**
     * Gets the DeviceInfo about the model of the current WiFi SSID
     *
     * @param context Activity context
     * @return Device info
     */
    public static DeviceInfo infoForContext(Context context) {
        String ssid = null;
        if (context != null) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = manager.getConnectionInfo().getSSID();
        }

        int i = 0;
        if (ssid != null) {
            ssid = ssid.replaceAll("\"", "").trim();
            i = ssid.indexOf('_');
        }

        if (i <= 0) {
            return null;
        }

        String modelKey = ssid.substring(0, i);
        return models.get(modelKey);

    }

    public static class DeviceInfo {
        public int index;
        public String displayName;
        public int imageRes;
        Factory factory;

        public DeviceInfo(int index, String displayName, int imageRes, Factory factory) {
            this.displayName = displayName;
            this.imageRes = imageRes;
            this.factory = factory;
            this.index = index;
        }
    }

    interface Factory {
        DeviceModel create();
    }

    /**
     * Each factory caches one instance lazily, without synchronization.
     */
    private static Factory legacyFactory = new Factory() {
        private DeviceModel instance = null;

        @Override
        public DeviceModel create() {
            if (instance == null) {
                instance = new LegacySignalDevice();
            }

            return instance;
        }
    };

    private static Factory unknownFactory = new Factory() {
        private DeviceModel instance = null;

        @Override
        public DeviceModel create() {
            if (instance == null) {
                instance = new UnknownDevice();
            }

            return instance;
        }
    };

    private static Factory standardFactory = new Factory() {
        private DeviceModel instance = null;

        @Override
        public DeviceModel create() {
            if (instance == null) {
                instance = new StandardSignalDevice();
            }

            return instance;
        }
    };

    private static Factory extendedFactory = new Factory() {
        private DeviceModel instance = null;

        @Override
        public DeviceModel create() {
            if (instance == null) {
                instance = new ExtendedDevice();
            }

            return instance;
        }
    };

    private static Factory funFactory = new Factory() {
        private DeviceModel instance = null;

        @Override
        public DeviceModel create() {
            if (instance == null) {
                instance = new FunDevice();
            }

            return instance;
        }
    };

    static {
        // Several keys share a factory, so for example ES-More and AirSelfie2 resolve to the same
        // ExtendedDevice object.
        models.put("ES-More", new DeviceInfo(0, "Acme Selfie More", ResourceIds.DrawableIds.img_esmore, extendedFactory));
        models.put("ES-Ultra", new DeviceInfo(1, "Acme Selfie Ultra", ResourceIds.DrawableIds.img_esultra, unknownFactory));
        models.put("ES-Fun", new DeviceInfo(2, "Acme Selfie Fun", ResourceIds.DrawableIds.img_esfun, funFactory));
        models.put("AirSelfie2", new DeviceInfo(3, "AirSelfie2", ResourceIds.DrawableIds.img_airselfie2, extendedFactory));
        models.put("UAV", new DeviceInfo(4, "FERRY", ResourceIds.DrawableIds.img_esfun, funFactory));
        models.put("ES-Fun2", new DeviceInfo(5, "Acme Selfie Fun2", ResourceIds.DrawableIds.img_esfun, funFactory));
    }

    /**
     * Stays null for DefaultDevice instances, whose getSsid also returns null.
     */
    protected String ssid;

    // Default values for every device
    protected int modelIndex = 1;
    protected int retryCount = 3;
    protected int mode = 1;
    protected boolean wifiOnly = false;
    protected boolean placeholder = false;
    protected boolean hidden = false;
    protected boolean dualBand = false;
    protected boolean hasGps = false;
    protected boolean recording = false;
    protected boolean supportsVideo = true;
    protected boolean secured = false;
    protected boolean connectable = true;
    protected boolean photoCapable = false;
    protected boolean hasFlash = false;
    protected boolean hasZoom = false;
    protected boolean controllable = false;
    protected boolean streamable = false;
    protected boolean streaming = false;
    protected boolean unused = false;
    protected boolean rebooting = false;
    protected boolean autoConnect = true;
    protected boolean autoReconnect = true;

    /**
     * Returns bars 0..5 for a signal strength in dBm.
     */
    public abstract int rssiToLevel(int rssi);
    /**
     * Subclasses differ in which argument they read: the signal models read battery,
     * ExtendedDevice reads capacity.
     */
    public abstract int batteryToLevel(int battery, boolean motorOn, int capacity);
    public abstract int batteryToWarning(int battery, boolean motorOn, int capacity);

    /**
     * @return True if the device is recording
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Each device might have it's own set of signal ranges
     *
     * @param rssi Received rssi
     * @return True if it is too weak
     */
    public abstract boolean isWeakSignal(int rssi);

    /**
     * @return The mode of the device
     */
    public int getMode() {
        return mode;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public boolean isPhotoCapable() {
        return photoCapable;
    }

    public boolean hasFlash() {
        return hasFlash;
    }

    public boolean hasZoom() {
        return hasZoom;
    }

    public boolean isRebooting() {
        return rebooting;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isControllable() {
        return controllable;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isStreamable() {
        return streamable;
    }

    /**
     * @return True if the device reports its attitude for the flight info view
     */
    public boolean hasFlightInfo() {
        return controllable;
    }

    /**
     * @return The camera control used for this device's preview
     */
    public CameraFactory.CameraControl getCameraControl() {
        return CameraFactory.create(100);
    }

    /**
     * Gets the SendControlData used to send commands to this device.
     * @return SendControlData for this device type
     */
    public SendControlData getControlData() {
        return ControlFactory.forType(1);
    }
}
