/*
 * Host-side callbacks AMapRenderer uses for the projection matrix, redraw requests, auth checks
 * and usage recording.
 */
package com.autonavi.mapboxsdk.amap;

public interface AMapRendererExtraImp {
    float[] getProjectionMatrix();
    void requestRender();
    void requestRendererCountryHole();
    void recordMapBoxAction(boolean isactivon);
    boolean requestAbroadAuth();
    String getSDKName();
}
