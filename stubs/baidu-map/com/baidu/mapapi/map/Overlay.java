// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Overlay (not served by any registry): something drawn on the map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    abstract void draw(Canvas canvas, Projection projection);
}
