// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Marker (see LatLng): a
// marker on the map, keeping its options, tag and info window state.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.view.View;

/**
 * Keeps a copy of the options it is given, so later edits to the caller's MarkerOptions do not
 * move it, while getOptions returns that live copy; ids count up from Marker1 across all markers,
 * and after remove, showInfoWindow does nothing.
 */
public final class Marker {
    private static int nextId;
    private final String id = "Marker" + (++nextId);
    private final OverlayOwner owner;
    private MarkerOptions options;
    private boolean infoWindowShown;
    private View infoWindow;
    private boolean removed;

    public Marker(OverlayOwner owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options.copy();
    }

    public String getId() { return id; }

    public MarkerOptions getOptions() { return options; }

    public void setMarkerOptions(MarkerOptions o) {
        options = o.copy();
        owner.overlayChanged();
    }

    public LatLng getPosition() { return options.position; }

    public void setPosition(LatLng p) {
        options.position = p;
        owner.overlayChanged();
    }

    public float getRotation() { return options.rotation; }

    public void setRotation(float r) {
        options.rotation = r;
        owner.overlayChanged();
    }

    public float getAlpha() { return options.alpha; }

    public void setAlpha(float a) {
        options.alpha = a;
        owner.overlayChanged();
    }

    public float getZIndex() { return options.zIndex; }

    public void setZIndex(float z) {
        options.zIndex = z;
        owner.overlayChanged();
    }

    public void setAnchor(float u, float v) {
        options.anchor(u, v);
        owner.overlayChanged();
    }

    public void setIcon(BitmapDescriptor d) {
        options.icon(d);
        owner.overlayChanged();
    }

    public void setInfoWindowOffset(int x, int y) {
        options.infoWindowOffset(x, y);
    }

    public String getTitle() { return options.title; }

    public void setTitle(String t) { options.title = t; }

    public String getSnippet() { return options.snippet; }

    public void setSnippet(String s) { options.snippet = s; }

    public Object getTag() { return options.tag; }

    public void setTag(Object t) { options.tag = t; }

    public boolean isVisible() { return options.visible; }

    public void setVisible(boolean v) {
        options.visible = v;
        owner.overlayChanged();
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    /** The view the map's info window adapter gave when the window was last shown. */
    public View getInfoWindowView() { return infoWindow; }

    public void showInfoWindow() {
        if (removed) return;
        infoWindow = owner.infoWindowFor(this);
        infoWindowShown = true;
        owner.overlayChanged();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
        owner.overlayChanged();
    }

    public boolean isRemoved() { return removed; }

    public void remove() {
        if (removed) return;
        removed = true;
        infoWindowShown = false;
        owner.removeOverlay(this);
    }
}
