/*
 * Reports whether each of two map SDKs is on the classpath by trying to load one known class of
 * each.
 */
package com.syvonix.lib.applet.cover.map;

public final class MapSdkChecker {
    public static final boolean hasBaiduMap() {
        try {
            // Class.forName also initializes the class; only ClassNotFoundException is caught, so
            // other loading errors propagate to the caller.
            Class.forName("com.baidu.mapapi.map.BaiduMap");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }


    public static final boolean hasTencentMap() {
        try {
            Class.forName("com.tencent.tencentmap.mapsdk.maps.TencentMap");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

}
