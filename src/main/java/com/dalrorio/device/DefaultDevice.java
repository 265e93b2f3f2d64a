/*
 * Fallback model whose level, warning and weak-signal checks all report zero or false. It is
 * marked not connectable, Wi-Fi only and without video. DeviceModel.forSsid returns it when the
 * SSID has no prefix before '_' or the prefix is not registered.
 */
package com.dalrorio.device;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.rc.ControlFactory;
import com.dalrorio.rc.SendControlData;

public class DefaultDevice extends DeviceModel {
    public DefaultDevice() {
        modelIndex = 0;
        supportsVideo = false;
        connectable = false;
        wifiOnly = true;
    }

    @Override
    public int rssiToLevel(int rssi) {
        return 0;
    }

    @Override
    public int batteryToLevel(int battery, boolean motorOn, int capacity) {
        return 0;
    }

    @Override
    public int batteryToWarning(int battery, boolean motorOn, int capacity) {
        return 0;
    }

    @Override
    public boolean isWeakSignal(int rssi) {
        return false;
    }

    @Override
    public String getSsid() {
        // Returns null even if the inherited ssid field were set.
        return null;
    }

    @Override
    public CameraFactory.CameraControl getCameraControl() {
        return CameraFactory.create(102);
    }

    @Override
    public SendControlData getControlData() {
        return ControlFactory.forType(2);
    }
}
