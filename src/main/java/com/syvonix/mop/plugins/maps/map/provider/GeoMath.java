/*
 * hav(θ) = sin²(θ/2). haversineTerm combines hav(Δlat) with cos·cos·hav(Δlon), and
 * inverseHaversine returns 2·asin(√x); all values are in radians.
 */
package com.syvonix.mop.plugins.maps.map.provider;

class GeoMath {
    public static double haversineTerm(double latA, double latB, double dLon) {
        return haversine(latA - latB) + haversine(dLon) * Math.cos(latA) * Math.cos(latB);
    }

    public static double haversine(double theta) {
        double sinHalf = Math.sin(theta * 0.5);
        return sinHalf * sinHalf;
    }

    public static double inverseHaversine(double x) {
        return Math.asin(Math.sqrt(x)) * 2.0;
    }
}
