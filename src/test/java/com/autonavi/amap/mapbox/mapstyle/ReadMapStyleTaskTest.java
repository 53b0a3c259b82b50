/*
 * Tests ReadMapStyleTask, which reports once to its listener a style name, the style JSON and an
 * MD5. It reads either style data handed to it (gzip or plain JSON), a gzip file at a path, or
 * else the cached file, with the name and MD5 stored in SharedPreferences. Gzip data in memory
 * wins over a path. An unreadable or absent source still gives one report, with empty strings.
 * run() reports on the calling thread, while start() goes through ep's single worker and is
 * awaited with idle().
 */
package com.autonavi.amap.mapbox.mapstyle;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.amap.api.mapcore.util.en;
import com.amap.api.mapcore.util.ep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadMapStyleTaskTest {
    private static final String JSON = "{\"version\":\"1\",\"zoomlevel\":[3,6]}";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Closing the gzip stream in try-with-resources writes the gzip trailer before toByteArray;
     * without it the data would be cut short and unreadable.
     */
    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    /**
     * run() executes on the test thread, so the listener has fired before this returns; each
     * report is {name, json, md5}.
     */
    private List<String[]> run(ReadMapStyleTask task) {
        List<String[]> reports = new ArrayList<>();
        task.setOnCompleteListener((url, json, md5) -> reports.add(new String[]{url, json, md5}));
        task.run();
        return reports;
    }

    @Test
    public void nothingCachedReportsEmptyStyleUnderDefaultName() {
        List<String[]> reports = run(new ReadMapStyleTask(context));
        assertArrayEquals(new String[]{"style_zh_cn", "", ""}, reports.get(0));
    }

    @Test
    public void cacheIsReadWithStoredNameAndMd5() throws IOException {
        // The cache file and the mapsty preferences (keys mapstyna and mapstymd5) are written the
        // way the task reads them. The stored MD5 "abc" is reported as is, not recomputed from the
        // JSON.
        Files.write(new File(context.getCacheDir(), MapStyleUtils.MAP_STYLE_ALL_FILE_NAME).toPath(), JSON.getBytes());
        en.a(context, "mapsty", "mapstyna", "style_en");
        en.a(context, "mapsty", "mapstymd5", "abc");
        List<String[]> reports = run(new ReadMapStyleTask(context));
        assertArrayEquals(new String[]{"style_en", JSON, "abc"}, reports.get(0));
    }

    @Test
    public void compressedDataWinsOverPathAndTakesTheDefaultName() throws IOException {
        // The path holds a valid gzip of {}, so reading it would give a different JSON; the report
        // shows the JSON from the in-memory data instead.
        File path = new File(context.getCacheDir(), "other.data");
        Files.write(path.toPath(), gzip("{}"));
        byte[] data = gzip(JSON);
        ReadMapStyleTask task = new ReadMapStyleTask(context);
        // This default name replaces style_zh_cn in the report.
        task.setDefatultStyleName("style_generate_online");
        task.setStylePath(path.getAbsolutePath());
        task.setStyleData(data);
        // The MD5 is taken over the compressed bytes, not over the JSON they unpack to.
        assertArrayEquals(new String[]{"style_generate_online", JSON, MapStyleUtils.getContentMD5(data)}, run(task).get(0));
    }

    @Test
    public void compressedFileAtPath() throws IOException {
        File path = new File(context.getCacheDir(), "style.data");
        Files.write(path.toPath(), gzip(JSON));
        ReadMapStyleTask task = new ReadMapStyleTask(context);
        task.setStylePath(path.getAbsolutePath());
        // For a file source, the MD5 is the file's, and the name falls back to style_zh_cn.
        assertArrayEquals(new String[]{"style_zh_cn", JSON, MapStyleUtils.getFileMD5(path.getAbsolutePath())}, run(task).get(0));
    }

    @Test
    public void plainJsonDataAndUnreadableSources() throws Exception {
        ReadMapStyleTask plain = new ReadMapStyleTask(context);
        plain.setStyleJSONData(JSON.getBytes());
        // Plain JSON data is used as is, and its MD5 is over those plain bytes.
        assertArrayEquals(new String[]{"style_zh_cn", JSON, MapStyleUtils.getContentMD5(JSON.getBytes())}, run(plain).get(0));

        // Plain text handed in as compressed data is not readable: still one report, with "".
        ReadMapStyleTask broken = new ReadMapStyleTask(context);
        broken.setStyleData(JSON.getBytes());
        assertArrayEquals(new String[]{"style_zh_cn", "", ""}, run(broken).get(0));
    }

    @Test
    public void startReadsOnTheWorkerAndInterruptSilencesIt() throws Exception {
        List<String> reports = new ArrayList<>();
        ReadMapStyleTask started = new ReadMapStyleTask(context);
        started.setOnCompleteListener((url, json, md5) -> reports.add(url));
        // start() queues the task on ep's worker instead of running it here, so nothing is
        // reported until idle().
        started.start();
        ReadMapStyleTask interrupted = new ReadMapStyleTask(context);
        interrupted.setOnCompleteListener((url, json, md5) -> reports.add("interrupted"));
        // An interrupt before start() leaves no report from this task.
        interrupted.interrupt();
        interrupted.start();
        // idle() waits for both queued tasks, so only the first task's single report, style_zh_cn,
        // is in the list.
        ep.a().idle();
        assertArrayEquals(new Object[]{"style_zh_cn"}, reports.toArray());
    }
}
