// Stand-in for the AMap map SDK's com.amap.api.maps.model.PolygonOptions (see LatLng): an area's
// corners and style, kept as set.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth = 10f, zIndex;
    private int strokeColor = 0xFF000000, fillColor;
    private AMapPara.LineJoinType lineJoinType = AMapPara.LineJoinType.LineJoinBevel;

    public PolygonOptions add(LatLng p) { points.add(p); return this; }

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

    public PolygonOptions zIndex(float z) { zIndex = z; return this; }

    public float getZIndex() { return zIndex; }

    public PolygonOptions lineJoinType(AMapPara.LineJoinType t) { lineJoinType = t; return this; }

    public AMapPara.LineJoinType getLineJoinType() { return lineJoinType; }
}
