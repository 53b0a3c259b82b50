// Stand-in for the host map SDK: the custom map style an app sets.
package com.amap.api.maps.model;

public class CustomMapStyleOptions {
    private boolean enable = true;
    private byte[] styleData;
    private String styleId;
    private String styleDataOverseaPath;
    private byte[] styleDataOversea;

    public boolean isEnable() {
        return enable;
    }

    public CustomMapStyleOptions setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * No setter here, so this and getStyleId give null; the SDK has setStyleData and setStyleId.
     */
    public byte[] getStyleData() {
        return styleData;
    }

    public String getStyleId() {
        return styleId;
    }

    public String getStyleDataOverseaPath() {
        return styleDataOverseaPath;
    }

    public CustomMapStyleOptions setStyleDataOverseaPath(String path) {
        this.styleDataOverseaPath = path;
        return this;
    }

    public byte[] getStyleDataOversea() {
        return styleDataOversea;
    }

    public CustomMapStyleOptions setStyleDataOversea(byte[] data) {
        this.styleDataOversea = data;
        return this;
    }
}
