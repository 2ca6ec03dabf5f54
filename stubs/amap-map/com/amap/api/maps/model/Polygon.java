// Stand-in for the AMap map SDK's com.amap.api.maps.model.Polygon (see LatLng): an area on the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Polygon {
    private final OverlayOwner owner;
    private final PolygonOptions options;

    public Polygon(OverlayOwner owner, PolygonOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolygonOptions getOptions() { return options; }

    public List<LatLng> getPoints() { return options.getPoints(); }

    public void remove() {
        owner.removeOverlay(this);
    }
}
