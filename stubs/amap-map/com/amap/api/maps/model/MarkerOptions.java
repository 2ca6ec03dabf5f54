// Stand-in for the AMap map SDK's com.amap.api.maps.model.MarkerOptions (see LatLng): the settings a
// marker is added with, kept as set.
package com.amap.api.maps.model;

import java.util.ArrayList;

public final class MarkerOptions {
    LatLng position;
    ArrayList<BitmapDescriptor> icons = new ArrayList<>();
    float anchorU = 0.5f, anchorV = 1f, alpha = 1f, rotateAngle, zIndex;
    int infoWindowOffsetX, infoWindowOffsetY;
    String title, snippet;
    boolean visible = true;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public LatLng getPosition() { return position; }

    public MarkerOptions icon(BitmapDescriptor d) {
        icons.clear();
        if (d != null) icons.add(d);
        return this;
    }

    public BitmapDescriptor getIcon() { return icons.isEmpty() ? null : icons.get(0); }

    public ArrayList<BitmapDescriptor> getIcons() { return icons; }

    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public float getAnchorU() { return anchorU; }

    public float getAnchorV() { return anchorV; }

    public MarkerOptions alpha(float a) { alpha = a; return this; }

    public float getAlpha() { return alpha; }

    public MarkerOptions rotateAngle(float r) { rotateAngle = r; return this; }

    public float getRotateAngle() { return rotateAngle; }

    public MarkerOptions zIndex(float z) { zIndex = z; return this; }

    public float getZIndex() { return zIndex; }

    public MarkerOptions setInfoWindowOffset(int x, int y) { infoWindowOffsetX = x; infoWindowOffsetY = y; return this; }

    public int getInfoWindowOffsetX() { return infoWindowOffsetX; }

    public int getInfoWindowOffsetY() { return infoWindowOffsetY; }

    public MarkerOptions title(String t) { title = t; return this; }

    public String getTitle() { return title; }

    public MarkerOptions snippet(String s) { snippet = s; return this; }

    public String getSnippet() { return snippet; }

    public MarkerOptions visible(boolean v) { visible = v; return this; }

    public boolean isVisible() { return visible; }

    MarkerOptions copy() {
        MarkerOptions o = new MarkerOptions();
        o.position = position;
        o.icons = new ArrayList<>(icons);
        o.anchorU = anchorU;
        o.anchorV = anchorV;
        o.alpha = alpha;
        o.rotateAngle = rotateAngle;
        o.zIndex = zIndex;
        o.infoWindowOffsetX = infoWindowOffsetX;
        o.infoWindowOffsetY = infoWindowOffsetY;
        o.title = title;
        o.snippet = snippet;
        o.visible = visible;
        return o;
    }
}
