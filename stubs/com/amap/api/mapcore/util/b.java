// Stand-in for the host map SDK: holder of the GL surface callback interface.
package com.amap.api.mapcore.util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class b {
    public interface a {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);
    }
}
