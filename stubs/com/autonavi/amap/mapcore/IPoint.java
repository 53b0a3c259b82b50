// Stand-in for the host map SDK: an integer point, in level-20 pixels.
package com.autonavi.amap.mapcore;

public class IPoint {
    public int x;
    public int y;

    public IPoint() {
    }

    public IPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static IPoint obtain() {
        return new IPoint();
    }

    public void recycle() {
    }
}
