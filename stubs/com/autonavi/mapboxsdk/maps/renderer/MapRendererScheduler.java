// Stand-in for the renderer SDK: what a map renderer is driven through.
package com.autonavi.mapboxsdk.maps.renderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface MapRendererScheduler {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(int mapViewWidth, int mapViewHeight, float pixelRatio, float[] projectionMatrixScreen,
                     int abroadState, boolean is19Expected);

    void onDestroy();

    void requestRender();

    void queueEvent(Runnable runnable);

    void setStyleUrl(String url);

    void setStyleJson(String json);

    void updateStatusWith(double centerX, double centerY, double centerZ, double scale, double tx, double ty,
                          double rotateX, double rotateY, double rotateZ, double angle,
                          float mapViewWidth, float mapViewheight);
}
