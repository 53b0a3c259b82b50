// Stand-in for the host map SDK: reads a cloud-config flag.
package com.amap.api.mapcore.util;

public class gd {
    public static boolean a(String value, boolean defaultValue) {
        if ("1".equals(value) || "true".equals(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equals(value)) {
            return false;
        }
        return defaultValue;
    }
}
