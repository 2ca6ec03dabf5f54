/*
 * Provides the map API operations shared by every map backend: moving a marker along a path or to
 * a target with rotation, setting the my-location icon, adding and removing markers, cluster
 * settings, opening a location in an external map chooser, and building the small JSON results.
 * Subclasses supply the provider, map view, activity, API name and the icon setter, and every
 * marker read or write goes through the provider-based helpers. Running marker animations are kept
 * in companion-held maps keyed by marker id, so a new request for a marker cancels that marker's
 * previous animation, in any instance. Outcomes are reported through the ICallback passed to each
 * method.
 */
package com.syvonix.mop.plugins.maps.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.animation.LinearInterpolator
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.provider.DistanceCalculator
import com.syvonix.mop.plugins.maps.map.provider.LatLngEvaluator
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.calculateBearing
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.provider.showMapChooser
import com.syvonix.mop.plugins.maps.map.provider.getMarkerPosition
import com.syvonix.mop.plugins.maps.map.provider.getMarkerRotation
import com.syvonix.mop.plugins.maps.map.provider.isBaiduOverlay
import com.syvonix.mop.plugins.maps.map.provider.setMarkerPosition
import com.syvonix.mop.plugins.maps.map.provider.setMarkerRotation
import org.json.JSONObject
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * 地图 API 的公共实现：标注动画、定位图标及结果 JSON 的构造。
 */
internal abstract class MarkerAnimationController<M : Any, O : Any> : MapApi {
    /**
     * Put into the failure messages built by apiFail; it must be non-null whenever a failure is
     * reported, because those call sites unwrap it with !!.
     */
    abstract val apiName: String?
    abstract val markerContext: MapProvider
    abstract val mapController: MapView<M, O>
    abstract val activity: FragmentActivity

    /**
     * Moves the marker over every segment of path in turn, reusing one ValueAnimator that is
     * restarted from its own end listener for each next segment; the total time is split across
     * segments in proportion to their length.
     */
    override fun moveMarkerAlongPath(markerId: Long?, path: MutableList<LatLng>, rotate: Boolean, duration: Int, callback: ICallback) {
        val provider = markerContext
        // Plain markers are searched first and clustered markers second; if neither holds the id,
        // the call fails and nothing is animated.
        val marker = mapController.markers.find { markerId == getMarkerId(provider, it) }
            ?: mapController.clusterManager?.markerCollection?.markers?.find { markerId == getMarkerId(provider, it) }
            ?: let {
                callback.onFail(apiFail(apiName!!, "marker with markerId($markerId) dose not exist"))
                return
            }
        if (path.size < 2) {
            callback.onFail(apiFail(apiName!!, "invalid path"))
            return
        }
        // Listeners are removed before cancel, because cancel fires onAnimationEnd and the old
        // listener would otherwise start its next segment.
        moveAnimators?.get(markerId)?.run {
            removeAllListeners()
            cancel()
        }
        // Sums the length of every segment; for a path of n points there are n - 1 segments.
        var totalDistance = 0.0
        var lastTime = 0L
        var p1 = path.first()
        var p2: LatLng
        for (i in 0 until path.size - 1) {
            p2 = path[i + 1]
            totalDistance += DistanceCalculator.distanceMeters(p1, p2)
            p1 = p2
        }
        // Gives a segment its share of duration, adds that share to lastTime (planned time so far)
        // and shortens it by elapsed, floored at 0. Example: duration 1000 and segments of 300 m
        // and 100 m give shares of 750 ms and 250 ms. If every point is the same, totalDistance is
        // 0 and each segment gets 0 ms.
        fun ValueAnimator.fitDuration(point1: LatLng, point2: LatLng, elapsed: Long): ValueAnimator {
            val curDuration = if (totalDistance == 0.0) 0L else DistanceCalculator.distanceMeters(point1, point2).div(totalDistance).times(duration).roundToLong()
            lastTime += curDuration
            setObjectValues(point1, point2)
            val delay = (curDuration - elapsed).let { if (it < 0L) 0L else it }
            setDuration(delay)
            return this
        }
        p1 = path.first()
        p2 = path[1]
        // The heading is added to the map's current rotation, so the marker faces along the
        // segment on a rotated map as well.
        if (rotate) {
            setMarkerRotation(provider, marker, mapController.getRotate() + headingBetween(p1, p2))
        }
        // Places the marker on the first point at once, so the animation starts from there and not
        // from wherever the marker was.
        setMarkerPosition(provider, marker, p1)
        val anim = ValueAnimator.ofObject(LatLngEvaluator(), p1, p2)
        anim.interpolator = LinearInterpolator()
        (moveAnimators ?: mutableMapOf<Long?, ValueAnimator>()
            .also { moveAnimators = it })
            .put(markerId, anim)
        anim.fitDuration(p1, p2, 0L)
        anim.addListener(
            object : AnimatorListenerAdapter() {
                // index is the start point of the segment now running; startTime is the wall-clock
                // start of the whole path, used to measure drift.
                var index = 1
                val startTime = System.currentTimeMillis()
                override fun onAnimationEnd(animation: Animator) {
                    val endTime = System.currentTimeMillis()
                    // After the last segment (start index path.size - 2) the entry is dropped, and
                    // the map is set back to null once no marker is moving.
                    if (index > path.size - 2) {
                        moveAnimators?.run { remove(markerId) }
                        if (moveAnimators?.isEmpty() == true) {
                            moveAnimators = null
                        }
                        return
                    }
                    p1 = path[index]
                    p2 = path[index + 1]
                    index++
                    if (rotate) {
                        setMarkerRotation(
                            provider,
                            marker,
                            mapController.getRotate() + headingBetween(p1, p2),
                        )
                    }
                    // Drift is actual time elapsed minus planned time. Example: the first segment
                    // was planned at 750 ms and ends at 780 ms, so diff is 30 and the 250 ms
                    // segment runs for 220 ms to catch up.
                    val diff = endTime - startTime - lastTime
                    anim.fitDuration(p1, p2, diff).start()
                }
            },
        )
        anim.addUpdateListener {
            val loc = it.animatedValue as LatLng
            setMarkerPosition(provider, marker, loc)
        }
        anim.start()
        // Success is reported as soon as the first segment starts, not when the marker reaches the
        // end of the path.
        callback.onSuccess(null)
    }

    fun scaleJson(scale: Float): JSONObject = JSONObject().put("scale", scale)

    fun skewJson(skew: Float): JSONObject = JSONObject().put("skew", skew)

    override fun getRotate(callback: ICallback) {
        callback.onSuccess(rotateJson(mapController.getRotate()))
    }

    fun lngLatJson(longitude: Double, latitude: Double): JSONObject =
        JSONObject().put("longitude", longitude).put("latitude", latitude)

    /**
     * Builds {"southwest":{"longitude","latitude"},"northeast":{"longitude","latitude"}}.
     */
    fun boundsJson(
        southwestLongitude: Double,
        southwestLatitude: Double,
        northeastLongitude: Double,
        northeastLatitude: Double,
    ): JSONObject {
        val result = JSONObject()
        val southwest = JSONObject()
        southwest.put("longitude", southwestLongitude)
        southwest.put("latitude", southwestLatitude)
        result.put("southwest", southwest)
        val northeast = JSONObject()
        northeast.put("longitude", northeastLongitude)
        northeast.put("latitude", northeastLatitude)
        result.put("northeast", northeast)
        return result
    }

    fun rotateJson(rotate: Float): JSONObject = JSONObject().put("rotate", rotate)

    fun pointJson(point: Point): JSONObject = JSONObject().put("x", point.x).put("y", point.y)

    override fun addMarkers(markers: List<Marker>, clear: Boolean, callback: ICallback) {
        mapController.replaceMarkers(markers, clear)
        callback.onSuccess(null)
    }

    // Nothing calls it, and no map view has the tracking and location-mode members it sets:
    // override fun setLocationOptions(enableLocation: Boolean, enableTracking: Boolean, locationMode: Int, callback: ICallback) {
    //     mapController.setTrackingEnabled(enableTracking)
    //     mapController.setLocationEnabled(enableLocation, locationMode)
    //     callback.onSuccess(null)
    // }

    /** initMarkerCluster: the default cluster style, zoom in on a cluster's tap, the grid size. */
    override fun updateMapSettings(enableDefaultStyle: Boolean, zoomOnClick: Boolean, gridSize: Int, callback: ICallback) {
        // zoomOnClick is stored in the view's isEnabled flag; the other two settings go to the
        // cluster manager only when one exists.
        mapController.isEnabled = zoomOnClick
        mapController.clusterManager?.let {
            it.isClusterEnabled = enableDefaultStyle
            it.gridSize = gridSize
            // Re-clusters right away so the new style and grid size apply to the markers already
            // shown.
            it.cluster()
        }
        callback.onSuccess(null)
    }

    /** The my-location layer's icon. */
    abstract fun setMarkerBitmap(bitmap: Bitmap)

    override fun openLocation(latitude: Double, longitude: Double, name: String, callback: ICallback) {
        // A Baidu overlay uses the coordinate type saved in privacy prefs, lowercased; the !!
        // throws if none is saved. Every other map passes gcj02 to the chooser.
        val coordinateType = if (isBaiduOverlay(mapController)) {
            MapPrivacyPrefs.getCoordType(activity)!!.lowercase(Locale.getDefault())
        } else {
            "gcj02"
        }
        showMapChooser(activity, coordinateType, longitude, latitude, name, callback)
    }

    // 取值范围[0, 360)
    private fun headingBetween(current: LatLng, target: LatLng): Float {
        return normalizeAngle(calculateBearing(current, target).toFloat())
    }

    override fun removeMarkers(markerIds: Array<Long?>, callback: ICallback?) {
        // While mapParams.markers is set (the map has not loaded), the map is left untouched here
        // and the ids wait with the others removed before load.
        if (mapController.mapParams.markers != null) {
            // Null ids are dropped before being queued.
            mapController.waitingRemoveMarkersFromApi.addAll(markerIds.filterNotNull())
            callback?.onSuccess(null)
            return
        }
        val provider = markerContext
        var markersRemoved = false
        var clusterItemsRemoved = false
        // Each id is tried first against plain markers (removed from the map and the list) and,
        // only if not found there, against the cluster algorithm's items by model id.
        for (markerId in markerIds) {
            val marker = mapController.markers.find { markerId == getMarkerId(provider, it) }
            val removed = if (marker != null) {
                mapController.removeMarker(provider, marker)
                mapController.markers.remove(marker)
                markersRemoved = true
                true
            } else {
                false
            }
            if (!removed) {
                val clusterManager = mapController.clusterManager
                if (clusterManager != null) {
                    val item = clusterManager.algorithm.items.find { markerId == it.model.id }
                    if (item != null) {
                        clusterManager.algorithm.removeItem(item)
                        clusterItemsRemoved = true
                    }
                }
            }
        }
        // Redraw and re-cluster run at most once each after the loop, and only if that kind of
        // removal happened.
        if (markersRemoved) {
            mapController.redraw()
        }
        if (clusterItemsRemoved) {
            mapController.clusterManager?.cluster()
        }
        // Success is reported even when none of the ids matched.
        callback?.onSuccess(null)
    }

    /**
     * Clamps both anchor components in place to [0.25, 0.75], e.g. [0.1, 0.9] becomes [0.25,
     * 0.75]; the array needs at least two elements. The callback is not invoked.
     */
    override fun clampAnchor(anchorData: Array<Double>, callback: ICallback) {
        anchorData[0] = min(0.75, max(0.25, anchorData[0]))
        anchorData[1] = min(0.75, max(0.25, anchorData[1]))
    }

    /**
     * Loads the my-location icon from a network URL, a local path or the bundled default, scaled
     * as if the source were drawn for the XXHIGH density (480 dpi).
     */
    override fun setMarkerIcon(host: Host, path: String, callback: ICallback) {
        var pathStr = ""
        val densityDpi = activity.resources.displayMetrics.densityDpi
        // The image loads asynchronously; the icon is set on the UI thread once the bitmap arrives
        // or the load fails.
        if (URLUtil.isNetworkUrl(path)) {
            ImageLoader.get(activity)
                .load(path, object : com.syvonix.lib.applet.modules.imageloader.BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        activity.runOnUiThread {
                            // Example: on a 320 dpi screen the scale is 320 / 480, so a 96 x 96
                            // image becomes 64 x 64.
                            val scale = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH
                            var scaleWidth = (bitmap.width.toFloat() * scale).toInt() // 自动调节资源图片分辨率
                            var scaleHeight = (bitmap.height.toFloat() * scale).toInt() // 自动调节资源图片分辨率
                            val resize = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true)
                            setMarkerBitmap(resize)
                        }
                    }

                    // A failed download falls back to the bundled location marker instead of
                    // reporting failure.
                    override fun onLoadFailure() {
                        activity.runOnUiThread {
                            val bitmap = BitmapFactory.decodeResource(
                                activity.resources,
                                R.drawable.fin_mop_plugins_map_location_marker,
                            )
                            setMarkerBitmap(bitmap)
                        }
                    }
                })
        } else {
            if (path.isNotEmpty()) {
                // The host resolves the given path to an absolute file path; an empty path or an
                // empty result leads to the default icon.
                pathStr = host.appConfig.getLocalFileAbsolutePath(activity, path)
            }
            if (pathStr.isEmpty()) {
                val bitmap = BitmapFactory.decodeResource(
                    activity.resources,
                    R.drawable.fin_mop_plugins_map_location_marker,
                )
                setMarkerBitmap(bitmap)
            } else if (!File(pathStr).exists()) {
                callback.onFail(
                    JSONObject().put(
                        "errMsg",
                        "setLocMarkerIcon: fail file not found",
                    ),
                )
                return
            } else {
                // Decodes with inDensity 480 and inTargetDensity set to the screen density, so the
                // decoder applies the same ratio as the network branch.
                val opt = BitmapFactory.Options()
                opt.inDensity = DisplayMetrics.DENSITY_XXHIGH
                opt.inTargetDensity = densityDpi
                val bitmap = BitmapFactory.decodeFile(pathStr, opt) ?: let {
                    callback.onFail()
                    return
                }
                setMarkerBitmap(bitmap)
            }
        }
        // Reached by every branch that does not return early; for a network URL this runs before
        // the image has loaded.
        callback.onSuccess(null)
    }
    /**
     * Moves the marker from its current position to target, optionally turning it first or at the
     * same time; success is reported from the set's end listener, so only when the animation
     * finishes.
     */
    override fun rotateAndMoveMarker(
        markerId: Long?,
        target: LatLng,
        rotate: Boolean,
        rotation: Double,
        isSameTime: Boolean,
        duration: Int,
        callback: ICallback,
    ) {
        val provider = markerContext
        val marker = mapController.markers.find { markerId == getMarkerId(provider, it) }
            ?: mapController.clusterManager?.markerCollection?.markers?.find { markerId == getMarkerId(provider, it) }
            ?: let {
                callback.onFail(apiFail(apiName!!, "marker with markerId($markerId) dose not exist"))
                return
            }
        // Listeners are removed before cancel, so the previous call's end listener neither reports
        // success nor removes the new set's entry.
        animatorSets?.get(markerId)?.run {
            removeAllListeners()
            cancel()
        }
        val animSet = AnimatorSet()
        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callback.onSuccess(null)
                animatorSets?.run { remove(markerId) }
                if (animatorSets?.isEmpty() == true) {
                    animatorSets = null
                }
            }
        })
        (animatorSets ?: mutableMapOf<Long?, AnimatorSet>()
            .also { animatorSets = it })
            .put(markerId, animSet)

        // The movement starts from the marker's current position, so calls that interrupt one
        // another continue from where the marker stopped.
        val pos = getMarkerPosition(provider, marker)
        val anim =
            ValueAnimator.ofObject(LatLngEvaluator(), *arrayOf(pos, target))
        anim.interpolator = LinearInterpolator()
        anim.duration = duration.toLong()
        anim.addUpdateListener {
            val loc = it.animatedValue as LatLng
            setMarkerPosition(provider, marker, loc)
        }
        // With rotate, the end angle follows the heading to target on the rotated map; otherwise
        // the given rotation is used as it is.
        var start = normalizeAngle(getMarkerRotation(provider, marker))
        var end =
            if (rotate) normalizeAngle(mapController.getRotate() + headingBetween(pos, target)) else rotation.toFloat()
        // 沿较短方向旋转
        if (abs(end - start) > 180) {
            // The smaller angle gets 360 added. Example: start 350 and end 10 differ by 340, so
            // end becomes 370 and the marker turns 20 degrees through 360 instead of 340 the other
            // way.
            if (end > start) {
                start += 360
            } else {
                end += 360
            }
        }
        // When the angles already match modulo 360, no rotation animator is built and only the
        // movement plays.
        val rotationTime = if (start % 360 == end % 360) 0L else 500L
        val ra: ValueAnimator? = if (rotationTime != 0L) {
            ValueAnimator.ofObject(
                FloatEvaluator(),
                start,
                end,
            ).apply {
                interpolator = LinearInterpolator()
                // Played together, the rotation lasts as long as the movement; played first, it
                // takes a fixed 500 ms.
                if (isSameTime) {
                    this.duration = anim.duration.toLong()
                } else {
                    this.duration = rotationTime
                }
                addUpdateListener {
                    setMarkerRotation(provider, marker, it.animatedValue as Float)
                }
            }
        } else {
            null
        }
        // with runs rotation and movement together; after starts the movement once the rotation
        // has ended.
        val animatorPlay = animSet.play(anim)
        if (ra != null) {
            if (isSameTime) {
                animatorPlay.with(ra)
            } else {
                animatorPlay.after(ra)
            }
        }
        animSet.start()
    }

    /**
     * Maps any angle into [0, 360): -30 gives 330 and 725 gives 5.
     */
    private fun normalizeAngle(angle: Float): Float {
        var normalized = angle % 360f
        if (normalized < 0f) normalized += 360f
        return normalized
    }

    companion object {
        /**
         * Move animators by marker id, shared by all instances; set to null when no marker is
         * moving.
         */
        private var moveAnimators: MutableMap<Long?, ValueAnimator>? = null

        /**
         * Rotate-and-move sets by marker id, shared by all instances; an entry is removed when its
         * set ends, and the map is set to null once empty.
         */
        private var animatorSets: MutableMap<Long?, AnimatorSet>? = null
    }
}
