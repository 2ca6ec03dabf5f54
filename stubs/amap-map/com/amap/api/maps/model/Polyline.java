// Stand-in for the AMap map SDK's com.amap.api.maps.model.Polyline (see LatLng): a line on the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final OverlayOwner owner;
    private PolylineOptions options;

    /**
     * Takes OverlayOwner, not an SDK type, which is told of changes and removal.
     */
    public Polyline(OverlayOwner owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolylineOptions getOptions() { return options; }

    public void setOptions(PolylineOptions o) {
        options = o;
        owner.overlayChanged();
    }

    public List<LatLng> getPoints() { return options.getPoints(); }

    public void setPoints(List<LatLng> ps) {
        options.setPoints(ps);
        owner.overlayChanged();
    }

    public void remove() {
        owner.removeOverlay(this);
    }
}
