// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.Circle (see LatLng): a circle on the
// map.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Circle {
    private final OverlayOwner owner;
    private final CircleOptions options;

    public Circle(OverlayOwner owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public CircleOptions getOptions() { return options; }

    public void remove() {
        owner.removeOverlay(this);
    }
}
