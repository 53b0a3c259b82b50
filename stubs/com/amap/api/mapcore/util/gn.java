// Stand-in for the host map SDK: request parameters as "k=v&..." in key order.
package com.amap.api.mapcore.util;

import java.util.Map;
import java.util.TreeMap;

public class gn {
    public static String c(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
