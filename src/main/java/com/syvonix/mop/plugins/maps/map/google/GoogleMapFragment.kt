/*
 * Hosts a Google Maps view as a fragment and adapts it to the shared MapView contract. create()
 * packs camera and gesture options plus the MapParams into the fragment arguments, onCreateView
 * requests the map asynchronously, and onMapReady stores the GoogleMap and runs applySettings.
 * applySettings applies zoom limits, layers, overlays and markers, and wires the map listeners to
 * PageSubscribeMapEventNotifier. Drawn markers, polylines, circles and polygons are tracked in
 * lists so replace calls with notify set can remove them first, while API markers that arrive
 * before the initial markers are consumed wait in queues that applySettings merges. Camera changes
 * go through runWhenMapReady, and onMapDestroy clears pending handler work and the cluster
 * manager.
 */
package com.syvonix.mop.plugins.maps.map.google

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostExtKt
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.clustering.GoogleClusterManager
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.marker2.setViewIcon
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.provider.ColorUtils
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarker
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.provider.invertAngle
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import kotlin.math.max

/**
 * Google Maps implementation of MapView. `map` is only set in onMapReady, so any member that
 * touches it before then throws; callers that can run earlier check isMapReady first.
 */
class GoogleMapFragment : SupportMapFragment(), MapView<Marker, MarkerOptions>, OnMapReadyCallback {

    /**
     * Tag value exposed through the MapView contract; the cluster click logs below pass the same
     * literal directly.
     */
    override val logTag: String = "GoogleMapFragment"

    /**
     * Read once from the arguments bundle written by create(). Both !! operators mean that a
     * fragment built any other way, or one whose bundle lacks a "params" entry, throws on first
     * access.
     */
    override val mapParams: MapParams by lazy {
        arguments!!.getParcelable<MapParams>("params")!!
    }

    /**
     * Built lazily on first use because it needs the attached activity; reading it while the
     * fragment is detached throws through activity!!.
     */
    override val mapContext: GoogleMapContext by lazy {
        GoogleMapContext(activity!!, mapParams.mapId, this, null, null)
    }

    lateinit var map: GoogleMap

    /**
     * Read-only access to map for outside callers; it throws the same way map does before
     * onMapReady has run.
     */
    val googleMap: GoogleMap get() = map

    /**
     * Caches the host found by walking up from this fragment's view. While nothing is cached, each
     * read retries the search, so a read before the view exists returns null without caching and a
     * later read can still succeed. Once a host is cached, by the search or by setMapHost, it is
     * returned without searching; setMapHost(null) makes the next read search again.
     */
    private var foundHost: Host? = null
        get() {
            if (field == null) {
                val found = view?.let { HostExtKt.findHostFromParent(it) }
                if (found != null) {
                    field = found
                    return found
                }
            }
            return field
        }

    override fun getMapHost(): Host? = foundHost

    override fun setMapHost(host: Host?) {
        foundHost = host
    }

    /**
     * Null until initClusterManager runs; every use in this class goes through ?. so all code
     * paths work without clustering.
     */
    override var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>? = null

    /**
     * Written by the listener installed in setMyLocationEnabled(true) and reset to null when
     * location is disabled.
     */
    override var lastLocation: LatLng? = null

    override var customCallouts: List<CustomCalloutCoverParams>? = null
    /**
     * Set to true only inside the map-loaded callback, and only if the activity was still alive at
     * that moment; nothing in this class sets it back to false.
     */
    private var mapLoaded: Boolean = false
    /**
     * Pending camera updates. The map-loaded callback replays each one through syncCamera and
     * includePoints, then drops the list.
     */
    override var calloutListeners: List<MapView.CalloutListener>? = null
    /**
     * Only stored and returned here; this class never reads it for its own logic.
     */
    private var lastUpdateTime: Long = 0
    var cameraMoving = false
    override var active: Boolean = false

    /**
     * Google overlay objects currently drawn on the map, kept so that replace calls with notify
     * set can remove them; each list is created on first access.
     */
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    override val polylines: MutableList<com.google.android.gms.maps.model.Polyline> by lazy { mutableListOf<com.google.android.gms.maps.model.Polyline>() }
    override val circles: MutableList<com.google.android.gms.maps.model.Circle> by lazy { mutableListOf<com.google.android.gms.maps.model.Circle>() }
    override val polygons: MutableList<com.google.android.gms.maps.model.Polygon> by lazy { mutableListOf<com.google.android.gms.maps.model.Polygon>() }
    /**
     * Markers from API calls that came in while mapParams.markers was still pending. applySettings
     * appends them after the initial markers, drops nulls and ids listed in
     * waitingRemoveMarkersFromApi, then clears both queues.
     */
    override val waitingAddMarkersFromApi: MutableList<com.syvonix.mop.plugins.maps.map.model.Marker?> by lazy { mutableListOf<com.syvonix.mop.plugins.maps.map.model.Marker?>() }
    /**
     * Ids that applySettings filters out of the merged marker list before clearing this queue.
     */
    override val waitingRemoveMarkersFromApi: MutableList<Long> by lazy { mutableListOf<Long>() }
    override var isEnabled = true
    /**
     * True while the default map style with labels is in effect. setPoiEnabled flips it, and
     * setSatelliteMode reads it to choose HYBRID or SATELLITE.
     */
    private var standardStyle = true

    // Kept separately so that onMapDestroy() can tell whether the handler was ever created
    private val handlerLazy = lazy { Handler() }
    /**
     * Handler() binds to the looper of the thread that first reads this property.
     */
    override val handler: Handler by handlerLazy

    /**
     * setLogoPosition looks the watermark up through view, so it can only take effect once the
     * view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setLogoPosition()
    }

    /**
     * The map is requested before the parent builds the view; onMapReady arrives later on the main
     * thread, so map is still unset when this method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        getMapAsync(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Turns off the my-location layer and its listener when the view goes away, but only once the
     * map exists, since setMyLocationEnabled touches map.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (isMapReady) {
            setMyLocationEnabled(false)
        }
    }

    /**
     * super runs first, then onMapDestroy releases the handler queue and the cluster manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        onMapDestroy()
    }

    /**
     * map must be stored before applySettings, because applySettings and every setter it calls
     * read map.
     */
    override fun onMapReady(map: GoogleMap) {
        this.map = map
        applySettings()
    }

    /**
     * Applies MapParams to the freshly delivered map and installs the listeners, after
     * super.applySettings has run. Order: zoom limits and layers, then circles, polygons,
     * polylines and markers, then map type and style, then listeners.
     */
    override fun applySettings() {
        super.applySettings()
        map.uiSettings.isMyLocationButtonEnabled = false
        // Zoom limits default to 3 and 20 and are clamped into 3..20; minScale 1.5 becomes 3 and
        // maxScale 25 becomes 20. A minimum above the maximum is passed on as is.
        var minZoom = mapParams.minScale ?: 3.0f
        if (minZoom < 3.0f) minZoom = 3.0f
        if (minZoom > 20.0f) minZoom = 20.0f
        map.setMinZoomPreference(minZoom)
        var maxZoom = mapParams.maxScale ?: 20.0f
        if (maxZoom < 3.0f) maxZoom = 3.0f
        if (maxZoom > 20.0f) maxZoom = 20.0f
        map.setMaxZoomPreference(maxZoom)

        // The nested setting value wins over the top-level field, which wins over the default;
        // setting.enableTraffic null with enableTraffic true gives true.
        val enableTraffic = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.isTrafficEnabled = enableTraffic

        // Buildings default to on when the parameter is absent.
        val enableBuilding = mapParams.enableBuilding ?: true
        map.isBuildingsEnabled = enableBuilding

        // 以设置的参数为准
        val showCompass = mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
        map.uiSettings.isCompassEnabled = showCompass

        // 以设置的参数为准
        val showLocation = mapParams.setting?.showLocation ?: mapParams.showLocation ?: false
        setShowLocation(showLocation)
        // notify=true removes anything already drawn, so running applySettings again replaces
        // overlays instead of stacking duplicates.
        mapParams.circles?.let {
            replaceCircles(it, true)
        }
        mapParams.polygons?.let {
            replacePolygons(it, true)
        }
        mapParams.polyline?.let {
            replacePolylines(it, true)
        }
        mapParams.markers?.let {
            // Nulling mapParams.markers before replaceMarkers runs ends the buffering into
            // waitingAddMarkersFromApi, so later API markers go straight to the map.
            mapParams.markers = null
            // Initial markers first, then queued API markers. Example: params markers [A, B],
            // queue [C, null], removals [B] gives [A, C].
            val cacheMarkers = it + waitingAddMarkersFromApi
            val newMarkers = mutableListOf<com.syvonix.mop.plugins.maps.map.model.Marker>()
            cacheMarkers.forEach { m ->
                if (m != null && !waitingRemoveMarkersFromApi.contains(m.id)) {
                    newMarkers.add(m)
                }
            }
            // Both queues are cleared before drawing so no queued entry is applied twice.
            waitingAddMarkersFromApi.clear()
            waitingRemoveMarkersFromApi.clear()
            replaceMarkers(newMarkers, true)
        }

        // 以设置的参数为准
        val enableSatellite =
            mapParams.setting?.enableSatellite ?: mapParams.enableSatellite ?: false
        // Taken from mapParams.enablePoi and defaults to true; false switches to the label-free
        // style below.
        val enableTettan = mapParams.enablePoi ?: true
        // Each flag is applied only when it differs from the default. Either order ends in the
        // same map type, because setEnableSatellite reads standardStyle and setPoiEnabled converts
        // HYBRID to SATELLITE.
        if (enableSatellite) {
            setSatelliteMode(true)
        }
        if (!enableTettan) {
            setPoiEnabled(false)
        }

        // Runs once the map has finished rendering. It is skipped when the activity is finishing
        // or destroyed, in which case mapLoaded stays false and the queued camera updates are not
        // replayed.
        map.setOnMapLoadedCallback {
            val currentActivity = activity
            if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
                mapLoaded = true
                mapParams.includePoints?.let {
                    mapContext.includePoints(it)
                }
                // Entries are replayed in order, so the last one decides the final camera; the
                // list is nulled afterwards so each entry runs once.
                calloutListeners?.forEach { update ->
                    syncCamera(update.longitude, update.latitude, update.scale, update.rotate, update.skew)
                    update.includePoints?.let { points ->
                        mapContext.includePoints(points)
                    }
                }
                calloutListeners = null
                // The update event is sent only after includePoints and the replays have been
                // issued.
                PageSubscribeMapEventNotifier.notifyUpdated(
                    host = getMapHost(),
                    mapId = mapParams.mapId
                )
            }
        }

        // Every tap on the map surface is reported with its coordinates.
        map.setOnMapClickListener { point ->
            PageSubscribeMapEventNotifier.notifyTap(
                host = getMapHost(),
                mapId = mapParams.mapId,
                longitude = point.longitude,
                latitude = point.latitude
            )
        }

        // A region-change start is reported for every camera move whatever its cause; the matching
        // end comes from the cancel or idle listener.
        map.setOnCameraMoveStartedListener {
            PageSubscribeMapEventNotifier.notifyRegionChange(
                host = getMapHost(),
                mapId = mapParams.mapId,
                isBegin = true
            )
        }

        // Reports the current camera state and visible bounds as the end of a region change
        fun notifyCameraPosition() {
            // The bearing is turned into the rotate value with invertAngle, the same helper
            // createMapOptions and syncCamera apply to incoming rotate values.
            val position = map.cameraPosition
            val a = invertAngle(position.bearing)
            val target = position.target
            val projection = map.projection
            // These bounds are the smallest latitude/longitude box that encloses the visible
            // region, so with tilt or rotation they cover more than the screen shows.
            val latLngBounds = projection.visibleRegion.latLngBounds
            PageSubscribeMapEventNotifier.notifyRegionChange(
                host = getMapHost(),
                mapId = mapParams.mapId,
                isBegin = false,
                causedBy = null,
                rotate = a,
                skew = position.tilt,
                scale = position.zoom,
                centerLongitude = target.longitude,
                centerLatitude = target.latitude,
                southwestLongitude = latLngBounds.southwest.longitude,
                southwestLatitude = latLngBounds.southwest.latitude,
                northeastLongitude = latLngBounds.northeast.longitude,
                northeastLatitude = latLngBounds.northeast.latitude
            )
        }

        // A canceled move also ends the region change, but without reclustering.
        map.setOnCameraMoveCanceledListener(::notifyCameraPosition)

        // Clusters are recomputed at idle before the end event is sent, so listeners see the
        // camera after clustering has been refreshed.
        map.setOnCameraIdleListener {
            clusterManager?.updateClusters()
            notifyCameraPosition()
        }

        // A tap on the my-location dot is reported as an anchor point tap.
        map.setOnMyLocationClickListener { l ->
            PageSubscribeMapEventNotifier.notifyAnchorPointTap(
                host = getMapHost(),
                mapId = mapParams.mapId,
                longitude = l.longitude,
                latitude = l.latitude
            )
        }

        // POI taps carry the POI name and its position.
        map.setOnPoiClickListener { poi ->
            PageSubscribeMapEventNotifier.notifyPoiTap(
                host = getMapHost(),
                mapId = mapParams.mapId,
                name = poi.name,
                longitude = poi.latLng.longitude,
                latitude = poi.latLng.latitude
            )
        }

        // The model flag is cleared on a posted runnable rather than inline; onMarkerClick reads
        // it to decide whether to open the window again.
        map.setOnInfoWindowCloseListener { m ->
            val payload = getMarker(MapProvider.GOOGLE, m)
            if (payload != null) {
                handler.post { payload.isInfoWindowShown = false }
            }
        }
    }

    /**
     * Builds the initial camera and gesture options from params only, not from fragment state,
     * which is why create() can call it on a fresh instance. latitude and longitude must be
     * non-null or the !! throws. Defaults are zoom 16, tilt 0, rotate 0, tilt and rotate gestures
     * off, zoom and scroll gestures on; zoom buttons are always hidden.
     */
    fun createMapOptions(context: Context, params: MapParams): GoogleMapOptions {
        val options = GoogleMapOptions()
        val rotate = params.setting?.rotate ?: params.rotate
        // rotate is converted with invertAngle before it becomes the bearing; getRotate applies
        // the same helper when reading the bearing back.
        val bearing = invertAngle(rotate ?: 0.0f)
        val skew = params.setting?.skew ?: params.skew ?: 0.0f
        val builder = CameraPosition.Builder()
        val target = com.google.android.gms.maps.model.LatLng(params.latitude!!, params.longitude!!)
        options.camera(
            builder.target(target)
                .zoom(params.scale ?: 16.0f)
                .bearing(bearing)
                .tilt(skew)
                .build()
        )
        val enableOverlooking =
            params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate ?: false
        options.tiltGesturesEnabled(enableOverlooking)
            .zoomGesturesEnabled(enableZoom)
            .zoomControlsEnabled(false)
            .scrollGesturesEnabled(enableScroll)
            .rotateGesturesEnabled(enableRotate)
        return options
    }

    /**
     * With notify set, existing polygons are removed first; otherwise the new ones are added on
     * top. Null entries and ones without points are skipped. Stroke width defaults to 3, negatives
     * become 0, and the value is converted from dp to pixels; stroke color defaults to 0xFF333333
     * and fill to 0, which is fully transparent in ARGB.
     */
    override fun replacePolygons(markers: List<Polygon?>, notify: Boolean) {
        if (notify) {
            this.polygons.forEach { polygon ->
                polygon.remove()
            }
            this.polygons.clear()
        }
        markers.forEach { polygon ->
            if (polygon?.points != null) {
                val width = max((polygon.strokeWidth ?: 3.0f), 0.0f)
                val polygonOp = PolygonOptions()
                    .addAll(polygon.points!!.map { p -> com.google.android.gms.maps.model.LatLng(p.latitude, p.longitude) })
                    .strokeJointType(JointType.ROUND)
                    .strokeWidth(dpToPx(requireContext(), width).toFloat())
                    .strokeColor(ColorUtils.parseColor(polygon.strokeColor, 0xFF333333))
                    .fillColor(ColorUtils.parseColor(polygon.fillColor, 0L))
                    .zIndex(polygon.zIndex ?: 0.0f)
                this.polygons.add(map.addPolygon(polygonOp))
            }
        }
    }

    /**
     * With notify set, removes drawn markers and any cluster items. Then, for a non-empty list,
     * markers with joinCluster == true go to the cluster manager and the rest, minus nulls, are
     * drawn one by one.
     */
    override fun replaceMarkers(markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>, notify: Boolean) {
        if (notify) {
            this.mapParams.markers = null
            // 清除已添加的marker
            this.markers.forEach { marker -> marker.remove() }
            this.markers.clear()
            // cluster() is called only when items existed, so an already empty manager is left
            // alone.
            this.clusterManager?.let { cm ->
                val items = cm.algorithm.items
                if (items.isNotEmpty()) {
                    cm.clearItems()
                    cm.cluster()
                }
            }
        }

        // An empty list with notify set still clears the map, because the clearing ran above this
        // return.
        if (markers.isEmpty()) return

        // Only non-notify calls can reach this branch, since notify already nulled
        // mapParams.markers above. Markers are held until applySettings drains the queue.
        if (mapParams.markers != null) {
            this.waitingAddMarkersFromApi.addAll(markers)
            return
        }

        // Null entries have no joinCluster value, so they fall into nonClusterMarkers, where
        // m?.let skips them.
        val clusterMarkers =
            markers.filter { m -> m?.joinCluster == true }
        val nonClusterMarkers = markers.toMutableList().also { it.removeAll(clusterMarkers) }

        nonClusterMarkers.forEach { m ->
            m?.let(::addMarker)
        }

        if (clusterMarkers.isNotEmpty()) {
            this.addClusterMarkers(clusterMarkers)
        }
    }

    /**
     * Same notify rule as the other replace methods; addPolyline skips null entries and ones
     * without points.
     */
    override fun replacePolylines(polylines: List<Polyline?>, notify: Boolean) {
        if (notify) {
            this.polylines.forEach { polyline ->
                polyline.remove()
            }
            this.polylines.clear()
        }
        polylines.forEach(::addPolyline)
    }

    /**
     * Acts only when the request differs from standardStyle, so repeated calls do nothing. Turning
     * POIs on restores the default style and turns SATELLITE into HYBRID so labels show; turning
     * them off applies the JSON style and turns HYBRID into SATELLITE. NORMAL stays NORMAL either
     * way.
     */
    override fun setPoiEnabled(enabled: Boolean) {
        if (enabled != this.standardStyle) {
            this.standardStyle = enabled
            if (enabled) {
                this.map.setMapStyle(null)
                if (this.map.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    this.map.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
            } else {
                // Hides text labels and the POI, road and transit icons
                val tettan =
                    "[{\"elementType\":\"labels.text\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"poi\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"road\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"transit\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]}]"
                this.map.setMapStyle(MapStyleOptions(tettan))
                if (this.map.mapType == GoogleMap.MAP_TYPE_HYBRID) {
                    this.map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
            }
        }
    }

    /**
     * These setters read the current value and write only on a change; setBuildingsEnabled writes
     * unconditionally.
     */
    override fun setShowCompass(value: Boolean) {
        if (this.map.uiSettings.isCompassEnabled != value) {
            this.map.uiSettings.isCompassEnabled = value
        }
    }

    override fun setScrollGesturesEnabled(value: Boolean) {
        if (this.map.uiSettings.isScrollGesturesEnabled != value) {
            this.map.uiSettings.isScrollGesturesEnabled = value
        }
    }

    /**
     * true picks HYBRID while the standard style is on and SATELLITE otherwise; false always picks
     * NORMAL. Example: after setPoiEnabled(false), setSatelliteMode(true) gives SATELLITE.
     */
    override fun setSatelliteMode(value: Boolean) {
        val mapType = if (value) {
            if (this.standardStyle) {
                GoogleMap.MAP_TYPE_HYBRID
            } else {
                GoogleMap.MAP_TYPE_SATELLITE
            }
        } else {
            GoogleMap.MAP_TYPE_NORMAL
        }
        if (this.map.mapType != mapType) {
            this.map.mapType = mapType
        }
    }

    override fun setBuildingsEnabled(value: Boolean) {
        this.map.isBuildingsEnabled = value
    }

    override fun setTrafficEnabled(value: Boolean) {
        if (this.map.isTrafficEnabled != value) {
            this.map.isTrafficEnabled = value
        }
    }

    override fun setRotateGesturesEnabled(value: Boolean) {
        if (this.map.uiSettings.isRotateGesturesEnabled != value) {
            this.map.uiSettings.isRotateGesturesEnabled = value
        }
    }

    override fun setZoomGesturesEnabled(value: Boolean) {
        if (this.map.uiSettings.isZoomGesturesEnabled != value) {
            this.map.uiSettings.isZoomGesturesEnabled = value
        }
    }

    override fun setTiltGesturesEnabled(value: Boolean) {
        if (this.map.uiSettings.isTiltGesturesEnabled != value) {
            this.map.uiSettings.isTiltGesturesEnabled = value
        }
    }

    override fun setShowScale(value: Boolean) {
        // Nothing to do here
    }

    /**
     * Uses the lateinit check so callers can probe readiness without triggering the
     * uninitialized-property exception.
     */
    override val isMapReady: Boolean
        get() = this::map.isInitialized

    /**
     * Differs from isMapReady: ready means the GoogleMap object exists, loaded means its first
     * render has finished.
     */
    override fun isMapLoaded(): Boolean = mapLoaded

    override fun getLastUpdateTime(): Long = lastUpdateTime

    override fun setLastUpdateTime(lastUpdateTime: Long) {
        this.lastUpdateTime = lastUpdateTime
    }

    /**
     * Only asks the fragment's view to redraw; it does nothing before the view exists.
     */
    override fun redraw() {
        view?.invalidate()
    }

    /**
     * marker must be a Google Marker or the cast throws ClassCastException; provider is not read.
     */
    override fun removeMarker(provider: MapProvider, marker: Any) {
        (marker as Marker).remove()
    }

    override fun getMapProvider(): MapProvider = MapProvider.GOOGLE

    /**
     * Returns 0 before the map exists instead of throwing.
     */
    override fun getRotate(): Float {
        if (!isMapReady) {
            return 0.0f
        }
        return invertAngle(map.cameraPosition.bearing)
    }

    /**
     * After super runs, walks the directly drawn markers and the markers owned by the cluster
     * manager. Markers without a model are skipped; for the rest, a marker whose model has no
     * callout only gets an open custom info window refreshed, and one with a callout gets its icon
     * rebuilt through setViewIcon. Nothing is done before the map exists.
     */
    override fun updateCustomCallouts(params: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(params)
        if (isMapReady) {
            val clusterMarkers = clusterManager?.markerCollection?.markers
            for (marker in markers + (clusterMarkers ?: emptyList())) {
                val model = getMarker(MapProvider.GOOGLE, marker)
                if (model != null) {
                    if (!hasCallout(model)) {
                        // An open info window with a custom callout is hidden and shown again so
                        // it is redrawn with the new callout content. Always-shown callouts are
                        // rebuilt through setViewIcon instead.
                        if (marker.isInfoWindowShown && model.customCallout != null) {
                            marker.hideInfoWindow()
                            marker.showInfoWindow()
                        }
                        continue
                    }
                    setViewIcon(this, model, marker)
                }
            }
        }
    }

    override fun setMaxZoom(scale: Float) {
        // Same 3..20 clamp as applySettings. For example, scale 2.5 is applied as 3.
        var value = scale
        if (value < 3.0f) value = 3.0f
        if (value > 20.0f) value = 20.0f
        // Compared with map.maxZoomLevel, the level now in effect, so the preference is written
        // only when it changes.
        if (map.maxZoomLevel != value) {
            map.setMaxZoomPreference(value)
        }
    }

    /**
     * Same clamp as setMaxZoom; scale 25 is applied as 20.
     */
    override fun setMinZoom(scale: Float) {
        var value = scale
        if (value < 3.0f) value = 3.0f
        if (value > 20.0f) value = 20.0f
        if (map.minZoomLevel != value) {
            map.setMinZoomPreference(value)
        }
    }

    /**
     * clusterManager is assigned before super.initClusterManager runs. All three listeners return
     * true, consuming the click. Single markers, clustered or not, go through onMarkerClick. A
     * cluster click zooms in only when isEnabled is true, but always notifies, using the clicked
     * marker's hashCode as its id plus the non-null ids of the cluster items.
     */
    override fun initClusterManager() {
        val manager = GoogleClusterManager(this)
        clusterManager = manager
        super.initClusterManager()
        manager.setOnMarkerClickListener(ClusterManager.OnMarkerClickListener<Marker> { marker ->
            FLog.d("GoogleMapFragment", "\u70b9\u51fb\u4e0d\u53c2\u4e0e\u805a\u5408\u7684marker")
            onMarkerClick(marker)
            true
        })
        manager.setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<Marker> { marker ->
            FLog.d("GoogleMapFragment", "\u70b9\u51fb\u53c2\u4e0e\u805a\u5408\u7684\u5355\u4e2amarker")
            onMarkerClick(marker)
            true
        })
        manager.setOnClusterClickListener(ClusterManager.OnClusterClickListener<Marker, MyClusterItem> { marker, cluster ->
            FLog.d("GoogleMapFragment", "\u70b9\u51fb\u805a\u5408\u65cfmarker")
            if (isEnabled) {
                zoomToCluster(cluster)
            }
            PageSubscribeMapEventNotifier.notifyMarkerClusterClick(
                getMapHost(),
                mapParams.mapId,
                marker.hashCode().toLong(),
                cluster.position,
                cluster.items.mapNotNull { item -> item.model.id }
            )
            true
        })
    }

    /**
     * Fits the camera to the box around every item in the cluster, with 20 dp padding and a 400 ms
     * animation. LatLngBounds.Builder.build() throws when no point was included, so the cluster
     * must hold at least one item.
     */
    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        runWhenMapReady {
            FLog.d("GoogleMapFragment", "\u805a\u5408\u65cfmarker\u6563\u5f00")
            val builder = LatLngBounds.Builder()
            cluster.items.forEach { item ->
                val latitude = item.position.latitude
                val longitude = item.position.longitude
                builder.include(com.google.android.gms.maps.model.LatLng(latitude, longitude))
            }
            val bounds = builder.build()
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(requireContext(), 20)),
                400,
                null
            )
        }
    }

    /**
     * The info window opens only when the model has no callout, is not already marked shown, and
     * has something to show: a custom callout, a callout or a title. The flag set here is the one
     * the close listener clears. A tap is reported for every marker that has a model, opened
     * window or not; markers without a model produce no event.
     */
    private fun onMarkerClick(marker: Marker) {
        val model = getMarker(MapProvider.GOOGLE, marker)
        if (model != null) {
            if (!hasCallout(model) && !model.isInfoWindowShown &&
                (model.customCallout != null || model.callout != null || model.title != null)
            ) {
                marker.showInfoWindow()
                model.isInfoWindowShown = true
            }
            PageSubscribeMapEventNotifier.notifyMarkerTap(
                getMapHost(),
                mapParams.mapId,
                getMarkerId(MapProvider.GOOGLE, marker)
            )
        }
    }

    /**
     * Finds the watermark by its "GoogleWatermark" tag and acts only when its layout params are
     * RelativeLayout ones. 0 is bottom-start, 1 bottom-center and 2 bottom-end; any other value
     * leaves all parent alignments cleared.
     */
    override fun setLogoPosition(position: Int) {
        val logo = view?.findViewWithTag<View>("GoogleWatermark")
        val params = logo?.layoutParams as? RelativeLayout.LayoutParams
        if (logo != null && params != null) {
            // Reset every alignment before applying the requested position
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
            when (position) {
                0 -> {
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                }
                1 -> {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                }
                2 -> {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                }
            }
            logo.requestLayout()
        }
    }

    /**
     * Does nothing while detached, when context is null; map must already exist. Enabling installs
     * a listener that records lastLocation, ignoring fixes whose latitude or longitude is exactly
     * 0; disabling clears lastLocation and the listener. The caller must hold location permission,
     * or enabling the layer throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun setMyLocationEnabled(enabled: Boolean) {
        if (context != null) {
            if (enabled) {
                map.setOnMyLocationChangeListener { location ->
                    if (location.latitude != 0.0 && location.longitude != 0.0) {
                        lastLocation = LatLng(location.latitude, location.longitude)
                    }
                }
                map.isMyLocationEnabled = true
                return
            }
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
            map.isMyLocationEnabled = false
        }
    }

    /**
     * Any argument left null keeps the current camera value. Position plus zoom animates to
     * newLatLngZoom; position alone jumps with moveCamera; zoom alone animates zoomTo; any other
     * mix, including any rotate or skew, animates a full CameraPosition. Animations take 400 ms,
     * and nothing happens when every argument is null.
     */
    override fun syncCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, skew: Float?) {
        val hasPosition = latitude != null || longitude != null
        val hasScale = scale != null
        val hasRotate = rotate != null
        val hasSkew = skew != null
        if (!hasPosition && !hasScale && !hasRotate && !hasSkew) {
            return
        }
        var zoom: Float? = null
        var bearing: Float? = null
        if (rotate != null) {
            bearing = invertAngle(rotate)
        }
        if (scale != null) {
            // Zoom is clamped into 3..20: scale 2 gives 3 and 21 gives 20.
            val clamped = if (scale < 3.0f) 3.0f else scale
            zoom = if (clamped > 20.0f) 20.0f else clamped
        }
        // A lone coordinate is only logged, not rejected; the missing one is filled from the
        // current target below. Example: latitude 10 with no longitude moves to (10, current
        // longitude).
        if (latitude != null && longitude == null || latitude == null && longitude != null) {
            Log.e(
                "GoogleMapFragment",
                "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude"
            )
        }
        if (hasPosition && hasScale && !hasRotate && !hasSkew) {
            runWhenMapReady {
                // lazy, so the camera is read only when a coordinate is missing.
                val target by lazy { map.cameraPosition.target }
                val latLng = com.google.android.gms.maps.model.LatLng(
                    latitude ?: target.latitude,
                    longitude ?: target.longitude
                )
                val update = CameraUpdateFactory.newLatLngZoom(latLng, zoom!!)
                map.animateCamera(update, 400, null)
            }
            return
        }
        if (hasPosition && !hasScale && !hasRotate && !hasSkew) {
            runWhenMapReady(false) {
                val target by lazy { map.cameraPosition.target }
                val update = CameraUpdateFactory.newLatLng(
                    com.google.android.gms.maps.model.LatLng(
                        latitude ?: target.latitude,
                        longitude ?: target.longitude
                    )
                )
                map.moveCamera(update)
            }
            return
        }
        if (!hasPosition && hasScale && !hasRotate && !hasSkew) {
            runWhenMapReady {
                val update = CameraUpdateFactory.zoomTo(zoom!!)
                map.animateCamera(update, 400, null)
            }
            return
        }
        runWhenMapReady {
            val cameraPosition by lazy { map.cameraPosition }
            val latLng = com.google.android.gms.maps.model.LatLng(
                latitude ?: cameraPosition.target.latitude,
                longitude ?: cameraPosition.target.longitude
            )
            // Missing values come from the current camera; a given rotate was already converted to
            // a bearing with invertAngle above.
            val newZoom = zoom ?: cameraPosition.zoom
            val newTilt = skew ?: cameraPosition.tilt
            val newBearing = bearing ?: cameraPosition.bearing
            val update = CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, newZoom, newTilt, newBearing))
            map.animateCamera(update, 400, null)
        }
    }

    /**
     * Calls removeMarkers for this model before creating the Google marker, then tracks the new
     * marker in markers and returns it.
     */
    private fun addMarker(marker: com.syvonix.mop.plugins.maps.map.model.Marker): Marker {
        removeMarkers(listOf(marker))
        val googleMarker = createMarker(this, marker)
        markers.add(googleMarker)
        return googleMarker
    }

    private fun addPolyline(polyline: Polyline?) {
        if (polyline?.points == null) {
            return
        }
        // Width defaults to 3, negatives clamp to 0, and the result is converted from dp to
        // pixels; color defaults to 0xFF333333. Joints and both caps are round.
        val width = max((polyline.width ?: 3.0f), 0.0f)
        val polylineOp = PolylineOptions()
            .addAll(polyline.points!!.map { p -> com.google.android.gms.maps.model.LatLng(p.latitude, p.longitude) })
            .jointType(JointType.ROUND)
            .startCap(RoundCap())
            .endCap(RoundCap())
            .color(ColorUtils.parseColor(polyline.color, 0xFF333333))
            .width(dpToPx(requireContext(), width).toFloat())
            .zIndex(polyline.zIndex ?: 0.0f)
        val googlePolyline = map.addPolyline(polylineOp)
        this.polylines.add(googlePolyline)
    }

    /**
     * Null circles are skipped. Stroke width and colors follow the polygon defaults, and radius is
     * passed through as given, in meters as the Google API expects.
     */
    override fun replaceCircles(circles: List<Circle?>, notify: Boolean) {
        if (notify) {
            this.circles.forEach { circle ->
                circle.remove()
            }
            this.circles.clear()
        }
        circles.forEach { circle ->
            if (circle != null) {
                val width = max((circle.strokeWidth ?: 3.0f), 0.0f)
                val circleOp = CircleOptions()
                    .center(com.google.android.gms.maps.model.LatLng(circle.latitude, circle.longitude))
                    .strokeColor(ColorUtils.parseColor(circle.color, 0xFF333333))
                    .fillColor(ColorUtils.parseColor(circle.fillColor, 0L))
                    .radius(circle.radius)
                    .strokeWidth(dpToPx(requireContext(), width).toFloat())
                    .zIndex(circle.zIndex ?: 0.0f)
                this.circles.add(map.addCircle(circleOp))
            }
        }
    }

    /**
     * Pending handler callbacks are dropped and the cluster manager destroyed before super runs;
     * clusterManager itself is not set to null here.
     */
    override fun onMapDestroy() {
        // Checked through the Lazy so onMapDestroy never creates a Handler just to clear it.
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        this.clusterManager?.let { regionClusterManager ->
            regionClusterManager.destroy()
        }
        super.onMapDestroy()
    }

    companion object {
        /**
         * params must carry latitude and longitude, or createMapOptions throws before any fragment
         * is returned.
         */
        fun create(context: Context, params: MapParams): GoogleMapFragment {
            val fragment = GoogleMapFragment()
            // newInstance stores the map options in its arguments bundle. "params" is added to
            // that same bundle, which is then given to this fragment so it carries both the
            // options and mapParams. createMapOptions reads only `params`, so calling it before the
            // arguments are set is fine.
            fragment.arguments = SupportMapFragment.newInstance(fragment.createMapOptions(context, params)).apply {
                arguments!!.putParcelable(
                    "params", params
                )
            }.arguments
            return fragment
        }
    }

}
