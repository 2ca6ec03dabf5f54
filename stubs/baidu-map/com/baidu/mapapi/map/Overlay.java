// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Overlay (not served by any registry): something drawn on the map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    /** The map the overlay was added to; null once removed. */
    BaiduMap map;

    public void remove() {
        if (map != null) map.removeOverlay(this);
        map = null;
    }

    abstract void draw(Canvas canvas, Projection projection);
}
