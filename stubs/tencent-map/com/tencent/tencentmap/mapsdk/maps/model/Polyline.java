// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Polyline (see LatLng): a line on the
// map.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Polyline {
    private final OverlayOwner owner;
    private PolylineOptions options;

    public Polyline(OverlayOwner owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolylineOptions getPolylineOptions() { return options; }

    public void setPolylineOptions(PolylineOptions o) {
        options = o;
        owner.overlayChanged();
    }

    public void remove() {
        owner.removeOverlay(this);
    }
}
