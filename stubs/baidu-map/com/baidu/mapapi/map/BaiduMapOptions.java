// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.BaiduMapOptions (not served by any registry): the
// settings a map view starts with.
package com.baidu.mapapi.map;

/**
 * Each setter only stores its value and returns this for chaining; nothing in this class checks or
 * applies the settings.
 */
public final class BaiduMapOptions {
    boolean zoomControls = true, scaleControl = true;
    boolean rotate = true, overlooking = true, zoom = true, scroll = true;
    int mapType = BaiduMap.MAP_TYPE_NORMAL;
    MapStatus status;

    public BaiduMapOptions zoomControlsEnabled(boolean b) { zoomControls = b; return this; }

    public BaiduMapOptions scaleControlEnabled(boolean b) { scaleControl = b; return this; }

    public BaiduMapOptions rotateGesturesEnabled(boolean b) { rotate = b; return this; }

    public BaiduMapOptions overlookingGesturesEnabled(boolean b) { overlooking = b; return this; }

    public BaiduMapOptions zoomGesturesEnabled(boolean b) { zoom = b; return this; }

    public BaiduMapOptions scrollGesturesEnabled(boolean b) { scroll = b; return this; }

    public BaiduMapOptions mapType(int t) { mapType = t; return this; }

    public BaiduMapOptions mapStatus(MapStatus s) { status = s; return this; }
}
