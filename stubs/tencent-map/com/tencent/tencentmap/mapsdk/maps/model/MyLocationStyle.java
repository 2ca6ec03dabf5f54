// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle (see
// LatLng): how the my-location layer looks, kept as set.
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Each setter stores its argument unchecked and returns this for chaining. The anchor starts at
 * 0.5, 0.5 (the icon's centre); every other value starts at zero or null.
 */
public class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATION_ROTATE = 0;
    public static final int LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 1;
    public static final int LOCATION_TYPE_FOLLOW_NO_CENTER = 2;
    public static final int LOCATION_TYPE_MAP_ROTATE_NO_CENTER = 3;

    private BitmapDescriptor icon;
    private int myLocationType, strokeWidth, strokeColor, fillColor;
    private float anchorU = 0.5f, anchorV = 0.5f;

    public MyLocationStyle icon(BitmapDescriptor d) { icon = d; return this; }

    public BitmapDescriptor getMyLocationIcon() { return icon; }

    public MyLocationStyle anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public float getAnchorU() { return anchorU; }

    public float getAnchorV() { return anchorV; }

    public MyLocationStyle myLocationType(int t) { myLocationType = t; return this; }

    public int getMyLocationType() { return myLocationType; }

    public MyLocationStyle strokeWidth(int w) { strokeWidth = w; return this; }

    public int getStrokeWidth() { return strokeWidth; }

    public MyLocationStyle strokeColor(int c) { strokeColor = c; return this; }

    public int getStrokeColor() { return strokeColor; }

    public MyLocationStyle fillColor(int c) { fillColor = c; return this; }

    public int getFillColor() { return fillColor; }
}
