// Stand-in for the host map SDK: its network request failure.
package com.amap.api.mapcore.util;

public class ft extends Exception {
    public ft(String message) {
        super(message);
    }

    public String a() {
        return getMessage();
    }
}
