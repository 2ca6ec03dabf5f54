// Part of the Tencent map SDK stand-in (see LatLng), no class of the SDK: the map that holds the
// overlays, told when one is removed or changed so that it redraws.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.view.View;

public interface OverlayOwner {
    void removeOverlay(Object overlay);

    void overlayChanged();

    /** The info window view for a marker (the map's adapter's), or null. */
    View infoWindowFor(Marker marker);
}
