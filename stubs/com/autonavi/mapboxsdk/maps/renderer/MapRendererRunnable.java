// Stand-in for the renderer SDK: a task for the render thread.
package com.autonavi.mapboxsdk.maps.renderer;

public interface MapRendererRunnable extends Runnable {
}
