// Stand-in for the host map SDK: request timestamp and signature.
package com.amap.api.mapcore.util;

import android.content.Context;

import com.autonavi.amap.mapbox.mapstyle.MapStyleUtils;

public class gf {
    public static String a() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String a(Context context, String timestamp, String params) {
        return MapStyleUtils.getContentMD5((timestamp + gc.f(context) + "@" + params).getBytes());
    }
}
