// Stand-in for the host map SDK: the map configuration handed to plug-ins each frame.
package com.autonavi.amap.mapcore.interfaces;

public interface IMapConfig {
}
