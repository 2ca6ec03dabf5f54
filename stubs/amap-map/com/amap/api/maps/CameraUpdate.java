// Stand-in for the AMap map SDK's com.amap.api.maps.CameraUpdate (see MapsInitializer): a change of
// the camera, worked out against the map's current camera and view size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(AMap map, CameraPosition current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
