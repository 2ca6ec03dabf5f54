// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.CircleOptions (see LatLng): a
// circle's centre, radius in metres and style, kept as set.
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Each setter stores its value and returns this for chaining; unset values keep the field
 * defaults, such as stroke width 1 in opaque black.
 */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    private float strokeWidth = 1f;
    private int strokeColor = 0xFF000000, fillColor, zIndex, level;

    public CircleOptions center(LatLng c) { center = c; return this; }

    public LatLng getCenter() { return center; }

    public CircleOptions radius(double r) { radius = r; return this; }

    public double getRadius() { return radius; }

    public CircleOptions strokeWidth(float w) { strokeWidth = w; return this; }

    public float getStrokeWidth() { return strokeWidth; }

    public CircleOptions strokeColor(int c) { strokeColor = c; return this; }

    public int getStrokeColor() { return strokeColor; }

    public CircleOptions fillColor(int c) { fillColor = c; return this; }

    public int getFillColor() { return fillColor; }

    public CircleOptions zIndex(int z) { zIndex = z; return this; }

    public int getZIndex() { return zIndex; }

    public CircleOptions level(int l) { level = l; return this; }

    public int getLevel() { return level; }
}
