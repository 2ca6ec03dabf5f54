// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.OverlayOptions (not served by any registry): what addOverlay
// makes an overlay from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay build();
}
