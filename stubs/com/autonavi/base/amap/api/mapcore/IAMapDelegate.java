// Stand-in for the host map SDK: the map delegate it hands to plug-ins, with the members they call.
package com.autonavi.base.amap.api.mapcore;

import android.os.Handler;

import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.base.amap.mapcore.MapConfig;

public interface IAMapDelegate {
    Handler getMainHandler();

    MapConfig getMapConfig();

    float[] getProjectionMatrix();

    int getMapWidth();

    int getMapHeight();

    boolean isUseAnchor();

    String getWorldVectorMapStyle();

    void setRunLowFrame(boolean runLowFrame);

    void setMapEnable(boolean enable);

    void requestRender();

    Polyline addPolyline(PolylineOptions options);

    UiSettings getUiSettings();

    MapEngine getGLMapEngine();

    Projection getMapProjection();

    interface UiSettings {
        boolean isTiltGesturesEnabled();
    }

    interface MapEngine {
        IGLMapState getNewMapState(int engineId);

        IGLMapState getMapState(int engineId);

        void setAllContentEnable(int engineId, boolean enable);
    }

    interface Projection {
        /** The level-20 pixel length that a window length in pixels covers. */
        float getMapLenWithWin(int windowLength);
    }
}
