// Stand-in for the host map SDK: the app's key from its manifest meta-data, "" when there is none.
package com.amap.api.mapcore.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class gc {
    public static String f(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("com.amap.api.v2.apikey") != null) {
                return info.metaData.getString("com.amap.api.v2.apikey");
            }
        } catch (Throwable e) {
            eq.a(e);
        }
        return "";
    }
}
