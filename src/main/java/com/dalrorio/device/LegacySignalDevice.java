/*
 * Turns RSSI into 0 to 5 bars and a battery reading into 0 to 5 bars plus a 0 to 2 warning. The
 * motorOn flag chooses between two band sets, and capacity is ignored. Only mode changes from the
 * DeviceModel defaults.
 */
package com.dalrorio.device;

/**
 * Package-private model with fixed RSSI and battery bands; its thresholds match
 * StandardSignalDevice exactly.
 */
class LegacySignalDevice extends DeviceModel {
    LegacySignalDevice() {
        mode = 0;
    }

    @Override
    public int rssiToLevel(int rssi) {
        // Each band includes its lower edge value in the next band down. For example, -40 gives 4
        // and -55 gives 3.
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
    public int batteryToLevel(int battery, boolean motorOn, int capacity) {
        // The motor-on bands sit lower. A reading of 70 gives 3 bars with the motor on but 0 with
        // it off, since one bar needs 73 when the motor is off.
        if (motorOn) {
            if (battery >= 74) {
                return 5;
            } else if (battery >= 72 && battery < 74) {
                return 4;
            } else if (battery >= 68 && battery < 72) {
                return 3;
            } else if (battery > 64 && battery < 68) {
                return 2;
            } else if (battery >= 61 && battery <= 64) {
                return 1;
            } else {
                return 0;
            }
        } else {
            if (battery >= 82) {
                return 5;
            } else if (battery < 82 && battery > 80) {
                return 4;
            } else if (battery <= 80 && battery > 78) {
                return 3;
            } else if (battery <= 78 && battery > 76) {
                return 2;
            } else if (battery <= 76 && battery >= 73) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int batteryToWarning(int battery, boolean motorOn, int capacity) {
        // Warnings overlap the bar bands. With the motor off, 71 and 72 show 0 bars but warning 1,
        // and 70 or below gives 2. With the motor on, 61 and 62 show one bar with warning 2.
        if (motorOn) {
            if (battery <= 62) {
                return 2;
            } else if (battery <= 64) {
                return 1;
            } else {
                return 0;
            }
        } else {
            if (battery <= 70) {
                return 2;
            } else if (battery <= 74) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean isWeakSignal(int rssi) {
        // -75 counts as weak even though rssiToLevel still gives it 2 bars.
        return (rssi <= -75);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is decided by type alone. A StandardSignalDevice is not equal despite its
        // matching bands.
        return other instanceof LegacySignalDevice;
    }
}
