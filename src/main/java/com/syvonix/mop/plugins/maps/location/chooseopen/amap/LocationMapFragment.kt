/*
 * Implements the MapFragment contract on top of AMap's SupportMapFragment, turning AMap listeners
 * into plain lambdas and keeping the marker state for choosing a spot on the map. The companion
 * create sets AMap privacy flags and map options before the fragment exists, and once the view is
 * created the fragment attaches itself to its LocationActivity. Markers live in three places: one
 * selectedMarker, poiMarkers holding earlier selections drawn with a history icon, and the markers
 * list filled by moveTo. selectMarker moves spots between the first two, and clearMarkers empties
 * those two but not markers.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.SupportMapFragment
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.help.Inputtips
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt
import com.syvonix.mop.plugins.maps.util.ThemeUtilsKt
import java.util.LinkedList
import com.amap.api.maps.model.LatLng as AMapLatLng

class LocationMapFragment : SupportMapFragment(), MapFragment<Marker> {

    /**
     * Earlier selections, demoted by selectMarker; the marker click handler also checks it to
     * decide whether a click hit a known spot.
     */
    private val poiMarkers = LinkedList<Marker>()
    /**
     * Built on first access by MarkerListInitializer; only moveTo adds to it, and clearMarkers
     * leaves it untouched.
     */
    val markers: MutableList<Marker> by lazy(MarkerListInitializer)

    private var cache: HashMap<*, *>? = null
    var inputTips: Inputtips? = null
        private set

    /**
     * The highlighted marker, or null; selectMarker keeps at most one at a time.
     */
    private var selectedMarker: Marker? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachToActivity()
    }

    // Delegates to the default implementation in MapFragment
    override fun attachToActivity() {
        super<MapFragment>.attachToActivity()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the my-location layer and detaches the input tips listener as the view goes away.
        setMyLocationEnabled(false)
        inputTips?.setInputtipsListener(null)
        clearCache()
    }

    private fun clearCache() {
        cache?.clear()
    }

    override fun setOnCameraIdle(listener: (lat: Double, lng: Double) -> Unit) {
        // Driven by my-location updates rather than camera events; MyLocationListener drops fixes
        // with a latitude or longitude of exactly 0.0.
        map.setOnMyLocationChangeListener(MyLocationListener(listener))
    }

    override fun setOnMarkerDrag(listener: (latlng: LatLng, inRegion: Boolean) -> Unit) {
        map.setOnMarkerClickListener { marker ->
            val selected =
                selectedMarker?.position?.latitude == marker.position.latitude &&
                    selectedMarker?.position?.longitude == marker.position.longitude ||
                    poiMarkers.any { poiMarker ->
                        poiMarker.position.latitude == marker.position.latitude &&
                            poiMarker.position.longitude == marker.position.longitude
                    }
            listener(LatLng(marker.position.latitude, marker.position.longitude), selected)
            // Returning true consumes the click, so AMap skips its default marker handling.
            true
        }
    }

    // Delegates to the default implementation in MapFragment
    override fun requestLocationPermission(enable: Boolean) = super<MapFragment>.requestLocationPermission(enable)

    override fun setOnCameraChange(listener: (lat: Double, lng: Double) -> Unit) {
        // Fed by map clicks through MapClickListener, not by camera movement.
        map.setOnMapClickListener(MapClickListener(listener))
    }

    override fun setOnMapTouch(callback: () -> Unit) {
        // MapTouchListener fires the callback only on ACTION_DOWN.
        map.setOnMapTouchListener(MapTouchListener(callback))
    }

    override fun clearMarkers() {
        // Each marker is removed from the map before the references are dropped.
        poiMarkers.forEach(Marker::remove)
        poiMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun getCenter(): LatLng? {
        val location = map.myLocation
        // A fix at exactly 0.0 on either axis counts as no fix, so a point on the equator or prime
        // meridian also yields null.
        if (location == null || location.latitude == 0.0 || location.longitude == 0.0) {
            FLog.e("LocationAMapFragment", "getMyLocation:$location")
            return null
        }
        return LatLng(location.latitude, location.longitude)
    }

    override val locationActivity: LocationActivity
        get() = activity as LocationActivity

    override fun release() {
        // Sets the my-location style: a 2000 ms interval, an icon chosen by the activity's select
        // mode, no stroke on the accuracy circle and a themed radius fill.
        map.setMyLocationStyle(
            MyLocationStyle().apply {
                this.interval(2000)
                val iconResId = if (locationActivity.isSelectMode) {
                    R.drawable.fin_mop_plugins_map_base
                } else {
                    R.drawable.fin_mop_plugins_map_location_marker
                }
                this.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, iconResId)))
                this.myLocationType(5)
                    .strokeWidth(0f)
                    .strokeColor(Color.TRANSPARENT)
                    .radiusFillColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill))
            }
        )
    }

    override fun moveCamera(lat: Double?, lng: Double?, zoom: Float?) {
        // A null argument keeps the current camera value, and tilt and bearing are always kept;
        // moveCamera(null, null, 16f) zooms to 16 around the current target.
        val current = map.cameraPosition
        map.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    AMapLatLng(lat ?: current.target.latitude, lng ?: current.target.longitude),
                    zoom ?: current.zoom, current.tilt, current.bearing
                )
            )
        )
    }

    override fun moveTo(lat: Double, lng: Double) {
        // Each call adds another marker with the fixed marker icon and removes none.
        markers.add(
            map.addMarker(
                MarkerOptions()
                    .position(AMapLatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)))
            )
        )
    }

    override fun setMapType(logoBottomMargin: Int) {
        // Adds 3 dp, converted by dpToPx, to the given bottom margin; activity!! throws when the
        // fragment is detached.
        map.uiSettings.setLogoBottomMargin(logoBottomMargin + DimensionUtilsKt.dpToPx(activity!!, 3))
    }

    /**
     * Leaves exactly one selected marker at (lat, lng) drawn with resId.
     */
    override fun selectMarker(lat: Double, lng: Double, resId: Int) {
        // A previously selected marker at another position is turned into a POI history marker
        selectedMarker?.let { latestMarker ->
            if (latestMarker.position.latitude == lat && latestMarker.position.longitude == lng) {
                // Same spot: only the icon is redrawn, and no POI marker is created.
                selectedMarker?.remove()
                selectedMarker = map.addMarker(createMarkerOptions(AMapLatLng(lat, lng), resId))
                return
            } else {
                latestMarker.remove()
                poiMarkers.add(
                    map.addMarker(
                        createPoiMarkerOptions(latestMarker.position)
                    )
                )
            }
        }

        // If the target spot is already a POI marker, it is removed from map and list so it is not
        // drawn twice; selecting A, then B, then A leaves B as a POI marker and A selected.
        val marker = poiMarkers.find {
            it.position.latitude == lat && it.position.longitude == lng
        }
        marker?.apply {
            this.remove()
            this@LocationMapFragment.poiMarkers.remove(this)
        }
        selectedMarker = map.addMarker(createMarkerOptions(AMapLatLng(lat, lng), resId))
    }

    private fun createMarkerOptions(lat: AMapLatLng, resId: Int) =
        MarkerOptions().position(lat)
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, resId)))
            .anchor(0.5f, if (resId == R.drawable.fin_mop_plugins_map_poi_history_item) {
                0.5f
            } else {
                1f
            })

    private fun createPoiMarkerOptions(lat: AMapLatLng) =
        MarkerOptions().position(lat)
            .icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        resources, R.drawable.fin_mop_plugins_map_poi_history_item
                    )
                )
            )
            .anchor(0.5f, 0.5f)

    override fun setOnMapReady(listener: MapFragment.MapListener) {
        // CameraChangeListener turns camera changes into onLoaded, onMoved and onPicked calls.
        map.setOnCameraChangeListener(CameraChangeListener(listener))
    }

    override fun setMyLocationEnabled(value: Boolean) {
        map.isMyLocationEnabled = value
    }

    companion object {

        fun create(context: Context): LocationMapFragment {
            // The privacy flags are pushed to MapsInitializer before the fragment is built, and
            // any Throwable there is swallowed so creation still goes on.
            val (containsPrivacy, aboutPrivacy, agreePrivacy) = MapPrivacyPrefs.getAmapAgreePrivacy(
                context
            )
            try {
                MapsInitializer.updatePrivacyShow(context, containsPrivacy, aboutPrivacy)
            } catch (ignored: Throwable) {
            }
            try {
                MapsInitializer.updatePrivacyAgree(context, agreePrivacy)
            } catch (ignored: Throwable) {
            }

            return LocationMapFragment().apply {
                // The options reach this subclass by building a plain SupportMapFragment with
                // newInstance and copying its arguments Bundle.
                val arguments = AMapOptions().apply {
                    this.zoomControlsEnabled(false)
                        .rotateGesturesEnabled(false)
                    // Dark mode asks for a different map type.
                    if (ThemeUtilsKt.isDarkMode(context)) {
                        this.mapType(3)
                    }
                }.let(SupportMapFragment::newInstance).arguments
                setArguments(arguments)
            }
        }
    }
}
