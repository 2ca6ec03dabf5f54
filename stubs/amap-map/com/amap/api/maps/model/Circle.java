// Stand-in for the AMap map SDK's com.amap.api.maps.model.Circle (see LatLng): a circle on the map.
package com.amap.api.maps.model;

public final class Circle {
    private final OverlayOwner owner;
    private final CircleOptions options;

    public Circle(OverlayOwner owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getCenter() { return options.getCenter(); }

    public double getRadius() { return options.getRadius(); }

    public CircleOptions getOptions() { return options; }

    public void remove() {
        owner.removeOverlay(this);
    }
}
