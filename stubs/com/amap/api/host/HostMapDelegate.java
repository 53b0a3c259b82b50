// Stand-in for the host map SDK's map: a plain map delegate with a camera, which loads the overseas
// plug-in by class name as the real host does and forwards surface events and frames to it.
package com.amap.api.host;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.mapcore.util.de;
import com.amap.api.mapcore.util.jo;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.amap.mapcore.DPoint;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.Rectangle;
import com.autonavi.amap.mapcore.VirtualEarthProjection;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.autonavi.base.amap.mapcore.MapConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostMapDelegate implements IAMapDelegate, IAMapDelegate.UiSettings, IAMapDelegate.MapEngine,
        IAMapDelegate.Projection {
    public static final String PLUGIN_CLASS = "com.autonavi.amap.mapbox.AMapMapBoxExtraListenerImp";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapConfig mapConfig = new MapConfig();
    private final MapState mapState = new MapState();
    private final float[] projectionMatrix = new float[16];
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final de shaderManager = new de();
    private final jo plugin;
    private final int width;
    private final int height;
    private String worldVectorMapStyle;
    public boolean mapEnabled = true;
    public boolean runLowFrame = true;

    public HostMapDelegate(Context context, int width, int height) throws ReflectiveOperationException {
        this.width = width;
        this.height = height;
        Matrix.perspectiveM(projectionMatrix, 0, 45f, (float) width / height, 1f, 1000f);
        plugin = (jo) Class.forName(PLUGIN_CLASS).getDeclaredConstructor().newInstance();
        plugin.onInit(context, this, true);
        plugin.setAttribute("setGLShaderManager", shaderManager);
    }

    public jo plugin() {
        return plugin;
    }

    public de shaderManager() {
        return shaderManager;
    }

    public List<Polyline> polylines() {
        return polylines;
    }

    public void setWorldVectorMapStyle(String style) {
        worldVectorMapStyle = style;
    }

    public void setCamera(double latitude, double longitude, float zoom, float angle, float tilt) {
        android.graphics.Point center = VirtualEarthProjection.latLongToPixels(latitude, longitude, 20);
        mapState.setMapGeoCenter(center.x, center.y);
        mapState.setMapZoomer(zoom);
        mapState.setMapAngle(angle);
        mapState.setCameraDegree(tilt);
    }

    public void surfaceCreated() {
        plugin.onSurfaceCreated(null, null);
    }

    public void surfaceChanged() {
        plugin.onSurfaceChanged(null, width, height);
    }

    /**
     * Brings the map config in step with the camera, then hands the frame to the plug-in.
     */
    public void drawFrame() {
        mapConfig.setSX(mapState.centerX);
        mapConfig.setSY(mapState.centerY);
        mapConfig.setSZ(mapState.zoom);
        mapConfig.setSR(mapState.angle);
        double scale = Math.pow(2, 20 - mapState.zoom);
        Matrix.orthoM(mapConfig.getMvpMatrix(), 0, (float) (-width / 2 * scale), (float) (width / 2 * scale),
                (float) (height / 2 * scale), (float) (-height / 2 * scale), -1f, 1f);
        double west = 180, east = -180, south = 90, north = -90;
        int[][] corners = {{0, 0}, {width, 0}, {width, height}, {0, height}};
        for (int[] corner : corners) {
            IPoint p = new IPoint();
            mapState.screenToP20Point(corner[0], corner[1], p);
            DPoint geo = VirtualEarthProjection.pixelsToLatLong(p.x, p.y, 20);
            west = Math.min(west, geo.x);
            east = Math.max(east, geo.x);
            south = Math.min(south, geo.y);
            north = Math.max(north, geo.y);
        }
        mapConfig.setGeoRectangle(new Rectangle(west, south, east, north));
        plugin.onDrawFrame(mapState.copy(), mapConfig);
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public MapConfig getMapConfig() {
        return mapConfig;
    }

    @Override
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public int getMapWidth() {
        return width;
    }

    @Override
    public int getMapHeight() {
        return height;
    }

    @Override
    public boolean isUseAnchor() {
        return false;
    }

    @Override
    public String getWorldVectorMapStyle() {
        return worldVectorMapStyle;
    }

    @Override
    public void setRunLowFrame(boolean runLowFrame) {
        this.runLowFrame = runLowFrame;
    }

    @Override
    public void setMapEnable(boolean enable) {
        mapEnabled = enable;
    }

    @Override
    public void requestRender() {
    }

    @Override
    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    @Override
    public UiSettings getUiSettings() {
        return this;
    }

    @Override
    public boolean isTiltGesturesEnabled() {
        return true;
    }

    @Override
    public MapEngine getGLMapEngine() {
        return this;
    }

    @Override
    public IGLMapState getNewMapState(int engineId) {
        return mapState.copy();
    }

    @Override
    public IGLMapState getMapState(int engineId) {
        return mapState;
    }

    @Override
    public void setAllContentEnable(int engineId, boolean enable) {
    }

    @Override
    public Projection getMapProjection() {
        return this;
    }

    @Override
    public float getMapLenWithWin(int windowLength) {
        return (float) (windowLength * Math.pow(2, 20 - mapState.zoom));
    }

    /**
     * The camera: centre in level-20 pixels, zoom, rotation and tilt in degrees.
     */
    private class MapState implements IGLMapState {
        int centerX;
        int centerY;
        float zoom;
        float angle;
        float tilt;

        MapState copy() {
            MapState copy = new MapState();
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.zoom = zoom;
            copy.angle = angle;
            copy.tilt = tilt;
            return copy;
        }

        public float getCameraDegree() {
            return tilt;
        }

        public void setCameraDegree(float degree) {
            tilt = degree;
        }

        public float getMapAngle() {
            return angle;
        }

        public void setMapAngle(float angle) {
            this.angle = angle;
        }

        public float getMapZoomer() {
            return zoom;
        }

        public void setMapZoomer(float zoom) {
            this.zoom = zoom;
        }

        public void getMapGeoCenter(IPoint point) {
            point.x = centerX;
            point.y = centerY;
        }

        public IPoint getMapGeoCenter() {
            return new IPoint(centerX, centerY);
        }

        public void setMapGeoCenter(int x, int y) {
            centerX = x;
            centerY = y;
        }

        public void screenToP20Point(int screenX, int screenY, IPoint point) {
            double rad = Math.toRadians(angle);
            double dx = screenX - width / 2.0;
            double dy = screenY - height / 2.0;
            double scale = Math.pow(2, 20 - zoom);
            point.x = (int) (centerX + (dx * Math.cos(rad) - dy * Math.sin(rad)) * scale);
            point.y = (int) (centerY + (dx * Math.sin(rad) + dy * Math.cos(rad)) * scale);
        }

        public void recalculate() {
        }

        public void recycle() {
        }
    }
}
