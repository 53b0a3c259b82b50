// Stand-in for the host map SDK: records whether the overseas renderer came up.
package com.amap.api.mapcore.util;

import android.content.Context;

public class eo {
    public static void b(Context context, boolean rendererUp) {
        context.getSharedPreferences("amap_mapbox_action", Context.MODE_PRIVATE).edit()
                .putBoolean("active", rendererUp).apply();
    }
}
