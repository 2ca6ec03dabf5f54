/*
 * Animator evaluator that interpolates latitude and longitude independently along a straight line;
 * fraction 0.5 between (0, 10) and (10, 20) gives a new LatLng (5, 15).
 */
package com.syvonix.mop.plugins.maps.map.provider;

import android.animation.TypeEvaluator;

import com.syvonix.mop.plugins.maps.map.model.LatLng;

public final class LatLngEvaluator implements TypeEvaluator<LatLng> {

    @Override
    public LatLng evaluate(float fraction, LatLng latLngStart, LatLng latLngEnd) {
        double newLat = latLngStart.getLatitude() + (latLngEnd.getLatitude() - latLngStart.getLatitude()) * fraction;
        double newLng = latLngStart.getLongitude() + (latLngEnd.getLongitude() - latLngStart.getLongitude()) * fraction;
        return new LatLng(newLat, newLng);
    }
}
