// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapPoi (not served by any registry): a place label tapped on the
// map.
package com.baidu.mapapi.map;

public class MapPoi {
    private final String name;

    MapPoi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
