package com.syvonix.mop.plugins.maps.map

import android.os.Handler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarker

/**
 * A native map of one provider (its fragment), as the map manager and the map tasks see it: [M] is
 * the provider's marker and [O] its marker options. The provider fragments implement the SDK calls;
 * the rules every provider shares (updating from new params, queued camera work, marker removal by
 * id, the cluster items) are here.
 */
interface MapView<M : Any, O : Any> {
    val logTag: String

    val mapParams: MapParams

    /** The provider's helper for the map's page-level calls (fitting points, ...). */
    val mapContext: Any

    /** Whether the provider's map exists; tasks on a map that does not are refused. */
    val isMapReady: Boolean

    /** Whether a tap on a cluster zooms in to its items. */
    var isEnabled: Boolean

    /** The provider's markers on the map, each carrying its [Marker]. */
    val markers: MutableList<M>
    val polylines: MutableList<out Any>
    val circles: MutableList<out Any>
    val polygons: MutableList<out Any>

    /** Markers added, and marker ids removed, through the tasks before the map has loaded. */
    val waitingAddMarkersFromApi: MutableList<Marker?>
    val waitingRemoveMarkersFromApi: MutableList<Long>

    var clusterManager: ClusterManager<MyClusterItem, M, O>?

    /** The page's custom callouts of this map's markers. */
    var customCallouts: List<CustomCalloutCoverParams>?

    var calloutListeners: List<CalloutListener>?

    /** Whether the map is the one in use on its page. */
    var active: Boolean

    val handler: Handler

    /** The user's last location the my-location layer reported. */
    var lastLocation: LatLng?

    /** The applet host of the page that holds the map (named apart from Fragment.getHost). */
    fun getMapHost(): Host?

    fun setMapHost(host: Host?)

    fun getMapProvider(): MapProvider

    fun isMapLoaded(): Boolean

    fun getLastUpdateTime(): Long

    fun setLastUpdateTime(lastUpdateTime: Long)

    /** The map's rotation in degrees, clockwise. */
    fun getRotate(): Float

    fun redraw()

    fun setPoiEnabled(enabled: Boolean)

    fun setBuildingsEnabled(enabled: Boolean)

    fun setSatelliteMode(enabled: Boolean)

    fun setScrollGesturesEnabled(enabled: Boolean)

    fun setZoomGesturesEnabled(enabled: Boolean)

    fun setRotateGesturesEnabled(enabled: Boolean)

    fun setTiltGesturesEnabled(enabled: Boolean)

    fun setTrafficEnabled(enabled: Boolean)

    fun setMinZoom(value: Float)

    fun setMaxZoom(value: Float)

    fun setShowCompass(enabled: Boolean)

    fun setShowScale(enabled: Boolean)

    /** 0 bottom left, 1 bottom centre, 2 bottom right. */
    fun setLogoPosition(position: Int)

    fun setMyLocationEnabled(enabled: Boolean)

    fun syncCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, tilt: Float?)

    fun replaceMarkers(list: List<Marker?>, clear: Boolean)

    fun replaceCircles(list: List<Circle?>, clear: Boolean)

    fun replacePolygons(list: List<Polygon?>, clear: Boolean)

    fun replacePolylines(list: List<Polyline?>, clear: Boolean)

    fun zoomToCluster(cluster: Cluster<MyClusterItem>)

    /** Takes the provider's marker off the map. */
    fun removeMarker(provider: MapProvider, marker: Any)

    /** The settings of [mapParams] the map is made with; the cluster manager is set up here. */
    fun applySettings() {
        initClusterManager()
    }

    fun initClusterManager() {}

    /** The map's markers, overlays and queues are dropped. */
    fun onMapDestroy() {
        markers.clear()
        polylines.clear()
        circles.clear()
        polygons.clear()
        waitingAddMarkersFromApi.clear()
        waitingRemoveMarkersFromApi.clear()
        clusterManager = null
    }

    fun setLogoPosition() {
        setLogoPosition(0)
    }

    fun setShowLocation(show: Boolean) {
        setMyLocationEnabled(show)
    }

    /**
     * Runs [block] once the map has loaded: at once when it has, else on the map's handler when it
     * has. [animated] tells that the block animates the camera.
     */
    fun runWhenMapReady(animated: Boolean = true, block: () -> Unit) {
        if (isMapLoaded()) {
            block()
        } else {
            handler.postDelayed({ runWhenMapReady(animated, block) }, 50)
        }
    }

    /** Takes off the map the markers with the ids of [list]. */
    fun removeMarkers(list: List<Marker?>) {
        val ids = list.mapNotNull { it?.id }
        val provider = getMapProvider()
        markers.filter { getMarker(provider, it)?.id in ids }.forEach {
            removeMarker(provider, it)
            markers.remove(it)
        }
    }

    /** The markers that join clustering go to the cluster manager's items. */
    fun addClusterMarkers(list: List<Marker?>) {
        val manager = clusterManager ?: return
        manager.addItems(list.filterNotNull().map { MyClusterItem(it) })
        manager.cluster()
    }

    fun updateCustomCallouts(list: List<CustomCalloutCoverParams>) {
        customCallouts = list
    }

    /**
     * updateNativeMap: what the new params give is applied; what they leave out stays. Camera values
     * are clamped as at creation.
     */
    fun updateMap(params: MapParams) {
        setLastUpdateTime(System.currentTimeMillis())
        val setting = params.setting
        syncCamera(params.longitude, params.latitude, params.scale, setting?.rotate ?: params.rotate, setting?.skew ?: params.skew)
        params.minScale?.let { setMinZoom(it) }
        params.maxScale?.let { setMaxZoom(it) }
        params.markers?.let { replaceMarkers(it, true) }
        params.circles?.let { replaceCircles(it, true) }
        params.polygons?.let { replacePolygons(it, true) }
        params.polyline?.let { replacePolylines(it, true) }
        (setting?.enableTraffic ?: params.enableTraffic)?.let { setTrafficEnabled(it) }
        (setting?.showCompass ?: params.showCompass)?.let { setShowCompass(it) }
        (setting?.showScale ?: params.showScale)?.let { setShowScale(it) }
        (setting?.showLocation ?: params.showLocation)?.let { setShowLocation(it) }
        (setting?.enableSatellite ?: params.enableSatellite)?.let { setSatelliteMode(it) }
        (setting?.enableOverlooking ?: params.enableOverlooking)?.let { setTiltGesturesEnabled(it) }
        (setting?.enableZoom ?: params.enableZoom)?.let { setZoomGesturesEnabled(it) }
        (setting?.enableScroll ?: params.enableScroll)?.let { setScrollGesturesEnabled(it) }
        (setting?.enableRotate ?: params.enableRotate)?.let { setRotateGesturesEnabled(it) }
        params.enableBuilding?.let { setBuildingsEnabled(it) }
        params.enablePoi?.let { setPoiEnabled(it) }
    }

    /** A camera request kept for when the map can take it (the centre, scale, turn, tilt, points to show). */
    interface CalloutListener {
        val longitude: Double?
        val latitude: Double?
        val scale: Float?
        val rotate: Float?
        val skew: Float?
        val includePoints: List<LatLng>?
    }
}
