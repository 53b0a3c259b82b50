/*
 * Robolectric shadow of AMapRenderer that replaces its native methods with Java bodies that only
 * record what they were given. Style JSON, surface sizes and camera statuses go into static lists
 * in call order, and render and destroy calls are counted. The tests read these to check what
 * reached the renderer and how often.
 */
package com.autonavi.amap.mapbox;

import com.autonavi.mapboxsdk.amap.AMapRenderer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the calls that reach the native renderer, which is not here.
 */
@Implements(value = AMapRenderer.class, isInAndroidSdk = false)
public class ShadowAMapRenderer {
    static final List<String> styles = new ArrayList<>();
    static final List<double[]> statuses = new ArrayList<>();
    static final List<String> surfaces = new ArrayList<>();
    static int renders;
    static int destroys;

    /**
     * All state is static and shared by every renderer instance, so clearing it between tests
     * keeps indexes such as styles.get(0) pointing at the current test's first style.
     */
    static void reset() {
        styles.clear();
        statuses.clear();
        surfaces.clear();
        renders = 0;
        destroys = 0;
    }

    @Implementation
    protected void nativeSetStyleJson(String json) {
        styles.add(json);
    }

    @Implementation
    protected void nativeOnSurfaceChanged(int width, int height) {
        // A surface of 1080 by 1920 is stored as the string "1080x1920".
        surfaces.add(width + "x" + height);
    }

    @Implementation
    protected void nativeRender() {
        renders++;
    }

    @Implementation
    protected void nativeDestroy() {
        destroys++;
    }

    @Implementation
    protected void nativeUpdateStatusWith(double leftTopLat, double leftTopLng, double rightTopLat, double rightTopLng,
                                          double rightBottomLat, double rightBottomLng, double leftBottomLat,
                                          double leftBottomLng, double latitude, double longitude, float rotation,
                                          float twist) {
        // The twelve values are stored in call order as one array, with floats widened to double,
        // so index 10 is rotation and index 11 is twist.
        statuses.add(new double[]{leftTopLat, leftTopLng, rightTopLat, rightTopLng, rightBottomLat, rightBottomLng,
                leftBottomLat, leftBottomLng, latitude, longitude, rotation, twist});
    }
}
