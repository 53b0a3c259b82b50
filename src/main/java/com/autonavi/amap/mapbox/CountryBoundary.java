/*
 * Draws boundary lines on the map from a JSON description and shows each line only inside its own
 * zoom range. setData parses the text and rebuilds the lines on a task submitted through ep.a().a.
 * setZoom and setVisible later change visibility, and destory removes everything. The parsed
 * boundary list and the drawn polyline list are kept in the same order and used as index pairs.
 * All reads and writes of that state happen under the instance lock.
 */
package com.autonavi.amap.mapbox;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.mapcore.util.ep;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.autonavi.amap.mapbox.mapstyle.MapStyleUtils;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryBoundary{
    private boolean isDataReady = false;
    private boolean isDestroy = false;

    /**
     * Polylines drawn for the current data, in the same order as boundarys.boundaryArrayList.
     */
    private ArrayList<Polyline> polylineBoundarys;
    private WeakReference<Context> contextWeakReference;
    private WeakReference<IAMapDelegate> mapDelegateWeakReference;

    /**
     * Replaced as a whole on every parse. Its list stays null when the JSON had no "lines" key.
     */
    private Boundarys boundarys;

    CountryBoundary( Context context ,IAMapDelegate mapDelegate ) {
        this.contextWeakReference = new WeakReference<>(context);
        this.mapDelegateWeakReference = new WeakReference<>(mapDelegate);
        this.polylineBoundarys = new ArrayList<>();
        this.boundarys = new Boundarys();
    }


    public void setData(final String data){
        synchronized (this){
            // Cleared at once under the lock, before the rebuild task is queued, so the flag is
            // false while new data is pending.
            this.isDataReady = false;
        }

        // Parsing and polyline creation run through ep.a().a, under the lock that destory, setZoom
        // and setVisible take, so a destroyed instance draws no lines and is never marked ready.
        ep.a().a(new Runnable() {
            @Override
            public void run() {
                synchronized (CountryBoundary.this){
                    if (isDestroy){
                        return;
                    }
                    dealwithBoundary(data);
                    if (isDestroy){
                        return ;
                    }
                    isDataReady = true;
                }
            }
        });
    }

    /**
     * Removes every drawn line and sets isDestroy, which nothing resets. Any setData task that
     * runs afterwards returns without drawing.
     */
    public void destory( ){
        synchronized (this){
            for (Polyline polylineBoundary : polylineBoundarys){
                polylineBoundary.remove();
            }
            polylineBoundarys.clear();
            isDataReady = false;
            isDestroy = true;
        }
    }

    /**
     * A line is visible only when the zoom lies within its inclusive range. With levels [3, 8],
     * zoom 8.0 shows the line and 8.5 hides it. Lines whose levels are missing or do not have
     * exactly two values keep their current visibility. Errors are swallowed.
     */
    public synchronized void setZoom( float currentZoom){
        try {
            if (boundarys == null){
                return;
            }
            if (boundarys.boundaryArrayList == null){
                return;
            }
            // Boundaries and polylines are paired by index. The whole update is skipped when the
            // counts differ, for example after a rebuild that stopped at a bad colour.
            if (boundarys.boundaryArrayList.size() != polylineBoundarys.size()){
                return;
            }
            for(int i = 0 ; i < boundarys.boundaryArrayList.size() ; i++){
                PolylineBoundary boundary = boundarys.boundaryArrayList.get(i);
                if (boundary.levels == null){
                    continue;
                }
                if (boundary.levels.length != 2 ){
                    continue;
                }
                boolean visible = false;
                if (currentZoom >= boundary.levels[0] && currentZoom <= boundary.levels[1]){
                    visible = true;
                }
                polylineBoundarys.get(i).setVisible(visible);
            }

        }catch (Throwable ex){

        }
    }

    /**
     * Applies to every line and ignores the zoom ranges; the next setZoom call applies the ranges
     * again.
     */
    public synchronized void setVisible(boolean visible){
        try {
            for (Polyline polylineBoundary : polylineBoundarys){
                polylineBoundary.setVisible(visible);
            }
        }catch (Throwable ex){

        }
    }


    private <T> T get(WeakReference<T> reference) {
        if (reference == null){
            return null;
        }
        return reference.get();
    }


    /**
     * width defaults to 5 when "and_width" is absent. type 1 draws a dotted line and any other
     * value draws a solid one. color may be given with or without a leading "#".
     */
    private static class PolylineBoundary{
        int[] levels;
        int width = 5;
        int type;                                            //类型
        String color;
        ArrayList<LatLng> latLngs;
    }

    private static class Boundarys{
        ArrayList<PolylineBoundary> boundaryArrayList;
    }

    private void dealwithBoundary(String data){
        // The new parse result replaces the old one before drawing. Old lines are removed even
        // when the delegate is gone, which then leaves no lines drawn.
        boundarys= parseJSONFromData(data);

        try {
            for (Polyline polylineBoundary : polylineBoundarys){
                polylineBoundary.remove();
            }
            polylineBoundarys.clear();

            IAMapDelegate mapDelegate = get(mapDelegateWeakReference);
            if (mapDelegate == null){
                return;
            }

            // The JSON had no "lines" key, or parsing failed before the list was created, so no
            // lines are drawn.
            if (boundarys.boundaryArrayList == null){
                return;
            }

            // One polyline per boundary, added in list order so index i in both lists refers to
            // the same line.
            for (int i = 0 ; i < boundarys.boundaryArrayList.size(); i++){
                PolylineOptions polylineOptions = new PolylineOptions();
                PolylineBoundary polylineBoundary = boundarys.boundaryArrayList.get(i);
                polylineOptions.addAll(polylineBoundary.latLngs);
                // Red is used when no colour is given. A value such as "00FF00" becomes "#00FF00".
                // Color.parseColor throws IllegalArgumentException on text it cannot read, which
                // ends this loop in the catch below.
                String colorString = "#FF0000";
                if (!TextUtils.isEmpty(polylineBoundary.color)){
                    if (polylineBoundary.color.startsWith("#")){
                        colorString = polylineBoundary.color;
                    }else {
                        colorString = "#" + polylineBoundary.color;
                    }
                }
                polylineOptions.color(Color.parseColor(colorString));
                polylineOptions.width(polylineBoundary.width);
                polylineOptions.setDottedLine(polylineBoundary.type == 1);
                if (polylineBoundary.type == 1){
                    polylineOptions.setDottedLineType(0);
                }

                Polyline polyline = mapDelegate.addPolyline( polylineOptions);

                polylineBoundarys.add(polyline);

            }


        }catch (Throwable ex){
            MapStyleUtils.LOGD( "dealwithBoundary error:" + ex.toString());
        }
    }


    /**
     * Never returns null. Any exception stops the parse, keeping the entries already added. For
     * example, a bad third entry leaves the first two in the list.
     */
    private Boundarys parseJSONFromData(String string) {
        Boundarys boundarys = new Boundarys();
        try {
            JSONObject jsonObject = new JSONObject(string);
            if (jsonObject.has("lines")) {
                JSONArray jsonArray = jsonObject.optJSONArray("lines");
                boundarys.boundaryArrayList = new ArrayList<>();
                for (int n = 0; n < jsonArray.length(); ++n) {
                    PolylineBoundary boundary = new PolylineBoundary();
                    JSONObject jsonObjectItem = jsonArray.getJSONObject(n);
                    if (jsonObjectItem.has("color")) {
                        boundary.color = jsonObjectItem.getString("color");
                    }
                    if (jsonObjectItem.has("and_width")) {
                        boundary.width = Integer.parseInt(jsonObjectItem.getString("and_width"));
                    }
                    if (jsonObjectItem.has("type")) {
                        boundary.type = Integer.parseInt(jsonObjectItem.getString("type"));
                    }
                    if (jsonObjectItem.has("level")) {
                        JSONArray levelArray = jsonObjectItem.optJSONArray("level");
                        // Any number of levels is stored, but setZoom uses an entry only when it
                        // has exactly two.
                        boundary.levels = new int[levelArray.length()];
                        for (int i = 0; i < levelArray.length(); i++) {
                            boundary.levels[i] = Integer.parseInt(levelArray.getString(i));
                        }
                    }
                    boundary.latLngs = new ArrayList<>();
                    if (jsonObjectItem.has("data")) {
                        JSONArray dataArray = jsonObjectItem.optJSONArray("data");
                        // Coordinates are a flat list of latitude then longitude pairs. An odd
                        // trailing value is dropped: 5 values give len 2, so 2 points are read and
                        // the fifth is ignored.
                        int len = dataArray.length() / 2;
                        for (int i = 0; i < len * 2; i += 2) {
                            double latitude = Double.parseDouble(dataArray.getString(i));
                            double longitude = Double.parseDouble(dataArray.getString(i + 1));
                            LatLng latLng = new LatLng(latitude, longitude);
                            boundary.latLngs.add(latLng);
                        }
                    }
                    boundarys.boundaryArrayList.add(boundary);
                }
            }
        } catch (Throwable e) {
            Log.d("mapcore", "CountryBoundary parseJSONFromData e: " + e.toString());
        }

        return boundarys;
    }

}
