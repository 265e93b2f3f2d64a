package com.dalrorio.device;

/**
 * Same bands as LegacySignalDevice but public, so it can be used outside this package.
 */
public class StandardSignalDevice extends DeviceModel {
    StandardSignalDevice() {
        mode = 0;
    }

    @Override
    public int rssiToLevel(int rssi) {
        if (rssi > -40) {
            return 5;
        } else if (rssi <= -40 && rssi > -55) {
            return 4;
        } else if (rssi <= -55 && rssi > -70) {
            return 3;
        } else if (rssi <= -70 && rssi > -80) {
            return 2;
        } else if (rssi <= -80 && rssi > -90) {
            return 1;
        }

        return 0;
    }

    @Override
    public int qualityToLevel(int quality, boolean captive, int raw) {
        if (captive) {
            if (quality >= 74) {
                return 5;
            } else if (quality >= 72 && quality < 74) {
                return 4;
            } else if (quality >= 68 && quality < 72) {
                return 3;
            } else if (quality > 64 && quality < 68) {
                return 2;
            } else if (quality >= 61 && quality <= 64) {
                // Band 61..64 inclusive; 65 falls into level 2.
                return 1;
            } else {
                return 0;
            }
        } else {
            if (quality >= 82) {
                return 5;
            } else if (quality < 82 && quality > 80) {
                return 4;
            } else if (quality <= 80 && quality > 78) {
                return 3;
            } else if (quality <= 78 && quality > 76) {
                return 2;
            } else if (quality <= 76 && quality >= 73) {
                // Band 73..76 inclusive; 77 gives 2.
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int qualityToWarning(int quality, boolean captive, int raw) {
        if (captive) {
            if (quality <= 62) {
                return 2;
            } else if (quality <= 64) {
                return 1;
            } else {
                return 0;
            }
        } else {
            if (quality <= 70) {
                return 2;
            } else if (quality <= 74) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean isWeakSignal(int rssi) {
        // Threshold -75 inclusive.
        return (rssi <= -75);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandardSignalDevice;
    }
}
