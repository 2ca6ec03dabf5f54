// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.geocode.ReverseGeoCodeOption (not served
// by any registry): the point to look up, the radius for its nearby places and the page of them.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int newVersion;
    /** Metres; 0 or less means the SDK's default of 1000. */
    int radius = 1000;
    /** The page of nearby places: its size (the SDK's default 10) and its number from 0. */
    int pageSize = 10;
    int pageNum;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public ReverseGeoCodeOption newVersion(int newVersion) {
        this.newVersion = newVersion;
        return this;
    }

    public ReverseGeoCodeOption radius(int radius) {
        this.radius = radius;
        return this;
    }

    public ReverseGeoCodeOption pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public ReverseGeoCodeOption pageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    /** Road details in the answer: the place book holds none, so this changes nothing. */
    public ReverseGeoCodeOption extensionsRoad(boolean extensionsRoad) {
        return this;
    }
}
