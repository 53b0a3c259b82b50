// Stand-in for the host map SDK: shows a message to the developer (here, in the log).
package com.amap.api.mapcore.util;

import android.content.Context;
import android.util.Log;

public class ds {
    public static void a(Context context, String message) {
        Log.w("mapcore", message);
    }
}
