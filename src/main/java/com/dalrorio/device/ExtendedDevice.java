/*
 * Builds bars and warnings from capacity alone, ignoring battery and motorOn. It enables control,
 * streaming and Wi-Fi-only mode, and selects camera control 103 and control type 3. FunDevice
 * inherits all of this.
 */
package com.dalrorio.device;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.rc.ControlFactory;
import com.dalrorio.rc.SendControlData;

/**
 * Reports 0..6 battery bars from the capacity argument, so callers must pass the capacity third.
 */
public class ExtendedDevice extends DeviceModel {
    public ExtendedDevice() {
        mode = 0;
        controllable = true;
        wifiOnly = true;
        streamable = true;
        streaming = true;
        unused = false;
    }

    @Override
    public int rssiToLevel(int rssi) {
        // Signal bars never return 3. For example, -60 gives 4, while -75 drops straight to 2, and
        // -90 or lower gives 0.
        if (rssi > -50) {
            return 5;
        } else if (rssi <= -50 && rssi > -70) {
            return 4;
        } else if (rssi <= -70 && rssi > -80) {
            return 2;
        } else if (rssi <= -80 && rssi > -90) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int batteryToLevel(int battery, boolean motorOn, int capacity) {
        // Capacity above 100 falls through to 0. So do 0 and 1, because the lowest band requires
        // more than 1. For example, 55 gives 3 and 29 gives 1.
        if (capacity >= 80 && capacity <= 100) {
            return 6;
        } else if (capacity >= 70 && capacity < 80) {
            return 5;
        } else if (capacity >= 60 && capacity < 70) {
            return 4;
        } else if (capacity >= 50 && capacity < 60) {
            return 3;
        } else if (capacity >= 30 && capacity < 50) {
            return 2;
        } else if (capacity > 1 && capacity < 30) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int batteryToWarning(int battery, boolean motorOn, int capacity) {
        // 41 and up gives 0, 21 to 40 gives 1, and 20 and below gives 2.
        if (capacity > 40) {
            return 0;
        } else if (capacity > 20 && capacity <= 40) {
            return 1;
        } else if (capacity <= 20) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isWeakSignal(int rssi) {
        // -82 is already weak but still shows one bar.
        return rssi <= -82;
    }

    @Override
    public boolean equals(Object other) {
        // Any ExtendedDevice, including a FunDevice, counts as equal whatever its fields hold.
        return other instanceof ExtendedDevice;
    }

    @Override
    public CameraFactory.CameraControl getCameraControl() {
        return CameraFactory.create(103);
    }

    @Override
    public SendControlData getControlData() {
        return ControlFactory.forType(3);
    }
}
