// Stand-in for the host map SDK: the viewport's geographic bounds, in degrees.
package com.autonavi.amap.mapcore;

public class Rectangle {
    public final double west;
    public final double south;
    public final double east;
    public final double north;

    public Rectangle(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }
}
