/*
 * Holds one location fix as public fields: coordinates, provider, altitude, accuracy and
 * timestamp. It can measure the distance to another fix and render itself as a bracketed string
 * for logging.
 */
package com.renratro.android.dao;

import android.location.Location;

public class LocationDao {
    public double latitude;
    public double longitude;
    public String provider;
    public double altitude;
    public float accuracy;
    public long timestamp;

    /**
     * Location.distanceBetween writes the distance in meters into the first array slot. Only
     * latitude and longitude take part, so altitude and accuracy do not change the result.
     */
    public float distanceTo(LocationDao dest) {
        float[] retVal = new float[1];
        Location.distanceBetween(latitude, longitude, dest.latitude,
                dest.longitude, retVal);
        return retVal[0];
    }

    /**
     * Produces text like "{[Provider: gps][Latitude: 1.0]...[Timestamp: 0]}", and a null provider
     * appears as "null".
     */
    public String toString() {
        StringBuilder bldr = new StringBuilder();
        bldr.append("{");
        bldr.append("[Provider: ").append(provider).append("]");
        bldr.append("[Latitude: ").append(latitude).append("]");
        bldr.append("[Longitude: ").append(longitude).append("]");
        bldr.append("[Accuracy: ").append(accuracy).append("]");
        bldr.append("[Altitude: ").append(altitude).append("]");
        bldr.append("[Timestamp: ").append(timestamp).append("]");
        bldr.append("}");
        return bldr.toString();
    }
}
