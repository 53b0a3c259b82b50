// Stand-in for the host map SDK: string values in SharedPreferences.
package com.amap.api.mapcore.util;

import android.content.Context;

public class en {
    public static void a(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static Object b(Context context, String file, String key, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
