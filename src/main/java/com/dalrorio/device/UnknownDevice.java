package com.dalrorio.device;

public class UnknownDevice extends DeviceModel {
    /**
     * Marks this as a placeholder; every signal query reports no signal and never reports
     * weakness.
     */
    public UnknownDevice() {
        placeholder = true;
    }

    @Override
    public int rssiToLevel(int rssi) {
        return 0;
    }

    @Override
    public int qualityToLevel(int quality, boolean captive, int raw) {
        return 0;
    }

    @Override
    public int qualityToWarning(int quality, boolean captive, int raw) {
        return 0;
    }

    @Override
    public boolean isWeakSignal(int rssi) {
        return false;
    }
}
