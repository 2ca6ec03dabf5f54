/*
 * Shows a Baidu map inside a fragment and adapts it to the shared map interface, so one set of
 * model calls can drive this provider. Model polylines, polygons, circles and markers are turned
 * into Baidu option objects, drawn as overlays and kept in lists so later replace calls can remove
 * them. create() passes privacy consent and initializes the SDK, onCreateView builds the map view
 * and can send its rendering to an outside Surface, and onViewCreated applies the settings, draws
 * the first overlays and registers listeners that forward taps, region changes and location taps
 * to the page. Applet scale and Baidu zoom differ by one, and rotation goes through invertAngle
 * both ways.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Circle
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.platform.comapi.map.MapTextureView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostExtKt
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import com.syvonix.mop.plugins.maps.location.LocationSdkAvailability
import com.syvonix.mop.plugins.maps.map.MapView
import com.syvonix.mop.plugins.maps.map.cluster.clustering.BaiduClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.clustering.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.clustering.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.marker2.createMarker
import com.syvonix.mop.plugins.maps.map.marker2.refreshMarkerIcon
import com.syvonix.mop.plugins.maps.map.marker2.showCallout
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.provider.getMarker
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.map.provider.invertAngle
import com.syvonix.mop.plugins.maps.map.provider.ColorUtils
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import java.lang.reflect.Field
import java.util.Locale
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

/**
 * Runs on the main thread through fragment callbacks. Overlay, camera and gesture calls use
 * baiduMap directly, except syncCamera and zoomToCluster, which defer through runWhenMapReady.
 */
@Suppress("unused")
class BaiduMapFragment : SupportMapFragment(), MapView<Marker, MarkerOptions> {

    override val logTag = "BaiduMapFragment"

    private var mapHost: Host? = null

    /**
     * Returns the host set from outside when there is one. Otherwise it searches up from the
     * fragment's view and caches what it finds. Before the view exists the result is null and
     * nothing is cached.
     */
    override fun getMapHost(): Host? = mapHost ?: view?.let { HostExtKt.findHostFromParent(it) }?.also { mapHost = it }

    override fun setMapHost(host: Host?) {
        mapHost = host
    }

    override var customCallouts: List<CustomCalloutCoverParams>? = null

    /**
     * Read on first use from the "params" argument that create() stores. It throws if the fragment
     * was built without that argument.
     */
    override val mapParams: MapParams by lazy {
        requireArguments().getParcelable<MapParams>("params")!!
    }

    /**
     * Built on first use, and it needs an attached activity at that moment because of the
     * activity!! call.
     */
    override val mapContext: BaiduMapContext by lazy {
        BaiduMapContext(
            activity!!,
            mapParams.mapId,
            this,
            null,
            null
        )
    }

    /**
     * Set to true only inside the map-loaded callback registered in applySettings. Nothing in this
     * class resets it.
     */
    private var mapLoaded: Boolean = false

    override fun isMapLoaded(): Boolean = mapLoaded

    /**
     * Checked when a cluster is tapped: the map zooms into the cluster only while this is true.
     */
    override var isEnabled = true

    /**
     * Every polyline drawn by drawPolyline is added here, so replacePolylines can remove it later
     * when asked to clear.
     */
    override val polylines: MutableList<com.baidu.mapapi.map.Polyline> by lazy {
        mutableListOf<com.baidu.mapapi.map.Polyline>()
    }

    /**
     * Holds directly added markers only. Clustered markers live in the cluster manager's own
     * collection.
     */
    override val markers: MutableList<Marker> by lazy {
        mutableListOf<Marker>()
    }

    override val circles: MutableList<Circle> by lazy {
        mutableListOf<Circle>()
    }

    override val polygons: MutableList<com.baidu.mapapi.map.Polygon> by lazy {
        mutableListOf<com.baidu.mapapi.map.Polygon>()
    }

    /**
     * Queued camera and include-point requests. They are replayed once when the map finishes
     * loading and then set to null.
     */
    override var calloutListeners: List<MapView.CalloutListener>? = null

    override val waitingAddMarkersFromApi: MutableList<com.syvonix.mop.plugins.maps.map.model.Marker?> by lazy { mutableListOf<com.syvonix.mop.plugins.maps.map.model.Marker?>() }

    override val waitingRemoveMarkersFromApi: MutableList<Long> by lazy { mutableListOf<Long>() }

    override var active = false

    /**
     * Kept as a separate Lazy so onMapDestroy can check isInitialized() without creating a Handler
     * just to clear it.
     */
    private val handlerRef: Lazy<Handler> = lazy { Handler() }

    override val handler: Handler by handlerRef

    override var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>? = null

    private var timestamp = 0L

    override fun getLastUpdateTime(): Long = timestamp

    override fun setLastUpdateTime(lastUpdateTime: Long) {
        timestamp = lastUpdateTime
    }

    private var locationClient: LocationClient? = null

    override var lastLocation: LatLng? = null

    /**
     * Stops any running client before building a new one, so enabling the location layer again
     * does not leave an earlier client running. If the constructor throws, the error is only
     * logged.
     */
    private fun startLocation() {
        locationClient?.stop()
        try {
            locationClient = LocationClient(context)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("BaiduMapFragment", e.toString())
        }

        locationClient?.let { client ->

            client.registerLocationListener(object : BDAbstractLocationListener() {

                // GPS, offline and network fixes are accepted. Each one updates lastLocation,
                // which the location-click listener reads, and pushes accuracy, direction and
                // position to the map's location layer. Any other type, including a null location,
                // is only logged.
                override fun onReceiveLocation(location: BDLocation?) {
                    when (location?.locType) {
                        BDLocation.TypeGpsLocation,
                        BDLocation.TypeOffLineLocation, BDLocation.TypeNetWorkLocation -> {
                            lastLocation = LatLng(location.latitude, location.longitude)
                            val myLocationData =
                                MyLocationData.Builder()
                                    .accuracy(location.radius)
                                    .direction(location.direction)
                                    .latitude(location.latitude)
                                    .longitude(location.longitude)
                                    .build()
                            baiduMap.setMyLocationData(myLocationData)
                        }
                        else -> {
                            FLog.d("BaiduMapFragment", "located failure! baidu locType:${location?.locType}")
                        }
                    }
                }

                override fun onLocDiagnosticMessage(resultCode: Int, diagnosticType: Int, diagnosticMessage: String?) {
                    // Diagnostics whose result code equals TypeNetWorkLocation are dropped. All
                    // other diagnostics are logged.
                    if (resultCode == BDLocation.TypeNetWorkLocation) return
                    FLog.d("BaiduMapFragment", "located, baidu locType:$resultCode diagnosticType:$diagnosticType diagnosticMessage:$diagnosticMessage")
                }
            })
            val option = LocationClientOption()
            // 打开GPS
            option.isOpenGps = true
            // The stored coordinate type is lowercased for the location option. The SDK setup in
            // create() uses the unchanged name with CoordType.valueOf.
            option.coorType = MapPrivacyPrefs.getCoordType(context).lowercase(Locale.getDefault())
            // 每2秒更新1次定位
            option.setScanSpan(2000)
            // 设置回调内容为高精度
            option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
            // 设置是否需要设备方向结果
            option.setNeedDeviceDirect(true)
            // The option must be assigned before start(), so the first fix already uses GPS, the
            // 2000 ms interval and device direction.
            client.locOption = option
            // 开始定位
            client.start()
        }
    }

    /**
     * 为折线的每个点生成纹理，箭头线时在纹理上叠加箭头图标
     */
    private fun applyArrowTextures(
        polyline: Polyline,
        options: PolylineOptions,
        baiduPolyline: com.baidu.mapapi.map.Polyline? = null,
        arrowIconAbsoluteFilePath: String? = null,
        arrowBitmap: Bitmap? = null,
        arrowLine: Boolean = true
    ) {
        // Builds one texture per point and records index i for point i. Segment colors therefore
        // follow the point list. With fewer than two points, neither the options nor the line are
        // changed.
        if (options.points.size >= 2) {
            val list = ArrayList<BitmapDescriptor>()
            val indexs = ArrayList<Int>()
            options.points.forEachIndexed { i, _ ->
                val frame = FrameLayout(context)
                // Each point's color is picked in order: colorList[i], then the last entry of
                // colorList if i is past its end, then polyline.color, then #333333. Example: 2
                // colors and 4 points gives points 2 and 3 the second color.
                val color = (polyline.colorList?.let { it.getOrElse(i) { _ -> it.lastOrNull() } } ?: polyline.color)
                    ?: "#333333"
                frame.setBackgroundColor(ColorUtils.parseColor(color, 0xFF333333L))
                val textureView = ImageView(context)
                // The icon view is 128 px tall. It is 16 px wide when the line width is over 4 and
                // 8 px otherwise, so width 5 gives 16 and the default width 3 gives 8.
                frame.addView(
                    textureView,
                    if ((polyline.width?.toFloat() ?: 3f) > 4) {
                        16
                    } else {
                        8
                    }
                    , 128
                )

                // On arrow lines the icon is turned 180 degrees and fitted to the center. Its
                // source is the local file path first, then a loaded bitmap, then the bundled
                // foot-print drawable.
                if (arrowLine) {
                    textureView.setPadding(-1, 0, -1, 0)
                    textureView.rotation = 180f
                    textureView.scaleType = ImageView.ScaleType.FIT_CENTER
                    when {
                        arrowIconAbsoluteFilePath != null -> {
                            val descriptor = BitmapDescriptorFactory.fromPath(arrowIconAbsoluteFilePath)
                            textureView.setImageBitmap(descriptor.bitmap)
                        }
                        arrowBitmap != null -> {
                            textureView.setImageBitmap(arrowBitmap)
                        }
                        else -> {
                            textureView.setImageResource(R.drawable.fin_mop_plugins_map_line_foot_print)
                        }
                    }

                }

                // The frame, with its background color and optional icon, is rendered into a
                // descriptor, and that descriptor becomes the texture for this point.
                val descriptor = BitmapDescriptorFactory.fromView(frame)
                list.add(descriptor)
                indexs.add(i)
            }
            // The options are always updated. A line already on the map is also given the new
            // texture list and indexes directly.
            options.customTextureList(list)
                .textureIndex(indexs)
            if (baiduPolyline != null) {
                baiduPolyline.setTextureList(list)
                baiduPolyline.setIndexs(indexs.toIntArray())
                // Points are assigned back to the line after the textures and indexes change, so
                // the live overlay gets a point update along with the new texture data.
                baiduPolyline.points = baiduPolyline.points
            }
        }
    }

    /**
     * Draws nothing for a null polyline, missing points or fewer than two points. The width
     * defaults to 3 dp and is clamped to at least 0 before it is converted to pixels.
     */
    private fun drawPolyline(polyline: Polyline?) {
        if (polyline == null) return

        polyline.points?.let { points ->
            if (points.size >= 2) {
                // Captured by the remote-icon callbacks. Once it is assigned below, those
                // callbacks retexture the drawn line. While it is still null they only change the
                // options.
                var baiduLine: com.baidu.mapapi.map.Polyline? = null

                val thickness: Float = Math.max(polyline.width?.toFloat() ?: 3f, 0f)
                val options = PolylineOptions()
                options.points(
                    points.map { latLng ->
                        com.baidu.mapapi.model.LatLng(latLng.latitude, latLng.longitude)
                    }
                )
                options
                    //以圆点的方式连接点
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                    .color(ColorUtils.parseColor(polyline.color, 0xFF333333L))
                    .width(DimensionUtilsKt.dpToPx(requireContext(), thickness))
                    .dottedLine(polyline.dottedLine)
                    .zIndex(polyline.zIndex?.toInt() ?: 0)
                // Arrow textures are used only on solid lines with arrowLine set. Dotted and plain
                // lines instead get colorList as per-point color values.
                if (!polyline.dottedLine && polyline.arrowLine) {
                    val arrowIconPath = polyline.arrowIconPath
                    //远程地址
                    if (URLUtil.isNetworkUrl(arrowIconPath)) {
                        // For a remote icon, plain colored textures without arrows go on first so
                        // the line can be drawn right away. When the download finishes, the
                        // textures are rebuilt with the bitmap, or with the bundled icon if the
                        // download fails.
                        applyArrowTextures(
                            polyline,
                            options,
                            null,
                            null,
                            null,
                            false
                        )

                        ImageLoader.get(requireContext())
                            .load(arrowIconPath!!, object : BitmapCallback {
                                override fun onLoadSuccess(bitmap: Bitmap) {
                                    activity?.runOnUiThread {
                                        applyArrowTextures(
                                            polyline,
                                            options,
                                            baiduLine,
                                            null,
                                            bitmap,
                                            true
                                        )
                                    }
                                }

                                override fun onLoadFailure() {
                                    activity?.runOnUiThread {
                                        applyArrowTextures(
                                            polyline,
                                            options,
                                            baiduLine,
                                            null,
                                            null,
                                            true
                                        )
                                    }
                                }
                            })
                    } else {
                        // A non-network path is resolved to a local file through the host's app
                        // config. A null, empty or unresolved path falls back to the bundled icon.
                        val arrowIconAbsoluteFilePath: String? =
                            if (arrowIconPath?.isNotEmpty() == true) {
                                getMapHost()?.appConfig?.getLocalFileAbsolutePath(requireContext(), arrowIconPath)
                            } else {
                                null
                            }
                        if (arrowIconAbsoluteFilePath?.isNotEmpty() == true) {
                            applyArrowTextures(
                                polyline,
                                options,
                                null,
                                arrowIconAbsoluteFilePath,
                                null,
                                true
                            )
                        } else {
                            applyArrowTextures(
                                polyline,
                                options,
                                null,
                                null,
                                null,
                                true
                            )
                        }
                    }
                } else {
                    polyline.colorList?.let {
                        options.colorsValues(it.map { color -> ColorUtils.parseColor(color, 0xFF333333L) })
                    }
                }
                // The added overlay is cast to a Baidu Polyline and tracked, so it can be removed
                // by a later replacePolylines call with clear set.
                baiduLine = baiduMap.addOverlay(options) as com.baidu.mapapi.map.Polyline
                polylines.add(baiduLine)
            }
        }
    }

    /**
     * With clear set, every tracked line is removed first. Otherwise the new lines are added next
     * to the old ones. The parameter shadows the field, which is why the field is reached through
     * this.
     */
    override fun replacePolylines(polylines: List<Polyline?>, clear: Boolean) {
        if (clear) {
            this.polylines.forEach { polyline ->
                polyline.remove()
            }
            this.polylines.clear()
        }
        polylines.forEach {
            drawPolyline(it)
        }
    }

    /**
     * Polygons with null points or fewer than 3 points are skipped. Stroke width defaults to 3 dp,
     * and fill color falls back to 0, which is fully transparent.
     */
    override fun replacePolygons(polygons: List<Polygon?>, clear: Boolean) {
        if (clear) {
            this.polygons.forEach { polygon ->
                polygon.remove()
            }
            this.polygons.clear()
        }
        for (polygon in polygons) {
            val points = polygon?.points
            if (points == null || points.size < 3) {
                continue
            }
            val options = PolygonOptions()
                .points(points.map { com.baidu.mapapi.model.LatLng(it.latitude, it.longitude) })
                .stroke(
                    Stroke(
                        DimensionUtilsKt.dpToPx(requireContext(), polygon.strokeWidth?.toFloat() ?: 3f),
                        ColorUtils.parseColor(polygon.strokeColor, 0xFF333333L)
                    )
                )
                .fillColor(ColorUtils.parseColor(polygon.fillColor, 0L))
                .zIndex(polygon.zIndex?.toInt() ?: 0)
            this.polygons.add(baiduMap.addOverlay(options) as com.baidu.mapapi.map.Polygon)
        }
    }

    /**
     * Null circles are skipped. Stroke width defaults to 3 dp and is clamped to at least 0, and
     * the radius is truncated to whole meters by toInt().
     */
    override fun replaceCircles(circles: List<com.syvonix.mop.plugins.maps.map.model.Circle?>, clear: Boolean) {
        if (clear) {
            this.circles.forEach {
                it.remove()
            }
            this.circles.clear()
        }
        for (circle in circles) {
            if (circle == null) continue
            val strokeWidth = DimensionUtilsKt.dpToPx(
                requireContext(),
                Math.max(
                    circle.strokeWidth?.toFloat() ?: 3f,
                    0f
                )
            )
            val strokeColor = ColorUtils.parseColor(circle.color, 0xFF333333L)
            val options = CircleOptions()
                .center(com.baidu.mapapi.model.LatLng(circle.latitude, circle.longitude))
                .fillColor(ColorUtils.parseColor(circle.fillColor, 0L))
                .radius(circle.radius.toInt())
                .zIndex(circle.zIndex?.toInt() ?: 0)
            // A zero width gets a 1 px transparent stroke instead of a zero-width one. Example:
            // strokeWidth 0 gives 0 px, so Stroke(1, TRANSPARENT) is used.
            if (strokeWidth == 0) {
                options.stroke(Stroke(1, Color.TRANSPARENT))
            } else {
                options.stroke(Stroke(strokeWidth, strokeColor))
            }
            this.circles.add(baiduMap.addOverlay(options) as Circle)
        }
    }

    /**
     * With clear set, direct markers lose their info windows and are removed. The cluster manager
     * is emptied and re-clustered only when it holds items.
     */
    override fun replaceMarkers(markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>, clear: Boolean) {
        if (clear) {
            this.markers.forEach {
                it.hideInfoWindow()
                it.remove()
            }
            this.markers.clear()
            clusterManager?.let { mgr ->
                val clustersNotEmpty = mgr.algorithm.items.isNotEmpty()
                if (clustersNotEmpty) {
                    mgr.clearItems()
                    mgr.cluster()
                }
            }
        }

        // Splits the input by joinCluster. Example: [A(joinCluster), B, null] sends A to the
        // cluster manager, while B is added directly and null is skipped. removeAll uses equality,
        // so every entry equal to a clustered marker leaves the direct list.
        if (markers.isNotEmpty()) {
            // 参与聚合的 marker 交给聚合管理器，其余直接添加到地图
            val wrappedMarkerList: MutableList<com.syvonix.mop.plugins.maps.map.model.Marker> = ArrayList()
            markers.forEach { marker ->
                if (marker?.joinCluster == true) {
                    wrappedMarkerList.add(marker)
                }
            }
            val directMarkers = ArrayList(markers)
            directMarkers.removeAll(wrappedMarkerList)
            directMarkers.forEach { marker ->
                if (marker != null) {
                    addMarker(marker)
                }
            }
            if (wrappedMarkerList.isNotEmpty()) {
                addClusterMarkers(wrappedMarkerList)
            }
        }
    }

    /**
     * Taps on markers that cannot be resolved to a model marker are ignored. For markers that
     * hasCallout rejects, a shown info window is hidden unless the display is "ALWAYS".
     * customCallout's display overrides callout's. A missing window is shown when there is a
     * custom callout, a callout or a title. Every resolved tap is reported to the page.
     */
    private fun handleMarkerClick(marker: Marker) {
        getMarker(
            MapProvider.BAIDU,
            marker
        )
            ?.let { modelMarker ->
                if (!hasCallout(modelMarker)) {
                    val infoWindow = marker.infoWindow
                    var shouldShowCallout = modelMarker.callout?.display?.let { it == "ALWAYS" } ?: false
                    modelMarker.customCallout?.display?.let { display ->
                        shouldShowCallout = display == "ALWAYS"
                    }
                    if (infoWindow != null && !shouldShowCallout) {
                        marker.hideInfoWindow()
                    } else if (infoWindow == null) {
                        if (modelMarker.customCallout != null || modelMarker.callout != null || modelMarker.title != null) {
                            showCallout(
                                this@BaiduMapFragment,
                                mapParams.mapId,
                                modelMarker,
                                marker
                            )
                        }

                    }
                }

                PageSubscribeMapEventNotifier.notifyMarkerTap(
                    getMapHost(),
                    mapParams.mapId,
                    getMarkerId(MapProvider.BAIDU, marker)
                )

            }
    }

    /**
     * Calls removeMarkers with this marker before creating it, so adding the same marker again
     * does not leave the earlier copy tracked. It throws if createMarker returns null.
     */
    private fun addMarker(marker: com.syvonix.mop.plugins.maps.map.model.Marker): Marker {
        removeMarkers(listOf(marker))
        val mapMarker = createMarker(this@BaiduMapFragment, marker)!!
        markers.add(mapMarker)
        return mapMarker
    }

    override val isMapReady: Boolean
        get() = baiduMap != null

    /**
     * The handler is cleared only if it was ever created. The cluster manager is destroyed before
     * the superclass tears down the map.
     */
    override fun onMapDestroy() {
        if (handlerRef.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        this.clusterManager?.destroy()
        super.onMapDestroy()
    }

    /**
     * Applet scale is clamped to 3..20 and then shifted by one into Baidu zoom. Example: minScale
     * 2 becomes 3 and zoom 4, and maxScale 25 becomes 20 and zoom 21. Defaults are 3 and 20.
     */
    override fun applySettings() {
        super.applySettings()

        // 小程序缩放级别与百度地图缩放级别相差 1
        val minScale = (mapParams.minScale?.toFloat() ?: 3f).let { if (it < 3f) 3f else it }
        val minZoom = (if (minScale > 20f) 20f else minScale) + 1
        val maxScale = (mapParams.maxScale?.toFloat() ?: 20f).let { if (it < 3f) 3f else it }
        baiduMap.setMaxAndMinZoomLevel(
            (if (maxScale > 20f) 20f else maxScale) + 1,
            minZoom
        )
        // Values under setting take priority over top-level ones for traffic, zoom and location.
        // 3D buildings read only the top-level flag.
        val enableTraffic = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic
        baiduMap.isTrafficEnabled = enableTraffic ?: false

        val enable3D = mapParams.enable3D
        baiduMap.isBuildingsEnabled = enable3D ?: false

        val enableZoom =
            mapParams.setting?.enableZoom ?: mapParams.enableZoom
                     ?: true
        setZoomGesturesEnabled(enableZoom)

        setShowLocation(mapParams.setting?.showLocation ?: mapParams.showLocation ?: false)

        mapParams.circles?.let {
            replaceCircles(it, true)
        }
        mapParams.polygons?.let {
            replacePolygons(it, true)
        }
        mapParams.polyline?.let {
            replacePolylines(it, true)
        }

        // Markers are cleared from the params before they are drawn, so they are added once even
        // if applySettings runs again.
        mapParams.markers?.let {
            mapParams.markers = null
            replaceMarkers(it, true)
        }

        val enablePoi = mapParams.enablePoi
        // POIs are hidden only when enablePoi is explicitly false. The null branch always
        // evaluates to false.
        if (enablePoi != null && !enablePoi || enablePoi == null && !true) {
            baiduMap.showMapPoi(false)
        }

        // When the map finishes loading, it sets the loaded flag, applies the compass, fits
        // includePoints and replays each queued camera request in order. Then it drops the queue
        // and tells the page the map is updated.
        baiduMap.setOnMapLoadedCallback {
            mapLoaded = true

            baiduMap.uiSettings.isCompassEnabled =
                mapParams.setting?.showCompass ?: mapParams.showCompass ?: false

            mapParams.includePoints?.let {
                mapContext.includePoints(it)
            }
            calloutListeners?.let { list ->
                list.forEach { map ->
                    syncCamera(
                        map.longitude,
                        map.latitude,
                        map.scale,
                        map.rotate,
                        map.skew
                    )
                    map.includePoints?.let { includePoints ->
                        mapContext.includePoints(includePoints)
                    }
                }
            }

            calloutListeners = null
            PageSubscribeMapEventNotifier.notifyUpdated(getMapHost(), mapParams.mapId)
        }

        // Map and POI taps are forwarded with longitude before latitude, which is the notifier's
        // argument order.
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(point: com.baidu.mapapi.model.LatLng) {
                PageSubscribeMapEventNotifier.notifyTap(
                    getMapHost(),
                    mapParams.mapId,
                    point.longitude,
                    point.latitude
                )
            }

            override fun onMapPoiClick(mapPoi: MapPoi) {
                val position = mapPoi.position
                PageSubscribeMapEventNotifier.notifyPoiTap(
                    getMapHost(),
                    mapParams.mapId,
                    mapPoi.name,
                    position.longitude,
                    position.latitude
                )
            }

        })
        baiduMap.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {

            override fun onMapStatusChangeStart(mapStatus: MapStatus) {
            }

            override fun onMapStatusChange(status: MapStatus) {
            }

            // Reason code 1 is reported as "gesture" and every other code as "update". Only this
            // overload of the start callback sends an event.
            override fun onMapStatusChangeStart(mapStatus: MapStatus, reasonCode: Int) {
                val reason = if (reasonCode == 1) "gesture" else "update"
                PageSubscribeMapEventNotifier.notifyRegionChange(getMapHost(), mapParams.mapId, true, reason)
            }

            // Turns Baidu status back into applet terms: rotate through invertAngle, skew as the
            // negated overlook and scale as zoom minus 1. Example: zoom 17 reports scale 16.
            // Clusters are then recomputed for the new viewport.
            override fun onMapStatusChangeFinish(status: MapStatus) {
                val rotate = invertAngle(status.rotate)
                val skew = -status.overlook
                val scale = status.zoom - 1
                val centerLocation = status.target
                val southwest = status.bound.southwest
                val northeast = status.bound.northeast
                PageSubscribeMapEventNotifier.notifyRegionChange(
                    getMapHost(),
                    mapParams.mapId,
                    false,
                    null,
                    rotate,
                    skew,
                    scale,
                    centerLocation.longitude,
                    centerLocation.latitude,
                    southwest.longitude,
                    southwest.latitude,
                    northeast.longitude,
                    northeast.latitude
                )
                clusterManager?.updateClusters()
            }
        })

        // Returns true in every case. The tap is reported only when a fix has already been
        // received.
        baiduMap.setOnMyLocationClickListener {
            lastLocation?.let { l ->
                PageSubscribeMapEventNotifier.notifyAnchorPointTap(
                    getMapHost(),
                    mapParams.mapId,
                    l.longitude,
                    l.latitude
                )
            }
            true
        }
    }

    override fun getMapProvider(): MapProvider = MapProvider.BAIDU

    /**
     * The marker must be a Baidu Marker. Anything else fails the cast.
     */
    override fun removeMarker(provider: MapProvider, marker: Any) {
        (marker as Marker).hideInfoWindow()
        marker.remove()
    }

    override fun redraw() {
        view?.invalidate()
    }

    /**
     * Returns 0 while the map is not ready. Otherwise it returns the current rotation converted
     * through invertAngle.
     */
    override fun getRotate(): Float {
        return if (isMapReady) {
            invertAngle(baiduMap.getMapStatus().rotate)
        } else {
            0f
        }
    }

    /**
     * Each gesture setter writes the UI setting only when it differs from the current value.
     */
    override fun setTiltGesturesEnabled(enable: Boolean) {
        val uiSettings = baiduMap.getUiSettings()
        if (uiSettings.isOverlookingGesturesEnabled != enable) {
            baiduMap.uiSettings.setOverlookingGesturesEnabled(enable)
        }
    }

    override fun setRotateGesturesEnabled(enable: Boolean) {
        val uiSettings = baiduMap.getUiSettings()
        if (uiSettings.isRotateGesturesEnabled != enable) {
            baiduMap.uiSettings.setRotateGesturesEnabled(enable)
        }
    }

    override fun setScrollGesturesEnabled(enable: Boolean) {
        val uiSettings = baiduMap.getUiSettings()
        if (uiSettings.isScrollGesturesEnabled != enable) {
            baiduMap.uiSettings.setScrollGesturesEnabled(enable)
        }
    }

    override fun setShowCompass(enable: Boolean) {
        val uiSettings = baiduMap.getUiSettings()
        if (uiSettings.isCompassEnabled != enable) {
            baiduMap.uiSettings.setCompassEnabled(enable)
        }
    }

    /**
     * Double-tap zoom and two-finger tap zoom follow the zoom gesture flag on every call, even
     * when the gesture flag itself does not change.
     */
    override fun setZoomGesturesEnabled(enable: Boolean) {
        val uiSettings = baiduMap.getUiSettings()
        if (uiSettings.isZoomGesturesEnabled != enable) {
            baiduMap.uiSettings.setZoomGesturesEnabled(enable)
        }
        baiduMap.uiSettings.setDoubleClickZoomEnabled(enable)
        baiduMap.uiSettings.setTwoTouchClickZoomEnabled(enable)
    }

    override fun setPoiEnabled(enable: Boolean) {
        baiduMap.showMapPoi(enable)
    }

    /**
     * After a change to the buildings flag, the current status is applied again so the map
     * refreshes its building layer.
     */
    override fun setBuildingsEnabled(enable: Boolean) {
        if (baiduMap.isBuildingsEnabled != enable) {
            baiduMap.isBuildingsEnabled = enable
            // 重新设置地图状态以刷新楼块显示
            baiduMap.mapStatus?.let {
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(it))
            }
        }
    }

    /**
     * Uses map type 2 for satellite and 1 otherwise, the same values createBaiduOptions uses.
     */
    override fun setSatelliteMode(enable: Boolean) {
        val mapType = if (enable) 2 else 1
        if (baiduMap.mapType != mapType) {
            baiduMap.mapType = mapType
        }
    }

    override fun setTrafficEnabled(enable: Boolean) {
        if (baiduMap.isTrafficEnabled != enable) {
            baiduMap.isTrafficEnabled = enable
        }
    }

    override fun setShowScale(enable: Boolean) {
        mapView.showScaleControl(enable)
    }

    /**
     * 0, 1 and 2 place the logo at left, center and right bottom. Any other value leaves the logo
     * where it is.
     */
    override fun setLogoPosition(position: Int) {
        when (position) {
            0 -> mapView.setLogoPosition(LogoPosition.logoPostionleftBottom)
            1 -> mapView.setLogoPosition(LogoPosition.logoPostionCenterBottom)
            2 -> mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
        }
    }

    /**
     * Uses the same clamp and +1 shift as applySettings, and keeps the current max. Example: 25
     * becomes 21 and 2 becomes 4. setMaxZoom mirrors this.
     */
    override fun setMinZoom(scale: Float) {
        val clamped = if (scale < 3f) 3f else scale
        val zoom = (if (clamped > 20f) 20f else clamped) + 1
        if (baiduMap.minZoomLevel != zoom) {
            baiduMap.setMaxAndMinZoomLevel(baiduMap.maxZoomLevel, zoom)
        }
    }

    override fun setMaxZoom(scale: Float) {
        val clamped = if (scale < 3f) 3f else scale
        val zoom = (if (clamped > 20f) 20f else clamped) + 1
        if (baiduMap.maxZoomLevel != zoom) {
            baiduMap.setMaxAndMinZoomLevel(zoom, baiduMap.minZoomLevel)
        }
    }

    /**
     * Does nothing without a context. When the location SDK is absent, enabling shows an error
     * toast and disabling is a no-op. Enabling turns on the layer, installs a default
     * configuration if none exists and starts a fresh client. Disabling stops the client and
     * clears the last fix.
     */
    override fun setMyLocationEnabled(enable: Boolean) {
        if (context == null) {
            return
        }
        if (!LocationSdkAvailability.isBaiduAvailable()) {
            if (enable) {
                Log.e("BaiduMapFragment", "显示当前定位点请先集成百度定位SDK！")
                Toast.makeText(context, "显示当前定位点请先集成百度定位SDK！", Toast.LENGTH_LONG).show()
            }
        } else {
            if (enable) {
                baiduMap.isMyLocationEnabled = true
                if (baiduMap.locationConfiguration == null) {
                    setLocationIcon(null)
                }
                startLocation()
                return
            }
            locationClient?.stop()
            locationClient = null
            lastLocation = null
            baiduMap.isMyLocationEnabled = false
        }
    }

    /**
     * Scales the icon to 85% of each side, for example 100x40 to 85x34, then recycles the given
     * bitmap, so callers must not reuse it. A null bitmap passes a null icon descriptor. The
     * accuracy fill color comes from resources.
     */
    fun setLocationIcon(bitmap: Bitmap?) {
        val descriptor: BitmapDescriptor? = if (bitmap != null) {
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 0.85f).toInt(),
                (bitmap.height * 0.85f).toInt(),
                true
            )
            bitmap.recycle()
            BitmapDescriptorFactory.fromBitmap(scaled)
        } else {
            null
        }
        baiduMap.setMyLocationConfiguration(
            MyLocationConfiguration(
                null,
                true,
                descriptor,
                ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill),
                0
            )
        )
    }

    /**
     * Returns when nothing is given. Scale uses the same 3..20 clamp and +1 shift. Rotation is
     * inverted and skew becomes the negated overlook. If only one coordinate is given, an error is
     * logged, and the missing one is taken from the current target.
     */
    override fun syncCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, skew: Float?) {
        val hasTarget = !(latitude == null && longitude == null)
        val hasScale = scale != null
        val hasRotate = rotate != null
        val hasSkew = skew != null
        if (!hasTarget && !hasScale && !hasRotate && !hasSkew) {
            return
        }
        var zoom: Float? = null
        var overlook: Float? = null
        var mapRotate: Float? = null
        if (rotate != null) {
            mapRotate = invertAngle(rotate)
        }
        if (scale != null) {
            val clamped = if (scale < 3f) 3f else scale
            zoom = (if (clamped > 20f) 20f else clamped) + 1
        }
        if (skew != null) {
            overlook = -skew
        }
        if (latitude != null && longitude == null || latitude == null && longitude != null) {
            Log.e(
                "BaiduMapFragment",
                "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude"
            )
        }
        // 仅移动中心点时直接设置，其余情况使用动画
        val animated = !(hasTarget && !hasScale && !hasRotate && !hasSkew)
        runWhenMapReady(animated) {
            val builder = MapStatus.Builder()
            if (hasTarget) {
                // Lazy, so the current target is read only when a coordinate is missing.
                val target by lazy { baiduMap.mapStatus.target }
                builder.target(
                    com.baidu.mapapi.model.LatLng(
                        latitude ?: target.latitude,
                        longitude ?: target.longitude
                    )
                )
            }
            if (hasScale) {
                builder.zoom(zoom!!)
            }
            if (hasSkew) {
                builder.overlook(overlook!!)
            }
            if (hasRotate) {
                builder.rotate(mapRotate!!)
            }
            val update = MapStatusUpdateFactory.newMapStatus(builder.build())
            if (animated) {
                baiduMap.animateMapStatus(update, 400)
            } else {
                baiduMap.setMapStatus(update)
            }
        }
    }

    /**
     * clusterManager is assigned before super.initClusterManager() runs. Taps on plain markers and
     * on single clustered markers both go to handleMarkerClick. Each listener returns true to
     * consume the tap.
     */
    override fun initClusterManager() {
        val manager: ClusterManager<MyClusterItem, Marker, MarkerOptions> = BaiduClusterManager(this)
        clusterManager = manager
        super.initClusterManager()
        manager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            override fun onMarkerClick(marker: Marker): Boolean {
                FLog.d("BaiduMapFragment", "点击不参与聚合的marker")
                handleMarkerClick(marker)
                return true
            }
        })
        manager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                FLog.d("BaiduMapFragment", "点击参与聚合的单个marker")
                handleMarkerClick(marker)
                return true
            }
        })
        manager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<Marker, MyClusterItem> {
            override fun onClusterClick(marker: Marker, cluster: Cluster<MyClusterItem>): Boolean {
                FLog.d("BaiduMapFragment", "点击聚合族marker")
                // A cluster tap zooms in only while the map is enabled, but it is always reported.
                // The marker's hashCode serves as its id, and null item ids are left out of the
                // list.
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
                return true
            }
        })
    }

    /**
     * Fits the camera to the bounds of every item in the cluster, with 20 dp padding on each side,
     * animated over 400 ms.
     */
    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        runWhenMapReady {
            FLog.d("BaiduMapFragment", "聚合族marker散开")
            val builder = LatLngBounds.Builder()
            cluster.items.forEach { item ->
                val latitude = item.position.latitude
                val longitude = item.position.longitude
                builder.include(com.baidu.mapapi.model.LatLng(latitude, longitude))
            }
            val bounds = builder.build()
            val padding = DimensionUtilsKt.dpToPx(requireContext(), 20)
            baiduMap.animateMapStatus(
                MapStatusUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding),
                400
            )
        }
    }

    /**
     * Walks direct and clustered markers together. Markers that hasCallout rejects re-show their
     * callout only when a window is open and a custom callout exists. The remaining markers
     * refresh their icons.
     */
    override fun updateCustomCallouts(params: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(params)
        val clusterMarkers = clusterManager?.markerCollection?.markers
        for (marker in markers + (clusterMarkers ?: emptyList())) {
            val modelMarker = getMarker(MapProvider.BAIDU, marker) ?: continue
            if (!hasCallout(modelMarker)) {
                if (marker.infoWindow != null && modelMarker.customCallout != null) {
                    marker.hideInfoWindow()
                    showCallout(this, mapParams.mapId, modelMarker, marker)
                }
                continue
            }
            refreshMarkerIcon(this, modelMarker, marker)
        }
    }

    /**
     * Setting values take priority over top-level ones. Defaults leave zoom and scroll on and
     * overlooking, rotation, scale and satellite off. Zoom controls are always off.
     */
    fun createBaiduOptions(context: Context, params: MapParams): BaiduMapOptions {
        val options = BaiduMapOptions()
        val enableOverlooking = params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate ?: false
        val showScale = params.setting?.showScale ?: params.showScale ?: false
        val enableSatellite = params.setting?.enableSatellite ?: params.enableSatellite ?: false
        options.overlookingGesturesEnabled(enableOverlooking)
            .zoomGesturesEnabled(enableZoom)
            .zoomControlsEnabled(false)
            .scrollGesturesEnabled(enableScroll)
            .rotateGesturesEnabled(enableRotate)
            .scaleControlEnabled(showScale)
            .mapType(if (enableSatellite) 2 else 1)
        return options
    }

    /**
     * The logo position is applied before the settings, which draw the first overlays and register
     * the map listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setLogoPosition()
        applySettings()
    }

    /**
     * onMapDestroy runs after the superclass's onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        onMapDestroy()
    }

    /**
     * Stops location updates and clears the last fix when the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setMyLocationEnabled(false)
    }

    companion object Factory {

        fun create(context: Context, params: MapParams, surface: Surface?): BaiduMapFragment {
            // Privacy consent must be passed to both SDKs before initialize. Any failure is
            // caught (the initialize step logs it), so an absent SDK or an unknown coordinate
            // type name does not prevent the fragment from being created.
            val agreeMapPrivacy = MapPrivacyPrefs.getBaiduMapAgreePrivacy(context)
            val agreeLocationPrivacy = MapPrivacyPrefs.getBaiduLocationAgreePrivacy(context)
            try {
                SDKInitializer.setAgreePrivacy(context.applicationContext, agreeMapPrivacy)
            } catch (t: Throwable) {

            }
            try {
                LocationClient.setAgreePrivacy(agreeLocationPrivacy)
            } catch (t: Throwable) {

            }
            try {
                // CoordType.valueOf needs the exact enum constant name, and an unknown name lands
                // in this catch.
                SDKInitializer.initialize(context.applicationContext)
                SDKInitializer.setCoordType(
                    CoordType.valueOf(MapPrivacyPrefs.getCoordType(context))
                )
            } catch (t: Throwable) {
                FLog.e("BaiduMapFragment", "SDK initialize or setCoordType failed: $t")
            }

            val fragment = BaiduMapFragment()
            val bundle = Bundle()
            bundle.putParcelable("params", params)
            // The Surface is stored only when one is given. onCreateView later picks its rendering
            // path by whether this entry exists.
            if (surface != null) {
                bundle.putParcelable("surface", surface)
            }
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The map view is built from the parameters here instead of by the superclass, so gesture,
        // scale and map type flags apply from the start.
        val mapView = TextureMapView(requireContext(), createBaiduOptions(requireContext(), mapParams))

        // 将自建的 TextureMapView 写入父类的私有字段
        val sClass = BaiduMapFragment::class.java.superclass!!
        // The first field of type TextureMapView declared in the direct superclass is used. If
        // none exists, nothing is written, and its accessibility is restored after the write.
        val sa: Field? = sClass.declaredFields.find {
            it.type == TextureMapView::class.java
        }
        sa?.also {
            it.isAccessible = true
            it.set(this, mapView)
            it.isAccessible = false
        }

        // The initial camera uses scale + 1 as zoom, defaulting to 16 and so zoom 17, with an
        // inverted rotation and negated skew. Latitude and longitude must be present or this
        // throws.
        val initialRotate =
            invertAngle((mapParams.setting?.rotate ?: mapParams.rotate)?.toFloat() ?: 0f)
        val initialSkew = mapParams.setting?.skew ?: mapParams.skew ?: 0f
        mapView.map.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder()
                    .target(com.baidu.mapapi.model.LatLng(mapParams.latitude!!, mapParams.longitude!!))
                    .zoom((mapParams.scale?.toFloat() ?: 16f) + 1)
                    .rotate(initialRotate)
                    .overlook(0 - initialSkew)
                    .build()
            )
        )
        // With an outside Surface, the GL window surface is created on that Surface instead of the
        // view's own window. A rejected Surface gives a null surface rather than an exception.
        val sface = requireArguments().getParcelable<Surface>("surface")
        if (sface != null) {
            // 让地图渲染到外部传入的 Surface 上
            val factory = object : GLSurfaceView.EGLWindowSurfaceFactory {
                override fun createWindowSurface(
                    egl: EGL10,
                    display: EGLDisplay?,
                    config: EGLConfig?,
                    nativeWindow: Any?
                ): EGLSurface? {
                    return try {
                        egl.eglCreateWindowSurface(display, config, sface, null)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }

                override fun destroySurface(egl: EGL10?, display: EGLDisplay?, surface: EGLSurface?) {
                    egl?.eglDestroySurface(display, surface)
                }
            }
            // Every MapTextureView child gets the factory written into the first field of that
            // type declared in its class's superclass.
            repeat(mapView.childCount) {
                val subView = mapView.getChildAt(it)
                (subView as? MapTextureView)?.let { glView ->
                    val subViewClass = glView::class.java.superclass!!
                    subViewClass.declaredFields.find {
                        it.type == GLSurfaceView.EGLWindowSurfaceFactory::class.java
                    }?.also {
                        it.isAccessible = true
                        it.set(glView, factory)
                        it.isAccessible = false
                    }
                }
            }

            // The map view is added fully transparent inside a wrapper that returns false from
            // dispatchTouchEvent, so touches do not reach it through this layout.
            val mapFrameLayout = object : OnDrawListenLayout(requireContext()) {

                init {
                    mapView.setBackgroundColor(Color.TRANSPARENT)
                    mapView.alpha = 0f
                    addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }

                override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
                    return false
                }
            }

            return mapFrameLayout
        } else {
            // Without a Surface, the map view itself is the fragment's view.
            return mapView
        }
    }
}
