/*
 * Subclass of the Tencent SDK LatLng whose only change is the clamping in setLatitude; each
 * constructor just delegates to the matching superclass one.
 */
package com.syvonix.mop.plugins.maps.map.model;

import android.location.Location;
import android.os.Parcel;

import kotlin.ranges.RangesKt;

public final class TencentLatLng extends com.tencent.tencentmap.mapsdk.maps.model.LatLng {

    public TencentLatLng(Location location) {
        super(location);
    }

    /**
     * For example, 95 is stored as 90 and -100 as -90; longitude is not clamped here.
     */
    @Override
    public void setLatitude(double v) {
        // 纬度限制在 [-90, 90] 之间
        super.setLatitude(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(v, -90.0), 90.0));
    }

    public TencentLatLng(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public TencentLatLng(double latitude, double longitude, double altitude) {
        super(latitude, longitude, altitude);
    }

    public TencentLatLng() {
    }

    public TencentLatLng(com.tencent.tencentmap.mapsdk.maps.model.LatLng latLng) {
        super(latLng);
    }

    public TencentLatLng(Parcel parcel) {
        super(parcel);
    }
}
