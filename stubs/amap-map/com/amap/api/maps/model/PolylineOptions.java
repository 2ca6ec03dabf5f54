// Stand-in for the AMap map SDK's com.amap.api.maps.model.PolylineOptions (see LatLng): a line's
// points and style, kept as set.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }

    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 10f, zIndex;
    private boolean dottedLine;
    private LineJoinType lineJoinType = LineJoinType.LineJoinBevel;
    private LineCapType lineCapType = LineCapType.LineCapRound;
    private List<Integer> colorValues;
    private BitmapDescriptor footPrintTexture;
    private float footPrintGap;

    public PolylineOptions add(LatLng p) { points.add(p); return this; }

    public PolylineOptions addAll(Iterable<LatLng> ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }

    public void setPoints(List<LatLng> ps) {
        points.clear();
        points.addAll(ps);
    }

    public List<LatLng> getPoints() { return points; }

    public PolylineOptions color(int c) { color = c; return this; }

    public int getColor() { return color; }

    public PolylineOptions width(float w) { width = w; return this; }

    public float getWidth() { return width; }

    public PolylineOptions zIndex(float z) { zIndex = z; return this; }

    public float getZIndex() { return zIndex; }

    public PolylineOptions setDottedLine(boolean d) { dottedLine = d; return this; }

    public boolean isDottedLine() { return dottedLine; }

    public PolylineOptions lineJoinType(LineJoinType t) { lineJoinType = t; return this; }

    public LineJoinType getLineJoinType() { return lineJoinType; }

    public PolylineOptions lineCapType(LineCapType t) { lineCapType = t; return this; }

    public LineCapType getLineCapType() { return lineCapType; }

    public PolylineOptions colorValues(List<Integer> cs) { colorValues = cs; return this; }

    public List<Integer> getColorValues() { return colorValues; }

    public PolylineOptions setFootPrintTexture(BitmapDescriptor d) { footPrintTexture = d; return this; }

    public BitmapDescriptor getFootPrintTexture() { return footPrintTexture; }

    public PolylineOptions setFootPrintGap(float g) { footPrintGap = g; return this; }

    public float getFootPrintGap() { return footPrintGap; }
}
