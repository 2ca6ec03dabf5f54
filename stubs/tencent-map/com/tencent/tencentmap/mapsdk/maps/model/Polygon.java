// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Polygon (see LatLng): an area on the
// map.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Polygon {
    private final OverlayOwner owner;
    private final PolygonOptions options;

    public Polygon(OverlayOwner owner, PolygonOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolygonOptions getOptions() { return options; }

    public void remove() {
        owner.removeOverlay(this);
    }
}
