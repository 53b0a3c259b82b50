// Stand-in for the host map SDK: the camera state of a GL map engine.
package com.autonavi.amap.api.mapcore;

import com.autonavi.amap.mapcore.IPoint;

public interface IGLMapState {
    float getCameraDegree();

    void setCameraDegree(float degree);

    float getMapAngle();

    void setMapAngle(float angle);

    float getMapZoomer();

    void setMapZoomer(float zoom);

    void getMapGeoCenter(IPoint point);

    IPoint getMapGeoCenter();

    void setMapGeoCenter(int x, int y);

    void screenToP20Point(int screenX, int screenY, IPoint point);

    void recalculate();

    void recycle();
}
