package com.syvonix.mop.plugins.maps.map.tasks

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.View
import android.webkit.URLUtil
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import kotlin.jvm.internal.Ref
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostExtKt
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.clustering.TencentClusterManager
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.marker2.bindMarker
import com.syvonix.mop.plugins.maps.map.marker2.refreshIcon
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarker
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.map.provider.parseColor
import com.syvonix.mop.plugins.maps.map.tasks.overlay.OverlayOptionsHelper
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.syvonix.mop.plugins.maps.map.model.Marker as MarkerParams

/**
 * The map component's fragment on Tencent's map, written from its callers (the map manager, the map
 * tasks, the marker renderer and handler) after the AMap fragment's rules: the params' camera at
 * creation, markers held back until the map has loaded (tasks' markers queue until then), clusters,
 * circles, areas and lines, the settings, the my-location layer, and the map's events to the page.
 * Tencent counts rotation clockwise, as the page does, so angles pass unchanged.
 */
class TencentMapFragment : SupportMapFragment(), MapView<Marker, MarkerOptions> {

    override val logTag: String = "TencentMapFragment"

    override val mapParams: MapParams by lazy {
        requireArguments().getParcelable<MapParams>("params")!!
    }

    override val mapContext: TencentMapFragment get() = this

    override var isEnabled: Boolean = true

    private var mapLoaded = false
    private var mapHost: Host? = null
    private var lastUpdateTime = 0L

    override val markers: MutableList<Marker> by lazy(TencentMarkerListFactory)
    override val polylines: MutableList<com.tencent.tencentmap.mapsdk.maps.model.Polyline> by lazy(PolylineListFactory)
    override val circles: MutableList<com.tencent.tencentmap.mapsdk.maps.model.Circle> by lazy(CircleListFactory)
    override val polygons: MutableList<com.tencent.tencentmap.mapsdk.maps.model.Polygon> by lazy(PolygonListFactory)
    override val waitingAddMarkersFromApi: MutableList<MarkerParams?> = ArrayList()
    override val waitingRemoveMarkersFromApi: MutableList<Long> by lazy(LongListFactory)
    override var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>? = null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var calloutListeners: List<MapView.CalloutListener>? = null
    override var active: Boolean = false

    private val handlerLazy = lazy(HandlerFactory)
    override val handler: Handler by handlerLazy

    override var lastLocation: LatLng? = null

    override fun getMapHost(): Host? =
        mapHost ?: view?.let { HostExtKt.findHostFromParent(it) }?.also { mapHost = it }

    override fun setMapHost(host: Host?) {
        mapHost = host
    }

    /** The user's last location, or null. */
    fun userLocation(): LatLng? = lastLocation

    fun whenMapReady(block: () -> Unit) = runWhenMapReady(block = block)

    /** The my-location layer's style: the bundled icon, no outline, the radius filled lightly. */
    fun locationStyle(): MyLocationStyle = map.myLocationStyle ?: MyLocationStyle()
        .icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_location_marker)
            )
        )
        .strokeWidth(0)
        .strokeColor(Color.TRANSPARENT)
        .fillColor(ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val params = mapParams
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    TencentLatLng(params.latitude!!, params.longitude!!),
                    clampZoom(params.scale ?: 16f),
                    params.setting?.skew ?: params.skew ?: 0f,
                    params.setting?.rotate ?: params.rotate ?: 0f
                )
            )
        )
        setLogoPosition()
        applySettings()
    }

    override fun onDestroy() {
        super.onDestroy()
        onMapDestroy()
    }

    override fun onDestroyView() {
        setMyLocationEnabled(false)
        super.onDestroyView()
    }

    override fun onMapDestroy() {
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        clusterManager?.destroy()
        super.onMapDestroy()
    }

    private fun clampZoom(value: Float): Float = value.coerceIn(3f, 20f)

    override fun applySettings() {
        super.applySettings()
        val params = mapParams
        val setting = params.setting
        setMinZoom(params.minScale ?: 3f)
        setMaxZoom(params.maxScale ?: 20f)
        setTrafficEnabled(setting?.enableTraffic ?: params.enableTraffic ?: false)
        setBuildingsEnabled(params.enableBuilding ?: true)
        setShowCompass(setting?.showCompass ?: params.showCompass ?: false)
        setShowScale(setting?.showScale ?: params.showScale ?: false)
        setScrollGesturesEnabled(setting?.enableScroll ?: params.enableScroll ?: true)
        setZoomGesturesEnabled(setting?.enableZoom ?: params.enableZoom ?: true)
        setRotateGesturesEnabled(setting?.enableRotate ?: params.enableRotate ?: false)
        setTiltGesturesEnabled(setting?.enableOverlooking ?: params.enableOverlooking ?: false)
        setShowLocation(setting?.showLocation ?: params.showLocation ?: false)
        params.circles?.let { replaceCircles(it, true) }
        params.polygons?.let { replacePolygons(it, true) }
        params.polyline?.let { replacePolylines(it, true) }
        if (setting?.enableSatellite ?: params.enableSatellite ?: false) setSatelliteMode(true)
        if (params.enablePoi == false) setPoiEnabled(false)
        params.includePoints?.let { includePoints(it) }

        map.setOnMapLoadedCallback {
            mapLoaded = true
            val userMarkers = params.markers
            if (userMarkers != null) {
                // Nulled first: replaceMarkers queues its input while params.markers is set.
                params.markers = null
                val finalMarkers = (userMarkers + waitingAddMarkersFromApi).filter {
                    it != null && !waitingRemoveMarkersFromApi.contains(it.id)
                }
                waitingAddMarkersFromApi.clear()
                waitingRemoveMarkersFromApi.clear()
                replaceMarkers(finalMarkers, true)
            }
            PageSubscribeMapEventNotifier.notifyUpdated(getMapHost(), params.mapId)
        }
        map.setOnMapClickListener { latLng ->
            PageSubscribeMapEventNotifier.notifyTap(getMapHost(), params.mapId, latLng.longitude, latLng.latitude)
        }
        map.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
            private var idle = true

            override fun onCameraChange(position: CameraPosition) {
                if (idle) {
                    idle = false
                    PageSubscribeMapEventNotifier.notifyRegionChange(getMapHost(), params.mapId, true)
                }
            }

            override fun onCameraChangeFinished(position: CameraPosition) {
                idle = true
                val bounds = map.projection.visibleRegion.latLngBounds
                PageSubscribeMapEventNotifier.notifyRegionChange(
                    getMapHost(), params.mapId, false, null,
                    position.bearing, position.tilt, position.zoom,
                    position.target.longitude, position.target.latitude,
                    bounds.southwest.longitude, bounds.southwest.latitude,
                    bounds.northeast.longitude, bounds.northeast.latitude
                )
                clusterManager?.updateClusters()
            }
        })
    }

    /** Fits the camera to the points with 20 dp around them. */
    private fun includePoints(points: List<LatLng>) {
        if (points.isEmpty()) return
        runWhenMapReady {
            val builder = LatLngBounds.Builder()
            points.forEach { builder.include(TencentLatLng(it.latitude, it.longitude)) }
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(builder.build(), DimensionUtilsKt.dpToPx(requireContext(), 20)),
                400,
                null
            )
        }
    }

    override fun getMapProvider(): MapProvider = MapProvider.TENCENT

    override fun isMapLoaded(): Boolean = mapLoaded

    override fun getLastUpdateTime(): Long = lastUpdateTime

    override fun setLastUpdateTime(lastUpdateTime: Long) {
        this.lastUpdateTime = lastUpdateTime
    }

    override val isMapReady: Boolean
        get() = map != null

    override fun getRotate(): Float = if (isMapReady) map.cameraPosition.bearing else 0f

    override fun redraw() {
        view?.invalidate()
    }

    override fun setPoiEnabled(enabled: Boolean) {
        map.setPoisEnabled(enabled)
    }

    override fun setBuildingsEnabled(enabled: Boolean) {
        map.setBuildingEnable(enabled)
    }

    override fun setSatelliteMode(enabled: Boolean) {
        map.mapType = if (enabled) TencentMap.MAP_TYPE_SATELLITE else TencentMap.MAP_TYPE_NORMAL
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isScrollGesturesEnabled = enabled
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isZoomGesturesEnabled = enabled
    }

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isRotateGesturesEnabled = enabled
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isTiltGesturesEnabled = enabled
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        map.isTrafficEnabled = enabled
    }

    override fun setMinZoom(value: Float) {
        map.setMinZoomLevel(clampZoom(value).toInt())
    }

    override fun setMaxZoom(value: Float) {
        map.setMaxZoomLevel(clampZoom(value).toInt())
    }

    override fun setShowCompass(enabled: Boolean) {
        map.uiSettings.isCompassEnabled = enabled
    }

    override fun setShowScale(enabled: Boolean) {
        map.uiSettings.isScaleViewEnabled = enabled
    }

    override fun setLogoPosition(position: Int) {
        // Values other than 0, 1 and 2 are ignored.
        if (position in 0..2) map.uiSettings.setLogoPosition(position)
    }

    override fun setMyLocationEnabled(enabled: Boolean) {
        val tencentMap = map ?: return
        if (enabled) {
            tencentMap.setOnMyLocationChangeListener { location ->
                if (location.latitude != 0.0 && location.longitude != 0.0) {
                    lastLocation = LatLng(location.latitude, location.longitude)
                }
            }
            tencentMap.myLocationStyle = locationStyle()
            tencentMap.isMyLocationEnabled = true
        } else {
            lastLocation = null
            tencentMap.setOnMyLocationChangeListener(null)
            tencentMap.isMyLocationEnabled = false
        }
    }

    override fun syncCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, tilt: Float?) {
        if (longitude == null && latitude == null && scale == null && rotate == null && tilt == null) return
        runWhenMapReady {
            val current = map.cameraPosition
            map.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        TencentLatLng(latitude ?: current.target.latitude, longitude ?: current.target.longitude),
                        scale?.let { clampZoom(it) } ?: current.zoom,
                        tilt ?: current.tilt,
                        rotate ?: current.bearing
                    )
                ),
                400,
                null
            )
        }
    }

    /** A marker is added again in place of one with its id. */
    private fun addMarker(marker: MarkerParams): Marker {
        removeMarkers(listOf(marker))
        val added = createMarker(this, marker)
        markers.add(added)
        return added
    }

    override fun replaceMarkers(list: List<MarkerParams?>, clear: Boolean) {
        if (clear) {
            mapParams.markers = null
            markers.forEach { it.remove() }
            markers.clear()
            clusterManager?.let {
                if (it.algorithm.items.isNotEmpty()) {
                    it.clearItems()
                    it.cluster()
                }
            }
        }
        if (list.isEmpty()) return
        if (mapParams.markers != null) {
            // The map has not loaded: added with the params' markers once it has.
            waitingAddMarkersFromApi.addAll(list)
            return
        }
        var restyled: List<MarkerParams?> = emptyList()
        clusterManager?.also { manager ->
            if (!manager.isClusterEnabled) {
                // The page's own cluster markers restyle the cluster marker their clusterId names.
                restyled = list.filter { it?.clusterId != null }
                restyled.forEach { marker ->
                    manager.clusterMarkerCollection.markers.firstOrNull { marker?.clusterId == it.hashCode().toLong() }
                        ?.let { bindMarker(this, marker!!, it) }
                }
            }
        }
        val clustered = list.filter { it?.joinCluster == true }
        (list - restyled.toSet() - clustered.toSet()).forEach { it?.let { marker -> addMarker(marker) } }
        if (clustered.isNotEmpty()) addClusterMarkers(clustered)
    }

    override fun replaceCircles(list: List<Circle?>, clear: Boolean) {
        if (clear) {
            circles.forEach { it.remove() }
            circles.clear()
        }
        list.forEach { circle ->
            circle ?: return@forEach
            val options = CircleOptions()
                .center(TencentLatLng(circle.latitude, circle.longitude))
                .radius(circle.radius)
                .strokeWidth(DimensionUtilsKt.dpToPx(requireContext(), maxOf(circle.strokeWidth ?: 3f, 0f)).toFloat())
                .strokeColor(circle.color.parseColor(0xFF333333))
                .fillColor(circle.fillColor.parseColor(0L))
            OverlayOptionsHelper.applyLevelAndZIndex(options, circle.zIndex?.toInt(), circle.level)
            circles += map.addCircle(options)
        }
    }

    override fun replacePolygons(list: List<Polygon?>, clear: Boolean) {
        if (clear) {
            polygons.forEach { it.remove() }
            polygons.clear()
        }
        list.forEach { polygon ->
            val points = polygon?.points ?: return@forEach
            val options = PolygonOptions()
                .addAll(points.map { TencentLatLng(it.latitude, it.longitude) })
                .strokeWidth(DimensionUtilsKt.dpToPx(requireContext(), maxOf(polygon.strokeWidth ?: 3f, 0f)).toFloat())
                .strokeColor(polygon.strokeColor.parseColor(0xFF333333))
                .fillColor(polygon.fillColor.parseColor(0L))
            OverlayOptionsHelper.applyLevelAndZIndex(options, polygon.zIndex?.toInt(), polygon.level)
            polygons += map.addPolygon(options)
        }
    }

    override fun replacePolylines(list: List<Polyline?>, clear: Boolean) {
        if (clear) {
            polylines.forEach { it.remove() }
            polylines.clear()
        }
        list.forEach { polyline ->
            val points = polyline?.points ?: return@forEach
            val options = PolylineOptions()
                .addAll(points.map { TencentLatLng(it.latitude, it.longitude) })
                .color(polyline.color.parseColor(0xFF333333))
                .width(DimensionUtilsKt.dpToPx(requireContext(), maxOf(polyline.width ?: 3f, 0f)).toFloat())
                .setDottedLine(polyline.dottedLine)
            polyline.colorList?.let { list -> options.colors(list.map { it.parseColor(0xFF333333) }.toIntArray()) }
            OverlayOptionsHelper.applyLevelAndZIndex(options, polyline.zIndex?.toInt(), polyline.level)
            val line = map.addPolyline(options)
            polylines += line
            if (polyline.arrowLine) {
                // The arrow texture: a network icon when it loads, else the applet's file, else the
                // bundled one.
                options.arrow(true)
                val path = polyline.arrowIconPath
                if (URLUtil.isNetworkUrl(path)) {
                    val ref = Ref.ObjectRef<com.tencent.tencentmap.mapsdk.maps.model.Polyline?>()
                    ref.element = line
                    ImageLoader.get(requireContext()).load(path!!, PolylineBitmapCallback(this, options, ref))
                } else {
                    val file = path?.takeIf { it.isNotEmpty() }?.let { getMapHost()?.appConfig?.getLocalFileAbsolutePath(requireContext(), it) }
                    options.arrowTexture(
                        if (!file.isNullOrEmpty()) BitmapDescriptorFactory.fromPath(file)
                        else BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print_tencent)
                    )
                    line.setPolylineOptions(options)
                }
            }
        }
    }

    override fun updateCustomCallouts(list: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(list)
        for (marker in markers + (clusterManager?.markerCollection?.markers ?: emptyList())) {
            val params = getMarker(MapProvider.TENCENT, marker) ?: continue
            if (hasCallout(params)) {
                refreshIcon(this, params, marker)
            } else if (marker.isInfoWindowShown && params.customCallout != null) {
                marker.hideInfoWindow()
                marker.showInfoWindow()
            }
        }
    }

    override fun removeMarker(provider: MapProvider, marker: Any) {
        (marker as Marker).remove()
    }

    override fun initClusterManager() {
        val manager = TencentClusterManager(this)
        clusterManager = manager
        super.initClusterManager()
        manager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            override fun onMarkerClick(marker: Marker): Boolean {
                handleMarkerClick(marker)
                return true
            }
        })
        manager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                handleMarkerClick(marker)
                return true
            }
        })
        manager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<Marker, MyClusterItem> {
            override fun onClusterClick(marker: Marker, cluster: Cluster<MyClusterItem>): Boolean {
                if (isEnabled) zoomToCluster(cluster) else handleMarkerClick(marker, false)
                PageSubscribeMapEventNotifier.notifyMarkerClusterClick(
                    getMapHost(), mapParams.mapId, marker.hashCode().toLong(), cluster.position,
                    cluster.items.mapNotNull { it.model.id }
                )
                return true
            }
        })
    }

    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        runWhenMapReady {
            val builder = LatLngBounds.Builder()
            cluster.items.forEach { builder.include(TencentLatLng(it.position.latitude, it.position.longitude)) }
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(builder.build(), DimensionUtilsKt.dpToPx(requireContext(), 20)),
                400,
                null
            )
        }
    }

    /** A marker's tap opens or closes its callout (unless it is always shown) and tells the page. */
    private fun handleMarkerClick(marker: Marker, notify: Boolean = true) {
        val params = getMarker(MapProvider.TENCENT, marker) ?: return
        if (!hasCallout(params)) {
            var always = params.callout?.display == "ALWAYS"
            params.customCallout?.display?.let { always = it == "ALWAYS" }
            if (marker.isInfoWindowShown && !always) {
                marker.hideInfoWindow()
            } else if (!marker.isInfoWindowShown &&
                (params.customCallout != null || params.callout != null || params.title != null)
            ) {
                marker.showInfoWindow()
            }
        }
        if (notify) {
            PageSubscribeMapEventNotifier.notifyMarkerTap(getMapHost(), mapParams.mapId, getMarkerId(MapProvider.TENCENT, marker))
        }
    }

    companion object {
        /**
         * The privacy consent reaches the SDK before the map is made. [surface] is where the
         * runtime would have the map drawn; the map draws into its own view, and it is kept with
         * the params.
         */
        fun create(context: Context, params: MapParams, surface: Surface?): TencentMapFragment {
            runCatching {
                TencentMapInitializer.setAgreePrivacy(MapPrivacyPrefs.getTencentMapAgreePrivacy(context))
            }
            val fragment = TencentMapFragment()
            fragment.arguments = Bundle().apply {
                putParcelable("params", params)
                if (surface != null) putParcelable("surface", surface)
            }
            return fragment
        }
    }
}
