// Stand-in for the host map SDK: a polyline on the host map, kept in the map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> map;
    private boolean visible = true;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public PolylineOptions getOptions() {
        return options;
    }
}
