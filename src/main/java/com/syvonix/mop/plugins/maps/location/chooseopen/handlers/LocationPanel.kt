/*
 * Shows a read-only view of one location taken from the activity's intent. onActivityCreated pads
 * the bottom bar for the system window inset. setOnMapReady then runs LocationPanelBinder against
 * the activity, so views are filled only once the map fragment is usable. The binder fills the
 * name and address, centres the map, and wires the navigation button to the map chooser.
 * locationInfo is read lazily on first use, which is inside setOnMapReady.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.BaiduMapFragment
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.showMapChooser
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import java.util.Locale

internal class LocationPanel(key: String) : BaseLocationPresenter(key) {

    /**
     * The !! turns a null result into a NullPointerException on first access, so the intent must
     * carry a "location_info" extra by the time the map is ready.
     */
    private val locationInfo: LocationInfo by lazy {
        withActivity { LocationInfoReader.readLocationInfo(it) }!!
    }

    override fun onActivityCreated(activity: LocationActivity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
        with(activity) {
            val bottomBar = findViewById<View>(R.id.bottomBar)
            // The layout's own bottom padding is captured once, so each inset dispatch adds the
            // inset to this base instead of to an already-padded value.
            val paddingBottom = bottomBar.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, BottomBarInsetsListener(paddingBottom))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_activity_location_view
    }

    /**
     * Picking is ignored because this panel only displays a location.
     */
    override fun onLocationPicked(latLng: LatLng) {

    }

    override fun setOnMapReady(mapFragment: MapFragment<*>) {
        super.setOnMapReady(mapFragment)
        withActivity(LocationPanelBinder(mapFragment, locationInfo))
    }

    /**
     * Implemented as a (LocationActivity) -> Unit so it can be handed to withActivity.
     */
    private class LocationPanelBinder(
        private val mapFragment: MapFragment<*>,
        private val info: LocationInfo
    ) : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            with(activity) {
                findViewById<FrameLayout>(R.id.mapLayout)
                    .viewTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // This shifts the map up by half the bar height; for example, a 200px
                            // bar gives translationY -100f. The listener removes itself, so this
                            // runs only after the first layout pass.
                            findViewById<FrameLayout>(R.id.mapLayout).translationY = findViewById<LinearLayout>(R.id.bottomBar).height / -2f
                            findViewById<FrameLayout>(R.id.mapLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // The same half-height, 100 for a 200px bar, is passed to setMapType.
                            mapFragment.setMapType(findViewById<LinearLayout>(R.id.bottomBar).height / 2)
                        }
                    })

                // An empty name falls back to a string resource, while an empty address hides its
                // view.
                if (!info.name.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.nameTv).text = info.name
                } else {
                    findViewById<TextView>(R.id.nameTv).setText(R.string.fin_mop_plugins_location2)
                }
                if (!info.address.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.addressTv).text = info.address
                } else {
                    findViewById<TextView>(R.id.addressTv).visibility = View.GONE
                }
                mapFragment.moveTo(info.latitude, info.longitude)

                // The NoClassDefFoundError catch covers the is-check when BaiduMapFragment cannot
                // be loaded at runtime, falling back to "gcj02".
                val coordinateSystem = try {
                    if (mapFragment is BaiduMapFragment) {
                        MapPrivacyPrefs.getCoordType(this).lowercase(Locale.getDefault())
                    } else {
                        "gcj02"
                    }
                } catch (e: NoClassDefFoundError) {
                    "gcj02"
                }

                findViewById<ImageView>(R.id.navigationIv).setOnClickListener {
                    // The label falls back from name to address, then to "". Note that longitude
                    // is passed before latitude.
                    val name = if (!info.name.isNullOrEmpty()) info.name else info.address
                    showMapChooser(
                        this, coordinateSystem, info.longitude, info.latitude, name ?: ""
                    )
                }
                with(mapFragment) {
                    // When no scale is given, the zoom defaults to 16f.
                    moveCamera(info.latitude, info.longitude, info.scale ?: 16f)
                }
            }
        }
    }

    private object LocationInfoReader {
        fun readLocationInfo(activity: LocationActivity): LocationInfo? {
            return activity.intent.getParcelableExtra("location_info")
        }
    }

    private class BottomBarInsetsListener(private val bottomPadding: Int) : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            with(v) {
                // The bottom padding is the base plus the inset; for example, 24 + 48 gives 72.
                // The insets are returned unconsumed.
                setPadding(paddingLeft, paddingTop, paddingRight, bottomPadding + insets.systemWindowInsetBottom)
            }
            return insets
        }
    }
}
