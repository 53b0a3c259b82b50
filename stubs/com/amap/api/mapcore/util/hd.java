// Stand-in for the host map SDK: its error reporter, which logs.
package com.amap.api.mapcore.util;

import android.util.Log;

public class hd {
    public static void c(Throwable e, String className, String method) {
        Log.e("mapcore", className + "." + method, e);
    }
}
