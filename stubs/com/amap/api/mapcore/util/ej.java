// Stand-in for the host map SDK: where the viewport lies against China (-1 outside, 1 inside, 0 across).
package com.amap.api.mapcore.util;

import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.Rectangle;

import java.util.List;

public class ej {
    /**
     * -1 when the viewport is wholly outside a box around China, else 0.
     */
    public static int a(Rectangle rect) {
        if (rect.east < 73.5 || rect.west > 135.1 || rect.north < 18.1 || rect.south > 53.6) {
            return -1;
        }
        return 0;
    }

    /**
     * Against China's outline: 1 inside, -1 outside, 0 across; 0 while there is no outline.
     */
    public static int a(Rectangle rect, List<LatLng> outline) {
        if (outline == null || outline.size() < 3) {
            return 0;
        }
        int inside = 0;
        double[][] corners = {{rect.south, rect.west}, {rect.south, rect.east}, {rect.north, rect.east}, {rect.north, rect.west}};
        for (double[] corner : corners) {
            if (contains(outline, corner[0], corner[1])) {
                inside++;
            }
        }
        boolean vertexInRect = false;
        for (LatLng p : outline) {
            if (p.latitude > rect.south && p.latitude < rect.north && p.longitude > rect.west && p.longitude < rect.east) {
                vertexInRect = true;
                break;
            }
        }
        if (inside == 4 && !vertexInRect) {
            return 1;
        }
        if (inside == 0 && !vertexInRect) {
            return -1;
        }
        return 0;
    }

    private static boolean contains(List<LatLng> outline, double lat, double lng) {
        boolean in = false;
        for (int i = 0, k = outline.size() - 1; i < outline.size(); k = i++) {
            LatLng p = outline.get(i), q = outline.get(k);
            if ((p.latitude > lat) != (q.latitude > lat)
                    && lng < (q.longitude - p.longitude) * (lat - p.latitude) / (q.latitude - p.latitude) + p.longitude) {
                in = !in;
            }
        }
        return in;
    }
}
