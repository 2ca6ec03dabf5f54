/*
 * Implements MapFragment on top of the map SDK's fragment for the location chooser. Selections are
 * drawn as one selected marker plus a history of earlier ones, maintained by selectMarker and
 * cleared by clearMarkers. Pins from moveTo go into a separate markers list. The fragment is also
 * the map's location source: onViewCreated registers it, activate starts location updates,
 * onLocationChanged converts each fix for the map, and deactivate stops the updates. Build
 * instances through Factory.create so privacy consent is applied first.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import com.syvonix.mop.plugins.maps.util.ThemeUtilsKt
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.LocationSource
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import java.util.LinkedList
import com.syvonix.mop.plugins.maps.map.model.LatLng as MapLatLng

class TencentMapFragment : SupportMapFragment(), MapFragment<Marker>, LocationSource,
    TencentLocationListener {

    /**
     * Markers for earlier selections, drawn with the history icon and matched to a point only by
     * exact coordinate equality.
     */
    private val markerHistory = LinkedList<Marker>()
    private var selectedMarker: Marker? = null

    /**
     * Casts the host activity on every read, so a read throws if the fragment is detached or
     * hosted by another activity.
     */
    override val locationActivity: LocationActivity get() {
        return activity as LocationActivity
    }

    /**
     * Animates to a new camera position. Each null argument keeps its current value, and tilt and
     * bearing are always kept, so moveCamera(null, null, 15f) only zooms to 15 around the current
     * target. The position is read now, but the animation runs later on the view's queue. Nothing
     * happens if the map or the view is null.
     */
    override fun moveCamera(lat: Double?, lng: Double?, zoom: Float?) {
        val map = map ?: return
        val c = map.cameraPosition
        view?.post {
            this.map.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        TencentLatLng(lat ?: c.target.latitude, lng ?: c.target.longitude),
                        zoom ?: c.zoom,
                        c.tilt,
                        c.bearing
                    )
                )
            )
        }
    }

    /**
     * Drops a pin anchored at the icon's bottom centre, so its tip sits on the coordinate. The pin
     * is kept in markers, not in the selection history.
     */
    override fun moveTo(lat: Double, lng: Double) {
        map?.run {
            val options = BitmapFactory
                .decodeResource(resources, R.drawable.fin_mop_plugins_map_marker).let {
                    MarkerOptions(TencentLatLng(lat, lng))
                        .icon(BitmapDescriptorFactory.fromBitmap(it))
                        .anchor(0.5f, 1f)
                }
            markers.add(addMarker(options))
        }
    }

    /**
     * Makes the point the selected marker. Reselecting the current point only swaps its icon.
     * Otherwise the old selection becomes a history marker, and any history marker at the new
     * point is dropped. Example: selecting A, then B, then A leaves B in history, removes A's
     * history marker and selects A.
     */
    override fun selectMarker(lat: Double, lng: Double, iconRes: Int) {
        map ?: return

        fun historyOptions(latLng: LatLng): MarkerOptions {
            return BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_poi_history_item)
                .let {
                    MarkerOptions(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(it))
                        .anchor(0.5f, 0.5f)
                }
        }

        // Gives the history icon a centred anchor so it lines up with history markers; any other
        // icon is anchored at its bottom centre.
        fun iconOptions(latLng: LatLng, res: Int): MarkerOptions {
            val anchorY = if (res == R.drawable.fin_mop_plugins_map_poi_history_item) {
                0.5f
            } else {
                1f
            }
            return BitmapFactory.decodeResource(resources, res)
                .let {
                    MarkerOptions(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(it))
                        .anchor(0.5f, anchorY)
                }
        }

        fun removeAt(lat: Double, lng: Double) {
            if (markerHistory.isNotEmpty()) {
                val marker = markerHistory.find {
                    it.position.latitude == lat && it.position.longitude == lng
                }
                marker?.apply {
                    remove()
                    markerHistory.remove(marker)
                }
            }
        }

        // Coordinates are compared with exact double equality, so a point counts as the same only
        // if it is passed with exactly the values it was selected with.
        selectedMarker?.run {
            if (position.latitude == lat && position.longitude == lng) {
                selectedMarker?.remove()
                selectedMarker = map!!.addMarker(iconOptions(TencentLatLng(lat, lng), iconRes))
                return
            }

            // 先移除当前 selectedMarker 到历史，再创建新的 selectedMarker
            selectedMarker!!.remove()
            markerHistory.add(map!!.addMarker(historyOptions(position)))
        }

        // 如果历史记录中有，移除，重新创建标记
        removeAt(lat, lng)
        // 创建新的 selectedMarker
        selectedMarker = map!!.addMarker(iconOptions(TencentLatLng(lat, lng), iconRes))
    }

    /**
     * Returns the user's current location fix from the map, not the camera centre. A missing fix,
     * or a latitude or longitude of exactly 0.0, counts as no fix: it is logged and gives null.
     */
    override fun getCenter(): MapLatLng? {
        val myLocation = map?.myLocation
        if (myLocation == null || myLocation.latitude == 0.0 || myLocation.longitude == 0.0) {
            FLog.e("LocationTencentMapFragment", "getMyLocation:$myLocation")
            return null
        }
        return MapLatLng(myLocation.latitude, myLocation.longitude)
    }

    /**
     * Installs a marker click handler. The second argument is true when the clicked marker's
     * position equals that of a history marker or the selected marker, so a moveTo pin reports
     * false unless it shares a coordinate with one. Every click returns true.
     */
    override fun setOnMarkerDrag(listener: (latLng: MapLatLng, selectMode: Boolean) -> Unit) {
        map ?: return
        map?.setOnMarkerClickListener(object : TencentMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                val latLng = marker.position
                val contains = markerHistory.map {
                    it.position.latitude == latLng.latitude && it.position.longitude == latLng.longitude
                }.any { it }
                val isCurrent = selectedMarker?.run {
                    position.latitude == latLng.latitude && position.longitude == latLng.longitude
                } ?: false
                listener.invoke(MapLatLng(latLng.latitude, latLng.longitude), contains || isCurrent)
                return true
            }
        })
    }

    override fun setOnCameraChange(function: (Double, Double) -> Unit) {
        map?.setOnMapClickListener(MapClickListenerAdapter(function))
    }

    /**
     * CameraChangeListenerAdapter calls onLoaded at the start of a move, onMoved during it and
     * onPicked when it ends.
     */
    override fun setOnMapReady(listener: MapFragment.MapListener) {
        map?.setOnCameraChangeListener(CameraChangeListenerAdapter(listener))
    }

    override fun setOnCameraIdle(function: (Double, Double) -> Unit) {
        map?.setOnMyLocationChangeListener(MyLocationListenerAdapter(function))
    }

    override fun setOnMapTouch(callback: () -> Unit) {
        map?.setTencentMapGestureListener(GestureListenerAdapter(callback))
    }

    /**
     * Only positions the map logo. The first offset is paddingBottom plus 3 dp and the second is 6
     * dp, so with paddingBottom 100 px at density 2 the offsets are 106 px and 12 px. This needs
     * an attached activity.
     */
    override fun setMapType(paddingBottom: Int) {
        map?.uiSettings?.run {
            setLogoPosition(1, intArrayOf(paddingBottom + DimensionUtilsKt.dpToPx(activity!!, 3), DimensionUtilsKt.dpToPx(activity!!, 6)))
        }
    }

    @SuppressLint("MissingPermission")
    override fun setMyLocationEnabled(enabled: Boolean) {
        map?.isMyLocationEnabled = enabled
    }

    /**
     * Sets the my-location style. The icon depends on the activity's select mode, and the accuracy
     * circle has no border and takes its fill colour from a resource. The context must be
     * attached.
     */
    override fun release() {
        map?.apply {
            val myLocationStyle = MyLocationStyle()
            val markerImageRes = if (locationActivity.isSelectMode) {
                R.drawable.fin_mop_plugins_map_base
            } else {
                R.drawable.fin_mop_plugins_map_location_marker
            }
            myLocationStyle.icon(BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, markerImageRes)
            ))
            myLocationStyle.myLocationType(1)
            myLocationStyle.strokeWidth(0)
            myLocationStyle.strokeColor(Color.TRANSPARENT)
            myLocationStyle.fillColor(ContextCompat.getColor(
                context!!,
                R.color.fin_mop_plugins_color_location_radius_fill
            ))
            setMyLocationStyle(myLocationStyle)
        }
    }

    /**
     * Removes the history markers and the selected marker from the map and resets both fields.
     * Pins in markers are left in place.
     */
    override fun clearMarkers() {
        markerHistory.forEach { it.remove() }
        markerHistory.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    /**
     * Updates are removed before the manager reference is dropped. The next activate call builds a
     * new manager and request.
     */
    override fun deactivate() {
        locationListener = null
        locationManager?.removeUpdates(this)
        locationManager = null
        locationRequest = null
    }

    /**
     * Pins added by moveTo, created on first use; clearMarkers does not clear this list.
     */
    val markers: MutableList<Marker> by lazy(MarkerListFactory)

    /**
     * The map's callback for location fixes, set by activate and cleared by deactivate; fixes that
     * arrive while it is null are dropped.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null
    private var locationManager: TencentLocationManager? = null
    private var locationRequest: TencentLocationRequest? = null

    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        locationListener = listener
        startLocationUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val context = context!!
        locationManager = TencentLocationManager(context.applicationContext)
        locationManager!!.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02)
        locationRequest = TencentLocationRequest.create()
        // A fix is requested every 2000 ms. Direction is included so that onLocationChanged can
        // set a bearing.
        locationRequest!!.setInterval(2000)
        locationRequest!!.setAllowDirection(true)
        locationManager?.requestLocationUpdates(locationRequest, this)
    }

    /**
     * Converts each good fix to an android Location and hands it to the map. A fix is logged and
     * dropped if there is an error, no location, or a latitude or longitude of exactly 0.0.
     * Bearing is set only when direction is not NaN.
     */
    override fun onLocationChanged(
        tencentLocation: TencentLocation?,
        error: Int,
        reason: String?
    ) {
        if (error == TencentLocation.ERROR_OK && tencentLocation != null &&
            tencentLocation.latitude != 0.0 && tencentLocation.longitude != 0.0
        ) {
            val location = Location(tencentLocation.provider)
            location.run {
                latitude = tencentLocation.latitude
                longitude = tencentLocation.longitude
                accuracy = tencentLocation.accuracy.toFloat()
                val bearing = tencentLocation.direction
                if (!bearing.isNaN()) {
                    setBearing(bearing.toFloat())
                }
            }
            locationListener?.onLocationChanged(location)
        } else {
            FLog.d("LocationTencentMapFragment", "located failure! tencent error:$error reason:$reason")
        }
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {

    }

    /**
     * After the view exists, applies the dark style in dark mode, turns off rotate gestures and
     * registers this fragment as the location source, which leads to the activate and deactivate
     * calls.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachToActivity()
        map?.run {
            if (context?.let(ThemeUtilsKt::isDarkMode) == true) {
                // dark map style
                mapType = 1008
            }
            uiSettings.isRotateGesturesEnabled = false
            setLocationSource(this@TencentMapFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        setMyLocationEnabled(false)
    }

    companion object Factory {

        /**
         * Reads the stored consent flags and passes them to the map SDK and the location SDK
         * before the fragment is constructed. Each call sits in runCatching, so an exception from
         * one is swallowed and stops neither the other call nor the return of the fragment.
         */
        fun create(context: Context): TencentMapFragment {
            val mapAgreePrivacy = MapPrivacyPrefs.getTencentMapAgreePrivacy(context)
            val locationAgreePrivacy = MapPrivacyPrefs.getTencentLocationAgreePrivacy(context)

            runCatching {
                TencentMapInitializer.setAgreePrivacy(mapAgreePrivacy)
            }
            runCatching {
                TencentLocationManager.setUserAgreePrivacy(locationAgreePrivacy)
            }
            return TencentMapFragment()
        }

    }
}
