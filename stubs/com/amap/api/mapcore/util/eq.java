// Stand-in for the host map SDK: its small helpers (error log, native buffers, IPv6 URL, twist angle).
package com.amap.api.mapcore.util;

import android.util.Log;

import com.autonavi.base.amap.mapcore.MapConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class eq {
    public static void a(Throwable e) {
        Log.w("mapcore", "error", e);
    }

    public static FloatBuffer a(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public static String a(String url) {
        return url;
    }

    /**
     * The twist angle handed to the renderer is the camera's tilt.
     */
    public static float a(MapConfig mapConfig, float cameraDegree, float zoom) {
        return cameraDegree;
    }
}
