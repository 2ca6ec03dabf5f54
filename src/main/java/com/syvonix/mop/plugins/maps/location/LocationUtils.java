/*
 * Chooses a map or location SDK according to the preference stored through MapPrivacyPrefs. An
 * explicit preference considers only that SDK. AUTO tries Amap, Baidu, Tencent and then Google, in
 * that fixed order. The three name methods return "amap", "baidu" or "tencent", or null, and
 * differ only in which map, POI search and location checks each SDK must pass.
 * createLocationClient applies the same order to build an ILocationClient, and
 * hasLocationClientCanUse predicts whether that will find an SDK.
 */
package com.syvonix.mop.plugins.maps.location;

import android.content.Context;

import androidx.annotation.Keep;

import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.ILocationClient;
import com.syvonix.lib.applet.sdk.location.LocationCallback;
import com.syvonix.mop.plugins.maps.location.client.AmapLocationClient;
import com.syvonix.mop.plugins.maps.location.client.BaiduLocationClient;
import com.syvonix.mop.plugins.maps.location.client.GoogleLocationClient;
import com.syvonix.mop.plugins.maps.location.client.TencentLocationClient;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;
import com.syvonix.mop.plugins.maps.map.provider.MapUtilsKt;

public class LocationUtils {

    @Keep
    public static boolean hasLocationClientCanUse(Context context) {
        MapSDKInitializer.UsingMap usingMap = MapPrivacyPrefs.getUsingMap(context);
        if (usingMap != MapSDKInitializer.UsingMap.AUTO) {
            if (usingMap == MapSDKInitializer.UsingMap.AMAP) {
                return LocationSdkAvailability.isAmapAvailable();
            } else if (usingMap == MapSDKInitializer.UsingMap.BAIDU) {
                return LocationSdkAvailability.isBaiduAvailable();
            } else if (usingMap == MapSDKInitializer.UsingMap.TENCENT) {
                return LocationSdkAvailability.isTencentAvailable();
            } else {
                return LocationSdkAvailability.isGoogleAvailable();
            }
        }
        // AUTO uses the same order and checks as the create helpers, so true here means
        // createLocationClient in AUTO finds an SDK to build.
        if (LocationSdkAvailability.isAmapAvailable()) return true;
        if (LocationSdkAvailability.isBaiduAvailable()) return true;
        if (LocationSdkAvailability.isTencentAvailable()) return true;
        return LocationSdkAvailability.isGoogleAvailable();
    }

    /**
     * Names the SDK that can both show a map and search places. Amap needs its map and POI search.
     * Baidu also needs its location SDK. Tencent needs map and location but has no POI check.
     * Google is never returned, so a Google preference always ends in null.
     */
    public static String getMapSdkName(Context context) {
        MapSDKInitializer.UsingMap usingMap = MapPrivacyPrefs.getUsingMap(context);
        if (usingMap != MapSDKInitializer.UsingMap.AUTO) {
            if (usingMap == MapSDKInitializer.UsingMap.AMAP) {
                // A preferred SDK that fails its checks falls through to null, and no other SDK is
                // tried.
                if (MapUtilsKt.isAmapAvailable() && MapUtilsKt.isAmapPoiSearchAvailable()) return "amap";
            } else if (usingMap == MapSDKInitializer.UsingMap.BAIDU) {
                if (MapUtilsKt.isBaiduMapAvailable() && MapUtilsKt.isBaiduPoiSearchAvailable() && LocationSdkAvailability.isBaiduAvailable()) return "baidu";
            } else if (usingMap == MapSDKInitializer.UsingMap.TENCENT) {
                if (MapUtilsKt.isTencentMapAvailable() && LocationSdkAvailability.isTencentAvailable()) return "tencent";
            }
        } else {
            // AUTO returns the first SDK that passes, trying Amap, then Baidu, then Tencent.
            if (MapUtilsKt.isAmapAvailable() && MapUtilsKt.isAmapPoiSearchAvailable()) return "amap";
            if (MapUtilsKt.isBaiduMapAvailable() && MapUtilsKt.isBaiduPoiSearchAvailable() && LocationSdkAvailability.isBaiduAvailable()) return "baidu";
            if (MapUtilsKt.isTencentMapAvailable() && LocationSdkAvailability.isTencentAvailable()) return "tencent";
        }
        return null;
    }

    /**
     * Looser form of getMapSdkName that drops the POI search checks. For example, if Amap map
     * classes are present without POI search, getMapSdkName gives null while this gives "amap".
     * The Tencent checks are unchanged.
     */
    public static String getMapSdkNameFallback(Context context) {
        MapSDKInitializer.UsingMap usingMap = MapPrivacyPrefs.getUsingMap(context);
        if (usingMap != MapSDKInitializer.UsingMap.AUTO) {
            if (usingMap == MapSDKInitializer.UsingMap.AMAP) {
                if (MapUtilsKt.isAmapAvailable()) return "amap";
            } else if (usingMap == MapSDKInitializer.UsingMap.BAIDU) {
                if (MapUtilsKt.isBaiduMapAvailable() && LocationSdkAvailability.isBaiduAvailable()) return "baidu";
            } else if (usingMap == MapSDKInitializer.UsingMap.TENCENT) {
                if (MapUtilsKt.isTencentMapAvailable() && LocationSdkAvailability.isTencentAvailable()) return "tencent";
            }
        } else {
            if (MapUtilsKt.isAmapAvailable()) return "amap";
            if (MapUtilsKt.isBaiduMapAvailable() && LocationSdkAvailability.isBaiduAvailable()) return "baidu";
            if (MapUtilsKt.isTencentMapAvailable() && LocationSdkAvailability.isTencentAvailable()) return "tencent";
        }
        return null;
    }

    /**
     * Like getMapSdkName, except that Amap and Baidu need their location SDK plus POI search
     * instead of their map SDK. For example, Baidu location and POI search present without the
     * Baidu map SDK gives "baidu" here but null from getMapSdkName.
     */
    public static String getLocationSdkName(Context context) {
        MapSDKInitializer.UsingMap usingMap = MapPrivacyPrefs.getUsingMap(context);
        if (usingMap != MapSDKInitializer.UsingMap.AUTO) {
            if (usingMap == MapSDKInitializer.UsingMap.AMAP) {
                if (LocationSdkAvailability.isAmapAvailable() && MapUtilsKt.isAmapPoiSearchAvailable()) return "amap";
            } else if (usingMap == MapSDKInitializer.UsingMap.BAIDU) {
                if (LocationSdkAvailability.isBaiduAvailable() && MapUtilsKt.isBaiduPoiSearchAvailable()) return "baidu";
            } else if (usingMap == MapSDKInitializer.UsingMap.TENCENT) {
                if (MapUtilsKt.isTencentMapAvailable() && LocationSdkAvailability.isTencentAvailable()) return "tencent";
            }
        } else {
            if (LocationSdkAvailability.isAmapAvailable() && MapUtilsKt.isAmapPoiSearchAvailable()) return "amap";
            if (LocationSdkAvailability.isBaiduAvailable() && MapUtilsKt.isBaiduPoiSearchAvailable()) return "baidu";
            if (MapUtilsKt.isTencentMapAvailable() && LocationSdkAvailability.isTencentAvailable()) return "tencent";
        }
        return null;
    }

    @Keep
    public static ILocationClient createLocationClient(
            Context context,
            boolean enableHighAccuracy,
            boolean withReverseGeocode,
            boolean getCity,
            CoordType coordType,
            LocationCallback callback) {
        // The preference is read on every call, so a changed preference applies to the next client
        // created.
        MapSDKInitializer.UsingMap usingMap = MapPrivacyPrefs.getUsingMap(context);
        if (usingMap != MapSDKInitializer.UsingMap.AUTO) {
            if (usingMap == MapSDKInitializer.UsingMap.AMAP) {
                return createAmapClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
            } else if (usingMap == MapSDKInitializer.UsingMap.BAIDU) {
                return createBaiduClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
            } else if (usingMap == MapSDKInitializer.UsingMap.TENCENT) {
                return createTencentClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
            } else {
                return createGoogleClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
            }
        }
        // Each helper returns null when its SDK is missing, so the first present SDK in the order
        // Amap, Baidu, Tencent wins.
        ILocationClient locationClient;
        locationClient = createAmapClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        if (locationClient != null) {
            return locationClient;
        }
        locationClient = createBaiduClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        if (locationClient != null) {
            return locationClient;
        }
        locationClient = createTencentClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        if (locationClient != null) {
            return locationClient;
        }
        // Google is the last resort. It is also null when the Google location classes are absent,
        // so callers must handle a null client.
        return createGoogleClient(context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
    }

    private static ILocationClient createAmapClient(
            Context context,
            boolean enableHighAccuracy,
            boolean withReverseGeocode,
            boolean getCity,
            CoordType coordType,
            LocationCallback callback) {
        // Availability is checked before construction so the client class is only instantiated
        // when its SDK's classes can be found. The other three helpers follow the same pattern.
        if (LocationSdkAvailability.isAmapAvailable()) {
            return new AmapLocationClient(
                    context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        }
        return null;
    }

    private static ILocationClient createBaiduClient(
            Context context,
            boolean enableHighAccuracy,
            boolean withReverseGeocode,
            boolean getCity,
            CoordType coordType,
            LocationCallback callback) {
        if (LocationSdkAvailability.isBaiduAvailable()) {
            return new BaiduLocationClient(
                    context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        }
        return null;
    }

    private static ILocationClient createGoogleClient(
            Context context,
            boolean enableHighAccuracy,
            boolean withReverseGeocode,
            boolean getCity,
            CoordType coordType,
            LocationCallback callback) {
        if (LocationSdkAvailability.isGoogleAvailable()) {
            return new GoogleLocationClient(
                    context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        }
        return null;
    }

    private static ILocationClient createTencentClient(
            Context context,
            boolean enableHighAccuracy,
            boolean withReverseGeocode,
            boolean getCity,
            CoordType coordType,
            LocationCallback callback) {
        if (LocationSdkAvailability.isTencentAvailable()) {
            return new TencentLocationClient(
                    context, enableHighAccuracy, withReverseGeocode, getCity, coordType, callback);
        }
        return null;
    }
}
