// Stand-in for the host map SDK: its cache folder and file writes.
package com.autonavi.base.amap.mapcore.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GLFileUtil {
    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static void writeDatasToFile(String fileName, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        }
    }
}
