/*
 * Converts both points from degrees to radians, gets the central angle from GeoMath and scales it
 * to metres.
 */
package com.syvonix.mop.plugins.maps.map.provider;

import com.syvonix.mop.plugins.maps.map.model.LatLng;

/**
 * 基于Haversine公式按球面计算两点间的角距离与距离（米）。
 */
public class DistanceCalculator {

    public static double centralAngle(LatLng from, LatLng to) {
        return haversineCentralAngle(Math.toRadians(from.getLatitude()), Math.toRadians(from.getLongitude()), Math.toRadians(to.getLatitude()), Math.toRadians(to.getLongitude()));
    }

    public static double distanceMeters(LatLng from, LatLng to) {
        // 6371009 is the sphere's radius in metres, so a central angle of 0.001 rad gives about
        // 6371 m.
        return centralAngle(from, to) * 6371009.0D;
    }

    private static double haversineCentralAngle(double lat1, double lng1, double lat2, double lng2) {
        double dLng = lng1 - lng2;
        double term = GeoMath.haversineTerm(lat1, lat2, dLng);
        return GeoMath.inverseHaversine(term);
    }
}
