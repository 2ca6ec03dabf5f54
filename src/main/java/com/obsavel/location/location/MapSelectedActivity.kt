/*
 * Shows a fixed location on a Baidu map and lets the user open it in a navigation app. The
 * activity reads a latitude and longitude from its intent, centers the map there at zoom 17 with
 * every gesture off, and once the map has loaded adds two markers and starts a reverse-geocode
 * lookup. The lookup result fills the two text views and is kept in lastResult, which the confirm
 * button later hands to MapNavigator. Because gestures are disabled, the camera moves only through
 * the initial status update and the re-center button.
 */
package com.obsavel.location.location

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.navigation.MapNavigator
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult

class MapSelectedActivity : AppCompatActivity(), OnGetGeoCoderResultListener,
    BaiduMap.OnMapStatusChangeListener {
    lateinit var mapView : MapView
    lateinit var tvPot : TextView
    lateinit var tvPotDetail : TextView


    lateinit var baiduMap : BaiduMap
    var initLatLng : LatLng? = null
    /**
     * Set to the same point as initLatLng and not reassigned anywhere in this class; the center
     * marker and the re-center button both use it.
     */
    var centerLatLng : LatLng? = null

    lateinit var mainHandler : Handler
    var geoCoder : GeoCoder? = null
    /**
     * Last successful reverse-geocode result; it stays null until the first lookup succeeds, and
     * confirmLocation does nothing while it is null.
     */
    var lastResult : ReverseGeoCodeResult? = null
    /**
     * lateinit because it is only created inside the map-loaded callback, so code that can run
     * earlier must check isInitialized first.
     */
    lateinit var initCenterMarker : Marker
    var firstPlaceMarker : Marker? = null
    /**
     * Radius passed with every reverse-geocode request built in reverseGeocode.
     */
    val searchRadius = 100

    var initLatitude : String? = "0.0"
    var initLongitude : String? = "0.0"

    companion object

    /**
     * 在地图中心位置放置一个固定的提示图标 Marker
     */
    private fun addCenterMarker() {
        // If the drawable cannot be loaded the method returns early, leaving initCenterMarker
        // uninitialized.
        val icon = BitmapDescriptorFactory.fromResource(R.drawable.second)?:return
        val options = MarkerOptions()
            .position(centerLatLng)
            .icon(icon)
            .draggable(false)
            .flat(true)
        initCenterMarker = baiduMap.addOverlay(options) as Marker
    }

    private fun addFirstMarker() {
        val latLng = initLatLng?:return
        val icon = BitmapDescriptorFactory.fromResource(R.drawable.third)
        val options = MarkerOptions()
            .position(latLng)
            .icon(icon)
            .flat(false)
            .draggable(false)
        firstPlaceMarker = baiduMap.addOverlay(options) as Marker
    }

    private fun initLocation() {
        intent?.let {
            initLatitude = it.getStringExtra("init_latLng")
            initLongitude = it.getStringExtra("init_longitude")
        }
        initLatLng = LatLng(initLatitude!!.toDouble(), initLongitude!!.toDouble())
        centerLatLng = LatLng(initLatitude!!.toDouble(), initLongitude!!.toDouble())
        Log.d("MapSelectedActivity", "initFirstPlace() called${initLatLng}")
        // Starts the camera on the initial point at zoom 17, the same zoom that zoomToCenter
        // returns to.
        val mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(initLatLng, 17f)
        baiduMap.setMapStatus(mapStatusUpdate)
        
        baiduMap.setOnMapStatusChangeListener(this)
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)

        // Markers and the first lookup wait for the map-loaded callback so overlays go onto a
        // ready map; the lookup's answer arrives later in onGetReverseGeoCodeResult.
        baiduMap.setOnMapLoadedCallback {
            addCenterMarker()
            addFirstMarker()
            reverseGeocode(initLatLng)
        }

        val settings = baiduMap.uiSettings
        // With scroll, zoom, rotate and overlook gestures all off, the user cannot pan or zoom
        // away from the chosen point.
        settings.isScrollGesturesEnabled = false
        settings.isZoomGesturesEnabled = false
        settings.isRotateGesturesEnabled = false
        settings.isOverlookingGesturesEnabled = false

        tvPot = findViewById(R.id.iv_display_details_name)
        tvPotDetail = findViewById(R.id.iv_display_details_details)
    }

    private fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back_btn).setOnClickListener {
            closePage(it)
        }

        findViewById<FrameLayout>(R.id.ll_location_btn).setOnClickListener {
            zoomToCenter(it)
        }

        // Map taps go to MapClickListener, which only logs the name of a tapped point of interest.
        baiduMap.setOnMapClickListener(MapClickListener())
        findViewById<LinearLayout>(R.id.ll_check_current_position_btn)
            .setOnClickListener {
                confirmLocation(it)
            }

    }


    private fun zoomToCenter(view: View?) {
        // Rebuilds the initial camera, centerLatLng at zoom 17, and animates to it instead of
        // jumping.
        val newMapStatus = MapStatus.Builder()
            .target(centerLatLng)
            .zoom(17f)
            .build()
        val mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(newMapStatus)
        baiduMap.animateMapStatus(mapStatusUpdate)
    }

    /**
     * Needs a reverse-geocode result with a location and a semantic description; before one has
     * arrived, the tap is ignored.
     */
    private fun confirmLocation(view: View?) {
        // The coordinates handed on are those of the geocode result, not centerLatLng.
        val location = lastResult?.location ?: return
        val description = lastResult?.sematicDescription ?: return
        MapNavigator().showMapChooser(
            this@MapSelectedActivity,
            location.latitude, location.longitude,
            description,
        )
    }

    private fun reverseGeocode(latLng : LatLng?) {
        latLng?.let {
            val option = ReverseGeoCodeOption()
                .location(it)
                .newVersion(1)
                .radius(searchRadius)
            // The GeoCoder is created on the first lookup and reused afterwards; onDestroy
            // releases it.
            if (geoCoder == null) geoCoder = GeoCoder.newInstance()
            geoCoder?.setOnGetGeoCodeResultListener(this)
            geoCoder?.reverseGeoCode(option)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before the findViewById calls, and baiduMap must be set before
        // initLocation and bindListeners, which both use it.
        setContentView(R.layout.activity_map_selected_page)
        //透明状态栏
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
        mainHandler = Handler(mainLooper)
        mapView = findViewById(R.id.mapView_data)
        baiduMap = mapView.map

        initLocation()
        bindListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The geocoder exists only if a lookup was started, hence the safe call; the map view is
        // released after it.
        geoCoder?.destroy()
        mapView.onDestroy()
    }

    override fun onGetGeoCodeResult(result: GeoCodeResult?) {
        Log.d("MapSelectedActivity", "onGetGeoCodeResult() called with: result = ${result}")
    }

    /**
     * Null and failed results are ignored, so the previous address and lastResult remain.
     */
    override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
        if (result == null) return
        if (result.error != SearchResult.ERRORNO.NO_ERROR) return
        lastResult = result
        tvPot.text = result.address
        tvPotDetail.text = result.sematicDescription
    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {

    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?, reason : Int) {

    }

    override fun onMapStatusChange(mapStatus: MapStatus?) {

    }

    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
        if (mapStatus?.target == null) return
        // A status change can finish before the map-loaded callback has created initCenterMarker;
        // reading an uninitialized lateinit property would throw.
        if (!::initCenterMarker.isInitialized) return
        // Puts the center marker back on centerLatLng after each camera move.
        initCenterMarker.position = centerLatLng

    }

    private fun closePage(view: View?) {
        finish()
    }

}
