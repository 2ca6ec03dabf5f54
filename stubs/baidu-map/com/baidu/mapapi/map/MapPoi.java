// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapPoi (not served by any registry): a place label tapped on the
// map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final String name;
    private final LatLng position;

    MapPoi(String name) {
        this(name, null);
    }

    MapPoi(String name, LatLng position) {
        this.name = name;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }
}
