// Stand-in for the host map SDK: Web Mercator pixels at a level, with 256-pixel tiles.
package com.autonavi.amap.mapcore;

import android.graphics.Point;

public class VirtualEarthProjection {
    private static final double MAX_LATITUDE = 85.05112878;

    public static Point latLongToPixels(double latitude, double longitude, int level) {
        double size = 256.0 * (1L << level);
        double sinLat = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        double x = (longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
        return new Point((int) x, (int) y);
    }

    public static DPoint pixelsToLatLong(long pixelX, long pixelY, int level) {
        double size = 256.0 * (1L << level);
        DPoint point = DPoint.obtain();
        point.x = pixelX / size * 360 - 180;
        point.y = 90 - Math.toDegrees(2 * Math.atan(Math.exp(-(0.5 - pixelY / size) * 2 * Math.PI)));
        return point;
    }
}
