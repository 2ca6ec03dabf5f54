/*
 * Routes the "invokeMapTask" applet call to the map named by mapId and then to one map operation
 * chosen by eventName. invoke looks up the fragment in mapManager, rejects a missing or unready
 * map, and wraps the fragment in a provider-specific controller built with the api name and
 * callback. dispatch then picks a private helper that turns the data JSON into typed arguments and
 * makes one MapApi call. The helpers report bad input through callback.onFail; answering a
 * well-formed request is left to the MapApi call. onCreate and onDestroy register and unregister
 * the same event handler, so the two must stay paired.
 */
package com.syvonix.mop.plugins.maps.apis.map

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.map.MapApi
import com.syvonix.mop.plugins.maps.map.MapFragmentManager
import com.syvonix.mop.plugins.maps.map.MarkerAnimationController
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.amap.AMapHandler
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapImpl
import com.syvonix.mop.plugins.maps.map.google.GoogleMapApi
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapApi
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.provider.deduplicateMarkers
import com.syvonix.mop.plugins.maps.map.provider.isBaiduOverlay
import com.syvonix.mop.plugins.maps.map.provider.isGoogleOverlay
import com.syvonix.mop.plugins.maps.map.provider.isTencentOverlay
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class MapPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Lazy, so it is built on first use in onCreate, and the same instance is later passed to
     * unregisterEventHandler.
     */
    private val mapEventHandler: MapEventHandler by lazy { MapEventHandler(host, this) }

    /**
     * Maps are only looked up here, so a fragment must already be known to this manager under its
     * mapId before any task on it can succeed.
     */
    internal val mapManager: MapFragmentManager by lazy { MapFragmentManager() }

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * The only api name this plugin answers; the real operation is chosen later from eventName.
     */
    override fun apis(): Array<String> {
        return arrayOf("invokeMapTask")
    }

    override fun invoke(appId: String, api: String, param: JSONObject, callback: ICallback) {
        //获取mapFragment
        val mapId = param.optString("mapId")
        val mapView = mapManager.getMapFragment(mapId)
        if (mapView == null) {
            callback.onFail(apiFail(api, "mapId does not exist"))
            return
        }

        // Both checks fail before any provider object is built, so no event ever runs against a
        // missing or unready map.
        if (!mapView.isMapReady) {
            callback.onFail(apiFail(api, "map not ready"))
            return
        }

        val eventName = param.optString("eventName")
        // A missing or non-object "data" becomes an empty object, so every helper falls back to
        // its own defaults.
        val data = param.optJSONObject("data") ?: JSONObject()

        // The first matching check wins, and any fragment that none of the three checks accepts is
        // handled as an AMap fragment.
        val mapApi: MarkerAnimationController<*, *> = when {
            isGoogleOverlay(mapView) -> GoogleMapApi(context as FragmentActivity, mapId, mapView as GoogleMapFragment, api, callback)
            isTencentOverlay(mapView) -> TencentMapApi(context as FragmentActivity, mapId, mapView as TencentMapFragment, api, callback)
            isBaiduOverlay(mapView) -> BaiduMapImpl(context as FragmentActivity, mapId, mapView as BaiduMapFragment, api, callback)
            else -> AMapHandler(context as FragmentActivity, mapId, mapView as AMapFragment, api, callback)
        }

        // The controller is passed on as a MapApi, which is the only type the helpers use.
        dispatch(mapApi, appId, eventName, data, callback)
    }

    private fun dispatch(mapApi: MapApi, appId: String, eventName: String, data: JSONObject, callback: ICallback) {
        // An eventName matching no branch fails the call.
        when (eventName) {
            "translateMarker" -> translateMarker(eventName, mapApi, data, callback)
            "initMarkerCluster" -> initMarkerCluster(mapApi, data, callback)
            "toScreenLocation" -> toScreenLocation(mapApi, data, callback)
            "addMarkers" -> addMarkers(eventName, mapApi, data, callback)
            "fromScreenLocation" -> fromScreenLocation(mapApi, data, callback)
            "includePoints" -> includePoints(mapApi, data, callback)
            "getSkew" -> getSkew(mapApi, callback)
            "getScale" -> getScale(mapApi, callback)
            "openMapApp" -> openMapApp(mapApi, data, callback)
            "getCenterLocation" -> mapApi.getCenter(eventName, callback)
            "getRotate" -> getRotate(mapApi, callback)
            "removeMarkers" -> removeMarkers(eventName, mapApi, data, callback)
            "moveAlong" -> moveAlong(eventName, mapApi, data, callback)
            "setCenterOffset" -> setCenterOffset(eventName, mapApi, data, callback)
            "setLocMarkerIcon" -> setLocMarkerIcon(host, mapApi, data, callback)
            "moveToLocation" -> moveToLocation(appId, eventName, mapApi, data, callback)
            "getRegion" -> getRegion(mapApi, callback)
            else -> callback.onFail(apiFail(eventName, "eventName not supported"))
        }
    }

    /**
     * Each coordinate is null when its key is absent, so "not given" differs from 0; a present but
     * non-numeric value becomes 0.0.
     */
    private fun moveToLocation(appId: String, eventName: String, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        val longitude = if (data.has("longitude")) data.optDouble("longitude", 0.0) else null
        val latitude = if (data.has("latitude")) data.optDouble("latitude", 0.0) else null
        val scopeManager = AppletScopeManager(context!!, appId)
        val request = ScopeRequest()
        request.addScope(SCOPE_USER_LOCATION)
        // The move runs only inside the scope callback; if "scope.userLocation" is refused,
        // authDeny answers instead and the map is not moved.
        scopeManager.requestScope(host, request) { granted ->
            if (granted) {
                mapApi.moveToLocation(longitude, latitude, callback)
            } else {
                authDeny(callback, eventName)
            }
        }
    }

    private fun setLocMarkerIcon(host: Host, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        val iconPath = data.optString("iconPath")
        mapApi.setMarkerIcon(host, iconPath, callback)
    }

    private fun moveAlong(eventName: String, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        // Absent or JSON-null gives null; otherwise the value's string form must parse as a Long,
        // so 12 or "12" give 12, while 12.5 fails the whole call.
        val markerId = try {
            if (!data.isNull("markerId")) data.getString("markerId").toLong() else null
        } catch (e: Exception) {
            callback.onFail(apiFail(eventName, "markerId should be Long"))
            return
        }
        var destinations = mutableListOf<LatLng>()
        val rawDestinations = data.optJSONArray("path")
        if (rawDestinations != null) {
            val len = rawDestinations.length()
            for (i in 0 until len) {
                // Null entries are skipped, and a missing latitude or longitude inside an entry
                // becomes NaN, because optDouble with no fallback returns NaN.
                if (!rawDestinations.isNull(i)) {
                    val des = rawDestinations.getJSONObject(i)
                    val latLng = LatLng(des.optDouble("latitude"), des.optDouble("longitude"))
                    destinations.add(latLng)
                }
            }
        }
        // autoRotate defaults to true here, unlike translateMarker, and duration defaults to 0.
        val autoRotate = data.optBoolean("autoRotate", true)
        val duration = data.optInt("duration")
        mapApi.moveMarkerAlongPath(markerId, destinations, autoRotate, duration, callback)
    }

    private fun setCenterOffset(eventName: String, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        val offsetArray = try {
            val array = data.getJSONArray("offset")
            // Always two values, with missing or non-numeric slots set to 0.5, so [0.3] gives
            // [0.3, 0.5]; a missing or non-array "offset" fails the call.
            Array(2) { array.optDouble(it, 0.5) }
        } catch (e: Exception) {
            callback.onFail(apiFail(eventName, "offset should be Array.<number>"))
            return
        }
        mapApi.clampAnchor(offsetArray, callback)
    }

    private fun removeMarkers(eventName: String, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        val markerIds = try {
            data.getJSONArray("markerIds")
        } catch (e: Exception) {
            callback.onFail(apiFail(eventName, "markerIds should be Array"))
            return
        }
        val len = markerIds.length()
        // Array's constructor is inline, so the return inside this lambda leaves removeMarkers:
        // one bad id fails the call once and nothing reaches removeMarkers. JSON-null ids stay as
        // null entries.
        val ids = Array<Long?>(len) {
            if (!markerIds.isNull(it)) {
                try {
                    markerIds.getString(it).toLong()
                } catch (e: Exception) {
                    callback.onFail(apiFail(eventName, "markerId should be Long"))
                    return
                }
            } else null
        }
        mapApi.removeMarkers(ids, callback)
    }

    private fun getRotate(mapApi: MapApi, callback: ICallback) {
        mapApi.getRotate(callback)
    }

    private fun openMapApp(mapApi: MapApi, data: JSONObject, callback: ICallback) {
        // Missing coordinates become NaN. Note that latitude comes first here, while
        // toScreenLocation passes longitude first.
        val longitude = data.optDouble("longitude")
        val latitude = data.optDouble("latitude")
        val destination = data.optString("destination")
        mapApi.openLocation(latitude, longitude, destination, callback)
    }

    private fun getScale(mapApi: MapApi, callback: ICallback) {
        mapApi.getZoom(callback)
    }

    private fun getSkew(mapApi: MapApi, callback: ICallback) {
        mapApi.getTilt(callback)
    }

    private fun includePoints(mapApi: MapApi, data: JSONObject, callback: ICallback) {
        val points = mutableListOf<LatLng>()
        val rawPoints = data.optJSONArray("points")
        if (rawPoints != null) {
            val len = rawPoints.length()
            for (i in 0 until len) {
                if (!rawPoints.isNull(i)) {
                    val point = rawPoints.getJSONObject(i)
                    // Null entries are skipped; missing fields become NaN, as in moveAlong.
                    points.add(LatLng(point.optDouble("latitude"), point.optDouble("longitude")))
                }
            }
        }
        val paddingArray = data.optJSONArray("padding")
        val padding = if (paddingArray != null) {
            // Always four ints, with missing slots 0, so [10, 20] gives [10, 20, 0, 0]; with no
            // "padding" array the value is null.
            arrayOf(paddingArray.optInt(0), paddingArray.optInt(1), paddingArray.optInt(2), paddingArray.optInt(3))
        } else null
        mapApi.includePoints(points, padding, callback)
    }

    private fun fromScreenLocation(mapApi: MapApi, data: JSONObject, callback: ICallback) {
        // A missing or non-integer value becomes null rather than failing, so the MapApi call
        // decides how to treat absent coordinates.
        val x = try {
            data.getInt("x")
        } catch (e: JSONException) {
            null
        }
        val y = try {
            data.getInt("y")
        } catch (e: JSONException) {
            null
        }
        mapApi.fromScreenLocation(x, y, callback)
    }

    private fun addMarkers(eventName: String, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        // Defaults to false, which means the markers are added without clearing the existing ones.
        val clearMarkers = data.optBoolean("clear")
        val rawMarkers = data.optJSONArray("markers")
        val markers: List<Marker>? = if (rawMarkers != null) {
            try {
                // The TypeToken subclass keeps the List<Marker> element type at runtime so Gson
                // can build Marker objects rather than plain maps.
                val markersType = MarkerListType()
                gson.fromJson<List<Marker>>(rawMarkers.toString(), markersType.type)
            } catch (e: Exception) {
                callback.onFail(apiFail(eventName, "json parse error:$e"))
                return
            }
        } else {
            null
        }
        // Reached when "markers" is absent or not an array, since a parse error has already
        // returned above.
        if (markers == null) {
            callback.onFail(apiFail(eventName, "markers is null"))
            return
        }
        // Duplicates are removed here before the provider sees the list.
        val distinctMarkers = markers.deduplicateMarkers()!!
        mapApi.addMarkers(distinctMarkers, clearMarkers, callback)
    }

    private fun toScreenLocation(mapApi: MapApi, data: JSONObject, callback: ICallback) {
        val longitude = data.optDouble("longitude")
        val latitude = data.optDouble("latitude")
        // If either value is missing or non-numeric, both are passed as null, never half a
        // coordinate.
        if (longitude.isNaN() || latitude.isNaN()) {
            mapApi.toScreenLocation(null, null, callback)
            return
        }
        mapApi.toScreenLocation(longitude, latitude, callback)
    }

    private fun initMarkerCluster(mapApi: MapApi, data: JSONObject, callback: ICallback) {
        // Each value defaults when absent: default style on, zoom on click on, and a grid size of
        // 60.
        val enableDefaultStyle = data.optBoolean("enableDefaultStyle", true)
        val zoomOnClick = data.optBoolean("zoomOnClick", true)
        val gridSize = data.optInt("gridSize", 60)
        mapApi.updateMapSettings(enableDefaultStyle, zoomOnClick, gridSize, callback)
    }

    private fun translateMarker(eventName: String, mapApi: MapApi, data: JSONObject, callback: ICallback) {
        // Same markerId rule as moveAlong: absent or null gives null, and a non-integer value
        // fails the call.
        val markerId = try {
            if (!data.isNull("markerId")) data.getString("markerId").toLong() else null
        } catch (e: Exception) {
            callback.onFail(apiFail(eventName, "markerId should be Long"))
            return
        }
        // A missing destination becomes (0.0, 0.0), and a missing field inside it becomes 0.0
        // rather than NaN.
        val destination = (data.optJSONObject("destination") ?: JSONObject()).let {
            LatLng(it.optDouble("latitude", 0.0), it.optDouble("longitude", 0.0))
        }
        val autoRotate = data.optBoolean("autoRotate")
        val rotate = data.optDouble("rotate", 0.0)
        val adpRotateWithMove = data.optBoolean("moveWithRotate")
        // The duration defaults to 1000 when absent, while autoRotate and moveWithRotate default
        // to false.
        val duration = data.optInt("duration", 1000)
        mapApi.rotateAndMoveMarker(markerId, destination, autoRotate, rotate, adpRotateWithMove, duration, callback)
    }

    private fun getRegion(mapApi: MapApi, callback: ICallback) {
        mapApi.getVisibleBounds(callback)
    }

    override fun onCreate() {
        // The handler must stay registered for the whole plugin lifetime and is removed again only
        // in onDestroy.
        ExtFinEventHelper.registerEventHandler(mapEventHandler)
    }

    override fun onDestroy() {
        ExtFinEventHelper.unregisterEventHandler(mapEventHandler)
    }

    companion object {
        /**
         * The scope requested before moveToLocation is allowed to move the map.
         */
        private const val SCOPE_USER_LOCATION = "scope.userLocation"
    }
}
