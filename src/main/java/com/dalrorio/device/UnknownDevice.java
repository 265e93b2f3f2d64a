/*
 * Placeholder model registered for the ES-Ultra prefix. It reports zero bars, no warning and never
 * a weak signal, and keeps DeviceModel's default camera and control data.
 */
package com.dalrorio.device;

public class UnknownDevice extends DeviceModel {
    public UnknownDevice() {
        placeholder = true;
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
}
