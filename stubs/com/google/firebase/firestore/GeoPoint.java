// Part of the in-memory Firestore stand-in (see FirebaseFirestore): a stored latitude and longitude.
package com.google.firebase.firestore;

public class GeoPoint {

    private final double latitude;
    private final double longitude;

    /**
     * Unlike Firestore, accepts any latitude and longitude without a range check.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).latitude == latitude && ((GeoPoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
