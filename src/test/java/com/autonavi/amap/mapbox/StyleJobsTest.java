/*
 * Tests custom map styles on top of HostCase's host map and plug-in. They check which style key
 * the plug-in reports, how the style's level window and boundary polylines follow the zoom, and
 * when the cached style comes back: after custom style is turned off, or when an abroad style
 * arrives. Asynchronous work is awaited with ep.a().idle() before the key is read.
 */
package com.autonavi.amap.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.mapcore.util.ep;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import org.junit.Test;

public class StyleJobsTest extends HostCase {

    /**
     * Reads the plug-in's current style key through its string attribute interface; the tests
     * expect "style_generate_online", "style_en" or "".
     */
    private String key() {
        return (String) plugin.getAttribute("getCurMapStyleKey");
    }

    @Test
    public void customStyleAppliesStyleHoleLevelsAndBoundary() throws Exception {
        start();
        customStyle(STYLE);
        assertEquals("style_generate_online", key());
        assertFalse(frame(BEIJING, 10));
        assertEquals(1, state());
        // Zoom 5 lies in the style's level window [3,6]; without it, zoom 6 and below never show.
        assertTrue(frame(BEIJING, 5));
        // Drawing the same frame again must not add the boundary lines twice, so the count stays
        // at the style's two lines.
        frame(BEIJING, 5);
        assertEquals(2, host.polylines().size());
        // The JSON sent to the renderer carries the name style_zh_cn, although the plug-in reports
        // the key style_generate_online.
        assertTrue(ShadowAMapRenderer.styles.get(0).contains("\"name\":\"style_zh_cn\""));
    }

    @Test
    public void disabledCustomStyleRestoresTheCachedStyle() throws Exception {
        // Seeding the stored style before start() gives the plug-in a style_en to restore once
        // custom style is disabled.
        cache(STYLE_EN, "style_en");
        start();
        customStyle(STYLE);
        assertEquals("style_generate_online", key());
        customStyle(new CustomMapStyleOptions().setEnable(false));
        assertEquals("style_en", key());
    }

    @Test
    public void abroadStyleCompleteOnlyWhileCustomStyleIsEnabled() throws Exception {
        cache(STYLE_EN, "style_en");
        start();
        plugin.setAttribute("onAbroadStyleComplete", STYLE.getBytes("UTF-8"));
        // idle() returns only after the worker has run the task this attribute queued and any task
        // that task queued, so the key read next is settled.
        ep.a().idle();
        // An abroad style arriving before any custom style has been set leaves the key empty.
        assertEquals("", key());
        customStyle(new CustomMapStyleOptions().setEnable(false));
        plugin.setAttribute("onAbroadStyleComplete", STYLE.getBytes("UTF-8"));
        ep.a().idle();
        // With custom style disabled, the abroad style is ignored and the cached style_en stays.
        assertEquals("style_en", key());
        customStyle(STYLE_EN);
        frame(PARIS, 10);
        plugin.setAttribute("onAbroadStyleComplete", STYLE.getBytes("UTF-8"));
        ep.a().idle();
        // The further frames let the applied abroad style reach the renderer; the last style sent
        // then carries STYLE's name style_zh_cn.
        for (int i = 0; i < 3; i++) {
            frame(PARIS, 10);
        }
        assertEquals("style_generate_online", key());
        String last = ShadowAMapRenderer.styles.get(ShadowAMapRenderer.styles.size() - 1);
        assertTrue(last.contains("\"name\":\"style_zh_cn\""));
    }

    @Test
    public void boundaryLinesLookAndShowByTheirLevels() throws Exception {
        start();
        customStyle(STYLE);
        frame(PARIS, 10);
        // Index 0 is the dotted line and index 1 the solid one, in the order the plug-in added
        // them to the host.
        Polyline dotted = host.polylines().get(0);
        Polyline solid = host.polylines().get(1);
        PolylineOptions options = dotted.getOptions();
        assertEquals(0xFFFF8800, options.getColor());
        assertEquals(4, options.getWidth(), 0);
        assertTrue(options.isDottedLine());
        assertEquals(4, options.getPoints().size());
        assertEquals(0xFF3366CC, solid.getOptions().getColor());
        assertFalse(solid.getOptions().isDottedLine());

        // Each zoom pairs with an expected visibility: the dotted line shows from 3 to 6 inclusive
        // and the solid line from 7 up. So 2.9 and 6.5 show neither line, and 20 shows only the
        // solid one.
        float[] zooms = {2.9f, 3, 6, 6.5f, 7, 20};
        boolean[] dottedShown = {false, true, true, false, false, false};
        boolean[] solidShown = {false, false, false, false, true, true};
        for (int i = 0; i < zooms.length; i++) {
            assertTrue(frame(PARIS, zooms[i]));
            assertEquals("zoom " + zooms[i], dottedShown[i], dotted.isVisible());
            assertEquals("zoom " + zooms[i], solidShown[i], solid.isVisible());
        }
    }
}
