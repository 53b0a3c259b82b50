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
     * Against China's outline: 1 inside, -1 outside, 0 across (an outline point inside the viewport,
     * or an outline edge crossing one of its sides); 0 while there is no outline.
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
        boolean across = false;
        for (int i = 0, k = outline.size() - 1; i < outline.size() && !across; k = i++) {
            LatLng p = outline.get(i), q = outline.get(k);
            across = p.latitude > rect.south && p.latitude < rect.north && p.longitude > rect.west && p.longitude < rect.east
                    || crosses(p.latitude, p.longitude, q.latitude, q.longitude, rect.south, rect.west, rect.east)
                    || crosses(p.latitude, p.longitude, q.latitude, q.longitude, rect.north, rect.west, rect.east)
                    || crosses(p.longitude, p.latitude, q.longitude, q.latitude, rect.west, rect.south, rect.north)
                    || crosses(p.longitude, p.latitude, q.longitude, q.latitude, rect.east, rect.south, rect.north);
        }
        if (inside == 4 && !across) {
            return 1;
        }
        if (inside == 0 && !across) {
            return -1;
        }
        return 0;
    }

    /** Whether the edge (a1, b1)-(a2, b2) crosses the side a = at between b = from and b = to. */
    private static boolean crosses(double a1, double b1, double a2, double b2, double at, double from, double to) {
        if ((a1 > at) == (a2 > at)) {
            return false;
        }
        double b = b1 + (b2 - b1) * (at - a1) / (a2 - a1);
        return b >= from && b <= to;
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
