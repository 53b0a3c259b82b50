// Stand-in for the host map SDK's licence service request: the service always refuses (d == false).
package com.amap.api.mapcore.util;

import android.content.Context;

public class j {
    public j(Context context, String key, String url, boolean isPost) {
    }

    public a getData() throws ft {
        return new a();
    }

    public static class a {
        /** Whether the key may use the overseas map. */
        public boolean d = false;
    }
}
