// Stand-in for the renderer SDK's entry point.
package com.autonavi.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static Mapbox instance;

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }

    public static boolean isSupportSkuToken() {
        return false;
    }

    public static String getSkuToken() {
        return "";
    }
}
