// Stand-in for the host map SDK: the interface through which the host drives its overseas map plug-in.
package com.amap.api.mapcore.util;

import android.content.Context;

import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.amap.mapcore.interfaces.IMapConfig;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public interface jo {
    void onInit(Context context, IAMapDelegate delegate, boolean isGLES30);

    void onDestroy();

    void onDrawFrame(IGLMapState glMapState, IMapConfig mapConfig);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    String getCloudConfigPara();

    void processCloudConfigResult(JSONObject configResult);

    Object getAttribute(String key);

    void setAttribute(String key, Object value);
}
