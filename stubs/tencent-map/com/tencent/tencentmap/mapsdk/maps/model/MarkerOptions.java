// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions (see
// LatLng): the settings a marker is added with, kept as set.
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Unset fields default to anchor (0.5, 1), full alpha and visible; copy duplicates every field,
 * but position, icon and tag stay shared references, so changing the caller's LatLng also moves
 * the marker.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f, alpha = 1f, rotation, zIndex;
    int infoWindowOffsetX, infoWindowOffsetY;
    String title, snippet;
    Object tag;
    boolean visible = true;

    public MarkerOptions() {
    }

    public MarkerOptions(LatLng position) {
        this.position = position;
    }

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public LatLng getPosition() { return position; }

    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }

    public BitmapDescriptor getIcon() { return icon; }

    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public float getAnchorU() { return anchorU; }

    public float getAnchorV() { return anchorV; }

    public MarkerOptions alpha(float a) { alpha = a; return this; }

    public float getAlpha() { return alpha; }

    public MarkerOptions rotation(float r) { rotation = r; return this; }

    public float getRotation() { return rotation; }

    public MarkerOptions zIndex(float z) { zIndex = z; return this; }

    public float getZIndex() { return zIndex; }

    public MarkerOptions infoWindowOffset(int x, int y) { infoWindowOffsetX = x; infoWindowOffsetY = y; return this; }

    public int getInfoWindowOffsetX() { return infoWindowOffsetX; }

    public int getInfoWindowOffsetY() { return infoWindowOffsetY; }

    public MarkerOptions title(String t) { title = t; return this; }

    public String getTitle() { return title; }

    public MarkerOptions snippet(String s) { snippet = s; return this; }

    public String getSnippet() { return snippet; }

    public MarkerOptions tag(Object t) { tag = t; return this; }

    public Object getTag() { return tag; }

    public MarkerOptions visible(boolean v) { visible = v; return this; }

    public boolean isVisible() { return visible; }

    MarkerOptions copy() {
        MarkerOptions o = new MarkerOptions(position);
        o.icon = icon;
        o.anchorU = anchorU;
        o.anchorV = anchorV;
        o.alpha = alpha;
        o.rotation = rotation;
        o.zIndex = zIndex;
        o.infoWindowOffsetX = infoWindowOffsetX;
        o.infoWindowOffsetY = infoWindowOffsetY;
        o.title = title;
        o.snippet = snippet;
        o.tag = tag;
        o.visible = visible;
        return o;
    }
}
