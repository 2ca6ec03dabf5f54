/*
 * Chooses which vendor map SDK (AMap, Baidu, Tencent or Google) backs a map and gives one set of
 * marker operations that work across those SDKs. getMapProvider takes an explicit provider name or
 * the stored preference and returns either a usable provider name or a localized error message,
 * checking each SDK by trying to load its classes. The marker helpers take the vendor marker as
 * Any and cast it according to MapProvider, so the marker object must match the provider. AMap and
 * Baidu rotations go through invertAngle in both the getter and the setter, which keeps reads and
 * writes consistent.
 */
@file:JvmName("MapUtilsKt")

package com.syvonix.mop.plugins.maps.map.provider

import android.content.Context
import android.content.pm.PackageManager

import com.amap.api.maps.model.LatLng as AMapLatLng
import com.amap.api.maps.model.Marker as AMapMarker
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Marker as BaiduMarker
import com.baidu.mapapi.model.LatLng as BaiduLatLng
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.input.PackageUtilsKt.isPackageEnabled
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng

import java.util.Locale

/**
 * Returns (name, null) on success or (null, message) when the wanted SDK is missing; for example,
 * "google" without the Google classes gives (null, the Google message). A null name or "auto"
 * falls back to the stored preference.
 */
fun getMapProvider(context: Context, provider: String?): Pair<String?, String?> {
    if (provider != null && provider != "auto") {
        return getProviderForName(provider, context)
    }
    val usingMap = MapPrivacyPrefs.getUsingMap(context)
    return when(usingMap) {
        // AUTO passes null, which lands in the fallback search below; any other value is turned
        // into a name by lowercasing it, so BAIDU becomes "baidu".
        MapSDKInitializer.UsingMap.AUTO -> getProviderForName(null, context)
        else -> getProviderForName(usingMap.name.lowercase(Locale.getDefault()), context)
    }
}

/**
 * Any name other than the four known ones, null included, goes to the fallback search, so an
 * unknown explicit name is silently replaced by the first available SDK rather than reported.
 */
private fun getProviderForName(provider: String?, context: Context): Pair<String?, String?> {
    when(provider) {
        "tencent" -> {
            if (isTencentMapAvailable()) return provider to null
            else return null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_tencent_map_sdk)
        }
        "google" -> {
            if (isGoogleMapAvailable()) return provider to null
            else return null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_google_map_sdk)
        }
        "baidu" -> {
            if (isBaiduMapAvailable()) return provider to null
            else return null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_baidu_map_sdk)
        }
        "amap" -> {
            if (isAmapAvailable()) return provider to null
            else return null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_amap_map_sdk)
        }
        else -> when {
            // The fallback order is AMap, Baidu, Tencent, then Google, and the first SDK whose
            // classes load wins; with both AMap and Google present the result is "amap".
            isAmapAvailable() -> return "amap" to null
            isBaiduMapAvailable() -> return "baidu" to null
            isTencentMapAvailable() -> return "tencent" to null
            isGoogleMapAvailable() -> return "google" to null
            else -> return null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_multiple_map_sdk)
        }
    }
}

// Marker.getId()
internal fun getMarkerId(provider: MapProvider, mapMarker: Any?): Long? {
    if (mapMarker != null) {
        // Null is returned both for a null vendor marker and for one that carries no plugin
        // Marker.
        return getMarker(provider, mapMarker)?.id
    }
    return null
}

/**
 * Whether Tencent Map SDK is present in this package.
 */
internal fun isTencentMapAvailable(): Boolean {
    // The SDK counts as available when its main class can be loaded; a ClassNotFoundException
    // means the dependency is not on the class path.
    try {
        Class.forName("com.tencent.tencentmap.mapsdk.maps.TencentMap")
        return true
    } catch (e: ClassNotFoundException) {
        return false
    }
}

/**
 * Whether Google Map SDK is present in this package.
 */
internal fun isGoogleMapAvailable(): Boolean {
    try {
        Class.forName("com.google.android.gms.maps.GoogleMap")
        return true
    } catch (e: ClassNotFoundException) {
        return false
    }
}

/**
 * Whether Baidu Map SDK is present in this package.
 */
internal fun isBaiduMapAvailable(): Boolean {
    try {
        val c = BaiduMap.MAP_TYPE_NORMAL
        return true
    } catch (e: ClassNotFoundException) {
        return false
    }
}

/**
 * Whether Amap SDK is present in this package.
 */
internal fun isAmapAvailable(): Boolean {
    try {
        Class.forName("com.amap.api.maps.AMap")
        return true
    } catch (e: ClassNotFoundException) {
        return false
    }
}

/**
 * POI search sits in a separate AMap services package, so it is checked on its own apart from the
 * map SDK.
 */
internal fun isAmapPoiSearchAvailable(): Boolean {
    try {
        Class.forName("com.amap.api.services.poisearch.PoiSearch")
        return true
    } catch (e: ClassNotFoundException) {
        return false
    }
}

internal fun isBaiduPoiSearchAvailable(): Boolean {
    try {
        Class.forName("com.baidu.mapapi.search.poi.PoiSearch")
        return true
    } catch (e: ClassNotFoundException) {
        return false
    }
}

internal fun isTencentOverlay(mapView: MapView<*, *>): Boolean {
    try {
        // The type check against a vendor fragment class can throw NoClassDefFoundError when that
        // SDK is absent; catching it makes the answer false instead of a crash.
        return mapView is TencentMapFragment
    } catch (t: NoClassDefFoundError) {
    }
    return false
}

/**
 * This checks the standalone vendor app by its package name through isPackageEnabled, not the SDK
 * embedded in this app.
 */
internal fun isTencentMapInstalled(packageManager: PackageManager): Boolean {
    return isPackageEnabled("com.tencent.map", packageManager)
}

internal fun isGoogleOverlay(mapView: MapView<*, *>): Boolean {
    try {
        return mapView is GoogleMapFragment
    } catch (t: NoClassDefFoundError) {
    }
    return false
}

internal fun isGoogleMapInstalled(packageManager: PackageManager): Boolean {
    return isPackageEnabled("com.google.android.apps.maps", packageManager)
}

internal fun isBaiduOverlay(mapView: MapView<*, *>): Boolean {
    try {
        return mapView is BaiduMapFragment
    } catch (t: NoClassDefFoundError) {
    }
    return false
}

internal fun isBaiduMapInstalled(packageManager: PackageManager): Boolean {
    return isPackageEnabled("com.baidu.BaiduMap", packageManager)
}

internal fun isAmapOverlay(mapView: MapView<*, *>): Boolean {
    try {
        return mapView is AMapFragment
    } catch (t: NoClassDefFoundError) {
    }
    return false
}

internal fun isAmapInstalled(packageManager: PackageManager): Boolean {
    return isPackageEnabled("com.autonavi.minimap", packageManager)
}


internal fun getMarker(provider: MapProvider, marker: Any): Marker? {
    return when (provider) {
        // Each SDK keeps the plugin Marker in a different slot: AMap in object, Google and Tencent
        // in tag, and Baidu in extraInfo under "marker". Any provider not listed is treated as
        // Tencent. A vendor marker of the wrong type throws ClassCastException, while a slot
        // holding something other than a Marker gives null.
        MapProvider.AMAP -> (marker as AMapMarker).`object` as? Marker
        MapProvider.GOOGLE -> (marker as com.google.android.gms.maps.model.Marker).tag as? Marker
        MapProvider.BAIDU -> (marker as BaiduMarker).extraInfo.getParcelable<Marker>("marker")
        else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).tag as? Marker
    }.also {
        // A null result is logged together with the vendor marker and still returned to the
        // caller.
        if (it == null) {
            FLog.w("MapUtils", "getMarkerByMapMarker, maps internal marker:$marker")
        }
    }
}

internal fun getMarkerPosition(provider: MapProvider, marker: Any): LatLng {
    return when (provider) {
        // Coordinates are copied field by field with no datum or coordinate-system conversion.
        MapProvider.AMAP -> (marker as AMapMarker).position.run { LatLng(latitude, longitude) }
        MapProvider.GOOGLE -> (marker as com.google.android.gms.maps.model.Marker).position.run { LatLng(latitude, longitude) }
        MapProvider.BAIDU -> (marker as BaiduMarker).position.run { LatLng(latitude, longitude) }
        else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).position.run { LatLng(latitude, longitude) }
    }
}

internal fun setMarkerPosition(provider: MapProvider, marker: Any, position: LatLng) {
    when (provider) {
        // The plugin LatLng is rebuilt as the vendor's own LatLng type with the values passed
        // through unchanged.
        MapProvider.AMAP -> (marker as AMapMarker).position = AMapLatLng(position.latitude, position.longitude)
        MapProvider.GOOGLE -> (marker as com.google.android.gms.maps.model.Marker).position = com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)
        MapProvider.BAIDU -> (marker as BaiduMarker).position = BaiduLatLng(position.latitude, position.longitude)
        else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).position = TencentLatLng(position.latitude, position.longitude)
    }
}

internal fun getMarkerRotation(provider: MapProvider, marker: Any): Float {
    return when (provider) {
        // AMap and Baidu turn the other way from the plugin's convention, so their angles are
        // inverted: an AMap rotateAngle of 90 reads as 270. Google and Tencent values pass through
        // as they are.
        MapProvider.AMAP -> invertAngle((marker as AMapMarker).rotateAngle)
        MapProvider.GOOGLE -> (marker as com.google.android.gms.maps.model.Marker).rotation
        MapProvider.BAIDU -> invertAngle((marker as BaiduMarker).rotate)
        else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).rotation
    }
}

internal fun setMarkerRotation(provider: MapProvider, marker: Any, degree: Float) {
    when (provider) {
        // Inverting again on write undoes the read: setting 270 stores 90, and reading it back
        // gives 270.
        MapProvider.AMAP -> (marker as AMapMarker).rotateAngle = invertAngle(degree)
        MapProvider.GOOGLE -> (marker as com.google.android.gms.maps.model.Marker).run {
            rotation = degree
        }
        MapProvider.BAIDU -> (marker as BaiduMarker).rotate = invertAngle(degree)
        else -> (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).run {
            rotation = degree
        }
    }
}

/**
 * Gives a planar bearing in degrees from atan2 of the longitude difference over the latitude
 * difference, so 0 points north, positive values turn east, and the range is -180..180. For
 * example, (0,0) to (0,1) gives atan2(1,0) = π/2, which is 90. There is no spherical correction.
 */
internal fun calculateBearing(start: LatLng, end: LatLng): Double {
    val lng1 = start.longitude
    val lat1 = start.latitude
    val lng2 = end.longitude
    val lat2 = end.latitude

    // degree
    val deg = Math.atan2(lng2 - lng1, lat2 - lat1) / Math.PI * 180
    return deg
}

/**
 * Reverses the rotation direction of [degree] (360 - degree); 0 is returned unchanged.
 */
internal fun invertAngle(degree: Float): Float {
    // Zero stays at 0 rather than becoming 360. Results are not normalised, so -90 becomes 450.
    return if (degree == 0f) {
        degree
    } else {
        360 - degree
    }
}

internal fun hasCallout(sugar: Marker): Boolean {
    // A callout exists only when displayWithCallout is true and at least one of customCallout,
    // callout or title is set.
    return sugar.run { displayWithCallout && (customCallout != null || callout != null || title != null) }
}

internal fun List<Marker?>?.deduplicateMarkers(): List<Marker>? {
    // Null or empty input gives null, not an empty list, while a list holding only nulls gives an
    // empty list.
    if (isNullOrEmpty()) return null
    val markersById = LinkedHashMap<Long?, Marker>()
    for (marker in this) {
        if (marker != null) {
            // Null markers are skipped. A later marker with the same id replaces the earlier one
            // but keeps its original slot, so ids [1, 2, 1'] become [1', 2]. All null ids share
            // one key.
            markersById[marker.id] = marker
        }
    }
    return markersById.values.toList()
}

internal fun findCalloutCoverParams(markerId: Long?, mapView: MapView<*, *>): CustomCalloutCoverParams? {
    // Finds the first custom callout whose markerId equals the one given, where a null id matches
    // a null markerId; the result is null when customCallouts is null or nothing matches.
    return mapView.customCallouts?.find { it.markerId == markerId }
}
