/*
 * Routes native map requests from the applet host to the plugin's map manager and reports each
 * outcome back through the FinEventHandler. invoke sends the four string events to the insert,
 * remove, update and marker-callout handlers, while customInvoke handles host-side removal and
 * provider lookup. Insert and update first pass the JSON through parseParams, which builds
 * MapParams with one shared Gson and deduplicates the markers. Each of the four handlers then
 * answers through handler.invoke with the event and callbackId it received, carrying either an
 * error string or a success payload.
 */
package com.syvonix.mop.plugins.maps.apis.map

import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.MapMarkersCustomCallout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.provider.deduplicateMarkers
import com.syvonix.mop.plugins.maps.map.provider.getMapProvider
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.google.gson.Gson
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class MapEventHandler(
    host: Host,
    private val plugin: MapPlugin
) : ExtFinEventHandler(host) {

    private val activity = host.activity
    /**
     * Created on the first parse, then reused by parseParams and updateMapMarkers.
     */
    private val gson by lazy { Gson() }

    override fun invoke(
        event: String,
        data: String?,
        callbackId: String?,
        handler: FinEventHandler?
    ) {
        // Both are required for every supported event
        data!!
        handler!!
        // The !! checks above throw when either argument is null, and after them both are used as
        // non-null. An event name not listed here matches nothing, so no callback is sent.
        when (event) {
            "insertNativeMap" -> insertMap(event, data, callbackId, handler)
            "removeNativeMap" -> removeMap(event, data, callbackId, handler)
            "updateNativeMap" -> updateMap(event, data, callbackId, handler)
            "updateNativeMapMarkers" -> updateMapMarkers(event, data, callbackId, handler)
        }
    }

    override fun customInvoke(event: String, data: Any?, handler: FinEventHandler?) {
        when (event) {
            "customRemoveMap" -> {
                (data as List<String>).forEach {
                    plugin.mapManager.removeMapFragment(it)
                }
            }
            "customGetUsingMap" -> {
                // as? yields null when data is not a String. Only the first component of the
                // provider pair goes back to the handler.
                val (mapId, _) = getMapProvider(activity, data as? String)
                handler?.customInvoke(event, mapId)
            }
        }
    }

    /**
     * Checks run in order: JSON parse, latitude, longitude, then map creation. The first failure
     * answers with a message string and stops.
     */
    private fun insertMap(event: String, data: String, callbackId: String?, handler: FinEventHandler) {
        val params = parseParams(event, data, callbackId, handler) ?: return
        val latitude = params.latitude
        if (latitude == null) {
            handler.invoke(event, callbackId, "latitude is null")
            return
        }
        val longitude = params.longitude
        if (longitude == null) {
            handler.invoke(event, callbackId, "longitude is null")
            return
        }
        // createMap returns a pair of the map fragment and an error message. A non-null message
        // means creation failed.
        val result = plugin.mapManager.createMap(activity, params, handler)
        val message = result.second
        if (message != null) {
            handler.invoke(event, callbackId, message)
            return
        }
        // Example: a scale of 25 is stored as 20 and 1.5 as 3. A null scale is left unchanged.
        val scale = params.scale
        if (scale != null) {
            // Keep the zoom scale within 3..20
            params.scale = min(max(scale.toFloat(), 3f), 20f)
        }
        val style = params.style
        // A missing style or missing field becomes 0 dp, so the size and the margins default to
        // zero pixels.
        val frameLayoutParams = FrameLayout.LayoutParams(
            dpToPx(activity, style?.width ?: 0f), dpToPx(activity, style?.height ?: 0f)
        )
        frameLayoutParams.leftMargin = dpToPx(activity, style?.left ?: 0f)
        frameLayoutParams.topMargin = dpToPx(activity, style?.top ?: 0f)

        val mapFragment = result.first
        // The map's events go to this host's pages.
        (mapFragment as? MapView<*, *>)?.setMapHost(host)
        // The success payload holds the map id, the fragment, and the layout params paired with
        // the hide flag, which may be null.
        handler.invoke(event, callbackId, Triple(params.mapId, mapFragment, frameLayoutParams to params.hide))
    }

    private fun removeMap(event: String, data: String, callbackId: String?, handler: FinEventHandler) {
        val mapId = JSONObject(data).optString("mapId")
        // removeMapFragment returns null when no map is stored under the id, and that is reported
        // as an error.
        val mapFragment = plugin.mapManager.removeMapFragment(mapId)
        if (mapFragment != null) {
            handler.invoke(event, callbackId, mapId to mapFragment)
        } else {
            handler.invoke(event, callbackId, "error mapId")
        }
    }

    private fun updateMap(event: String, data: String, callbackId: String?, handler: FinEventHandler) {
        val params = parseParams(event, data, callbackId, handler) ?: return

        val hide = params.hide
        // The hide flag goes to the handler before the manager update, so it is forwarded even if
        // the update then reports an error mapId.
        if (hide != null) {
            handler.customInvoke("customSetHide", params.mapId to hide)
        }
        if (plugin.mapManager.updateMap(params)) {
            // Without a style the payload carries null layout params. Unlike insertMap, the style
            // fields go to dpToPx with no zero default.
            val layoutParams = params.style?.let {
                FrameLayout.LayoutParams(
                    dpToPx(activity, it.width),
                    dpToPx(activity, it.height)
                ).also { layoutParams ->
                    layoutParams.leftMargin = dpToPx(activity, it.left)
                    layoutParams.topMargin = dpToPx(activity, it.top)
                }
            }
            handler.invoke(event, callbackId, params.mapId to layoutParams)
        } else {
            handler.invoke(event, callbackId, "error mapId")
        }
    }

    private fun updateMapMarkers(event: String, data: String, callbackId: String?, handler: FinEventHandler) {
        // A parse failure is logged, and its message becomes the callback result.
        val markersCustomCallout: MapMarkersCustomCallout = try {
            gson.fromJson(data, MapMarkersCustomCallout::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            val msg = "marker customCallout json parse error:$t"
            Log.e("MapSDK", msg)
            handler.invoke(event, callbackId, msg)
            return
        }
        val callouts = markersCustomCallout.customCallout
        // A missing customCallout list is answered as success with a null result, and the manager
        // is not called.
        if (callouts == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        // A false result from updateCallouts is reported as error mapId.
        if (plugin.mapManager.updateCallouts(markersCustomCallout.mapId, callouts)) {
            handler.invoke(event, callbackId, null)
        } else {
            handler.invoke(event, callbackId, "error mapId")
        }
    }

    /**
     * On a parse failure it shows a toast, logs, sends a json parse error callback and returns
     * null, so callers stop with ?: return.
     */
    private fun parseParams(
        event: String,
        data: String,
        callbackId: String?,
        handler: FinEventHandler
    ): MapParams? {
        val params: MapParams = try {
            gson.fromJson(data, MapParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            val msg = "${activity.getString(R.string.fin_mop_plugins_msg_map_attribute_error)}$t"
            Log.e("MapSDK", msg)
            plugin.mapManager.showToast(activity, msg, Toast.LENGTH_LONG)
            handler.invoke(event, callbackId, "json parse error:$t")
            return null
        }
        // Deduplicates the markers here, so insert and update both receive the same filtered list.
        params.markers = params.markers.deduplicateMarkers()
        return params
    }
}
