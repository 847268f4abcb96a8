/*
 * One geofence, a circle given by center coordinates and a radius, or a beacon identified by its
 * Eddystone ID. The static helpers turn a list of them into JSON and back with Gson.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A geofence or, when IsBeacon, an Eddystone beacon; the cache in preferences holds a JSON list.
 */
public class GeofenceModel {
    private int ID;
    private String Name;
    private boolean IsBeacon;
    private String EddystoneBeaconID;
    private GeofencesShapeData GeofencesShapeData;

    public int getiD() { return ID; }
    public boolean isBeacon() { return IsBeacon; }
    public String getEddystoneBeaconID() { return EddystoneBeaconID; }
    public GeofencesShapeData getGeofencesShapeData() { return GeofencesShapeData; }

    public static String toJsonString(List<GeofenceModel> geofences) {
        return new Gson().toJson(geofences);
    }

    public static List<GeofenceModel> getFromJsonString(String json) {
        // A null string yields null rather than an empty list, so callers must check for null.
        if (json == null) return null;
        // The anonymous TypeToken subclass keeps List<GeofenceModel> past type erasure, so Gson
        // builds GeofenceModel elements instead of generic maps.
        return new Gson().fromJson(json, new TypeToken<List<GeofenceModel>>() {}.getType());
    }

    public static class GeofencesShapeData {
        private Center Center;
        private float Radius;

        public Center getCenter() { return Center; }
        public float getRadius() { return Radius; }
    }

    public static class Center {
        private double Lat;
        private double Lng;

        public double getLat() { return Lat; }
        public double getLng() { return Lng; }
    }
}
