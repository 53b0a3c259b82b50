/*
 * Bridges a host map view's GL thread to a native renderer loaded from the mapbox-gl library. Each
 * frame is drawn into an off-screen buffer held by FboWrapper and then composited onto the screen.
 * The constructor loads the library, initialises the native side with a FileSource, the screen
 * density and the cache path, and queues the access-token setup. Each onDrawFrame call checks
 * enable and is19Expected, runs one-time auth and usage-upload steps, renders natively, then runs
 * at most one queued Runnable, so work passed to queueEvent executes on the GL thread in FIFO
 * order. The host supplies the projection matrix and render requests through AMapRendererExtraImp.
 */
package com.autonavi.mapboxsdk.amap;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.eq;
import com.amap.api.mapcore.util.hd;
import com.autonavi.mapboxsdk.Mapbox;
import com.autonavi.mapboxsdk.amap.fbo.FboWrapper;
import com.autonavi.mapboxsdk.http.HTTPRequest;
import com.autonavi.mapboxsdk.maps.renderer.MapRendererRunnable;
import com.autonavi.mapboxsdk.maps.renderer.MapRendererScheduler;
import com.autonavi.mapboxsdk.storage.FileSource;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AMapRenderer implements MapRendererScheduler {

    /**
     * Forwards straight to HTTPRequest, and it is static, so the flag is not tied to any renderer
     * instance.
     */
    public static void setAccelerateNetworkInChinese(boolean enable) {
        HTTPRequest.setAccelerateNetworkInChinese(enable);
    }

    //所有的类似切片／sprite／字体等的资源请求，都由FileSource进行完成
    FileSource fileSource = null;

    public static final int MAX_MAPBOX_SHOW_ZOOM = 6;

    /**
     * Read only once, when the constructor builds FboWrapper, so changing these afterwards does
     * not affect an existing renderer.
     */
    public static float MAPBOX_WIDTH_SCALE = 1f;
    public static float MAPBOX_HEIGHT_SCALE = 1f;

    /**
     * Values of abroadState; STATE_IN_CHINA_COMPLETE (1) is both the initial value and the value
     * forced whenever onDrawFrame skips rendering.
     */
    public static final int STATE_IN_CHINA_COMPLETE = 1;
    public static final int STATE_NOT_IN_CHINA_COMPLETE = -1;
    public static final int STATE_SECTION_IN_CHINA = 0;
    public static String MAP_URL_SERVER_CHANNEL = "&channel=amapapi";

    private Context context;
    /**
     * When false, onDrawFrame draws nothing and queued runnables stay pending until it is set back
     * to true.
     */
    private boolean enable = true;

    /**
     * Set after the first rendered frame reports the nativePtr state through recordMapBoxAction,
     * so that report happens only once per renderer.
     */
    private boolean isRecordActivon = false;
    private boolean isAbroad = true;

    public String getCurMapStyleKey() {
        return curMapStyleKey;
    }

    public void setCurMapStyleKey(String curMapStyleKey) {
        this.curMapStyleKey = curMapStyleKey;
    }

    public boolean isFirstDownloadStyleFinish() {
        return firstDownloadStyleFinish;
    }

    public void setFirstDownloadStyleFinish(boolean firstDownloadStyleFinish) {
        this.firstDownloadStyleFinish = firstDownloadStyleFinish;
    }

    public int getAbroadState() {
        return abroadState;
    }

    public void setAbroad(boolean abroad) {
        isAbroad = abroad;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return this.enable;
    }
    /**
     * Only interrupted and cleared in onDestroy.
     */
    private Thread mAbroadVerfy;
    /**
     * Latched true once requestAbroadAuth returns true; until then doAbroadAuth asks again on
     * every rendered frame.
     */
    private boolean isAbroadAuthed = false;
    /**
     * Set before the usage event is handed off, so only one send is attempted at a time; cleared
     * if that send throws, so a later frame tries again.
     */
    private boolean isAbroadMAUUpload = false;
    private int abroadState = 1;
    private String curMapStyleKey = "";
    private boolean firstDownloadStyleFinish = false;
    private AMapRendererExtraImp aMapRendererExtraImp;

    private MapboxTurnstile mapboxTurnstile;
    /**
     * Fallback returned by getAccelerateNetworkToken when no non-empty token is stored;
     * setAccelerateNetworkToken replaces it.
     */
    private String curMapBoxToken = "YOUR_MAPBOX_ACCESS_TOKEN";

    private native void nativeSetStyleJson(String json);
    private native void nativeSetFov(float fov);
    private native void nativeOnSurfaceCreated();
    private native void nativeOnSurfaceChanged(int width, int height);
    private native void nativeRender();
    private native void nativeInitialize(AMapRenderer aMapRenderer, FileSource fileSource,float scale,String path,String familyName);
    protected native void nativeDestroy();
    private native void nativeUpdateStatusWith(double centerX,double centerY,double centerZ,double scale,double tx,double ty,
                                               double rotateX,double rotateY,double rotateZ,double angle,
                                               float mapViewWidth,float mapViewheight);

    /**
     * loadLib runs first because every native method needs the library; its own failure is caught,
     * so the error surfaces at nativeInitialize instead. Everything after it shares one catch, so
     * a failure can leave fileSource or fboWrapper null, and onDrawFrame then returns before
     * rendering.
     */
    public AMapRenderer(Context context,AMapRendererExtraImp imp) {
        aMapRendererExtraImp = imp;
        loadLib();
        try {
            this.context = context;
            fileSource = FileSource.getInstance(context);
            float density = context.getResources().getDisplayMetrics().density;
            String cachePath = context.getCacheDir().getAbsolutePath();
            nativeInitialize(this,fileSource,density,cachePath,"Roboto");
            fboWrapper = new FboWrapper(MAPBOX_WIDTH_SCALE,MAPBOX_HEIGHT_SCALE,aMapRendererExtraImp);
            mapboxTurnstile = new MapboxTurnstile();
            readLocalToken();
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    private void loadLib() {
        try {
            System.loadLibrary("mapbox-gl");
        } catch (Throwable e) {
            hd.c(e, "AMapdelegateImp", "loadLibrary mapbox-gl");
        }
    }

    /**
     * The token work is queued rather than run here, so it happens on the GL thread after the
     * first frame that gets past onDrawFrame's checks, not during construction.
     */
    private void readLocalToken() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        String token = getAccelerateNetworkToken();
                        Mapbox.getInstance(context, token);
                        if (fileSource != null) {
                            fileSource.setAccessToken(token);
                        }
                    }
                } catch (Throwable e) {
                    eq.a(e);
                }
            }
        });
    }

    /**
     * Prefers the token stored under amap_mapstyToken; an empty stored value keeps the current
     * curMapBoxToken. A non-empty stored value also overwrites the field, so later calls still
     * return it even if storage is cleared.
     */
    private String getAccelerateNetworkToken() {
        String token = (String) en.b(context, "amap_mapstyToken", "amap_mapstyToken", "");
        if (!TextUtils.isEmpty(token)) {
            curMapBoxToken = token;
        }
        return curMapBoxToken;
    }

    /**
     * Empty tokens are ignored, so neither the stored nor the in-memory token can be cleared this
     * way. The token reaches FileSource and storage only when fileSource exists, and storing it
     * also needs a context.
     */
    public void setAccelerateNetworkToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        this.curMapBoxToken = token;
        if (fileSource != null) {
            fileSource.setAccessToken(this.curMapBoxToken);
            if (context != null) {
                en.a(context, "amap_mapstyToken", "amap_mapstyToken", this.curMapBoxToken);
            }
        }
    }

    private FboWrapper fboWrapper;
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if(fboWrapper != null) {
            fboWrapper.onSurfaceCreated(gl, config);
        }

        try {
            nativeOnSurfaceCreated();
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if(fboWrapper != null) {
            fboWrapper.onSurfaceChanged(gl, width, height);
        }

        try{
            nativeOnSurfaceChanged(width, height);
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    private int pre_counter = 0;
    private int MAP_PRE_DRAWCOUNTER = 100;
    /**
     * Passed to FboWrapper.setStencilEnable at the start of every rendered frame, so a change
     * takes effect on the next frame.
     */
    private boolean isNeedDrawHole = true;

    public void setNeedDrawHole(boolean needDrawHole) {
        isNeedDrawHole = needDrawHole;
    }

    @Override
    public void onDrawFrame(int mapViewWidth, int mapViewHeight, float pixelRatio, float[] projectionMatrixScreen,int abroadState,boolean is19Expected) {
        // The field of view is pushed on every call, even when the frame is then skipped, so the
        // native camera keeps following the host projection.
        setFov(getFov());
        // A disabled renderer or a false is19Expected reports STATE_IN_CHINA_COMPLETE and draws
        // nothing; queued runnables wait until a frame gets past this check.
        if(!enable || !is19Expected) {
            this.abroadState = STATE_IN_CHINA_COMPLETE;
            return;
        }
        this.abroadState = abroadState;

        if (fboWrapper == null){
            return;
        }
        fboWrapper.setStencilEnable(isNeedDrawHole);
        doAbroadAuth();
        doUploadMAU();
        // Tells the host once whether nativePtr is nonzero at the first rendered frame.
        if (!isRecordActivon){
            if (nativePtr != 0){
                if (aMapRendererExtraImp != null) {
                    aMapRendererExtraImp.recordMapBoxAction(true);
                }
            } else {
                if (aMapRendererExtraImp != null) {
                    aMapRendererExtraImp.recordMapBoxAction(false);
                }
            }
            isRecordActivon = true;
        }

        // The native render goes into the bound off-screen buffer; drawFBOToTexture below copies
        // it to the screen with the given projection.
        fboWrapper.bindFBO();

        try {
            nativeRender();
        } catch (Throwable e) {
        }

        // Only one queued task runs per frame, taken from the front, so order is FIFO and a
        // backlog of N tasks needs N frames. It runs outside the lock so other threads can keep
        // queueing while it works.
        Runnable run = null;
        synchronized (runnables) {
            if (runnables.size() > 0) {
                run = runnables.remove(0);
            }
        }

        if (run != null) {
            run.run();
        }

        fboWrapper.setDrawTextRect(true);
        fboWrapper.drawFBOToTexture(mapViewWidth, mapViewHeight, projectionMatrixScreen);
    }

    @Override
    public void onDestroy() {
        // Teardown order is verify thread, then FBO, then native side. Nulling fboWrapper makes
        // any later onDrawFrame return early instead of using released resources.
        if(mAbroadVerfy != null) {
            mAbroadVerfy.interrupt();
            mAbroadVerfy = null;
        }
        if(fboWrapper != null) {
            fboWrapper.destroy();
            fboWrapper = null;
        }

        try{
            nativeDestroy();
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    /**
     * Called on every rendered frame; a false result or an exception leaves isAbroadAuthed false,
     * so the next frame asks again.
     */
    private void doAbroadAuth(){
        if(!isAbroadAuthed) {
            try{
                if (aMapRendererExtraImp != null) {
                    if (aMapRendererExtraImp.requestAbroadAuth()) {
                        isAbroadAuthed = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                eq.a(e);
            }
        }
    }

    private void doUploadMAU(){
        if(!isAbroadMAUUpload) {
            isAbroadMAUUpload = true;

            // sendTurnstile catches Exception itself and returns an error code, so the reset below
            // only happens for throwables it lets through.
            ep.a().a(new Runnable() {
                @Override
                public void run() {
                    try{
                        String accessToken = getAccelerateNetworkToken();
                        mapboxTurnstile.sendTurnstile(accessToken,context);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        isAbroadMAUUpload = false;
                    }
                }
            });

        }
    }

    /**
     * Recovers the vertical field of view in radians from the host's perspective matrix. Element 5
     * holds cot(fov/2), so fov = 2·atan(1/m[5]); for m[5] = 1 this gives 2·atan(1) ≈ 1.5708 (90°).
     * A missing host, a null matrix or fewer than six elements yields 0.
     */
    private float getFov() {
        if(aMapRendererExtraImp == null) {
            return 0;
        }
        float[] projectionMatrix = aMapRendererExtraImp.getProjectionMatrix();
        if(projectionMatrix != null && projectionMatrix.length > 5){
            return (float) (2.0 * Math.atan(1.0 / projectionMatrix[5]));
        }
        return 0;
    }

    //处理渲染时候的一些需要在GLThread里面执行的Runnable
    private List<Runnable> runnables = new ArrayList<Runnable>();

    @Override
    public void requestRender() {
    }


    @Override
    public void queueEvent(Runnable run) {
        synchronized (runnables) {
            runnables.add(run);
        }
    }

    /**
     * The cast selects the Runnable overload; without it this call would resolve to itself and
     * recurse.
     */
    void queueEvent(final MapRendererRunnable run) {
        queueEvent((Runnable) run);
    }

    @Override
    public void setStyleUrl(final String url) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void setStyleJson(final String json) {
        // Deferred through the queue, so the style is applied on the GL thread during a later
        // frame; native failures are dropped silently.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    nativeSetStyleJson(json);
                } catch (Throwable e) {

                }
            }
        });

    }

    @Override
    public void updateStatusWith(double centerX,double centerY,double centerZ,double scale,double tx,double ty,
                                 double rotateX,double rotateY,double rotateZ,double angle,
                                 float mapViewWidth,float mapViewheight) {
        try{
            // Not queued, so the native side is updated immediately on whatever thread calls this.
            nativeUpdateStatusWith(centerX,centerY,centerZ,scale,tx,ty,rotateX,rotateY,rotateZ,angle,mapViewWidth,mapViewheight);
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    public void setFov(float fov) {
        try{
            nativeSetFov(fov);
        } catch (Throwable e) {
            eq.a(e);
        }
    }

    // Called from native code when the map state changes
    private void onMapChanged(int aStatus){
        try{
            // Only MAPBOX_RENDERING_FRAME_DOING asks the host for another frame. All
            // other statuses are ignored.
            if (aMapRendererExtraImp != null && aStatus == MAPBOX_RENDERING_FRAME_DOING) {
                aMapRendererExtraImp.requestRender();
            }
        } catch (Throwable e) {
            eq.a(e);
        }

    }

    private static final int MAPBOX_RENDERING_FRAME_DOING = 9;
    private static final int MAPBOX_RENDER_FRAME_DONE = 10;
    private static final int MAPBOX_RENDER_MAP_DONE = 6;

    /**
     * Only read here, compared with 0 in onDrawFrame.
     */
    private long nativePtr = 0;
}
