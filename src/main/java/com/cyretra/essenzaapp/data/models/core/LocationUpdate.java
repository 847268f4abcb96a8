/*
 * Snapshot of one device location fix, tagged with the device id and ready to be reported.
 */
package com.cyretra.essenzaapp.data.models.core;

import android.location.Location;

public class LocationUpdate {
    private String EssenzaUniqueId;
    private double Latitude;
    private double Longitude;
    private float Accuracy;
    private long Timestamp; // millis since the epoch

    public String getEssenzaUniqueId() { return EssenzaUniqueId; }

    /**
     * Copies latitude, longitude, accuracy (metres, as Location gives it) and fix time from the
     * Location; location must not be null.
     */
    public static LocationUpdate get(String euid, Location location) {
        LocationUpdate update = new LocationUpdate();
        update.EssenzaUniqueId = euid;
        update.Latitude = location.getLatitude();
        update.Longitude = location.getLongitude();
        update.Accuracy = location.getAccuracy();
        update.Timestamp = location.getTime();
        return update;
    }
}
