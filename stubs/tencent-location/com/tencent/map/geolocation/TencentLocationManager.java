// Stand-in for Tencent Location SDK's com.tencent.map.geolocation.TencentLocationManager (not served by
// any registry). Fixes come from Android's LocationManager (GPS for location mode 10 or GPS-first,
// else the network provider) and are given as WGS84 (coordinate type 0), which callers convert.
// requestLocationUpdates answers 0 when updates started, 1 when the user has not agreed to the
// privacy terms, 2 when the provider is missing or off, 3 when location permission is missing.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    public static final int COORDINATE_TYPE_GCJ02 = 1;
    private static boolean agreed;
    private final Context context;
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();

    public TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void setUserAgreePrivacy(boolean agree) {
        agreed = agree;
    }

    public void setCoordinateType(int type) {
    }

    public void setMockEnable(boolean enable) {
    }

    public void setSystemCacheEnable(boolean enable) {
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        if (!agreed) return 1;
        String provider = request.locMode == 10 || request.gpsFirst
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.getAllProviders().contains(provider) || !manager.isProviderEnabled(provider)) {
            return 2;
        }
        LocationListener system = fix -> listener.onLocationChanged(wrap(fix), TencentLocation.ERROR_OK, "");
        try {
            manager.requestLocationUpdates(provider, Math.max(request.interval, 1000L), 0f, system, Looper.getMainLooper());
        } catch (SecurityException e) {
            return 3;
        }
        listeners.put(listener, system);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener system = listeners.remove(listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (system != null && manager != null) manager.removeUpdates(system);
    }

    private static TencentLocation wrap(final Location fix) {
        return new TencentLocation() {
            @Override public double getLatitude() { return fix.getLatitude(); }
            @Override public double getLongitude() { return fix.getLongitude(); }
            @Override public float getAccuracy() { return fix.getAccuracy(); }
            @Override public double getAltitude() { return fix.getAltitude(); }
            @Override public float getSpeed() { return fix.getSpeed(); }
            @Override public String getProvider() { return fix.getProvider(); }
            @Override public int getCoordinateType() { return 0; }
            @Override public double getDirection() { return fix.hasBearing() ? fix.getBearing() : Double.NaN; }
        };
    }
}
