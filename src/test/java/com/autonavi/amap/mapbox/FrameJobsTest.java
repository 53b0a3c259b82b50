/*
 * Checks what each drawn frame sends to ShadowAMapRenderer, and when the overseas layer renders,
 * based on the hole outline and the zoom-level pair of a cached or custom style. The tests use
 * HostCase: start builds the host, frame moves the camera and says whether a render happened, and
 * state reads the abroad state that frame set. The cases cover surface events, camera values, the
 * two drawing modes chosen by the level pair, and destroy while a job is queued or running. In
 * those, holdWorker or latches fix the order between the plug-in's job and onDestroy.
 */
package com.autonavi.amap.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.amap.api.host.HostMapDelegate;
import com.amap.api.mapcore.util.ep;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class FrameJobsTest extends HostCase {

    @Test
    public void startReadsTheCachedHoleAndLevelsInTheBackground() throws Exception {
        // cache writes the file and preferences as a download would, so start finds the style
        // without any service.
        cache(STYLE, "style_zh_cn");
        start();
        // The outline is ready before the first frame, so Beijing is wholly inside: nothing to draw.
        assertFalse(frame(BEIJING, 10));
        assertEquals(1, state());
    }

    @Test
    public void firstShownFrameCreatesTheRendererWithTheCachedStyle() throws Exception {
        cache(STYLE, "style_zh_cn");
        start();
        assertTrue(frame(PARIS, 10));
        // Paris lies outside the outline, so it renders with state -1.
        assertEquals(-1, state());
        frame(PARIS, 10);
        assertEquals("style_zh_cn", plugin.getAttribute("getCurMapStyleKey"));
        // The renderer got exactly one style, the cached JSON carrying its name.
        assertEquals(1, ShadowAMapRenderer.styles.size());
        assertTrue(ShadowAMapRenderer.styles.get(0).contains("\"name\":\"style_zh_cn\""));
    }

    @Test
    public void cameraIsPushedToTheRenderer() throws Exception {
        start();
        customStyle(STYLE);
        host.setCamera(PARIS[0], PARIS[1], 10, 20, 30);
        host.drawFrame();
        // statuses.get(0) is the first status pushed: indexes 0 to 7 are four corner lat,lng
        // pairs, 8 and 9 the centre, and 10 and 11 the last two setCamera arguments.
        double[] s = ShadowAMapRenderer.statuses.get(0);
        assertEquals(PARIS[0], s[8], 1e-4);
        assertEquals(PARIS[1], s[9], 1e-4);
        // Corners of the unrotated, untilted viewport: left top, right top, right bottom, left bottom.
        assertTrue(s[0] > s[8] && s[6] < s[8] && s[0] == s[2] && s[4] == s[6]);
        assertTrue(s[1] < s[9] && s[3] > s[9] && s[1] == s[7] && s[3] == s[5]);
        assertEquals(20, s[10], 0);
        assertEquals(30, s[11], 0);
    }

    @Test
    public void surfaceEventsAreReplayedOnTheNextShownFrame() throws Exception {
        start();
        // No surface event reaches the renderer until a frame renders; at zoom 6 none does, and at
        // zoom 7 the stored 1080x1920 size is replayed.
        assertFalse(frame(PARIS, 6));
        assertEquals(Collections.emptyList(), ShadowAMapRenderer.surfaces);
        assertTrue(frame(PARIS, 7));
        assertEquals(Arrays.asList("1080x1920"), ShadowAMapRenderer.surfaces);
        host.surfaceChanged();
        frame(PARIS, 7);
        // The second surfaceChanged is replayed on the next shown frame, so the list grows to two
        // entries.
        assertEquals(2, ShadowAMapRenderer.surfaces.size());
        // A new surface (its context lost the old buffers): the layer makes its offscreen buffer anew.
        host.surfaceCreated();
        host.surfaceChanged();
        int before = nextFramebuffer();
        frame(PARIS, 7);
        // The probe takes an id itself, so before + 2 means the frame generated exactly one new
        // framebuffer between the two probes.
        assertEquals(before + 2, nextFramebuffer());
    }

    /**
     * Generates a framebuffer and never deletes it, so every call uses up one id.
     */
    private static int nextFramebuffer() {
        int[] id = new int[1];
        GLES20.glGenFramebuffers(1, id, 0);
        return id[0];
    }

    @Test
    public void levelWindowMode() throws Exception {
        start();
        customStyle(STYLE);
        // With levels [3,6], Beijing renders without the hole at zoom 5, renders nothing inside
        // the outline at zoom 10 with state 1, the border draws the hole with state 0, and Paris
        // renders without it with state -1.
        assertTrue(frame(BEIJING, 5));
        assertFalse(holeDrawn);
        assertFalse(frame(BEIJING, 10));
        assertEquals(1, state());
        assertTrue(frame(BORDER, 8));
        assertEquals(0, state());
        assertTrue(holeDrawn);
        assertTrue(frame(PARIS, 10));
        assertEquals(-1, state());
        assertFalse(holeDrawn);
    }

    @Test
    public void outlineEdgesAcrossTheViewportDrawTheHole() throws Exception {
        start();
        // A thin band, lat 33 to 33.5 along lng 80..125: no band point falls in the viewports below.
        StringBuilder band = new StringBuilder();
        for (int lng = 80; lng <= 125; lng += 5) {
            band.append(",33.0,").append(lng);
        }
        for (int lng = 125; lng >= 80; lng -= 5) {
            band.append(",33.5,").append(lng);
        }
        // The regex swaps the whole first hole array for the band, and the level pair becomes
        // [4,9].
        customStyle(STYLE.replaceFirst("\"hole\":\\[[^]]*]", "\"hole\":[" + band.substring(1) + "]")
                .replace("\"zoomlevel\":[3,6]", "\"zoomlevel\":[4,9]"));
        // Both views lie inside the band's width but hold none of its points, yet the edges
        // crossing them give state 0 and a drawn hole.
        assertTrue(frame(new double[] {33.25, 100}, 10));
        assertEquals(0, state());
        assertTrue(holeDrawn);
        assertTrue(frame(new double[] {33.25, 110}, 11));
        assertEquals(0, state());
        assertTrue(holeDrawn);
    }

    @Test
    public void closedOutlineKeepsItsShape() throws Exception {
        start();
        // Adds a vertex after the last point 53.0,120.0; Beijing must still count as inside, with
        // state 1.
        customStyle(STYLE.replace(",53.0,120.0]", ",53.0,120.0,53.5,123.5]"));
        assertFalse(frame(BEIJING, 10));
        assertEquals(1, state());
    }

    @Test
    public void chinaTopMode() throws Exception {
        start();
        // With levels [6,6], Paris renders at 7 but not at 6 and draws no hole, the border draws
        // the hole, and Beijing at 10 renders nothing.
        customStyle(STYLE.replace("\"zoomlevel\":[3,6]", "\"zoomlevel\":[6,6]"));
        assertFalse(frame(PARIS, 6));
        assertTrue(frame(PARIS, 7));
        assertFalse(holeDrawn);
        assertTrue(frame(BORDER, 8));
        assertTrue(holeDrawn);
        assertFalse(frame(BEIJING, 10));
    }

    /** Counts the renderbuffers that GL holds, which Robolectric's GL does not. */
    @Implements(GLES20.class)
    public static class ShadowRenderbuffers {
        /**
         * Renderbuffers given out minus those deleted; ids come from ++live, so the first buffer
         * gets 1, and a delete subtracts n without looking at the ids.
         */
        static int live;

        @Implementation
        protected static void glGenRenderbuffers(int n, int[] ids, int offset) {
            for (int i = 0; i < n; i++) {
                ids[offset + i] = ++live;
            }
        }

        @Implementation
        protected static void glDeleteRenderbuffers(int n, int[] ids, int offset) {
            live -= n;
        }
    }

    @Test
    @Config(shadows = ShadowRenderbuffers.class)
    public void destroyStopsTheRendererAndRemovesTheBorderLines() throws Exception {
        start();
        customStyle(STYLE);
        assertTrue(frame(PARIS, 10));
        // After the first rendered Paris frame there is one renderbuffer and two border polylines.
        assertEquals(1, ShadowRenderbuffers.live);
        assertEquals(2, host.polylines().size());
        // With the worker held, the setCustomMapStyle job below is queued but cannot run before
        // onDestroy.
        CountDownLatch gate = holdWorker();
        // Queued before the destroy: its boundary update must not draw afterwards.
        plugin.setAttribute("setCustomMapStyle", new CustomMapStyleOptions().setStyleDataOversea(gzip(STYLE)));
        plugin.onDestroy();
        gate.countDown();
        ep.a().idle();
        // Once released, the queued job runs after the destroy: the renderer is destroyed once, no
        // renderbuffers remain, no lines are added and nothing renders.
        assertEquals(1, ShadowAMapRenderer.destroys);
        assertEquals(0, ShadowRenderbuffers.live);
        assertEquals(Collections.emptyList(), host.polylines());
        assertFalse(frame(PARIS, 10));
    }

    @Test
    public void destroyDuringABoundaryRebuildLeavesNoLines() throws Exception {
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The override signals when the boundary rebuild reaches a line, then blocks until
        // release, so onDestroy runs on another thread while that line is being added.
        host = new HostMapDelegate(context, 1080, 1920) {
            @Override
            public Polyline addPolyline(PolylineOptions options) {
                drawing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.addPolyline(options);
            }
        };
        plugin = host.plugin();
        plugin.setAttribute("setCustomMapStyle", new CustomMapStyleOptions().setStyleDataOversea(gzip(STYLE)));
        drawing.await();
        Thread destroy = new Thread(plugin::onDestroy);
        destroy.start();
        // join(200) gives the destroy time to start before release; the second join waits for it
        // to finish.
        destroy.join(200);
        release.countDown();
        destroy.join();
        ep.a().idle();
        assertEquals(Collections.emptyList(), host.polylines());
    }

    @Test
    public void destroyStopsThePendingStyleRead() throws Exception {
        // Caches a [6,6] style, so the first shown frame queues the cached read.
        cache(STYLE.replace("\"zoomlevel\":[3,6]", "\"zoomlevel\":[6,6]"), "style_zh_cn");
        start();
        CountDownLatch gate = holdWorker();
        // China-top mode: the first shown frame hands the cached style read to the worker.
        host.setCamera(PARIS[0], PARIS[1], 10, 0, 0);
        host.drawFrame();
        plugin.onDestroy();
        gate.countDown();
        ep.a().idle();
        // Destroyed before the gate opens, so the read never applies its key and the key stays "".
        assertEquals("", plugin.getAttribute("getCurMapStyleKey"));
    }
}
