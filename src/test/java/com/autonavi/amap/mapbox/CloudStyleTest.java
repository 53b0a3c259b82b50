/*
 * Checks how cloud config results choose, download, store and apply the overseas map style and the
 * token, against a StyleServer that serves the test styles folder. Each test starts the server and
 * sets fu.SERVICE before it runs, and clears both afterwards. cloudConfig feeds a JSON result to
 * the plug-in and then draws one frame over Paris, while key and pref read back the current style
 * key and the stored preferences. The cases are the first download, a restart from the cache,
 * which request wins, and the no-network and unknown-style paths.
 */
package com.autonavi.amap.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.fu;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.service.StyleServer;
import com.autonavi.amap.mapbox.mapstyle.MapStyleUtils;
import com.autonavi.mapboxsdk.storage.FileSource;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudStyleTest extends HostCase {
    private StyleServer server;

    @Before
    public void startStyleService() throws Exception {
        server = new StyleServer(new File(getClass().getResource("/styles/style_zh_cn.json").toURI()).getParentFile());
        System.setProperty(fu.SERVICE, server.url());
    }

    @After
    public void stopStyleService() {
        System.clearProperty(fu.SERVICE);
        server.close();
    }

    private void cloudConfig(String json) throws Exception {
        plugin.processCloudConfigResult(new JSONObject(json));
        // The frame is part of the step, because the tests read the key and runLowFrame only after
        // it.
        frame(PARIS, 10);
    }

    private void styleByName(String name) throws Exception {
        plugin.setAttribute("setWorldVectorMapStyle", name);
        ep.a().idle();
    }

    private String key() {
        return (String) plugin.getAttribute("getCurMapStyleKey");
    }

    private String pref(String file, String key) {
        return (String) en.b(context, file, key, "");
    }

    @Test
    public void cloudConfigAsksForStyleAndToken() {
        // The requested config keys come back joined with ";".
        assertEquals("162;17A", new AMapMapBoxExtraListenerImp().getCloudConfigPara());
    }

    @Test
    public void firstDownloadSavesAndAppliesTheStyleAndKeepsTheToken() throws Exception {
        start();
        cloudConfig("{\"162\":{\"map_style\":\"\"},\"17A\":{\"able\":\"1\",\"token\":\"tok\"}}");
        assertEquals("style_zh_cn", key());
        // The stored MD5 is taken over the plain UTF-8 JSON, and the cache file holds that same
        // plain text, not gzip.
        assertEquals(MapStyleUtils.getContentMD5(STYLE.getBytes("UTF-8")), pref("mapsty", "mapstymd5"));
        assertEquals(STYLE, new String(Files.readAllBytes(new File(context.getCacheDir(), "mapSytleALLFile00x.json").toPath()), "UTF-8"));
        assertFalse(host.runLowFrame);
        assertEquals("tok", pref("amap_mapstyToken", "amap_mapstyToken"));
        assertEquals("tok", FileSource.getInstance(context).getAccessToken());
        // The downloaded levels [3,6] and hole now decide the frames.
        assertTrue(frame(BEIJING, 5));
        assertFalse(frame(BEIJING, 10));
        assertEquals(1, state());
    }

    @Test
    public void styleByNameOnlyAfterTheFirstDownload() throws Exception {
        start();
        frame(PARIS, 10);
        styleByName("style_en");
        // Before any download the by-name request leaves the key "", and after one the name is
        // both applied and stored under "mapstyna".
        assertEquals("", key());
        cloudConfig("{\"162\":{\"map_style\":\"\"}}");
        styleByName("style_en");
        assertEquals("style_en", key());
        assertEquals("style_en", pref("mapsty", "mapstyna"));
    }

    @Test
    public void nextStartReadsTheCacheAndSameMd5AppliesNothing() throws Exception {
        start();
        cloudConfig("{\"162\":{\"map_style\":\"\"}}");
        styleByName("style_en");
        plugin.onDestroy();

        // Clearing the service before the second start shows that the key comes from the cache
        // file and the stored name alone.
        System.clearProperty(fu.SERVICE);
        start();
        frame(PARIS, 10);
        assertEquals("style_en", key());
        System.setProperty(fu.SERVICE, server.url());
        cloudConfig("{\"162\":{\"map_style\":\"\"}}");
        // The same content gives the same MD5, so nothing is applied: runLowFrame stays true and
        // the key stays style_en.
        assertTrue(host.runLowFrame);
        assertEquals("style_en", key());
    }

    @Test
    public void cloudStyleWinsOverStyleByNameAndCustomStyle() throws Exception {
        start();
        cloudConfig("{\"162\":{\"map_style\":\"style_en\"}}");
        assertEquals("style_en", key());
        styleByName("style_zh_cn");
        customStyle(STYLE);
        assertEquals("style_en", key());
    }

    @Test
    public void hostStyleNameWinsOverTheStoredOne() throws Exception {
        start();
        // The name given to the host before the config wins over the name stored in preferences.
        host.setWorldVectorMapStyle("style_en");
        cloudConfig("{\"162\":{\"map_style\":\"\"}}");
        assertEquals("style_en", key());
    }

    @Test
    public void nothingIsDownloadedWhileNetworkIsOff() throws Exception {
        // Restored in finally, so a failed assert does not leave the network switched off for
        // later tests.
        MapsInitializer.setNetWorkEnable(false);
        try {
            start();
            cloudConfig("{\"162\":{\"map_style\":\"\"}}");
            assertEquals("", key());
        } finally {
            MapsInitializer.setNetWorkEnable(true);
        }
    }

    @Test
    public void unknownStyleAndDisabledTokenApplyNothing() throws Exception {
        start();
        // A style the server lacks, together with able "0", yields no key, no cache file, no
        // stored token, and runLowFrame stays true.
        cloudConfig("{\"162\":{\"map_style\":\"no_such_style\"},\"17A\":{\"able\":\"0\",\"token\":\"tok\"}}");
        assertEquals("", key());
        assertTrue(host.runLowFrame);
        assertFalse(new File(context.getCacheDir(), "mapSytleALLFile00x.json").exists());
        assertEquals("", pref("amap_mapstyToken", "amap_mapstyToken"));
    }
}
