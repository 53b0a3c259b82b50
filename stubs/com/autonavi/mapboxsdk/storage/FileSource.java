// Stand-in for the renderer SDK's resource loader: holds the access token its requests carry.
package com.autonavi.mapboxsdk.storage;

import android.content.Context;

public class FileSource {
    private static FileSource instance;
    private String accessToken;

    public static synchronized FileSource getInstance(Context context) {
        if (instance == null) {
            instance = new FileSource();
        }
        return instance;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
