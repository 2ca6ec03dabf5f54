// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions (see LatLng): an
// area's corners and style, kept as set.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * addAll appends, so repeated calls add up and duplicates stay. getPoints hands out the live list.
 * Stroke defaults to width 1 in opaque black; fill, zIndex and level default to 0.
 */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth = 1f;
    private int strokeColor = 0xFF000000, fillColor, zIndex, level;

    public PolygonOptions addAll(Iterable<LatLng> ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }

    public List<LatLng> getPoints() { return points; }

    public PolygonOptions strokeWidth(float w) { strokeWidth = w; return this; }

    public float getStrokeWidth() { return strokeWidth; }

    public PolygonOptions strokeColor(int c) { strokeColor = c; return this; }

    public int getStrokeColor() { return strokeColor; }

    public PolygonOptions fillColor(int c) { fillColor = c; return this; }

    public int getFillColor() { return fillColor; }

    public PolygonOptions zIndex(int z) { zIndex = z; return this; }

    public int getZIndex() { return zIndex; }

    public PolygonOptions level(int l) { level = l; return this; }

    public int getLevel() { return level; }
}
