// Stand-in for Baidu Location SDK's com.baidu.location.LocationClient (not served by any registry).
// Fixes come from Android's LocationManager: the GPS provider in Hight_Accuracy mode, the network
// provider in Battery_Saving mode; with SPEED_IN_FIRST_LOC a provider's last known location is
// given first as a cached fix (type 65). Coordinates are given in the type asked ("gcj02", the
// default, or "bd09ll"; else the device's WGS-84) and the address is looked up in the map stand-in's
// place book. A disabled or missing provider
// gives one fix of type 62 (criteria exception) and nothing more.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Places;
import com.syvonix.lib.applet.sdk.location.CoordType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stub gives only "gcj02", "bd09ll" or WGS-84 coordinates, so a coorType of "bd09", which
 * Baidu's SDK also accepts, gets WGS-84 here.
 */
public class LocationClient {
    private static boolean agreed;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationListener systemListener;
    private BDLocation lastKnown;

    /** As the SDK does, refuses to be made before the privacy terms are agreed. */
    public LocationClient(Context context) {
        if (!agreed) {
            throw new IllegalStateException("privacy terms not agreed: call setAgreePrivacy first");
        }
        this.context = context.getApplicationContext();
    }

    public static void setAgreePrivacy(boolean agree) {
        agreed = agree;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (systemListener != null) return;
        final String provider = option.locationMode == LocationClientOption.LocationMode.Hight_Accuracy
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        final int type = provider.equals(LocationManager.GPS_PROVIDER)
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.getAllProviders().contains(provider) || !manager.isProviderEnabled(provider)) {
            BDLocation failed = new BDLocation();
            failed.locType = BDLocation.TypeCriteriaException;
            deliver(failed);
            return;
        }
        systemListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                deliver(toBd(location, type));
                if (option.scanSpan < 1000 || option.onceLocation) stop();
            }
        };
        try {
            if (option.firstLocType == LocationClientOption.FirstLocType.SPEED_IN_FIRST_LOC) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) deliver(toBd(last, BDLocation.TypeCacheLocation));
            }
            manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0f, systemListener,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            systemListener = null;
            BDLocation failed = new BDLocation();
            failed.locType = BDLocation.TypeCriteriaException;
            deliver(failed);
        }
    }

    public void stop() {
        if (systemListener == null) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(systemListener);
        systemListener = null;
    }

    /** The last fix this client gave, or null. */
    public BDLocation getLastKnownLocation() {
        return lastKnown;
    }

    private void deliver(final BDLocation location) {
        if (location.locType != BDLocation.TypeCriteriaException) lastKnown = location;
        handler.post(() -> {
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
        });
    }

    private BDLocation toBd(Location fix, int type) {
        BDLocation bd = new BDLocation();
        bd.locType = type;
        CoordType coord = "bd09ll".equals(option.coorType) ? CoordType.BD09LL
                : "gcj02".equals(option.coorType) ? CoordType.GCJ02 : CoordType.WGS84;
        LatLng point = Places.fromWgs84(fix.getLatitude(), fix.getLongitude(), coord);
        bd.latitude = point.latitude;
        bd.longitude = point.longitude;
        bd.coorType = coord.name().toLowerCase(Locale.ROOT);
        if (fix.hasAccuracy()) bd.radius = fix.getAccuracy();
        if (fix.hasAltitude()) bd.altitude = fix.getAltitude();
        if (fix.hasSpeed()) bd.speed = fix.getSpeed() * 3.6f;
        if (fix.hasBearing()) bd.direction = fix.getBearing();
        if (option.isNeedAddress) {
            Places.Place place = Places.nearest(Places.fromWgs84(fix.getLatitude(), fix.getLongitude(), Places.sdkType()));
            if (place != null) {
                bd.province = place.province;
                bd.city = place.city;
                bd.district = place.district;
                bd.addrStr = "中国" + place.address();
                bd.adCode = place.adCode;
                bd.cityCode = place.cityCode;
                bd.countryCode = "0";
            }
        }
        return bd;
    }
}
