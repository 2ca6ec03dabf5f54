// Stand-in for the AMap map SDK's com.amap.api.maps.model.CircleOptions (see LatLng): a circle's
// centre, radius in metres and style, kept as set.
package com.amap.api.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private float strokeWidth = 10f, zIndex;
    private int strokeColor = 0xFF000000, fillColor;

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

    public CircleOptions zIndex(float z) { zIndex = z; return this; }

    public float getZIndex() { return zIndex; }
}
