// Stand-in for the host map SDK: a latitude and longitude in degrees.
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, true);
    }

    /**
     * isCheck is ignored in this stub, unlike the SDK's LatLng, which then clamps latitude and
     * wraps longitude into range.
     */
    public LatLng(double latitude, double longitude, boolean isCheck) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
