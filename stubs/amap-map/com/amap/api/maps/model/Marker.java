// Stand-in for the AMap map SDK's com.amap.api.maps.model.Marker (see LatLng): a marker on the
// map, keeping its options, attached object and info window state.
package com.amap.api.maps.model;

import android.view.View;

import java.util.ArrayList;

public final class Marker {
    private static int nextId;
    private final String id = "Marker" + (++nextId);
    private final OverlayOwner owner;
    private MarkerOptions options;
    private Object object;
    private boolean infoWindowShown;
    private View infoWindow;
    private boolean removed;

    /**
     * Unlike the SDK, where markers come from the map rather than being built by the app, this
     * constructor takes OverlayOwner, which is not an SDK type; each setter that changes the
     * drawing reports to that owner.
     */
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

    public float getRotateAngle() { return options.rotateAngle; }

    public void setRotateAngle(float r) {
        options.rotateAngle = r;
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

    public ArrayList<BitmapDescriptor> getIcons() { return options.icons; }

    public void setIcons(ArrayList<BitmapDescriptor> icons) {
        options.icons = new ArrayList<>(icons);
        owner.overlayChanged();
    }

    public String getTitle() { return options.title; }

    public void setTitle(String t) { options.title = t; }

    public String getSnippet() { return options.snippet; }

    public void setSnippet(String s) { options.snippet = s; }

    public boolean isVisible() { return options.visible; }

    public void setVisible(boolean v) {
        options.visible = v;
        owner.overlayChanged();
    }

    public Object getObject() { return object; }

    public void setObject(Object o) { object = o; }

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

    public void destroy() {
        remove();
    }
}
