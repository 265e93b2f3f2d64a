/*
 * Plain mutable holder for drone status and battery readings, with toString giving one log line
 * that labels each field.
 */
package com.dalrorio.network;

public class FlightStatus {
    public long gps;
    public long hacc;
    public long vacc;
    public int flight;
    public int sensor;
    public int battery;
    public int batt_cap;

    @Override
    public String toString() {
        return "Fligh Status:  gps:" + gps + " hacc:" + hacc + " vacc"
                + vacc + " flight:" + flight + " sensor:" + sensor + " battery:" + battery
                + " batt_cap:" + batt_cap;
    }
}
