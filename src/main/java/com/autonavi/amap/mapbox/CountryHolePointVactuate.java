/*
 * Reduces the points of an outline with a recursive Douglas-Peucker pass over raw latitude and
 * longitude values, using a tolerance of 0.01 in those units. vactuateCountryHolePoints is the
 * entry point: it checks that the map delegate still exists, returns an earlier non-empty result
 * unchanged, and otherwise simplifies the list and keeps the result. Point distances come from
 * triangle side lengths and Heron's formula.
 */
package com.autonavi.amap.mapbox;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CountryHolePointVactuate {

    private static int LINE_WIDTH = 60;

    private static int MAX_LINE_WIDTH = LINE_WIDTH*2;

    private float limitwidth = 0;

    private static final int MIN_POINT_COUNT = 2;


    /**
     * Weak so this helper does not keep the map alive. Once the delegate is collected,
     * vactuateCountryHolePoints returns null.
     */
    WeakReference<IAMapDelegate> mapDelegateRef;

    private boolean useDouglasPeucker = true;

    /**
     * Holds the first non-empty result. Later calls return it whatever points they pass in.
     */
    private ArrayList<LatLng> vacuateLatLng = new ArrayList<>();

    public CountryHolePointVactuate (IAMapDelegate mapDelegate){
        mapDelegateRef = new WeakReference<>(mapDelegate);
    }

    /**
     * Returns null when the delegate is gone, the cached list when one exists, and the input
     * unchanged when there are fewer than two screen points or any step throws. Only the screen
     * point count is checked here; the latitude and longitude list may have a different length.
     */
    public ArrayList<LatLng> vactuateCountryHolePoints ( ArrayList<Point> screenPoints , ArrayList<LatLng> latLngs ){
        try {
            IAMapDelegate mapDelegate = mapDelegateRef.get();
            if (mapDelegate == null){
                return null;
            }
            if (vacuateLatLng.size() != 0) {
                return vacuateLatLng;
            }
            if (screenPoints.size() < MIN_POINT_COUNT ){
                return latLngs;
            }
            vacuateLatLng.clear();
            if (useDouglasPeucker){
                vacuateLatLng = vacuateForDouglasPeucker(latLngs);
            }else {
                vacuateLatLng = vacuateForLineWidth(screenPoints,latLngs);
            }
            return vacuateLatLng;
        }catch (Throwable ex){
            return latLngs;
        }
    }

    private boolean isUsefulFPoint(Point fPoint , Point fPoint1){
        if (fPoint1.x - fPoint.x >= limitwidth || fPoint1.x - fPoint.x<= -limitwidth
                || fPoint1.y - fPoint.y >=limitwidth || fPoint1.y - fPoint.y <=-limitwidth){
            return true;
        }
        return false;
    }

    private ArrayList<LatLng> vacuateForLineWidth(ArrayList<Point> screenPoints , ArrayList<LatLng> latLngs){
        ArrayList<LatLng> latLngArrayList = new ArrayList<>();
        try {
            IAMapDelegate mapDelegate = mapDelegateRef.get();
            if (mapDelegate == null){
                return latLngs;
            }

            float min = 16;
            float max = 16;
            if (latLngs.size() > 5000){
                max = LINE_WIDTH / 2 + min / 2;
                if (max > MAX_LINE_WIDTH){
                    max = MAX_LINE_WIDTH;
                }
                limitwidth = mapDelegate.getMapProjection().getMapLenWithWin((int) max);
            }else if (latLngs.size() > 2500){
                limitwidth = mapDelegate.getMapProjection().getMapLenWithWin(10);
            }else {
                latLngArrayList.addAll(latLngs);
                return latLngArrayList;
            }

            int len = screenPoints.size();
            Point fPoint0 = screenPoints.get(0);
            latLngArrayList.add(latLngs.get(0));
            for (int i=1; i<len-1; i++) {

                Point fPoint1 = screenPoints.get(i);
                if(isUsefulFPoint(fPoint0,fPoint1)) {
                    latLngArrayList.add(latLngs.get(i));
                    fPoint0 = fPoint1;
                }
            }
            latLngArrayList.add(latLngs.get(len-1));
        }catch (Throwable ex){
            latLngArrayList.addAll(latLngs);
        }
        return latLngArrayList;

    }

    /**
     * An empty list makes points.get(0) throw, and the catch then returns the input list itself.
     */
    private ArrayList<LatLng> vacuateForDouglasPeucker(ArrayList<LatLng> latLngs){
        ArrayList<LatLng> result = new ArrayList<>();
        try {
            result= douglasPeuckerForLatlng(latLngs,0.01);
        }catch (Throwable ex){
            result = latLngs;
        }

        return result;
    }

    private static ArrayList<Point> douglasPeuckerForPoint(ArrayList<Point> points, double precision) {
        double dmax = 0;
        int index = 0;
        int len = points.size();
        ArrayList<Point> resultList = new ArrayList<Point>();
        for (int i = 1; i < len - 1; i++) {
            Point p0 = points.get(i);
            Point pl = points.get(0);
            Point pe = points.get(len - 1);
            double d = pointToLineDistance(p0, pl, pe);
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }
        if (dmax > precision) {
            ArrayList<Point> recResults1 = new ArrayList<Point>();
            ArrayList<Point> recResults2 = new ArrayList<Point>();
            ArrayList<Point> firstLine = new ArrayList<Point>();
            ArrayList<Point> lastLine = new ArrayList<Point>();
            for (int i = 0; i < len; i++) {
                if (i <= index) {
                    firstLine.add(points.get(i));
                    if (i == index) {
                        lastLine.add(points.get(i));
                    }
                } else {
                    lastLine.add(points.get(i));
                }
            }
            recResults1 = douglasPeuckerForPoint(firstLine, precision);
            recResults2 = douglasPeuckerForPoint(lastLine, precision);
            recResults2.remove(0);
            recResults1.addAll(recResults2);
            resultList = recResults1;
        } else {
            resultList.add(points.get(0));
            resultList.add(points.get(len - 1));
        }
        return resultList;
    }


    /**
     * The point farthest from the chord between the first and last points is found first. Points
     * are (lat, lng). With (0,0), (0.02,0.5) and (0,1), the middle point lies 0.02 from the chord,
     * which is above 0.01, so the list splits there into [P0,P1] and [P1,P2]. Each half keeps only
     * its two ends. The shared P1 is removed from the second half, giving [P0,P1,P2]. At 0.005
     * off, the result would be [P0,P2].
     */
    private static ArrayList<LatLng> douglasPeuckerForLatlng(ArrayList<LatLng> points, double precision) {
        double dmax = 0;
        int index = 0;
        int len = points.size();
        ArrayList<LatLng> resultList = new ArrayList<LatLng>();
        for (int i = 1; i < len - 1; i++) {
            LatLng p0 = points.get(i);
            LatLng pl = points.get(0);
            LatLng pe = points.get(len - 1);
            double d = pointToLineDistance(p0, pl, pe);
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }
        // Both halves include the split point, so removing the first element of the second half
        // keeps it exactly once in the joined list.
        if (dmax > precision) {
            ArrayList<LatLng> recResults1 = new ArrayList<LatLng>();
            ArrayList<LatLng> recResults2 = new ArrayList<LatLng>();
            ArrayList<LatLng> firstLine = new ArrayList<LatLng>();
            ArrayList<LatLng> lastLine = new ArrayList<LatLng>();
            for (int i = 0; i < len; i++) {
                if (i <= index) {
                    firstLine.add(points.get(i));
                    if (i == index) {
                        lastLine.add(points.get(i));
                    }
                } else {
                    lastLine.add(points.get(i));
                }
            }
            recResults1 = douglasPeuckerForLatlng(firstLine, precision);
            recResults2 = douglasPeuckerForLatlng(lastLine, precision);
            recResults2.remove(0);
            recResults1.addAll(recResults2);
            resultList = recResults1;
        } else {
            // With a single input point this adds that point twice.
            resultList.add(points.get(0));
            resultList.add(points.get(len - 1));
        }
        return resultList;
    }


    /**
     * Distance equals 2 × area / base, with the area from Heron's formula. For A=(0,1), B=(0,0),
     * C=(2,0), the area is 1, so the distance is 2 × 1 / 2 = 1. When B and C are the same point, as
     * at the ends of a closed outline, it is the distance from A to that point.
     */
    private static double pointToLineDistance(Point A, Point B, Point C) {
        double ab = distance(A, B);// 三角形三边长求面积
        double ac = distance(A, C);
        double bc = distance(B, C);
        double result = helen(ab, ac, bc);
        return bc == 0 ? ab : result * 2 / bc;// 点到直线距离
    }

    private static double pointToLineDistance(LatLng A, LatLng B, LatLng C) {
        double ab = distance(A, B);// 三角形三边长求面积
        double ac = distance(A, C);
        double bc = distance(B, C);
        double result = helen(ab, ac, bc);
        return bc == 0 ? ab : result * 2 / bc;// 点到直线距离
    }

    private static double distance(Point px,Point py){
        return Math.sqrt(((double) px.x-py.x)*((double) px.x-py.x)+((double) px.y-py.y)*((double) px.y-py.y));
    }

    /**
     * Plain Euclidean distance on degree values, not a distance on the Earth's surface, so the
     * 0.01 tolerance is in degrees.
     */
    private static double distance(LatLng px,LatLng py){
        return Math.sqrt((px.longitude-py.longitude)*(px.longitude-py.longitude)+(px.latitude-py.latitude)*(px.latitude-py.latitude));
    }

    /**
     * Heron's formula: p is the half perimeter, and the area is the square root of
     * p(p-a)(p-b)(p-c). For sides 3, 4 and 5, p = 6 and the area is the square root of 6·3·2·1,
     * which is 6.
     */
    private static double helen(double a,double b,double c){
        double p = (a+b+c)/2;
        return Math.sqrt(p*(p-a)*(p-b)*(p-c));
    }

}
