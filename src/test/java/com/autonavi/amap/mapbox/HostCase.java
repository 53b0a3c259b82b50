/*
 * Shared base for the plug-in tests, running on Robolectric with ShadowAMapRenderer. Before each
 * test it resets the shadow and calls loadWorldVectorMap(true); after each test it destroys any
 * plug-in and calls ep.a().idle(). Subclasses call start to build a 1080x1920 host, drive it with
 * frame, customStyle, cache and holdWorker, and read the results through holeDrawn, state and the
 * fields.
 */
package com.autonavi.amap.mapbox;

import android.content.Context;

import com.amap.api.host.HostMapDelegate;
import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.jo;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CustomMapStyleOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host map as the plug-in's jobs see it: camera, frames, and what reached the renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAMapRenderer.class)
public abstract class HostCase {
    /**
     * Each place is a lat,lng pair, passed as index 0 and index 1 to setCamera.
     */
    static final double[] PARIS = {48.8566, 2.3522};
    static final double[] BEIJING = {39.9042, 116.4074};
    static final double[] BORDER = {43.0, 80.0};
    /**
     * Loaded once when the class loads; a missing resource gives null, the resulting
     * NullPointerException is caught and rethrown as IllegalStateException, and class
     * initialisation fails.
     */
    static final String STYLE = read("style_zh_cn");
    static final String STYLE_EN = read("style_en");

    final Context context = RuntimeEnvironment.getApplication();
    HostMapDelegate host;
    jo plugin;
    /**
     * Set by each frame call; true only when that frame made new shader requests.
     */
    boolean holeDrawn;

    static String read(String name) {
        try (InputStream in = HostCase.class.getResourceAsStream("/styles/" + name + ".json")) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes the text as UTF-8 and gzips it; the stream is closed before toByteArray so the
     * trailer is written.
     */
    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    @Before
    public void resetHost() {
        ShadowAMapRenderer.reset();
        MapsInitializer.loadWorldVectorMap(true);
    }

    @After
    public void drainWorker() throws Exception {
        if (plugin != null) {
            // The plug-in is destroyed before idle, so nothing a test queued outlives it.
            plugin.onDestroy();
        }
        ep.a().idle();
    }

    /** The style as MapSytleTask caches it after a download. */
    void cache(String json, String name) throws Exception {
        // Writes plain UTF-8 JSON, which matches what CloudStyleTest reads back after a download,
        // and stores the name with a fixed MD5 value.
        Files.write(new File(context.getCacheDir(), "mapSytleALLFile00x.json").toPath(), json.getBytes("UTF-8"));
        en.a(context, "mapsty", "mapstyna", name);
        en.a(context, "mapsty", "mapstymd5", "cached-md5");
    }

    void start() throws Exception {
        host = new HostMapDelegate(context, 1080, 1920);
        plugin = host.plugin();
        host.surfaceCreated();
        host.surfaceChanged();
        ep.a().idle();
    }

    /** Draws one frame; true when the renderer rendered it. */
    boolean frame(double[] place, float zoom) throws Exception {
        // Both counters are taken before the camera moves, so the results count only this frame.
        int renders = ShadowAMapRenderer.renders;
        int shaderRequests = host.shaderManager().requests;
        host.setCamera(place[0], place[1], zoom, 0, 0);
        host.drawFrame();
        ep.a().idle();
        holeDrawn = host.shaderManager().requests > shaderRequests;
        return ShadowAMapRenderer.renders > renders;
    }

    /** Holds the host's worker until the latch opens, so what is queued after waits. */
    CountDownLatch holdWorker() {
        CountDownLatch gate = new CountDownLatch(1);
        ep.a().a(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored if the wait is interrupted.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    void customStyle(String json) throws Exception {
        customStyle(new CustomMapStyleOptions().setStyleDataOversea(gzip(json)));
    }

    void customStyle(CustomMapStyleOptions options) throws Exception {
        plugin.setAttribute("setCustomMapStyle", options);
        // Calls idle after setAttribute so the style is in place before the caller's next frame.
        ep.a().idle();
    }

    int state() {
        return host.getMapConfig().getAbroadState();
    }
}
