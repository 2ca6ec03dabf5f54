/*
 * Keeps a registry of live map views keyed by mapId and is the single place where maps are
 * created, looked up, updated and removed. createMap rejects an id that is already registered,
 * resolves which provider to use, asks the host for a render surface when the provider needs one,
 * builds the provider's fragment and registers it only if creation produced a value. The lookup,
 * update and remove calls all match on mapParams.mapId, so they see only maps that createMap
 * registered. Error toasts share one timestamp, which limits them to one every two seconds.
 */
package com.syvonix.mop.plugins.maps.map

import android.content.Context
import android.view.Surface
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.provider.getMapProvider

class MapFragmentManager {

    /**
     * Registry of created maps; createMap's duplicate check keeps each mapId in it at most once.
     */
    private val mapFragments: MutableList<MapView<*, *>> by lazy { mutableListOf<MapView<*, *>>() }
    /**
     * Time in milliseconds of the last toast that was actually shown; starting at 0 lets the first
     * toast through.
     */
    private var lastToastTime: Long = 0

    fun createMap(
        context: Context,
        params: MapParams,
        handler: FinEventHandler
    ): Pair<Any?, String?> {
        // A second create with the same mapId fails without touching the existing map.
        if (mapFragments.find { it.mapParams.mapId == params.mapId } != null) {
            return null to "map with mapId(${params.mapId}) already existed"
        }

        val (mapProvider, error) = getMapProvider(context, params.map)

        // With no provider the map can't be built, so the error text, or an empty string if there
        // is none, is both toasted and returned.
        if (mapProvider == null) {
            val msg = error ?: ""
            showToast(context, msg)
            return null to msg
        }

        // Only the Baidu and Tencent maps render into a host-provided surface
        val surface =
            when (mapProvider) {
                "baidu", "tencent" -> handler.customInvoke("customGetSurface", params.mapId) as? Surface
                else -> null
            }

        // Any provider value other than google, baidu or tencent falls through to AMap.
        val pair: Pair<Any?, String?> = when (mapProvider) {
            "google" -> GoogleMapFragment.create(context, params) to null
            "baidu" -> BaiduMapFragment.create(context, params, surface) to null
            "tencent" -> TencentMapFragment.create(context, params, surface) to null
            else -> AMapFragment.newInstance(context, params) to null
        }

        return if (pair.first != null) {
            // Only created maps are tracked. The cast relies on each fragment type implementing
            // MapView.
            mapFragments.add(pair.first as MapView<*, *>)
            pair
        } else {
            pair
        }
    }

    /**
     * Removes only the first map with this id and returns it cast to Fragment, or null if no map
     * has that id.
     */
    fun removeMapFragment(mapId: String): Fragment? {
        val iterator = mapFragments.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next()
            if (value.mapParams.mapId == mapId) {
                iterator.remove()
                return value as Fragment
            }
        }
        return null
    }

    fun showToast(context: Context, msg: String, duration: Int = Toast.LENGTH_SHORT) {
        val now = System.currentTimeMillis()
        // Example: a toast shown at 1000 ms blocks one at 2500 ms because 1500 is not over 2000,
        // while one at 3001 ms is shown; a blocked toast does not reset the timer.
        if (now - lastToastTime > 2000) {
            Toast.makeText(context, msg, duration).show()
            lastToastTime = now
        }
    }

    fun getMapFragment(mapId: String): MapView<*, *>? {
        return mapFragments.find { it.mapParams.mapId == mapId }
    }

    /**
     * Returns false when no registered map has this id, so the caller can report that nothing was
     * updated.
     */
    fun updateMap(params: MapParams): Boolean {
        val mapView = mapFragments.find { it.mapParams.mapId == params.mapId }
        if (mapView != null) {
            mapView.updateMap(params)
            return true
        }
        return false
    }

    /**
     * Same lookup as updateMap, but it forwards only the custom callouts.
     */
    fun updateCallouts(mapId: String, callouts: List<CustomCalloutCoverParams>): Boolean {
        val mapView = mapFragments.find { it.mapParams.mapId == mapId }
        if (mapView != null) {
            mapView.updateCustomCallouts(callouts)
            return true
        }
        return false
    }
}
