/*
 * Embeds an AMap map in an Android fragment and drives it from the MapParams a page passes in,
 * converting the shared map model (markers, circles, polygons, polylines, camera values) into AMap
 * SDK objects. Creation goes through newInstance, which pushes the stored privacy consent into
 * MapsInitializer and builds arguments holding both AMapOptions (initial camera and gestures) and
 * the MapParams under "params". Once the view exists, applySettings configures the map and
 * registers listeners that forward map taps, POI taps, region changes and marker clicks to
 * PageSubscribeMapEventNotifier. Markers requested before the map finishes loading wait in the
 * pending lists and are merged in the load callback. The SDK objects drawn here are kept in the
 * markers, polylines, circles and polygons lists so that replace calls with clear can remove them.
 */
package com.syvonix.mop.plugins.maps.map.amap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureSupportMapFragment
import com.amap.api.maps.model.AMapPara
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostExtKt
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.amap.extension.overlay.applyLevel
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManagerImpl
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker2.MarkerHelper
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.syvonix.mop.plugins.maps.map.provider.getMarker
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.map.provider.invertAngle
import com.syvonix.mop.plugins.maps.map.provider.parseColor
import java.util.Objects
import androidx.core.content.ContextCompat
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import com.syvonix.mop.plugins.maps.util.ThemeUtilsKt
import com.syvonix.mop.plugins.maps.map.model.Marker as MarkerParams

/**
 * Implements MapView for the AMap SDK's TextureSupportMapFragment, with SDK Marker and
 * MarkerOptions as the marker types.
 */
internal class AMapFragment : TextureSupportMapFragment(), MapView<Marker, MarkerOptions> {

    /**
     * Cached host; filled on the first successful lookup in getMapHost or by setMapHost.
     */
    private var host: Host? = null

    override val logTag: String = "AMapFragment"

    /**
     * Read from the "params" key that newInstance puts into the arguments. requireArguments throws
     * when there are no arguments, and the !! throws when the key is missing, so the fragment must
     * be created through newInstance.
     */
    override val mapParams: MapParams by lazy {
        requireArguments().getParcelable<MapParams>("params")!!
    }
    /**
     * Built on first access with requireActivity(), so it must first be read while the fragment is
     * attached.
     */
    override val mapContext: AMapContext by lazy {
        AMapContext(requireActivity(), mapParams.mapId, this, null, null)
    }

    override var isEnabled: Boolean = true

    /**
     * Becomes true only in the OnMapLoaded listener set up by applySettings.
     */
    private var mapLoaded: Boolean = false
    override val markers: MutableList<Marker> by lazy { ArrayList<Marker>() }
    override val polylines: MutableList<com.amap.api.maps.model.Polyline> by lazy {
        ArrayList<com.amap.api.maps.model.Polyline>()
    }
    override val circles: MutableList<com.amap.api.maps.model.Circle> by lazy {
        ArrayList<com.amap.api.maps.model.Circle>()
    }
    override val polygons: MutableList<com.amap.api.maps.model.Polygon> by lazy {
        ArrayList<com.amap.api.maps.model.Polygon>()
    }

    /**
     * Markers passed to replaceMarkers while mapParams.markers is still non-null. They are
     * appended to the parent's markers when the map loads, then cleared.
     */
    override val waitingAddMarkersFromApi: MutableList<MarkerParams?> by lazy { ArrayList<MarkerParams?>() }
    /**
     * Marker ids to leave out when the pending markers are merged at load; cleared after that
     * merge.
     */
    override val waitingRemoveMarkersFromApi: MutableList<Long> by lazy { ArrayList<Long>() }
    override var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>? = null

    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var calloutListeners: List<MapView.CalloutListener>? = null

    /**
     * Only stored and returned by the accessors below; nothing in this class reads it.
     */
    private var lastUpdateTime: Long = 0L
    override var active: Boolean = false

    // 单独保留 Lazy 以便销毁时判断 handler 是否已创建
    private val handlerLazy = lazy {
        Handler()
    }

    override val handler: Handler by handlerLazy

    override var lastLocation: LatLng? = null

    /**
     * Built on the first call of setMyLocationEnabled(true), which needs a context. The fix
     * interval is 2000 ms. A transparent zero-width stroke leaves only the accuracy fill visible,
     * and the marker icon is decoded from a drawable resource.
     */
    val myLocationStyle: MyLocationStyle by lazy {
        MyLocationStyle().apply {
            interval(2000)
            myLocationType(5)

            strokeWidth(0f)
            strokeColor(Color.TRANSPARENT)
            radiusFillColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.fin_mop_plugins_color_location_radius_fill
                )
            )

            myLocationIcon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        requireActivity().resources,
                        R.drawable.fin_mop_plugins_map_location_marker
                    )
                )
            )
        }
    }

    /**
     * Returns the cached host if there is one. Otherwise it walks up from the fragment's view to
     * find one and caches any hit. Before the view exists, or when no host is found, it returns
     * null and tries again on the next call.
     */
    override fun getMapHost(): Host? {
        if (host == null) {
            val rootView = view
            if (rootView != null) {
                val foundHost = HostExtKt.findHostFromParent(rootView)
                if (foundHost != null) {
                    setMapHost(foundHost)
                    return foundHost
                }
            }
            return null
        }
        return host
    }

    override fun setMapHost(host: Host?) {
        this.host = host
    }

    /**
     * Map configuration waits until the view exists, because applySettings and the host lookup
     * depend on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setLogoPosition()
        applySettings()
    }

    /**
     * Clears pending handler work and cluster state after the framework has destroyed the
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        onMapDestroy()
    }

    /**
     * Turning location off also clears lastLocation and removes the location-change listener.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setMyLocationEnabled(false)
    }

    /**
     * isInitialized keeps teardown from creating a Handler only to clear it; every posted callback
     * and message is dropped before the cluster manager is destroyed.
     */
    override fun onMapDestroy() {
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        clusterManager?.destroy()
        super.onMapDestroy()
    }

    /**
     * Applies every MapParams option to the map and installs the event listeners. Each option
     * prefers the nested setting value, then the top-level field, then a default.
     */
    override fun applySettings() {
        super.applySettings()

        with(map) {
            val appConfig = getMapHost()?.appConfig
            // Night style is used only when the app config enables dark mode and the device is in
            // dark mode at that moment.
            if (appConfig != null && appConfig.darkMode) {
                if (ThemeUtilsKt.isDarkMode(this@AMapFragment.requireContext())) {
                    mapType = AMap.MAP_TYPE_NIGHT
                }
            }

            // Clamps into 3..20, for example minScale 1.5 becomes 3, 25 becomes 20, and null falls
            // back to 3. maxScale is clamped the same way but defaults to 20.
            val min = mapParams.minScale?.let { if (it < 3f) 3f else it }?.let {
                if (it > 20f) 20f else it
            } ?: 3f
            setMinZoomLevel(min)

            val max = mapParams.maxScale?.let { if (it < 3f) 3f else it }?.let {
                if (it > 20f) 20f else it
            } ?: 20f
            setMaxZoomLevel(max)
            val enableTraffic =
                mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false
            isTrafficEnabled = enableTraffic

            // Buildings are shown unless the parameters turn them off.
            showBuildings(mapParams.enableBuilding ?: true)

            uiSettings.isCompassEnabled =
                mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
            // 比例尺
            uiSettings.isScaleControlsEnabled =
                mapParams.setting?.showScale ?: mapParams.showScale ?: false
            // 定位
            setShowLocation(
                mapParams.setting?.showLocation ?: mapParams.showLocation ?: false
            )
            // Initial overlays are drawn with clear set to true, so anything these lists already
            // track is removed first.
            mapParams.circles?.also {
                replaceCircles(it, true)
            }

            mapParams.polygons?.also {
                replacePolygons(it, true)
            }

            mapParams.polyline?.also {
                replacePolylines(it, true)
            }
            val enableSatellite =
                mapParams.setting?.enableSatellite ?: mapParams.enableSatellite ?: false
            val enablePoi = mapParams.enablePoi ?: true

            // This comes after the night-mode check, so satellite mode replaces the night map type
            // when both apply.
            if (enableSatellite) {
                mapType = AMap.MAP_TYPE_SATELLITE
            }
            // POIs are shown by default; hiding map text is the only way they are turned off here.
            if (!enablePoi) {
                showMapText(false)
            }
            // Fits the camera to the given points through mapContext.
            mapParams.includePoints?.also {
                mapContext.fitView(it)
            }

            // Runs once the SDK reports the map has loaded. Parent markers are merged with markers
            // queued through the API, and any whose id is in the removal list are dropped. For
            // example, parent [A, B] plus queued [C] with B's id queued for removal gives
            // replaceMarkers([A, C], true).
            setOnMapLoadedListener {
                setMapLoaded(true)

                val userMarkers = mapParams.markers
                if (userMarkers != null) {
                    // Must be set to null before replaceMarkers runs. While it is non-null,
                    // replaceMarkers only queues markers and draws nothing.
                    mapParams.markers = null
                    // 合并父级传递的markers与地图加载前通过api添加的markers
                    val finalMarkers = userMarkers + waitingAddMarkersFromApi
                    val filteredMarkers = finalMarkers.filter {
                        it != null && !waitingRemoveMarkersFromApi.contains(it.id)
                    }
                    waitingAddMarkersFromApi.clear()
                    waitingRemoveMarkersFromApi.clear()
                    replaceMarkers(filteredMarkers, true)
                }

                // The update event is sent on every load, whether or not there were parent markers
                // to merge.
                PageSubscribeMapEventNotifier.notifyUpdated(getMapHost(), mapParams.mapId)
            }

            setOnMapClickListener {
                PageSubscribeMapEventNotifier.notifyTap(
                    getMapHost(), mapParams.mapId,
                    it.longitude, it.latitude
                )
            }

            // onCameraChange fires many times while the camera moves. The idle flag makes the
            // region-change start event fire once per movement, and onCameraChangeFinish resets
            // the flag.
            setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                private var idle = true
                override fun onCameraChange(position: CameraPosition?) {
                    if (idle) {
                        idle = false
                        // 地图移动开始
                        PageSubscribeMapEventNotifier.notifyRegionChange(
                            getMapHost(),
                            mapParams.mapId,
                            true
                        )
                    }
                }

                // Sends the final region with the camera values and visible bounds, then
                // recomputes clusters for the new viewport.
                override fun onCameraChangeFinish(position: CameraPosition) {
                    idle = true
                    notifyCameraChanged(position)

                    clusterManager?.updateClusters()
                }
            })
            setOnPOIClickListener {
                val latLng = it.coordinate
                PageSubscribeMapEventNotifier.notifyPoiTap(
                    getMapHost(), mapParams.mapId, it.name,
                    latLng.longitude, latLng.latitude
                )
            }
        }
    }

    /**
     * Casts to the SDK Marker and throws ClassCastException for any other type; provider is not
     * used.
     */
    override fun removeMarker(provider: MapProvider, marker: Any) {
        (marker as Marker).remove()
    }

    override fun getMapProvider(): MapProvider {
        return MapProvider.AMAP
    }

    override fun isMapLoaded(): Boolean {
        return this.mapLoaded
    }

    fun setMapLoaded(mapLoaded: Boolean) {
        this.mapLoaded = mapLoaded
    }

    override fun getLastUpdateTime(): Long {
        return this.lastUpdateTime
    }

    override fun setLastUpdateTime(lastUpdateTime: Long) {
        this.lastUpdateTime = lastUpdateTime
    }

    /**
     * True once the fragment's AMap instance is available.
     */
    override val isMapReady: Boolean
        get() = map != null

    override fun redraw() {
        map.runOnDrawFrame()
    }

    override fun setPoiEnabled(enabled: Boolean) {
        map.showMapText(enabled)
    }

    override fun setBuildingsEnabled(enabled: Boolean) {
        map.showBuildings(enabled)
    }

    /**
     * Turning satellite off always sets the normal type, which also replaces a night type set by
     * applySettings.
     */
    override fun setSatelliteMode(enabled: Boolean) {
        val value = if (enabled) AMap.MAP_TYPE_SATELLITE else AMap.MAP_TYPE_NORMAL
        with(map) {
            if (mapType != value) {
                mapType = value
            }
        }
    }

    /**
     * This setter and the similar ones below write a setting only when it differs from the map's
     * current value.
     */
    override fun setScrollGesturesEnabled(enabled: Boolean) {
        with(map) {
            if (uiSettings.isScrollGesturesEnabled != enabled) {
                uiSettings.isScrollGesturesEnabled = enabled
            }
        }
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        with(map) {
            if (uiSettings.isZoomGesturesEnabled != enabled) {
                uiSettings.isZoomGesturesEnabled = enabled
            }
        }
    }

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        with(map) {
            if (uiSettings.isRotateGesturesEnabled != enabled) {
                uiSettings.isRotateGesturesEnabled = enabled
            }
        }
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        with(map) {
            if (uiSettings.isTiltGesturesEnabled != enabled) {
                uiSettings.isTiltGesturesEnabled = enabled
            }
        }
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        with(map) {
            if (isTrafficEnabled != enabled) {
                isTrafficEnabled = enabled
            }
        }
    }

    /**
     * Applies only the camera values that are given. When all four are present they go into one
     * combined animation. Otherwise position and zoom together use newLatLngZoom, position alone
     * is moved without animation, and zoom, rotation and tilt animate separately over 400 ms.
     */
    override fun syncCamera(
        longitude: Double?,
        latitude: Double?,
        scale: Float?,
        rotate: Float?,
        tilt: Float?
    ) {
        // hasLatLng is true when at least one coordinate is present; a missing one is filled from
        // the current camera target.
        val hasLatLng = !(latitude == null && longitude == null)
        val hasScale = scale != null
        val hasRotate = rotate != null
        val hasTilt = tilt != null
        if (!hasLatLng && !hasScale && !hasRotate && !hasTilt) {
            return
        }
        val angle = rotate?.let { invertAngle(it) }
        // Clamped into 3..20, for example 2 becomes 3 and 21.5 becomes 20; stays null when no
        // scale is given.
        val zoom = scale?.let { if (it < 3f) 3f else it }?.let { if (it > 20f) 20f else it }

        // A half-given coordinate is only logged; the update goes on with the missing value taken
        // from the camera target.
        if ((latitude != null && longitude == null) || (latitude == null && longitude != null)) {
            Log.e(
                "AMapFragment",
                "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude"
            )
        }

        // 同时改变所有参数
        if (hasLatLng && hasScale && hasRotate && hasTilt) {
            runWhenMapReady {
                // Lazy, so the camera target is read only when one of the coordinates is missing.
                val target by lazy {
                    map.cameraPosition.target
                }
                val newLatLng = com.amap.api.maps.model.LatLng(
                    latitude ?: target.latitude,
                    longitude ?: target.longitude
                )

                map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            newLatLng, zoom!!,
                            tilt!!, angle!!
                        )
                    ), 400, null
                )

            }
            return
        }

        // 同时改变zoom和latlng
        var withZoomSet = false
        if (hasLatLng && hasScale) {
            withZoomSet = true
            runWhenMapReady {
                val target by lazy {
                    map.cameraPosition.target
                }
                val newLatLng = com.amap.api.maps.model.LatLng(
                    latitude ?: target.latitude,
                    longitude ?: target.longitude
                )

                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        newLatLng,
                        zoom!!
                    ), 400, null
                )
            }
        }
        // 坐标变化
        if (hasLatLng && !withZoomSet) {
            runWhenMapReady(false) {
                val target by lazy {
                    map.cameraPosition.target
                }
                val newLatLng = com.amap.api.maps.model.LatLng(
                    latitude ?: target.latitude,
                    longitude ?: target.longitude
                )

                map.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        newLatLng
                    )
                )
            }
        }
        // 缩放变化
        if (hasScale && !withZoomSet) {
            runWhenMapReady {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoom!!), 400, null)
            }
        }
        // Rotation and tilt each start their own 400 ms animation even after the combined position
        // and zoom update has started.
        if (hasRotate) {
            runWhenMapReady {
                map.animateCamera(
                    CameraUpdateFactory.changeBearing(angle!!),
                    400,
                    null
                )
            }
        }
        if (hasTilt) {
            runWhenMapReady {
                map.animateCamera(
                    CameraUpdateFactory.changeTilt(tilt!!),
                    400,
                    null
                )
            }
        }
    }

    /**
     * Calls removeMarkers with the same parameters first, then builds the SDK marker through
     * MarkerHelper and tracks it in markers.
     */
    fun addMarker(marker: MarkerParams): Marker {
        removeMarkers(listOf(marker))
        val addedMarker: Marker = MarkerHelper.addMarker(this, marker)
        markers.add(addedMarker)

        return addedMarker
    }

    /**
     * Draws marker parameters, first removing every tracked marker and clustered item when clear
     * is set. The result depends on load state, whether clustering is on, and each marker's
     * joinCluster flag.
     */
    override fun replaceMarkers(list: List<MarkerParams?>, clear: Boolean) {
        var hitTest: ArrayList<MarkerParams?>? = null

        if (clear) {
            // 清空父级传递的markers
            mapParams.markers = null
            markers.forEach {
                it.remove()
            }
            markers.clear()

            clusterManager?.let {
                val set = it.algorithm.items
                // 之前有数据的才进行删除
                if (set.isNotEmpty()) {
                    it.clearItems()
                    it.cluster()
                }
            }
        }

        // An empty list still clears the map when clear is set, then returns.
        if (list.isEmpty()) return
        // While parent markers are still pending (the map has not loaded), the list is queued and
        // merged by the load listener.
        if (mapParams.markers != null) {
            // 地图尚未加载完成，先暂存，加载完成后统一添加
            waitingAddMarkersFromApi.addAll(list)
            return
        }

        // With clustering disabled, markers carrying a clusterId are matched against existing
        // cluster markers by the marker's hashCode (the same value sent as the id in cluster click
        // events) and updated in place. Every marker with a clusterId is left out of the new adds
        // below.
        clusterManager?.also { manager ->
            if (!manager.isClusterEnabled) {
                // 已经在地图上的，无需创建新的
                hitTest = list.filterTo(ArrayList()) { it?.clusterId != null }
                hitTest?.forEach { marker ->
                    manager.clusterMarkerCollection.markers.firstOrNull {
                        marker?.clusterId == it.hashCode().toLong()
                    }
                        ?.let { clusterMarker ->
                            MarkerHelper.updateMarker(this, marker!!, clusterMarker)
                        }
                }
            }
        }

        // 单点marker / 聚合marker分组
        val singleMarkers = list.filterTo(ArrayList()) { it?.joinCluster == true }
        // Works on a copy so the caller's list is not changed; null entries are skipped.
        list.toMutableList().apply {
            hitTest?.also { removeAll(it) }
            removeAll(singleMarkers)
        }.forEach {
            it ?: return@forEach
            addMarker(it)
        }
        // 聚合点的添加
        if (singleMarkers.isNotEmpty()) {
            addClusterMarkers(singleMarkers)
        }
    }

    /**
     * Redraws circles from the shared model. A null or negative stroke width becomes 3 or 0. The
     * width is passed as given, without the dp conversion that polygons and polylines get. The
     * stroke defaults to opaque grey and the fill to fully transparent.
     */
    override fun replaceCircles(list: List<Circle?>, clear: Boolean) {
        if (clear) {
            circles.forEach {
                it.remove()
            }
            circles.clear()
        }

        list.forEach { circle ->
            circle ?: return@forEach
            val finalStrokeWidth = Math.max(circle.strokeWidth ?: 3f, 0f)
            val options = CircleOptions()
                .center(
                    com.amap.api.maps.model.LatLng(
                        circle.latitude,
                        circle.longitude
                    )
                )
                .strokeColor(circle.color.parseColor(0xFF333333))
                .fillColor(circle.fillColor.parseColor(0L))
                .radius(circle.radius)
                .strokeWidth(finalStrokeWidth)
                .applyLevel(null, circle.level)

            circles += map.addCircle(options)
        }
    }

    /**
     * Polygons without points are skipped. The stroke width is clamped to at least 0, default 3,
     * then converted from dp to pixels, and zIndex and level are passed to applyLevel.
     */
    override fun replacePolygons(list: List<Polygon?>, clear: Boolean) {
        if (clear) {
            polygons.forEach {
                it.remove()
            }
            polygons.clear()
        }

        list.forEach { polygon ->
            val points = polygon?.points ?: return@forEach

            val finalStrokeWidth = Math.max(polygon.strokeWidth ?: 3f, 0f)

            val options = PolygonOptions().addAll(points.map {
                com.amap.api.maps.model.LatLng(it.latitude, it.longitude)
            })
                .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                .strokeWidth(DimensionUtilsKt.dpToPx(requireContext(), finalStrokeWidth).toFloat())
                .strokeColor(polygon.strokeColor.parseColor(0xFF333333))
                .fillColor(polygon.fillColor.parseColor(0L))
                .applyLevel(polygon.zIndex, polygon.level)

            polygons += map.addPolygon(options)
        }
    }

    /**
     * With clear set, tracked polylines are removed first. Each entry is then drawn, and
     * drawPolyline skips nulls and entries without points.
     */
    override fun replacePolylines(list: List<Polyline?>, clear: Boolean) {
        if (clear) {
            polylines.forEach {
                it.remove()
            }
            polylines.clear()
        }

        list.forEach {
            drawPolyline(it)
        }
    }

    /**
     * Builds one polyline from the model with round joins and caps, a width in dp converted to
     * pixels (default 3) and a 90 dp gap between footprint icons. When arrowLine is set, a
     * footprint texture is also attached. The polyline is added to the map and tracked at the end.
     */
    private fun drawPolyline(polyline: Polyline?) {
        val points = polyline?.points ?: return
        // Holds the added polyline so the async image callbacks can push the loaded texture onto
        // it; setOptions is skipped through ?. while it is still null.
        var mOptions: com.amap.api.maps.model.Polyline? = null
        val finalWidth = Math.max(polyline.width ?: 3f, 0f)
        val options = PolylineOptions()
        options.setPoints(points.map {
            com.amap.api.maps.model.LatLng(it.latitude, it.longitude)
        })
        options.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
            .lineCapType(PolylineOptions.LineCapType.LineCapRound)
            .color(polyline.color.parseColor(0xFF333333))
            .width(DimensionUtilsKt.dpToPx(requireContext(), finalWidth).toFloat())
            .setDottedLine(polyline.dottedLine)
            .applyLevel(null, polyline.level)
            .setFootPrintGap(DimensionUtilsKt.dpToPx(requireContext(), 90).toFloat())

        polyline.colorList?.also { array ->
            options.colorValues(array.map {
                it.parseColor(0xFF333333)
            })
        }
        // A colour list with one entry becomes the plain line colour.
        if (options.colorValues != null && options.colorValues.size == 1) {
            options.color(options.colorValues.first())
        }
        if (polyline.arrowLine) {
            val arrowIconPath = polyline.arrowIconPath
            // A network icon loads asynchronously. Success or failure then updates the drawn line
            // on the UI thread, and a failure uses the bundled footprint drawable.
            if (URLUtil.isNetworkUrl(arrowIconPath)) {
                ImageLoader.get(requireContext()).load(arrowIconPath!!, object : BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        activity?.runOnUiThread {
                            options.setFootPrintTexture(
                                BitmapDescriptorFactory.fromBitmap(bitmap)
                            )
                            mOptions?.setOptions(options)
                        }
                    }

                    override fun onLoadFailure() {
                        activity?.runOnUiThread {
                            options.setFootPrintTexture(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.fin_mop_plugins_map_line_foot_print
                                )
                            )
                            mOptions?.setOptions(options)
                        }
                    }

                })
            } else {
                // A non-network path is resolved to a local file through the app config; when that
                // gives nothing, the bundled drawable is used.
                val localFilePath = if (!arrowIconPath.isNullOrEmpty()) {
                    getMapHost()?.appConfig?.getLocalFileAbsolutePath(requireContext(), arrowIconPath)
                } else {
                    null
                }

                if (!localFilePath.isNullOrEmpty()) {
                    options.setFootPrintTexture(BitmapDescriptorFactory.fromPath(localFilePath))
                } else {
                    options.setFootPrintTexture(
                        BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print)
                    )
                }
            }
        }

        mOptions = map.addPolyline(options)
        polylines.add(mOptions!!)
    }

    /**
     * Returns 0 before the map is ready; otherwise the camera bearing passed through invertAngle.
     */
    override fun getRotate(): Float {
        if (!isMapReady) {
            return 0F
        }
        with(map) {
            return invertAngle(cameraPosition.bearing)
        }
    }

    /**
     * Collects the plain markers and clustered item markers, plus cluster markers when clustering
     * is disabled. Markers with a callout get their view icon rebuilt. Shown info windows with a
     * customCallout are hidden and shown again so they pick up the new callout content.
     */
    override fun updateCustomCallouts(list: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(list)
        var allMarkers: List<Marker> = markers
        clusterManager?.let {
            allMarkers = allMarkers + it.markerCollection.markers
            if (!it.isClusterEnabled) {
                allMarkers = allMarkers + it.clusterMarkerCollection.markers
            }
        }
        for (marker in allMarkers) {
            val markerParams = getMarker(MapProvider.AMAP, marker) ?: continue
            if (hasCallout(markerParams)) {
                MarkerHelper.applyViewIcon(this, markerParams, marker)
            } else if (marker.isInfoWindowShown && markerParams.customCallout != null) {
                marker.hideInfoWindow()
                marker.showInfoWindow()
            }
        }
    }

    /**
     * Same 3..20 clamp as applySettings; for example 2.5 becomes 3. The level is written only when
     * it changes.
     */
    override fun setMinZoom(value: Float) {
        val zoom = value.let { if (it < 3f) 3f else it }
            .let { if (it > 20f) 20f else it }

        with(map) {
            if (minZoomLevel != zoom) {
                setMinZoomLevel(zoom)
            }
        }
    }

    override fun setMaxZoom(value: Float) {
        val zoom = value.let { if (it < 3f) 3f else it }
            .let { if (it > 20f) 20f else it }

        with(map) {
            if (maxZoomLevel != zoom) {
                setMaxZoomLevel(zoom)
            }
        }
    }

    override fun setShowCompass(enabled: Boolean) {
        with(map) {
            if (uiSettings.isCompassEnabled != enabled) {
                uiSettings.isCompassEnabled = enabled
            }
        }
    }

    override fun setShowScale(enabled: Boolean) {
        with(map) {
            if (uiSettings.isScaleControlsEnabled != enabled) {
                uiSettings.isScaleControlsEnabled = enabled
            }
        }
    }

    /**
     * Only positions 0, 1 and 2 are passed to the SDK; any other value is ignored.
     */
    override fun setLogoPosition(position: Int) {
        when (position) {
            0 -> map.uiSettings.setLogoPosition(0)
            1 -> map.uiSettings.setLogoPosition(1)
            2 -> map.uiSettings.setLogoPosition(2)
        }
    }

    /**
     * Does nothing while the fragment has no context.
     */
    override fun setMyLocationEnabled(enabled: Boolean) {
        if (context != null) {
            if (enabled) {
                map.setOnMyLocationChangeListener { location ->
                    if (location.latitude != 0.0 && location.longitude != 0.0) {
                        lastLocation = LatLng(location.latitude, location.longitude)
                    }
                }
                map.setMyLocationStyle(myLocationStyle)
                map.isMyLocationEnabled = true
            } else {
                lastLocation = null
                map.setOnMyLocationChangeListener(null)
                map.isMyLocationEnabled = false
            }
        }
    }

    /**
     * Builds the initial camera and gesture options. params.latitude and params.longitude must be
     * non-null or the !! throws. Scale defaults to 16 and is not clamped here. Zoom controls are
     * always off; zoom and scroll gestures default on, tilt and rotate default off.
     */
    fun createMapOptions(context: Context, params: MapParams): AMapOptions {
        val options = AMapOptions()
        val rotate = invertAngle(params.setting?.rotate ?: params.rotate ?: 0f)
        val skew = params.setting?.skew ?: params.skew ?: 0f
        options.camera(
            CameraPosition.Builder()
                .target(com.amap.api.maps.model.LatLng(params.latitude!!, params.longitude!!))
                .zoom(params.scale ?: 16f)
                .bearing(rotate)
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
     * Reports the end of a camera move with bearing (through invertAngle), tilt, zoom, centre, and
     * the south-west and north-east corners of the visible region taken from the projection.
     */
    fun notifyCameraChanged(position: CameraPosition) {
        val rotate = invertAngle(position.bearing)
        val target = position.target
        val latLngBounds = map.projection.visibleRegion.latLngBounds
        val southwest = latLngBounds.southwest
        val northeast = latLngBounds.northeast
        PageSubscribeMapEventNotifier.notifyRegionChange(
            getMapHost(),
            mapParams.mapId,
            false,
            null,
            rotate,
            position.tilt,
            position.zoom,
            target.longitude,
            target.latitude,
            southwest.longitude,
            southwest.latitude,
            northeast.longitude,
            northeast.latitude
        )
    }

    /**
     * clusterManager is assigned before super.initClusterManager() runs, so the property is
     * already set during the inherited setup. Every listener below returns true.
     */
    override fun initClusterManager() {
        val manager: ClusterManager<MyClusterItem, Marker, MarkerOptions> = ClusterManagerImpl(this)
        clusterManager = manager
        super.initClusterManager()
        manager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            override fun onMarkerClick(marker: Marker): Boolean {
                // A marker whose first icon equals the my-location style's icon is reported as an
                // anchor-point tap instead of a marker tap.
                val myLocationIcon = map.myLocationStyle?.myLocationIcon
                if (myLocationIcon != null && marker.icons.firstOrNull() == myLocationIcon) {
                    val position = marker.options.position
                    PageSubscribeMapEventNotifier.notifyAnchorPointTap(
                        getMapHost(), mapParams.mapId,
                        position.longitude, position.latitude
                    )
                    FLog.d("AMapFragment", "\u70b9\u51fb\u6211\u7684\u4f4d\u7f6emarker")
                    return true
                }
                FLog.d("AMapFragment", "\u70b9\u51fb\u4e0d\u53c2\u4e0e\u805a\u5408\u7684marker")
                handleMarkerClick(marker)
                return true
            }
        })
        manager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                FLog.d("AMapFragment", "\u70b9\u51fb\u53c2\u4e0e\u805a\u5408\u7684\u5355\u4e2amarker")
                handleMarkerClick(marker)
                return true
            }
        })
        // With isEnabled, a cluster click zooms to fit its items. Otherwise it goes through
        // handleMarkerClick without sending a marker-tap event. Either way, a cluster click event
        // is sent with the marker's hashCode as its id and the ids of the items in the cluster.
        manager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<Marker, MyClusterItem> {
            override fun onClusterClick(marker: Marker, cluster: Cluster<MyClusterItem>): Boolean {
                FLog.d("AMapFragment", "\u70b9\u51fb\u805a\u5408\u65cfmarker")
                if (isEnabled) {
                    zoomToCluster(cluster)
                } else {
                    handleMarkerClick(marker, false)
                }
                PageSubscribeMapEventNotifier.notifyMarkerClusterClick(
                    getMapHost(),
                    mapParams.mapId,
                    marker.hashCode().toLong(),
                    cluster.position,
                    cluster.items.mapNotNull { it.model.id }
                )
                return true
            }
        })
    }

    /**
     * Fits the camera to the bounds of every item in the cluster with 20 dp padding, animated over
     * 400 ms once the map is ready.
     */
    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        runWhenMapReady {
            FLog.d("AMapFragment", "\u805a\u5408\u65cfmarker\u6563\u5f00")
            val builder = LatLngBounds.Builder()
            cluster.items.forEach {
                builder.include(
                    com.amap.api.maps.model.LatLng(it.position.latitude, it.position.longitude)
                )
            }
            val bounds = builder.build()
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, DimensionUtilsKt.dpToPx(requireContext(), 20)),
                400,
                null
            )
        }
    }

    /**
     * Toggles the info window for markers without a callout, then sends a marker-tap event when
     * notify is true. Markers with no matching parameters are ignored.
     */
    private fun handleMarkerClick(marker: Marker, notify: Boolean = true) {
        val provider = MapProvider.AMAP
        val markerParams = getMarker(provider, marker) ?: return
        if (!hasCallout(markerParams)) {
            val infoWindowShown = marker.isInfoWindowShown
            // A customCallout display value overrides the callout's. For example, callout "ALWAYS"
            // with customCallout "BYCLICK" gives false.
            var alwaysDisplay = markerParams.callout?.display?.let { it == "ALWAYS" } ?: false
            markerParams.customCallout?.display?.let {
                alwaysDisplay = it == "ALWAYS"
            }
            // A shown window is hidden unless its display is "ALWAYS". A hidden window is shown
            // only if the marker has a custom callout, a callout or a title.
            if (infoWindowShown && !alwaysDisplay) {
                marker.hideInfoWindow()
            } else if (!infoWindowShown && (markerParams.customCallout != null ||
                        markerParams.callout != null || markerParams.title != null)
            ) {
                marker.showInfoWindow()
            }
        }
        if (notify) {
            PageSubscribeMapEventNotifier.notifyMarkerTap(
                getMapHost(), mapParams.mapId,
                getMarkerId(provider, marker)
            )
        }
    }

    companion object {
        /**
         * Applies the stored privacy flags to MapsInitializer before creating the fragment,
         * ignoring any throwable. Then it copies the arguments bundle produced for the built
         * AMapOptions, adds the MapParams under "params" and attaches the result to the new
         * fragment.
         */
        fun newInstance(context: Context, params: MapParams): AMapFragment {
            val (privacyContains, privacyShow, privacyAgree) = MapPrivacyPrefs.getAmapAgreePrivacy(context)
            try {
                MapsInitializer.updatePrivacyShow(context, privacyContains, privacyShow)
            } catch (ignored: Throwable) {
            }
            try {
                MapsInitializer.updatePrivacyAgree(context, privacyAgree)
            } catch (ignored: Throwable) {
            }
            val fragment = AMapFragment()
            // 借用 newInstance 生成携带 AMapOptions 的 arguments
            val mapFragment = TextureSupportMapFragment.newInstance(fragment.createMapOptions(context, params))
            val arguments = mapFragment.requireArguments()
            arguments.putParcelable("params", params)
            fragment.arguments = arguments
            return fragment
        }
    }
}
