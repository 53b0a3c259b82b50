// Stand-in for the renderer SDK's HTTP layer: the switch for accelerated networking in China.
package com.autonavi.mapboxsdk.http;

public class HTTPRequest {
    public static boolean accelerateNetworkInChinese = false;

    public static void setAccelerateNetworkInChinese(boolean enable) {
        accelerateNetworkInChinese = enable;
    }
}
