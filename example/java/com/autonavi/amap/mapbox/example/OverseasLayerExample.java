/*
 * Drives one scripted session of the host map and its plug-in against a local StyleServer that
 * serves the styles folder, and prints the state after each step. The run method points fu.SERVICE
 * at the server and builds a 1080x1920 HostMapDelegate. It then feeds a cloud config with an empty
 * style name and a token, asks for style_en by name, applies a gzipped custom style and draws four
 * places. Next it feeds a cloud config naming style_zh_cn, and last it advances the main looper
 * until the licence check switches the map off. frame prints the state of one frame and the
 * polylines the host holds, and the finally block clears the property even when the run throws.
 */
package com.autonavi.amap.mapbox.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amap.api.host.HostMapDelegate;
import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.fu;
import com.amap.api.mapcore.util.jo;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.service.StyleServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host map SDK around the overseas plug-in, against the style-service stand-in,
 * and prints what came back. Run it with `mvn -q test -Dtest=OverseasLayerExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class OverseasLayerExample {
    /**
     * Set by run before frame is ever called; frame reads both fields, so it only works inside
     * run.
     */
    private HostMapDelegate host;
    private jo plugin;

    @Test
    public void run() throws Exception {
        // Resolves one known resource and takes its parent, so the server serves every JSON file
        // that sits beside style_zh_cn.json.
        File styles = new File(getClass().getResource("/styles/style_zh_cn.json").toURI()).getParentFile();
        try (StyleServer server = new StyleServer(styles)) {
            // Set before the host and plug-in exist, and cleared in finally so later code in the
            // same JVM does not see it.
            System.setProperty(fu.SERVICE, server.url());
            Context context = RuntimeEnvironment.getApplication();
            MapsInitializer.loadWorldVectorMap(true);
            host = new HostMapDelegate(context, 1080, 1920);
            plugin = host.plugin();
            // Surface created and then changed before any frame, the same order HostCase.start
            // uses.
            host.surfaceCreated();
            host.surfaceChanged();

            System.out.println("== cloud config: keys " + plugin.getCloudConfigPara() + ", empty cloud style, token");
            // The "162" entry has an empty map_style and the "17A" entry has able "1" with a
            // token; CloudStyleTest expects this result to save the downloaded style, write the
            // cache file and keep the token.
            plugin.processCloudConfigResult(new JSONObject("{\"162\":{\"map_style\":\"\"},\"17A\":{\"able\":\"1\",\"token\":\"example-token\"}}"));
            host.setCamera(48.8566, 2.3522, 10, 0, 0);
            host.drawFrame();
            // The printout reads preferences and the cache file only after ep.a().idle() returns,
            // the order the tests also keep before their asserts.
            ep.a().idle();
            // The MD5 and token come back from the "mapsty" and "amap_mapstyToken" preference
            // files with "" as the default, so an empty print means nothing was stored.
            System.out.println("style key " + plugin.getAttribute("getCurMapStyleKey")
                    + ", md5 kept " + en.b(context, "mapsty", "mapstymd5", "")
                    + ", cache file written " + new File(context.getCacheDir(), "mapSytleALLFile00x.json").isFile()
                    + ", token kept " + en.b(context, "amap_mapstyToken", "amap_mapstyToken", ""));

            System.out.println("== setWorldVectorMapStyle style_en");
            // CloudStyleTest shows that a style by name only takes effect after a first download,
            // which the config above provides.
            plugin.setAttribute("setWorldVectorMapStyle", "style_en");
            ep.a().idle();
            System.out.println("style key " + plugin.getAttribute("getCurMapStyleKey"));

            System.out.println("== custom style from the shipped style_zh_cn, then frames");
            // The shipped file is gzipped before it is passed to setStyleDataOversea, because
            // ReadMapStyleTask uncompresses data given this way.
            plugin.setAttribute("setCustomMapStyle", new CustomMapStyleOptions()
                    .setStyleDataOversea(gzip(Files.readAllBytes(new File(styles, "style_zh_cn.json").toPath()))));
            ep.a().idle();
            System.out.println("style key " + plugin.getAttribute("getCurMapStyleKey"));
            // FrameJobsTest expects, under the shipped style, abroad state -1 for Paris, 1 for
            // Beijing at zoom 10, and 0 with the hole drawn for the point at 43N 80E at zoom 8.
            frame("Paris", 48.8566, 2.3522, 10);
            frame("Beijing", 39.9042, 116.4074, 10);
            frame("Border", 43.0, 80.0, 8);
            frame("World", 35.0, 105.0, 4);

            System.out.println("== cloud config: cloud style style_zh_cn");
            // A named cloud style wins over later requests, as
            // cloudStyleWinsOverStyleByNameAndCustomStyle asserts, so the style_en request below
            // is expected to leave the key unchanged.
            plugin.processCloudConfigResult(new JSONObject("{\"162\":{\"map_style\":\"style_zh_cn\"}}"));
            host.drawFrame();
            ep.a().idle();
            System.out.println("style key " + plugin.getAttribute("getCurMapStyleKey"));
            plugin.setAttribute("setWorldVectorMapStyle", "style_en");
            ep.a().idle();
            System.out.println("setWorldVectorMapStyle style_en ignored, style key " + plugin.getAttribute("getCurMapStyleKey"));

            System.out.println("== licence check on the main looper");
            // Each pass advances the main looper by 61 seconds and then yields; the loop ends once
            // host.mapEnabled turns false or after 100 passes, so a check that never refuses still
            // ends.
            for (int i = 0; i < 100 && host.mapEnabled; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                ep.a().idle();
                Thread.sleep(10);
            }
            host.drawFrame();
            System.out.println("layer paused: getAbroadEnable " + plugin.getAttribute("getAbroadEnable")
                    + ", map config abroad enable " + host.getMapConfig().isAbroadEnable()
                    + ", host map enabled " + host.mapEnabled);
            plugin.onDestroy();
        } finally {
            System.clearProperty(fu.SERVICE);
        }
    }

    /**
     * The shader request count is taken before the camera moves, so "hole drawn" is true only when
     * this frame made new requests.
     */
    private void frame(String place, double latitude, double longitude, float zoom) throws InterruptedException {
        int shaderRequests = host.shaderManager().requests;
        host.setCamera(latitude, longitude, zoom, 0, 0);
        ep.a().idle();
        host.drawFrame();
        ep.a().idle();
        System.out.printf("%-8s zoom %4.1f: abroad state %2d, hole drawn %s, style key %s%n", place, zoom,
                host.getMapConfig().getAbroadState(), host.shaderManager().requests > shaderRequests,
                plugin.getAttribute("getCurMapStyleKey"));
        for (Polyline line : host.polylines()) {
            // Masking with 0xFFFFFF drops the alpha byte, so %06X prints only the RGB part; for
            // example 0xFF00FF00 prints as 00FF00.
            System.out.printf("    line #%06X width %.0f %s: %s%n", line.getOptions().getColor() & 0xFFFFFF,
                    line.getOptions().getWidth(), line.getOptions().isDottedLine() ? "dotted" : "solid",
                    line.isVisible() ? "shown" : "hidden");
        }
    }

    /**
     * The GZIPOutputStream must be closed before toByteArray, because closing writes the gzip
     * trailer; try-with-resources closes it first.
     */
    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
