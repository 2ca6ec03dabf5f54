/*
 * Checks at runtime which of four location SDKs can be used, so callers can pick a provider
 * without touching classes that are absent. Three checks load a class by name and return false on
 * ClassNotFoundException. The Baidu check reads a field of the Baidu class directly instead of
 * loading it by name.
 */
package com.syvonix.mop.plugins.maps.location;

import com.baidu.location.BDLocation;

public final class LocationSdkAvailability {
    public static final boolean isAmapAvailable() {
        try {
            // Only presence matters. Class.forName also initializes the class when it is found.
            Class.forName("com.amap.api.location.AMapLocation");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static final boolean isBaiduAvailable() {
        try {
            // Never runs; only lets the ClassNotFoundException catch compile
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The value read is discarded; the method only needs to reach the next line.
            int typeNone = BDLocation.TypeNone;
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static final boolean isGoogleAvailable() {
        try {
            Class.forName("com.google.android.gms.location.LocationResult");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static final boolean isTencentAvailable() {
        try {
            Class.forName("com.tencent.map.geolocation.TencentLocation");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
