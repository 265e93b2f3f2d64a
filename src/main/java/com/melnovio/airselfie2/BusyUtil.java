/*
 * Static helpers for a host that tracks components reporting whether they are busy: addBusy skips
 * an element already present by equals, removeBusy drops one, and allBusy asks each element in
 * turn.
 */
package com.melnovio.airselfie2;

import java.util.List;

public class BusyUtil {

    public static interface Busy {
        boolean isBusy();
    }

    public static interface BusyHost {
        void registerBusy(Busy b);
        void unregisterBusy(Busy b);
    }

    public static void addBusy(Busy b, List<Busy> collection) {
        for (Busy _b : collection) {
            if (_b.equals(b)) {
                return;
            }
        }

        collection.add(b);
    }

    public static boolean allBusy(List<Busy> collection) {
        // An empty list counts as not busy, so a host with nothing registered gets false.
        if (collection.size() == 0) {
            return false;
        }

        for (Busy _b : collection) {
            if (!_b.isBusy()) {
                return false;
            }
        }

        return true;
    }

    public static void removeBusy(Busy b, List<Busy> collection) {
        collection.remove(b);
    }

}
