/*
 * Unit tests for MapSytleTask's two content parsers and MapStyleRequest.loadData. They cover the
 * full parser, the faster hole-and-zoomlevel scanner with its fallback to the full parser, and the
 * reader of the server reply. They pin down what each does on missing keys, a zoomlevel that is
 * not a two-element array, and text that is not JSON.
 */
package com.autonavi.amap.mapbox.mapstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapStyleParsingTest {
    /**
     * FULL has every key: style and boundary are objects and come back as their JSON text, hole is
     * an array, and zoomlevel is [min,max].
     */
    private static final String FULL = "{\"version\":\"7\",\"style\":{\"layers\":[1]},\"hole\":[1.5,2.5,3.5,4.5],"
            + "\"boundary\":{\"lines\":[]},\"zoomlevel\":[3,6]}";

    @Test
    public void parseContentReadsEveryKey() {
        MapSytleTask.MapStyle style = new MapSytleTask.MapStyle();
        assertTrue(MapSytleTask.parseContent(FULL, style));
        assertEquals("7", style.version);
        assertEquals("{\"layers\":[1]}", style.style);
        assertEquals("{\"lines\":[]}", style.boundary);
        assertEquals(3, style.minLevel);
        assertEquals(6, style.maxLevel);
    }

    @Test
    public void parseContentMissingKeysAndBadLevels() {
        MapSytleTask.MapStyle style = new MapSytleTask.MapStyle();
        // minLevel is preset to 4 to show that JSON without zoomlevel leaves the levels untouched.
        style.minLevel = 4;
        assertTrue(MapSytleTask.parseContent("{\"version\":\"1\"}", style));
        assertNull(style.hole);
        assertEquals(4, style.minLevel);

        // A three-entry zoomlevel is not taken; both levels are reset to 0, so minLevel goes from
        // 4 to 0.
        assertTrue(MapSytleTask.parseContent("{\"zoomlevel\":[3,6,9]}", style));
        assertEquals(0, style.minLevel);
        assertEquals(0, style.maxLevel);

        // A zoomlevel that is not an array, text that is not JSON and an empty string all make the
        // parser return false.
        assertFalse(MapSytleTask.parseContent("{\"zoomlevel\":5}", style));
        assertFalse(MapSytleTask.parseContent("not json", style));
        assertFalse(MapSytleTask.parseContent("", style));
    }

    @Test
    public void holeAndZoomLevelScanner() {
        MapSytleTask.MapStyle style = new MapSytleTask.MapStyle();
        // The scanner reads only hole and zoomlevel, so style stays null; hole is kept as the raw
        // array text.
        assertTrue(MapSytleTask.parseContentHoleAndZoomLevel(FULL, style));
        assertEquals("[1.5,2.5,3.5,4.5]", style.hole);
        assertEquals(3, style.minLevel);
        assertEquals(6, style.maxLevel);
        assertNull(style.style);

        MapSytleTask.MapStyle missing = new MapSytleTask.MapStyle();
        // maxLevel is preset to 9 to show that a missing zoomlevel keeps it.
        missing.maxLevel = 9;
        assertTrue(MapSytleTask.parseContentHoleAndZoomLevel("{\"version\":\"1\"}", missing));
        assertNull(missing.hole);
        assertEquals(9, missing.maxLevel);

        MapSytleTask.MapStyle three = new MapSytleTask.MapStyle();
        // With three levels, the scanner resets maxLevel from 9 to 0, as parseContent does.
        three.maxLevel = 9;
        assertTrue(MapSytleTask.parseContentHoleAndZoomLevel("{\"zoomlevel\":[3,6,9]}", three));
        assertEquals(0, three.maxLevel);

        assertFalse(MapSytleTask.parseContentHoleAndZoomLevel("", three));
    }

    @Test
    public void holeAndZoomLevelScannerFallsBackToParseContent() {
        // A space in the levels makes the scanner's number parse fail; parseContent then reads it all.
        MapSytleTask.MapStyle style = new MapSytleTask.MapStyle();
        // Reading style "s" proves the fallback ran, since the scanner alone leaves style null.
        assertTrue(MapSytleTask.parseContentHoleAndZoomLevel("{\"style\":\"s\",\"zoomlevel\":[3, 6]}", style));
        assertEquals("s", style.style);
        assertEquals(6, style.maxLevel);
    }

    @Test
    public void loadDataKeepsContentOnlyForInfocode10000() throws Exception {
        MapStyleRequest request = new MapStyleRequest(null, "");
        // Only infocode 10000 keeps content and md5; status is copied as given.
        MapStyleRequest.MapStyleResult ok = request.loadData(
                "{\"infocode\":\"10000\",\"info\":\"OK\",\"status\":\"1\",\"md5\":\"m\",\"content\":\"c\"}".getBytes());
        assertEquals("c", ok.content);
        assertEquals("m", ok.md5);
        assertEquals("1", ok.status);

        // Any other infocode keeps info but drops content and md5.
        MapStyleRequest.MapStyleResult refused = request.loadData(
                "{\"infocode\":\"20800\",\"info\":\"NO\",\"md5\":\"m\",\"content\":\"c\"}".getBytes());
        assertEquals("NO", refused.info);
        assertNull(refused.content);
        assertNull(refused.md5);

        // Malformed JSON and null bytes both give a null result rather than an empty one.
        assertNull(request.loadData("{bad".getBytes()));
        assertNull(request.loadData(null));
    }
}
