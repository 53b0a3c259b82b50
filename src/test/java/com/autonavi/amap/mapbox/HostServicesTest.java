/*
 * Checks the host-facing services of the plug-in: the licence check that can pause the overseas
 * layer and the map, the active-user event sent through MapboxTurnstile with its vendor id, and
 * the attribute get and set calls. runLicenceCheck advances the main looper in 61-second steps
 * until getAbroadEnable turns false or 100 passes go by. ShadowTurnstile replaces uploadEvents and
 * keeps the posted JSON, so the event can be inspected without any upload.
 */
package com.autonavi.amap.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.amap.api.mapcore.util.de;
import com.amap.api.mapcore.util.ep;
import com.autonavi.mapboxsdk.amap.MapboxTurnstile;
import com.autonavi.mapboxsdk.http.HTTPRequest;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class HostServicesTest extends HostCase {

    private boolean abroadEnabled() {
        // The attribute must be a Boolean here; a null value would throw when unboxed.
        return (Boolean) plugin.getAttribute("getAbroadEnable");
    }

    /** Lets the main looper run the licence attempts queued by the first drawn frame. */
    private void runLicenceCheck() throws Exception {
        // Stops as soon as the layer is disabled; the short sleep gives other threads time between
        // passes.
        for (int i = 0; i < 100 && abroadEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            ep.a().idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void refusedLicencePausesTheLayerAndTheMap() throws Exception {
        start();
        customStyle(STYLE);
        assertTrue(frame(PARIS, 10));
        runLicenceCheck();
        // After a refusal the layer and the host map are both off, the next frame does not render,
        // and MapConfig also reports abroad disabled.
        assertFalse(abroadEnabled());
        assertFalse(host.mapEnabled);
        assertFalse(frame(PARIS, 10));
        assertFalse(host.getMapConfig().isAbroadEnable());
    }

    @Test
    public void refusedLicenceInChinaTopModeLeavesTheMapOn() throws Exception {
        start();
        // With levels [6,6], a refusal disables the layer but leaves the host map on.
        customStyle(STYLE.replace("\"zoomlevel\":[3,6]", "\"zoomlevel\":[6,6]"));
        assertTrue(frame(PARIS, 10));
        runLicenceCheck();
        assertFalse(abroadEnabled());
        assertTrue(host.mapEnabled);
        assertFalse(frame(PARIS, 10));
    }

    @Test
    public void activeUserEventKeepsOneVendorId() throws Exception {
        start();
        frame(PARIS, 10);
        // The first frame stores a vendor id under "mapboxVendorId" in
        // "amap_MapboxSharedPreferences", and a later send with a token keeps that same id.
        SharedPreferences prefs = context.getSharedPreferences("amap_MapboxSharedPreferences", 0);
        String vendorId = prefs.getString("mapboxVendorId", "");
        assertNotEquals("", vendorId);
        assertEquals(MapboxTurnstile.TurnstileError.TurnstileNoError, new MapboxTurnstile().sendTurnstile("t", context));
        assertEquals(vendorId, prefs.getString("mapboxVendorId", ""));
    }

    @Implements(value = MapboxTurnstile.class, isInAndroidSdk = false)
    public static class ShadowTurnstile {
        static String posted;

        @Implementation
        protected void uploadEvents(String token, String json, String eventsHost) {
            posted = json;
        }
    }

    @Test
    @Config(shadows = ShadowTurnstile.class)
    public void activeUserEventIsStampedInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A default zone of UTC+8 means a stamp in local time would be 8 hours off, far beyond the
        // 5000 ms tolerance; the old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            start();
            // now is taken before the frame that sends the event, and the literal Z is parsed in
            // UTC.
            long now = System.currentTimeMillis();
            frame(PARIS, 10);
            String created = new JSONArray(ShadowTurnstile.posted).getJSONObject(0).getString("created");
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(now, utc.parse(created).getTime(), 5000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void activeUserEventNeedsAToken() {
        MapboxTurnstile turnstile = new MapboxTurnstile();
        // Both null and "" give TurnstileErrorNoToken, and no vendor id is stored.
        assertEquals(MapboxTurnstile.TurnstileError.TurnstileErrorNoToken, turnstile.sendTurnstile(null, context));
        assertEquals(MapboxTurnstile.TurnstileError.TurnstileErrorNoToken, turnstile.sendTurnstile("", context));
        assertEquals("", context.getSharedPreferences("amap_MapboxSharedPreferences", 0).getString("mapboxVendorId", ""));
    }

    @Test
    public void attributes() throws Exception {
        AMapMapBoxExtraListenerImp unstarted = new AMapMapBoxExtraListenerImp();
        // Before start the listener reports false for getAbroadEnable and null for the style key;
        // after start the key is "".
        assertEquals(false, unstarted.getAttribute("getAbroadEnable"));
        assertNull(unstarted.getAttribute("getCurMapStyleKey"));

        start();
        assertEquals(false, plugin.getAttribute("getLogoEnable"));
        assertEquals(-1, plugin.getAttribute("getMapZindex"));
        assertEquals(true, plugin.getAttribute("getAbroadEnable"));
        assertEquals("", plugin.getAttribute("getCurMapStyleKey"));
        assertNull(plugin.getAttribute("unknown"));

        plugin.setAttribute("accelerateNetworkInChinese", false);
        // The String "true" is ignored: only a Boolean changes
        // HTTPRequest.accelerateNetworkInChinese, so the flag stays false until true is passed.
        plugin.setAttribute("accelerateNetworkInChinese", "true");
        assertFalse(HTTPRequest.accelerateNetworkInChinese);
        plugin.setAttribute("accelerateNetworkInChinese", true);
        assertTrue(HTTPRequest.accelerateNetworkInChinese);

        de shaders = new de();
        // A value that is not a de is ignored; the de set afterwards gets the shader requests when
        // the border frame draws the hole.
        plugin.setAttribute("setGLShaderManager", "not a shader manager");
        plugin.setAttribute("setGLShaderManager", shaders);
        customStyle(STYLE);
        assertTrue(frame(BORDER, 8));
        assertTrue(shaders.requests > 0);
    }
}
