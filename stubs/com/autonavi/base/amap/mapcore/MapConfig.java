// Stand-in for the host map SDK: the map configuration; the host keeps it in step with its camera.
package com.autonavi.base.amap.mapcore;

import com.autonavi.amap.mapcore.Rectangle;
import com.autonavi.amap.mapcore.interfaces.IMapConfig;

public class MapConfig implements IMapConfig {
    private double sx;
    private double sy;
    private float sz;
    private float sr;
    private final float[] mvpMatrix = new float[16];
    private Rectangle geoRectangle;
    private boolean abroadEnable = true;
    private int abroadState = 1;

    /** Centre x in level-20 pixels. */
    public double getSX() {
        return sx;
    }

    public void setSX(double sx) {
        this.sx = sx;
    }

    /** Centre y in level-20 pixels. */
    public double getSY() {
        return sy;
    }

    public void setSY(double sy) {
        this.sy = sy;
    }

    /** Zoom level. */
    public float getSZ() {
        return sz;
    }

    public void setSZ(float sz) {
        this.sz = sz;
    }

    /** Rotation in degrees. */
    public float getSR() {
        return sr;
    }

    public void setSR(float sr) {
        this.sr = sr;
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public Rectangle getGeoRectangle() {
        return geoRectangle;
    }

    public void setGeoRectangle(Rectangle geoRectangle) {
        this.geoRectangle = geoRectangle;
    }

    public boolean isAbroadEnable() {
        return abroadEnable;
    }

    public void setAbroadEnable(boolean abroadEnable) {
        this.abroadEnable = abroadEnable;
    }

    public int getAbroadState() {
        return abroadState;
    }

    public void setAbroadState(int abroadState) {
        this.abroadState = abroadState;
    }
}
