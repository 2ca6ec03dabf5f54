// Stand-in for the AMap map SDK's com.amap.api.maps.model.MyLocationStyle (see LatLng): how the
// my-location layer looks and how often it locates, kept as set.
package com.amap.api.maps.model;

public class MyLocationStyle {
    public static final int LOCATION_TYPE_SHOW = 0;
    public static final int LOCATION_TYPE_LOCATE = 1;
    public static final int LOCATION_TYPE_FOLLOW = 2;
    public static final int LOCATION_TYPE_MAP_ROTATE = 3;
    public static final int LOCATION_TYPE_LOCATION_ROTATE = 4;
    public static final int LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5;

    private long interval = 1000;
    private int myLocationType = LOCATION_TYPE_LOCATION_ROTATE;
    private float strokeWidth = 1f;
    private int strokeColor, radiusFillColor;
    private BitmapDescriptor myLocationIcon;

    public MyLocationStyle interval(long ms) { interval = ms; return this; }

    public long getInterval() { return interval; }

    public MyLocationStyle myLocationType(int t) { myLocationType = t; return this; }

    public int getMyLocationType() { return myLocationType; }

    public MyLocationStyle strokeWidth(float w) { strokeWidth = w; return this; }

    public float getStrokeWidth() { return strokeWidth; }

    public MyLocationStyle strokeColor(int c) { strokeColor = c; return this; }

    public int getStrokeColor() { return strokeColor; }

    public MyLocationStyle radiusFillColor(int c) { radiusFillColor = c; return this; }

    public int getRadiusFillColor() { return radiusFillColor; }

    public MyLocationStyle myLocationIcon(BitmapDescriptor d) { myLocationIcon = d; return this; }

    public BitmapDescriptor getMyLocationIcon() { return myLocationIcon; }
}
