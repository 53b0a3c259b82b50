// Stand-in for the host map SDK: a double point; for coordinates, x is longitude and y latitude.
package com.autonavi.amap.mapcore;

public class DPoint {
    public double x;
    public double y;

    public static DPoint obtain() {
        return new DPoint();
    }

    public void recycle() {
    }
}
