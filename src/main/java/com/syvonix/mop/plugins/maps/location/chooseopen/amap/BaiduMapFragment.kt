/*
 * Adapts the Baidu map SDK to the MapFragment interface for the location chooser, with Marker as
 * its marker type. The companion create sets privacy consent and initializes the SDK before
 * building the fragment. onCreateView then swaps a TextureMapView into the inherited map view
 * field. Callers register callbacks that turn map clicks, touches, status changes and marker
 * clicks into latitude and longitude pairs. setMyLocationEnabled starts or stops a LocationClient
 * whose fixes update the my-location layer and feed the callback stored by setOnCameraIdle. Marker
 * state lives in selectedMarker (the highlighted one) and addedMarkers (earlier selections redrawn
 * with the history icon).
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment.MapListener
import com.syvonix.mop.plugins.maps.map.model.LatLng as MapLatLng
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs

import java.util.LinkedList
import java.util.Locale

class BaiduMapFragment : SupportMapFragment(), MapFragment<Marker> {

    /**
     * Holds a client only between startLocating and setMyLocationEnabled(false), which sets it
     * back to null, so each enable builds a fresh client.
     */
    private var locationClient: LocationClient? = null

    @SuppressLint("LongLogTag")
    private fun startLocating() {
        // If construction throws, the error is only logged; the apply block below then runs on
        // whatever locationClient already held, and is skipped when that is null.
        try {
            locationClient = LocationClient(context)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("LocationBaiduMapFragment", e.toString())
        }

        locationClient?.apply {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    // Only GPS, offline and network fix types reach the map; any other type,
                    // including a null location whose locType is null, falls to the else branch
                    // and is only logged.
                    when (location?.locType) {
                        BDLocation.TypeGpsLocation,
                        BDLocation.TypeOffLineLocation,
                        BDLocation.TypeNetWorkLocation -> {
                            val locData = MyLocationData.Builder()
                                .accuracy(location!!.radius)
                                .direction(location.direction)
                                .latitude(location.latitude)
                                .longitude(location.longitude)
                                .build()
                            baiduMap.setMyLocationData(locData)
                            // Each accepted fix goes to the callback stored by setOnCameraIdle, so
                            // with the 2000 ms scan span it can fire about every two seconds.
                            locationCallback?.invoke(location.latitude, location.longitude)
                        }
                        else -> FLog.d(
                            "LocationBaiduMapFragment",
                            "located failure! baidu locType:${location?.locType}"
                        )
                    }
                }

                override fun onLocDiagnosticMessage(locType: Int, diagnosticType: Int, diagnosticMessage: String?) {
                    // Diagnostics for network-type fixes are dropped; all other types are logged.
                    if (locType != BDLocation.TypeNetWorkLocation) {
                        FLog.d(
                            "LocationBaiduMapFragment", "located," +
                                    " baidu locType:$locType" +
                                    " diagnosticType:$diagnosticType" +
                                    " diagnosticMessage:$diagnosticMessage"
                        )
                    }
                }
            })

            val option = LocationClientOption()
            option.run {
                isOpenGps = true // 打开gps
                // The stored coordinate type is lowercased for the location option, while
                // companion create passes the same stored value to CoordType.valueOf unchanged;
                // the !! throws if no value is stored.
                coorType = MapPrivacyPrefs.getCoordType(this@BaiduMapFragment.context)!!
                    .lowercase(Locale.getDefault())
                // Asks for a new fix every 2000 ms until stop is called.
                setScanSpan(2000)
                setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
                setNeedDeviceDirect(true)
            }
            // The options are applied before start so the first request already uses them.
            setLocOption(option)

            start()
        }
    }

    /**
     * Destroyed in onDestroyView; it is assigned from outside this class.
     */
    var suggestionSearch: SuggestionSearch? = null

    /**
     * The one marker drawn with the caller's icon by selectMarker, or null when nothing is
     * selected.
     */
    private var selectedMarker: Marker? = null

    /**
     * Markers that were selected earlier and redrawn with the history icon; clearMarkers removes
     * them all.
     */
    private val addedMarkers = LinkedList<Marker>()

    override fun release() {
        // The my-location layer is switched on while the configuration is applied, and switched
        // back off afterwards only if it was off on entry.
        val myLocationEnabled = baiduMap.isMyLocationEnabled
        if (!myLocationEnabled) {
            baiduMap.isMyLocationEnabled = true
        }

        // Select mode uses the base icon; otherwise the location marker icon is used.
        val bitmapResId = if (locationActivity.isSelectMode) {
            R.drawable.fin_mop_plugins_map_base
        } else {
            R.drawable.fin_mop_plugins_map_location_marker
        }
        val bitmap = BitmapFactory.decodeResource(resources, bitmapResId)
        // For example, a 100 by 80 pixel icon becomes 85 by 68, since each side is multiplied by
        // 0.85 and truncated by toInt.
        val scale = 0.85f
        val destBitmap = Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true
        )
        bitmap.recycle()

        // The arguments are the display mode (null here), direction enabled, the scaled icon, the
        // accuracy circle fill color and a stroke color of 0.
        val settings = MyLocationConfiguration(
            null,
            true,
            BitmapDescriptorFactory.fromBitmap(destBitmap),
            ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill),
            0
        )
        baiduMap.setMyLocationConfiguration(settings)

        if (!myLocationEnabled) {
            baiduMap.isMyLocationEnabled = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val baiduMapOptions = BaiduMapOptions()
        baiduMapOptions.run {
            zoomControlsEnabled(false)
            rotateGesturesEnabled(false)
        }
        // Zoom buttons and rotation gestures are turned off before the view is built.
        val view = TextureMapView(context, baiduMapOptions)
        // Inject the custom map view into the parent fragment's map view field
        val fragmentClass = BaiduMapFragment::class.java.superclass!!
        val mapViewClass = TextureMapView::class.java
        fragmentClass.declaredFields.find {
            it.type == mapViewClass
        }?.let {
            it.isAccessible = true
            it.set(this, view)
            it.isAccessible = false
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stopping location here also drops the client, so a recreated view starts locating from
        // scratch.
        setMyLocationEnabled(false)
        suggestionSearch?.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        attachToActivity()
        // mapView reads the field set in onCreateView.
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
    }

    private var locationCallback: ((lat: Double, lng: Double) -> Unit)? = null

    override fun setOnMarkerDrag(callback: (latLng: MapLatLng, add: Boolean) -> Unit) {
        baiduMap.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                val latLng = marker.position
                // A click counts as "add" only when the marker's coordinates exactly equal the
                // selected marker's or those of a marker in addedMarkers; returning true consumes
                // the click.
                val isAdd = (selectedMarker?.let {
                    it.position.latitude == latLng.latitude && it.position.longitude == latLng.longitude
                } ?: false) || addedMarkers.any {
                    it.position.latitude == latLng.latitude && it.position.longitude == latLng.longitude
                }
                callback.invoke(
                    MapLatLng(
                        latLng.latitude,
                        latLng.longitude
                    ),
                    isAdd
                )
                return true
            }
        })
    }

    override fun setOnCameraIdle(callback: (lat: Double, lng: Double) -> Unit) {
        // The callback is not tied to camera idle events; it runs from startLocating on each
        // accepted location fix.
        locationCallback = callback
    }

    override val locationActivity: LocationActivity get() {
        // The cast throws when the fragment is detached or its host activity is not a
        // LocationActivity.
        return activity as LocationActivity
    }

    override fun setMapType(type: Int) {
        // The type value becomes the bottom view padding; the other three sides are set to zero.
        baiduMap.setViewPadding(0, 0, 0, type)
    }

    override fun setMyLocationEnabled(enabled: Boolean) {
        if (enabled) {
            baiduMap.isMyLocationEnabled = true
            startLocating()
        } else {
            // Clearing the reference lets the next enable build a new client in startLocating.
            locationClient?.stop()
            locationClient = null
            baiduMap.isMyLocationEnabled = false
        }
    }

    override fun moveCamera(lat: Double?, lng: Double?, zoom: Float?) {
        // Null arguments keep the current target coordinate or zoom; a given zoom is raised by
        // one, so 15 animates to 16.
        val status = baiduMap.mapStatus
        with(status) {
            baiduMap.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder()
                        .target(
                            LatLng(
                                lat ?: target.latitude,
                                lng ?: target.longitude
                            )
                        )
                        .zoom(
                            if (zoom == null) {
                                status.zoom
                            } else {
                                (zoom + 1)
                            }
                        )
                        .build()
                )
            )
        }
    }

    override fun moveTo(lat: Double, lng: Double) {
        // Markers added here go to the markers list, which clearMarkers does not touch.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
        val option = MarkerOptions().run {
            position(LatLng(lat, lng))
            icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        markers.add(baiduMap.addOverlay(option) as Marker)
    }

    override fun clearMarkers() {
        // Each history marker is removed from the map before the list is cleared, then the
        // selected marker is removed too.
        addedMarkers.forEach { it.remove() }
        addedMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun setOnCameraChange(function: (lat: Double, lng: Double) -> Unit) {
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            // POI clicks are ignored; only plain map clicks reach the callback.
            override fun onMapPoiClick(poi: MapPoi) {
            }

            override fun onMapClick(latLng: LatLng) {
                function.invoke(latLng.latitude, latLng.longitude)
            }
        })
    }

    override fun setOnMapTouch(listener: () -> Unit) {
        baiduMap.setOnMapTouchListener { motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                listener()
            }
        }
    }

    override fun setOnMapReady(listener: MapListener) {
        baiduMap.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            // A finished move reports the final target through onPicked, each intermediate step
            // through onMoved, and both start overloads call onLoaded.
            override fun onMapStatusChangeFinish(status: MapStatus?) {
                status?.let {
                    val target = it.target
                    listener.onPicked(MapLatLng(target.latitude, target.longitude))
                }
            }

            override fun onMapStatusChange(status: MapStatus?) {
                status?.let {
                    val target = it.target
                    listener.onMoved(MapLatLng(target.latitude, target.longitude))
                }
            }

            override fun onMapStatusChangeStart(status: MapStatus?) {
                listener.onLoaded()
            }

            override fun onMapStatusChangeStart(status: MapStatus?, reason: Int) {
                listener.onLoaded()
            }
        })
    }

    /**
     * Filled only by moveTo.
     */
    val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }

    override fun selectMarker(lat: Double, lng: Double, iconRes: Int) {

        // Redraws a deselected point with the history icon, centered on it by the 0.5, 0.5 anchor,
        // and records it in addedMarkers.
        fun unselect(latLng: LatLng) {
            val option = MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        resources,
                        R.drawable.fin_mop_plugins_map_poi_history_item
                    )
                )
            ).anchor(0.5f, 0.5f)
            addedMarkers.add(baiduMap.addOverlay(option) as Marker)
        }

        fun remove(lat: Double, lng: Double) {
            // Removes a history marker at exactly the new coordinates so it does not sit under the
            // new selection.
            if (addedMarkers.isNotEmpty()) {
                addedMarkers.find {
                    it.position.latitude == lat && it.position.longitude == lng
                }?.let {
                    it.remove()
                    addedMarkers.remove(it)
                }
            }
        }

        fun create(latLng: LatLng, resId: Int): MarkerOptions {

            val bitmap = BitmapFactory.decodeResource(resources, resId)
            // The history icon is centered on its point; any other icon is anchored at its bottom
            // center, so a pin tip touches the coordinate.
            val anchorY = if (resId == R.drawable.fin_mop_plugins_map_poi_history_item) {
                0.5f
            } else {
                1f
            }
            return MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.5f, anchorY)
        }

        // Selecting the same coordinates again only redraws the selected marker with the new icon
        // and returns; selecting other coordinates turns the old selection into a history marker
        // at its position.
        selectedMarker?.let { sel ->
            val latLng = sel.position
            if (latLng.latitude == lat && latLng.longitude == lng) {
                selectedMarker?.remove()
                selectedMarker = baiduMap.addOverlay(create(LatLng(lat, lng), iconRes)) as Marker
                return
            } else {
                sel.remove()
                unselect(latLng)
            }
        }

        // Any history marker at the new point is cleared before the new selected marker is added.
        remove(lat, lng)

        selectedMarker = baiduMap.addOverlay(create(LatLng(lat, lng), iconRes)) as Marker
    }

    override fun getCenter(): MapLatLng? {
        // The result is the last my-location fix, not the camera target; a latitude or longitude
        // of exactly 0.0 counts as no fix and yields null.
        val locationData = baiduMap.locationData
        if (locationData != null && locationData.latitude != 0.0 && locationData.longitude != 0.0) {
            return MapLatLng(locationData.latitude, locationData.longitude)
        }
        FLog.e("LocationBaiduMapFragment", "getMyLocation:$locationData")
        return null
    }

    companion object {
        fun create(context: Context): BaiduMapFragment {
            val privacyPref = MapPrivacyPrefs.getBaiduMapAgreePrivacy(context)
            val locationPref = MapPrivacyPrefs.getBaiduLocationAgreePrivacy(context)
            // The consent flags are set before initialize. Each step has its own try, so a failure
            // in one does not block the rest; only the initialize step logs its errors.
            try {
                SDKInitializer.setAgreePrivacy(context, privacyPref)
            } catch (e: Throwable) {
            }
            try {
                LocationClient.setAgreePrivacy(locationPref)
            } catch (e: Throwable) {
            }
            try {
                SDKInitializer.initialize(context.applicationContext)
                val coordType = MapPrivacyPrefs.getCoordType(context)
                // valueOf needs the stored value to match an enum name exactly, case included; a
                // missing or unknown name throws and is caught below.
                SDKInitializer.setCoordType(CoordType.valueOf(coordType))
            } catch (e: Throwable) {
                FLog.e("LocationBaiduMapFragment", "SDK initialize or setCoordType failed: $e")
            }
            // The fragment is returned even if any setup step above failed.
            return BaiduMapFragment()
        }
    }
}
