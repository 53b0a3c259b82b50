/*
 * Drives a second, abroad vector map renderer from the delegate's GL frame loop, together with a
 * country boundary layer and a stencil hole. The renderer is created lazily from onDrawFrame.
 * Until it exists, the style JSON, style key, first-download flag and cloud token wait in a
 * RestoreAttribute, and init replays them into the new renderer. Surface callbacks and cloud style
 * config only set flags or cache values, and the next onDrawFrame call applies them. Styles come
 * from a disk read task, a style request task or custom options, and a cloud style, once set,
 * blocks local and custom styles. The delegate and context are held weakly, and most entry points
 * return quietly when either is gone.
 */
package com.autonavi.amap.mapbox;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.mapcore.util.b;
import com.amap.api.mapcore.util.de;
import com.amap.api.mapcore.util.ej;
import com.amap.api.mapcore.util.eo;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.eq;
import com.amap.api.mapcore.util.hd;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.amap.mapbox.mapstyle.MapStyleUtils;
import com.autonavi.amap.mapbox.mapstyle.MapSytleTask;
import com.autonavi.amap.mapbox.mapstyle.ReadMapStyleTask;
import com.autonavi.amap.mapcore.DPoint;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.VirtualEarthProjection;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.autonavi.base.amap.mapcore.MapConfig;
import com.autonavi.mapboxsdk.amap.AMapRenderer;
import com.autonavi.mapboxsdk.amap.AMapRendererExtraImp;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Passed as the callback object to AMapRenderer in init, and to MapSytleTask and AuthAbroadTask
 * when they are built.
 */
public class AMapMapBoxHelper implements b.a, AMapRendererExtraImp {


    /**
     * Weak references, so the helper does not keep the delegate or context alive; most uses
     * recheck get() for null before touching them.
     */
    private WeakReference<IAMapDelegate> mapDelegateWeakReference;
    private WeakReference<Context> contextWeakReference;
    /**
     * The auth thread is created by requestAbroadAuth only while this is null; onDestroy
     * interrupts it and clears it.
     */
    private Thread mAbroadVerfy;
    /**
     * Disk read used by the cloud-config fallback; it is created only while null, so at most one
     * exists until onDestroy clears it.
     */
    private ReadMapStyleTask readMapStyleTask;
    /**
     * Shared by every requestMapStyle call, which sets the key and MD5 on it and then starts it.
     */
    private MapSytleTask mapSytleTask;
    /**
     * Default style read that init starts when neither a restored style JSON nor custom options
     * with a style source exist.
     */
    private ReadMapStyleTask initReadMapStyleTask;
    private CountryBoundary countryBoundary;
    private StencilCountryHole stencilCountryHole;

    public AMapMapBoxHelper(Context context, IAMapDelegate iAMapDelegate, boolean readHoleOnInit) {
        contextWeakReference = new WeakReference<>(context);
        mapDelegateWeakReference = new WeakReference<>(iAMapDelegate);
        countryBoundary = new CountryBoundary(contextWeakReference.get(), mapDelegateWeakReference.get());
        stencilCountryHole = new StencilCountryHole(mapDelegateWeakReference.get());
        // With readHoleOnInit the hole and zoom-level read is handed to ep now instead of waiting
        // for the first frame. The same lock and flag as onDrawFrame make the read happen once,
        // whichever side reaches it first.
        if(readHoleOnInit){
            ep.a().a(new Runnable() {
                @Override
                public void run() {
                    synchronized (isReadHoleAndZoomLevelLock) {
                        if (!isReadHoleAndZoomLevel) {
                            readHoleAndZoomLevelFromDisk();
                            isReadHoleAndZoomLevel = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * True when custom options carry any style source: style data, an oversea path or a style ID.
     * init checks it before and after its default read, so a custom style is not overwritten by
     * the default one.
     */
    private boolean checkCustomMapStyleOptions() {
        if (customMapStyleOptions == null) {
            return false;
        }
        if (customMapStyleOptions.getStyleData() != null) {
            return true;
        }
        if (customMapStyleOptions.getStyleDataOverseaPath() != null) {
            return true;
        }
        if (customMapStyleOptions.getStyleId() != null) {
            return true;
        }

        return false;
    }

    /**
     * Creates the renderer once and replays RestoreAttribute into it before anything else uses it.
     * A throw is printed and leaves isInit false, so onDrawFrame calls init again on the next
     * frame.
     */
    public void init() {
        try {
            if (!isInit) {
                mapBoxRenderer = new AMapRenderer(contextWeakReference.get(), this);
                boolean isSetStyleJson = false;
                if (restoreAttribute != null) {
                    restoreAttribute.init(mapBoxRenderer);
                    isSetStyleJson = restoreAttribute.isSetStyleJson();
                }
                // The default style is read only when no style JSON was restored and the custom
                // options hold no style source.
                if (!isSetStyleJson && !checkCustomMapStyleOptions()) {
                    initReadMapStyleTask = new ReadMapStyleTask(contextWeakReference.get());
                    initReadMapStyleTask.setOnCompleteListener(new ReadMapStyleTask.OnReadMapStyleTaskComplete() {
                        @Override
                        public void OnReadMapStyleTaskComplete(String styleUrl, String styleJson, String styleMd5) {
                            // Rechecked on completion: custom options set while the read was
                            // running take precedence over the default style.
                            if (!checkCustomMapStyleOptions()) {
                                // Passing true leaves the hole and zoom levels alone, because
                                // readHoleAndZoomLevelFromDisk supplies them separately.
                                setStyleToMapbox(styleUrl, styleJson, true);
                            }
                        }
                    });
                    // isChinaTop holds the last isNeedShowMapBox decision and is true before any
                    // frame; it chooses between start() and a direct run() call on the task.
                    if (isChinaTop) {
                        initReadMapStyleTask.start();
                    } else {
                        initReadMapStyleTask.run();
                    }
                }
                isInit = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the style text into style, hole, levels and boundary, then applies them. Returns
     * early without a context, a delegate or its main handler. When isNeedSetHoleAndLevel is true
     * the hole and levels are skipped, while the boundary is set in both cases. Throws go to eq.a.
     */
    private void setStyleToMapbox(String styleUrl, String styleJson, boolean isNeedSetHoleAndLevel) {
        try {
            if (contextWeakReference == null || contextWeakReference.get() == null) {
                return;
            }
            if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
                return;
            }
            if (mapDelegateWeakReference.get().getMainHandler() == null) {
                return;
            }

            MapSytleTask.MapStyle mapStyle = new MapSytleTask.MapStyle();
            MapSytleTask.parseContent(styleJson, mapStyle);
            MapStyleUtils.LOGD("OnReadMapStyleTaskComplete setStyleUrl " + styleUrl);
            setStyleJson(mapStyle.style, styleUrl);
            if (!isNeedSetHoleAndLevel) {
                setMapHole(mapStyle.hole);
                setAMapShowedLevel(mapStyle.minLevel, mapStyle.maxLevel);
            }
            setMapBoundary(mapStyle.boundary);

        } catch (Throwable e) {
            eq.a(e);
        }
    }


    /**
     * Posts run to the delegate's main handler: a time of zero or less posts it at once, otherwise
     * after that many milliseconds. Nothing happens without a delegate or handler.
     */
    public void execOnMainHandle(Runnable run, long time) {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return;
        }
        if (mapDelegateWeakReference.get().getMainHandler() == null) {
            return;
        }

        if (time <= 0) {
            mapDelegateWeakReference.get().getMainHandler().post(run);
        } else {
            mapDelegateWeakReference.get().getMainHandler().postDelayed(run, time);
        }
    }

    /**
     * Computes the state that onDrawFrame stores in MapConfig and passes to isNeedShowMapBox and
     * the renderer. A non-zero result of ej.a on the visible geo rectangle is returned as is; on
     * zero, the rectangle is tested again with the hole's boundary coordinates. A missing config,
     * rectangle or hole object, or any throw, gives 0.
     */
    private int checkAbroadState(MapConfig mapConfig) {
        try {
            if (mapConfig == null || mapConfig.getGeoRectangle() == null) {
                return 0;
            }
            if (stencilCountryHole ==null){
                return 0;
            }
            int state = ej.a(mapConfig.getGeoRectangle());
            if (state != 0) {
                return state;
            }
            return ej.a(mapConfig.getGeoRectangle(), stencilCountryHole.getBoundLatlngs());
        } catch (Throwable e) {
            eq.a(e);
        }
        return 0;
    }


    /**
     * Null until init creates it; every use checks it, and settings made before then go to
     * restoreAttribute.
     */
    private AMapRenderer mapBoxRenderer = null;

    public void setEnable(boolean enable) {
        if (mapBoxRenderer != null) {
            mapBoxRenderer.setEnable(enable);
        }
    }

    /**
     * Without a renderer this reports 1, and isEnable below reports true.
     */
    public int getAbroadState() {
        if (mapBoxRenderer != null) {
            return mapBoxRenderer.getAbroadState();
        }
        return 1;
    }


    public boolean isEnable() {
        if (mapBoxRenderer != null) {
            return mapBoxRenderer.isEnable();
        }
        return true;
    }

    public void updateStatusWith(double leftTopLat, double leftTopLng, double rightTopLat,
                                 double rightTopLng, double rightBottomLat, double rightBottomLng,
                                 double leftBottomLat, double leftBottomLng, double latitude, double longitude,
                                 float zoom, float angle) {
        if (mapBoxRenderer != null) {
            mapBoxRenderer.updateStatusWith(leftTopLat, leftTopLng, rightTopLat, rightTopLng,
                    rightBottomLat, rightBottomLng, leftBottomLat, leftBottomLng,
                    latitude, longitude, zoom, angle);
        }
    }

    /**
     * Forwards the shader manager to the stencil hole, which needs it to draw.
     */
    public void setGLShaderManager(de glShaderManager) {
        if (stencilCountryHole != null) {
            stencilCountryHole.setGlShaderManager(glShaderManager);
        }
    }

    /**
     * Only sets a flag; onDrawFrame forwards the event to the renderer on a later call, after
     * init, with null GL and config arguments.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        isNeedSurfaceCreated = true;
    }

    /**
     * The size is kept for that replay; if the size changes twice before a frame, only the last
     * pair reaches the renderer.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        isNeedSurfaceChanged = true;
    }

    /**
     * Becomes true only after init finishes without a throw.
     */
    private boolean isInit = false;
    /**
     * Guarded by the lock below; once true, the disk read of hole and zoom levels is not repeated.
     */
    private boolean isReadHoleAndZoomLevel = false;
    private Object isReadHoleAndZoomLevelLock = new Object();

    // 存储原始数据，当创建Renderer的时候进行回传
    public void setStyleJson(String styleJson, String styleKey) {
        // An empty style is ignored, so it cannot replace a stored or active style.
        if (TextUtils.isEmpty(styleJson)) {
            return;
        }
        if (mapBoxRenderer != null) {
            mapBoxRenderer.setStyleJson(styleJson);
            mapBoxRenderer.setCurMapStyleKey(styleKey);
        } else {
            restoreAttribute.styleJson = styleJson;
            restoreAttribute.styleKey = styleKey;
        }
    }

    /**
     * Uses the same renderer-or-stash split as setStyleJson; processLocalConfig ignores style keys
     * until this flag is true.
     */
    public void setFirstDownloadStyleFinish() {
        if (mapBoxRenderer != null) {
            mapBoxRenderer.setFirstDownloadStyleFinish(true);
        } else {
            restoreAttribute.isFirstDownloadStyleFinish = true;
        }
    }


    private int width = 0;
    private int height = 0;
    /**
     * Set by the GL surface callbacks and cleared by onDrawFrame when it replays them.
     */
    private boolean isNeedSurfaceChanged = false;
    private boolean isNeedSurfaceCreated = false;


    /**
     * Interrupts background tasks and drops them, removes the border lines and stops the hole.
     * requestMapStyle creates a new MapSytleTask if it is called again.
     */
    public void onDestroy() {

        // All steps share one try block, so a throw in any step skips the steps after it; the
        // renderer is destroyed last.
        try {
            if (mAbroadVerfy != null) {
                mAbroadVerfy.interrupt();
                mAbroadVerfy = null;
            }
            if (mapSytleTask != null) {
                mapSytleTask.interrupt();
                mapSytleTask = null;
            }
            if (readMapStyleTask != null) {
                readMapStyleTask.interrupt();
                readMapStyleTask = null;
            }
            if (initReadMapStyleTask != null) {
                initReadMapStyleTask.interrupt();
                initReadMapStyleTask = null;
            }
            // countryBoundary and stencilCountryHole are built in the constructor, so they are not
            // null-checked here.
            countryBoundary.destory();
            stencilCountryHole.destroy();
            if (mapBoxRenderer != null) {
                mapBoxRenderer.onDestroy();
            }
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    /**
     * Zoom range taken from the style's minLevel and maxLevel. When max is above min, as with the
     * defaults 3 and 6, isNeedShowMapBox uses this range; when max is at or below min, it uses a
     * fixed threshold of 6.
     */
    private int amapShowedMinLevel = 3;
    private int amapShwoedMaxLevel = 6;
    /**
     * Recomputed by isNeedShowMapBox on each frame and then passed to the renderer.
     */
    private boolean isNeedDrawHole = true;
    private RestoreAttribute restoreAttribute = new RestoreAttribute();

    /**
     * Set by isNeedShowMapBox: true when the level range is empty. It selects start() or run() in
     * init, turns on the hole-data wait in onDrawFrame and makes setMapAuthFailed do nothing.
     */
    private boolean isChinaTop = true;

    /**
     * Decides whether this frame draws the abroad map, setting isNeedDrawHole and isChinaTop as
     * side effects. With levels 3..6: zoom 5 gives no hole and true; zoom 10 with state 0 gives a
     * hole and true; zoom 10 with state 1 gives false. With levels 0..0: zoom 5 gives false; zoom
     * 10 with state -1 gives no hole and true; zoom 10 with state 1 gives false.
     */
    private boolean isNeedShowMapBox(int state, float sz) {
        isNeedDrawHole = true;
        if (amapShwoedMaxLevel > amapShowedMinLevel)
        {
            isChinaTop = false;
            // State -1 turns the hole off at any zoom; && binds tighter than ||, so the whole
            // range test is a single operand.
            if (state == -1 || sz <= amapShwoedMaxLevel && sz >= amapShowedMinLevel) {
                isNeedDrawHole = false;
            } else {
                isNeedDrawHole = true;
                if (state == 1) {
                    return false;
                }
            }
        } else {
            isChinaTop = true;
            if (sz <= 6) {
                return false;
            }
            if (state == -1) {
                isNeedDrawHole = false;
            } else {
                isNeedDrawHole = true;
                if (state == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 从外存读取hole和ZoomLevel
     */
    private void readHoleAndZoomLevelFromDisk() {
        // Only the hole and zoom levels are parsed here, not the style itself. run() is called as
        // a plain method, so callers holding the lock keep it for the length of that call.
        ReadMapStyleTask readMapStyleTask = new ReadMapStyleTask(contextWeakReference.get());
        readMapStyleTask.setOnCompleteListener(new ReadMapStyleTask.OnReadMapStyleTaskComplete() {
            @Override
            public void OnReadMapStyleTaskComplete(String styleUrl, String styleJson, String styleMd5) {
                MapSytleTask.MapStyle mapStyle = new MapSytleTask.MapStyle();
                MapSytleTask.parseContentHoleAndZoomLevel(styleJson, mapStyle);
                MapStyleUtils.LOGD("OnReadMapStyleTaskComplete setStyleUrl " + styleUrl);
                setAMapShowedLevel(mapStyle.minLevel, mapStyle.maxLevel);
                // Passing false routes the hole to setData instead of setMapHole.
                setMapHole(mapStyle.hole, false);
            }
        });
        readMapStyleTask.run();
    }


    /**
     * Runs once per GL frame and is where deferred work lands, in this order: the first disk read,
     * the state check, init, cloud config, then the surface replays. Steps that need the renderer
     * come after init, and the hole-data gate at the end decides whether the renderer draws.
     */
    public void onDrawFrame(IGLMapState glMapState, MapConfig mapConfig) {
        if (mapConfig == null || glMapState == null) {
            return;
        }

        // A disabled abroad map skips everything, including init.
        if (!mapConfig.isAbroadEnable()) {
            return;
        }
        // Checked again under the lock shared with the constructor's runnable; the first frame
        // does the read itself if that runnable has not done it.
        if (!isReadHoleAndZoomLevel) {
            synchronized (isReadHoleAndZoomLevelLock) {
                if (!isReadHoleAndZoomLevel) {
                    readHoleAndZoomLevelFromDisk();
                    isReadHoleAndZoomLevel = true;
                }
            }
        }
        int state = checkAbroadState(mapConfig);
        // The state is stored in MapConfig before the visibility test, so it is updated even on
        // frames that draw nothing.
        mapConfig.setAbroadState(state);
        if (!isNeedShowMapBox(state, mapConfig.getSZ())) {
            return;
        }

        // The renderer is created only once a frame actually needs the abroad map.
        if (!isInit) {
            init();
        }
        // Cloud style is applied here, after init has made the renderer, rather than in
        // processCloudConfig.
        if (isNeedProcessCloudConfig) {
            isNeedProcessCloudConfig = false;
            processCloudConfigInner(cloudyControlstyleCached);
        }
        // Within one frame the surface-created replay comes before the surface-changed one.
        if (isNeedSurfaceCreated) {
            isNeedSurfaceCreated = false;
            if (mapBoxRenderer != null) {
                mapBoxRenderer.onSurfaceCreated(null, null);
            }
        }
        if (isNeedSurfaceChanged) {
            isNeedSurfaceChanged = false;
            if (mapBoxRenderer != null) {
                mapBoxRenderer.onSurfaceChanged(null, width, height);
            }
        }
        // No renderer when init failed; a later frame tries init again.
        if (mapBoxRenderer == null) {
            return;
        }
        // Copies the renderer's enable flag into MapConfig. Because frames return early when
        // isAbroadEnable is false, a renderer that turns itself off keeps later frames from
        // reaching this point.
        if (mapBoxRenderer.isEnable() != mapConfig.isAbroadEnable()) {
            mapConfig.setAbroadEnable(mapBoxRenderer.isEnable());
        }
        if (!mapBoxRenderer.isEnable() || !MapsInitializer.isLoadWorldVectorMap()) {
            return;
        }
        // Feeds the camera center, corners, zoom and twist into the renderer before it draws.
        changeMapBoxState(glMapState);

        if (mapBoxRenderer != null) {
            float[] projectionMatrix = mapConfig.getMvpMatrix();
            // Same call as the check above, which had to return true for execution to get here.
            boolean showLable = MapsInitializer.isLoadWorldVectorMap();
            if (countryBoundary != null) {
                if (!mapBoxRenderer.isEnable()) {
                    countryBoundary.setVisible(false);
                } else {
                    countryBoundary.setZoom(mapConfig.getSZ());
                }
            }
            mapBoxRenderer.setNeedDrawHole(isNeedDrawHole);
            // The renderer draws when no hole is needed, when not in China-top mode, or once the
            // hole data is ready; in China-top mode with a hole, it waits for that data. SX and SY
            // are truncated to int.
            if (!isNeedDrawHole || !isChinaTop || stencilCountryHole.isDataReady()) {
                mapBoxRenderer.onDrawFrame((int) mapConfig.getSX(), (int) mapConfig.getSY(), mapConfig.getSZ(), projectionMatrix, state, showLable);
            }
        }

    }

    public void setMapHole(String hole) {
        setMapHole(hole, true);
    }

    /**
     * True sends the hole to setMapHole, false to setData; the disk read uses false.
     */
    public void setMapHole(String hole, boolean needRequestRender) {
        if (needRequestRender) {
            if (stencilCountryHole != null) {
                stencilCountryHole.setMapHole(hole);
            }
        } else {
            if (stencilCountryHole != null) {
                stencilCountryHole.setData(hole);
            }
        }
    }

    public void setMapBoundary(String featureCollection) {
        if (countryBoundary != null) {
            countryBoundary.setData(featureCollection);
        }
    }

    /**
     * There is no range check: passing a max at or below min switches isNeedShowMapBox to its
     * fixed-threshold branch.
     */
    public void setAMapShowedLevel(int minlevel, int maxLevel) {
        amapShowedMinLevel = minlevel;
        amapShwoedMaxLevel = maxLevel;
    }

    public void requestRender() {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return;
        }
        mapDelegateWeakReference.get().requestRender();
    }

    /**
     * Draws the hole with the delegate's current MapConfig; nothing happens without a delegate.
     */
    public void requestRendererCountryHole() {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return;
        }
        //绘制挖洞
        if (stencilCountryHole != null) {
            MapConfig mapConfig = mapDelegateWeakReference.get().getMapConfig();
            stencilCountryHole.draw(mapConfig);
        }
    }

    public void recordMapBoxAction(boolean enable) {
        if (contextWeakReference != null && contextWeakReference.get() != null) {
            eo.b(contextWeakReference.get(), enable);
        }
    }

    /**
     * Returns null when the delegate is gone.
     */
    public float[] getProjectionMatrix() {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return null;
        }
        return mapDelegateWeakReference.get().getProjectionMatrix();
    }

    public static void setAccelerateNetworkInChinese(boolean enable) {
        AMapRenderer.setAccelerateNetworkInChinese(enable);
    }


    @Override
    public String getSDKName() {
        return "3dmap";
    }

    @Override
    public boolean requestAbroadAuth() {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return false;
        }
        if (contextWeakReference == null || contextWeakReference.get() == null) {
            return false;
        }
        if (mAbroadVerfy == null) {
            mAbroadVerfy = new AuthAbroadTask(contextWeakReference.get(), this);
        }
        mAbroadVerfy.setName("AuthAbroadThread");
        mAbroadVerfy.start();
        return true;
    }


    /**
     * -1 means the setting has not been read yet; changeMapBoxState then stores the delegate's
     * tilt gesture setting as 1 or 0, once.
     */
    int defaultTiltEnableState = -1;

    /**
     * Computes the camera view for the renderer from the GL map state. When the renderer is
     * enabled, it passes the center, the four screen corners as lat/lng from an unrotated,
     * untilted copy of map state 1, SR as zoom, and a twist angle from eq.a. When the renderer is
     * disabled and its state is not 1, all content of engine 1 is turned back on. Throws are
     * logged.
     */
    public void changeMapBoxState(IGLMapState glMapState) {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return;
        }
        IAMapDelegate iAMapDelegate = mapDelegateWeakReference.get();
        if (iAMapDelegate != null) {
            try {
                if (defaultTiltEnableState == -1) {
                    defaultTiltEnableState = iAMapDelegate.getUiSettings().isTiltGesturesEnabled() ? 1 : 0;
                }

                if (mapBoxRenderer == null) {
                    return;
                }
                int state = mapBoxRenderer.getAbroadState();
                if (mapBoxRenderer.isEnable()) {
                    IPoint iPoint = IPoint.obtain();
                    glMapState.getMapGeoCenter(iPoint);
                    // The center is in 20-level world pixels; in the resulting DPoint, x is
                    // longitude and y is latitude.
                    DPoint logLatLng = VirtualEarthProjection.pixelsToLatLong(iPoint.x, iPoint.y, 20);
                    double latitude = logLatLng.y;
                    double longitude = logLatLng.x;
                    logLatLng.recycle();
                    iPoint.recycle();
                    float zoomer = glMapState.getMapZoomer();
                    glMapState.getMapAngle();
                    float cameraDegree = glMapState.getCameraDegree();
                    float twistAngle = eq.a(iAMapDelegate.getMapConfig(), cameraDegree, zoomer);
                    int maxwidth = iAMapDelegate.getMapWidth();
                    int maxheight = iAMapDelegate.getMapHeight();
                    float offset = iAMapDelegate.getMapConfig().getSR();
                    DPoint rightTopPoint = DPoint.obtain();
                    DPoint leftTopPoint = DPoint.obtain();
                    DPoint leftBottomPoint = DPoint.obtain();
                    DPoint rightBottomPoint = DPoint.obtain();
                    // With an anchor, the center becomes the lat/lng under the middle of the map
                    // view, for example pixel (540, 960) for a 1080 by 1920 map.
                    if (iAMapDelegate.isUseAnchor()) {
                        DPoint anchorGeo = DPoint.obtain();
                        int mAnchorX = maxwidth / 2;
                        int mAnchorY = maxheight / 2;
                        getPixel2LatLng(glMapState, mAnchorX, mAnchorY, anchorGeo);
                        latitude = anchorGeo.y;
                        longitude = anchorGeo.x;
                    }

                    if (iAMapDelegate.getGLMapEngine() != null) {
                        // Corners come from a copy with camera degree and angle reset to 0 at the
                        // same zoom and center, so they bound the view as if it were flat and
                        // north-up. For a 1080 by 1920 map the pixels are (1080,0), (0,0),
                        // (0,1920) and (1080,1920).
                        IGLMapState copyState = iAMapDelegate.getGLMapEngine().getNewMapState(1);
                        IGLMapState oldState = iAMapDelegate.getGLMapEngine().getMapState(1);
                        if (copyState != null && oldState != null) {
                            copyState.setMapZoomer(oldState.getMapZoomer());
                            copyState.setCameraDegree(0);
                            copyState.setMapAngle(0);
                            copyState.setMapGeoCenter(oldState.getMapGeoCenter().x, oldState.getMapGeoCenter().y);
                            copyState.recalculate();


                            getPixel2LatLng(copyState, maxwidth, 0, rightTopPoint);
                            getPixel2LatLng(copyState, 0, 0, leftTopPoint);
                            getPixel2LatLng(copyState, 0, maxheight, leftBottomPoint);
                            getPixel2LatLng(copyState, maxwidth, maxheight, rightBottomPoint);
                        }
                        // The copy is recycled even when oldState was null.
                        if (copyState != null) {
                            copyState.recycle();
                        }
                    }

                    // Each point goes in latitude first, that is y and then x of the DPoint.
                    mapBoxRenderer.updateStatusWith(leftTopPoint.y, leftTopPoint.x, rightTopPoint.y, rightTopPoint.x,
                            rightBottomPoint.y, rightBottomPoint.x, leftBottomPoint.y, leftBottomPoint.x, latitude, longitude, offset, twistAngle);
                    leftTopPoint.recycle();
                    rightTopPoint.recycle();
                    leftBottomPoint.recycle();
                    rightBottomPoint.recycle();
                } else {
                    // State 1 leaves the engine content as it is; any other state turns all of it
                    // back on.
                    if (state != 1) {
                        if (iAMapDelegate.getGLMapEngine() != null) {
                            iAMapDelegate.getGLMapEngine().setAllContentEnable(1, true);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                hd.c(e, "GLMapEngine", "changeMapBoxState");
            }
        }
    }

    /**
     * Converts a screen pixel to lat/lng through 20-level world pixels, writing longitude to x and
     * latitude to y of geoPoint. A null mapState leaves geoPoint unchanged.
     */
    private void getPixel2LatLng(IGLMapState mapState, int screenX, int screenY, DPoint geoPoint) {
        if (mapState != null) {
            IPoint mGeoPoint = IPoint.obtain();
            mapState.screenToP20Point(screenX, screenY, mGeoPoint);
            DPoint p = VirtualEarthProjection.pixelsToLatLong(mGeoPoint.x, mGeoPoint.y, 20);
            geoPoint.x = p.x;
            geoPoint.y = p.y;
            mGeoPoint.recycle();
            p.recycle();
        }
    }


    /**
     * Non-empty once a cloud style has been requested. Only the non-empty branch of
     * processCloudConfigInner assigns it, so it then stays set and blocks local and custom styles.
     */
    private String cloudyControlstyle = "";
    /**
     * Written by processCloudConfig and cleared by onDrawFrame; volatile, so the frame loop sees
     * the write made from another thread.
     */
    private volatile boolean isNeedProcessCloudConfig = false;
    private String cloudyControlstyleCached = "";

    /**
     * Only caches the value; if this is called twice before a frame, only the last value is
     * processed.
     */
    public void processCloudConfig(String cloudyControlstyle) {
        cloudyControlstyleCached = cloudyControlstyle;
        isNeedProcessCloudConfig = true;
    }

    private void processCloudConfigInner(String cloudyControlstyle) {
        // A value made of just two double-quote characters counts as empty, like null or an empty
        // string.
        if (!TextUtils.isEmpty(cloudyControlstyle) && !cloudyControlstyle.equals("\"\"")) {
            this.cloudyControlstyle = cloudyControlstyle;
            requestMapStyle(cloudyControlstyle, MapStyleUtils.MAPBOX_STYLE_MD5_UNKOWN);
        } else {
            if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
                return;
            }
            if (contextWeakReference == null || contextWeakReference.get() == null) {
                return;
            }
            // Once custom options have been set, the disk fallback is skipped entirely.
            if (customMapStyleOptions != null) {
                return;
            }
            final IAMapDelegate mapDelegate = mapDelegateWeakReference.get();
            // Created only while null, so repeated empty configs do not start a second read until
            // onDestroy clears it.
            if (readMapStyleTask == null) {
                readMapStyleTask = new ReadMapStyleTask(contextWeakReference.get());
                readMapStyleTask.setOnCompleteListener(new ReadMapStyleTask.OnReadMapStyleTaskComplete() {
                    @Override
                    public void OnReadMapStyleTaskComplete(String styleUrl, String styleJson, String md5) {
                        // A non-empty world vector style setting from the delegate wins, and it
                        // keeps the disk MD5 only when it equals the disk URL. Otherwise the disk
                        // URL is used, with its MD5 when JSON was read. Failing both, the default
                        // key with an unknown MD5 is used.
                        String styleName = MapStyleUtils.MAPBOX_STYEL_KEY_DEFULT;
                        String styleMD5 = MapStyleUtils.MAPBOX_STYLE_MD5_UNKOWN;

                        String settingStyle = mapDelegate.getWorldVectorMapStyle();
                        MapStyleUtils.LOGD("AuthTask run OnReadMapStyleTaskComplete settingStyle:" + settingStyle);
                        if (!TextUtils.isEmpty(settingStyle)) {
                            styleName = settingStyle;
                            if (settingStyle.equals(styleUrl)) {
                                styleMD5 = md5;
                            }
                        } else {
                            if (!TextUtils.isEmpty(styleUrl)) {
                                styleName = styleUrl;
                                if (!TextUtils.isEmpty(styleJson)) {
                                    styleMD5 = md5;
                                }
                            }
                        }
                        requestMapStyle(styleName, styleMD5);
                    }
                });
                if (readMapStyleTask != null) {
                    readMapStyleTask.start();
                }
            }
        }
    }

    public void processCloudTokenConfig(String token) {
        // Uses the same empty checks as the cloud style; the token goes to the renderer or waits
        // in restoreAttribute.
        if (!TextUtils.isEmpty(token) && !token.equals("\"\"")) {
            if (mapBoxRenderer != null) {
                mapBoxRenderer.setAccelerateNetworkToken(token);
            } else {
                restoreAttribute.cloudToken = token;
            }
        }
    }

    /**
     * The style key set by the app. It is ignored while a cloud style is set, before the first
     * download has finished, or when it is already the current key.
     */
    public void processLocalConfig(String mapStyleKey) {
        if (!TextUtils.isEmpty(cloudyControlstyle)) {
            return;
        }
        // An empty key is ignored as well.
        if (!TextUtils.isEmpty(mapStyleKey)) {
            if (!isFirstDownloadStyleFinish()) {
                return;
            }
            if (mapStyleKey.equals(getCurMapStyleKey())) {
                return;
            }
            requestMapStyle(mapStyleKey, MapStyleUtils.MAPBOX_STYLE_MD5_UNKOWN);
        }
    }

    private boolean isFirstDownloadStyleFinish() {
        if (mapBoxRenderer != null) {
            return mapBoxRenderer.isFirstDownloadStyleFinish();
        } else {
            return restoreAttribute.isFirstDownloadStyleFinish;
        }
    }

    /**
     * Before init this is restoreAttribute's key, which starts as an empty string.
     */
    public String getCurMapStyleKey() {
        String key = "";
        if (mapBoxRenderer != null) {
            key = mapBoxRenderer.getCurMapStyleKey();
        } else {
            key = restoreAttribute.styleKey;
        }
        return key;
    }

    /**
     * Reuses one MapSytleTask, setting the key and MD5 before each start. Without a context none
     * is created and the request is dropped. Throws go to eq.a.
     */
    private void requestMapStyle(String mapStyleKey, String mapStyleValueMD5) {
        try {
            if (mapSytleTask == null) {
                if (contextWeakReference != null && contextWeakReference.get() != null) {
                    mapSytleTask = new MapSytleTask(contextWeakReference.get(), this);
                }
            }
            if (mapSytleTask == null) {
                return;
            }
            mapSytleTask.setMapStyleKey(mapStyleKey);
            mapSytleTask.setMapStyleVuleMD5(mapStyleValueMD5);
            mapSytleTask.start();
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    /**
     * Assigned only when a non-null options object arrives; its presence stops the cloud-config
     * disk fallback and the default read in init.
     */
    private CustomMapStyleOptions customMapStyleOptions = null;

    public void setRunLowFrame(boolean isMapBoxMode) {
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return;
        }
        mapDelegateWeakReference.get().setRunLowFrame(isMapBoxMode);
    }

    public void setMapAuthFailed() {
        // Only outside China-top mode does a failed auth turn the delegate's map off.
        if (isChinaTop) {
            return;
        }
        if (mapDelegateWeakReference == null || mapDelegateWeakReference.get() == null) {
            return;
        }
        mapDelegateWeakReference.get().setMapEnable(false);
    }

    /**
     * Reads a custom style from a path and/or bytes and applies it together with the hole and
     * levels. isStyleJson selects setStyleData when true and setStyleJSONData when false. When
     * enabled with neither a path nor data, nothing starts; when disabled, the task starts with no
     * path or data set.
     */
    private void setCustomMapStyle(final String path, final byte[] data, final boolean isStyleJson, boolean isEnable) {
        if (contextWeakReference == null || contextWeakReference.get() == null) {
            return;
        }
        final ReadMapStyleTask readMapStyleTask = new ReadMapStyleTask(contextWeakReference.get());
        if (isEnable) {
            readMapStyleTask.setDefatultStyleName("style_generate_online");
            if (!TextUtils.isEmpty(path)) {
                readMapStyleTask.setStylePath(path);
            }
            if (data != null) {
                if (isStyleJson) {
                    readMapStyleTask.setStyleData(data);
                } else {
                    readMapStyleTask.setStyleJSONData(data);
                }
            }

            if (TextUtils.isEmpty(path) && data == null) {
                return;
            }
        }

        readMapStyleTask.setOnCompleteListener(new ReadMapStyleTask.OnReadMapStyleTaskComplete() {
            @Override
            public void OnReadMapStyleTaskComplete(String styleUrl, String styleJson, String styleMd5) {
                // A cloud style set while the read was running wins over the custom one.
                if (!TextUtils.isEmpty(cloudyControlstyle)) {
                    return;
                }
                // Passing false makes setStyleToMapbox apply the hole and levels as well.
                setStyleToMapbox(styleUrl, styleJson, false);
            }
        });
        readMapStyleTask.start();
    }

    public void setCustomMapStyle(CustomMapStyleOptions customMapStyleOptions) {
        // Ignored once a cloud style exists, or for null options; otherwise the options are stored
        // and read through the private overload with isStyleJson true.
        if (!TextUtils.isEmpty(cloudyControlstyle)) {
            return;
        }
        if (customMapStyleOptions != null) {
            this.customMapStyleOptions = customMapStyleOptions;
            setCustomMapStyle(customMapStyleOptions.getStyleDataOverseaPath(), customMapStyleOptions.getStyleDataOversea(), true, customMapStyleOptions.isEnable());
        }
    }

    public void onAbroadStyleComplete(byte[] styleData) {
        // Applies style bytes handed back to this helper only while the stored custom options are
        // enabled; they go in with isStyleJson false.
        if (styleData != null && customMapStyleOptions != null && customMapStyleOptions.isEnable()) {
            setCustomMapStyle(null, styleData, false, true);
        }
    }


    /**
     * Settings that arrive before the renderer exists; init replays them into the new renderer.
     */
    private static class RestoreAttribute {
        String styleJson;
        String styleKey = "";
        boolean isFirstDownloadStyleFinish = false;
        String cloudToken;

        /**
         * Style JSON and key are replayed together only when the JSON is non-empty; the
         * first-download flag and the token, even a null one, are always passed.
         */
        void init(AMapRenderer renderer) {
            if (isSetStyleJson()) {
                renderer.setStyleJson(styleJson);
                renderer.setCurMapStyleKey(styleKey);
            }
            renderer.setFirstDownloadStyleFinish(isFirstDownloadStyleFinish);
            renderer.setAccelerateNetworkToken(cloudToken);
        }

        boolean isSetStyleJson() {
            return !TextUtils.isEmpty(styleJson);
        }
    }
}
