// Stand-in for the host map SDK: its global switches, which the host app sets.
package com.amap.api.maps;

public class MapsInitializer {
    private static boolean loadWorldVectorMap = false;
    private static boolean netWorkEnable = true;

    public static boolean isLoadWorldVectorMap() {
        return loadWorldVectorMap;
    }

    public static void loadWorldVectorMap(boolean enable) {
        loadWorldVectorMap = enable;
    }

    public static boolean getNetWorkEnable() {
        return netWorkEnable;
    }

    public static void setNetWorkEnable(boolean enable) {
        netWorkEnable = enable;
    }
}
