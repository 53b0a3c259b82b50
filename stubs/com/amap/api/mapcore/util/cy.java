// Stand-in for the host map SDK: ear-clipping triangulation of a simple outline, three points a triangle.
package com.amap.api.mapcore.util;

import com.autonavi.amap.mapcore.IPoint;

import java.util.ArrayList;
import java.util.List;

public class cy {
    public static IPoint[] a(IPoint[] outline) {
        List<IPoint> rest = new ArrayList<>();
        for (IPoint p : outline) {
            rest.add(p);
        }
        double area = 0;
        for (int i = 0; i < rest.size(); i++) {
            IPoint p = rest.get(i), q = rest.get((i + 1) % rest.size());
            area += (double) p.x * q.y - (double) q.x * p.y;
        }
        double sign = Math.signum(area);
        List<IPoint> triangles = new ArrayList<>();
        while (rest.size() > 3) {
            int n = rest.size();
            int ear = -1;
            for (int i = 0; i < n && ear < 0; i++) {
                IPoint p = rest.get((i + n - 1) % n), q = rest.get(i), r = rest.get((i + 1) % n);
                if (cross(p, q, r) * sign <= 0) {
                    continue;
                }
                ear = i;
                for (IPoint s : rest) {
                    if (s != p && s != q && s != r && cross(p, q, s) * sign >= 0
                            && cross(q, r, s) * sign >= 0 && cross(r, p, s) * sign >= 0) {
                        ear = -1;
                        break;
                    }
                }
            }
            if (ear < 0) {
                ear = 0;
            }
            triangles.add(rest.get((ear + n - 1) % n));
            triangles.add(rest.get(ear));
            triangles.add(rest.get((ear + 1) % n));
            rest.remove(ear);
        }
        if (rest.size() == 3) {
            triangles.addAll(rest);
        }
        return triangles.toArray(new IPoint[0]);
    }

    private static double cross(IPoint a, IPoint b, IPoint c) {
        return (double) (b.x - a.x) * (c.y - a.y) - (double) (b.y - a.y) * (c.x - a.x);
    }
}
