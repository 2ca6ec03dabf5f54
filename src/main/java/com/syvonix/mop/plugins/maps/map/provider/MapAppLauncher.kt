/*
 * Opens a driving route to one destination in Google Maps, Baidu Map, Tencent Map or Amap, and
 * offers a bottom-sheet chooser that lists only the apps that are installed. Each open function
 * first checks that its app is installed. It then converts coordinates into the system that app is
 * sent, builds the app's route URI and starts an activity bound to that app's package. If the app
 * is missing or the launch throws, it shows a toast and returns false. showMapChooser wires each
 * row to the matching open function, passing no origin, and reports the result or a cancel through
 * the optional callback.
 */
package com.syvonix.mop.plugins.maps.map.provider

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.CoordTransform
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale

/**
 * bd09ll and wgs84 inputs are converted to GCJ-02 through CoordTransform; any other coordType,
 * such as "gcj02", skips both branches and is sent unchanged. Returns true only when startActivity
 * returns without throwing.
 */
fun openGoogleMaps(activity: Activity, coordType: String, centerLng: Double?, centerLat: Double?, toLng: Double, toLat: Double): Boolean {
    val deviceNotInstall = activity.getString(R.string.fin_mop_plugin_google_map_not_installed)
    val packageManager = activity.packageManager
    val installed = isGoogleMapInstalled(packageManager)
    if (installed) {
        var fromLatitude: Double? = centerLat
        var fromLongitude: Double? = centerLng
        var toLatitude: Double = toLat
        var toLongitude: Double = toLng
        if (coordType == "bd09ll") {
            // The origin is converted only when both center values are present, while the
            // destination is always converted, so the two always end up in the same system.
            if (centerLng != null && centerLat != null) {
                val center = CoordTransform().bd09ToGcj02(centerLat, centerLng)
                fromLatitude = center.latitude
                fromLongitude = center.longitude
            }
            val to = CoordTransform().bd09ToGcj02(toLat, toLng)
            toLatitude = to.latitude
            toLongitude = to.longitude
        } else if (coordType == "wgs84") {
            if (centerLng != null && centerLat != null) {
                val center = CoordTransform().wgs84ToGcj02(centerLat, centerLng)
                fromLatitude = center.latitude
                fromLongitude = center.longitude
            }
            val to = CoordTransform().wgs84ToGcj02(toLat, toLng)
            toLatitude = to.latitude
            toLongitude = to.longitude
        }

        // Built with string templates, so the origin keeps Double.toString precision: lat 39.9,
        // lng 116.4 gives "39.9,116.4". If either value is null, the origin is an empty string.
        val origin = if (fromLongitude != null && fromLatitude != null) "$fromLatitude,$fromLongitude" else ""
        // Locale.US keeps a decimal point in %f, where some locales would write a comma; %f also
        // rounds the destination to six places, so 31.2 becomes "31.200000".
        val url = String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&origin=%s&destination=%f,%f&travelmode=driving",
                origin, toLatitude, toLongitude)
        try {
            val intent = Intent(Intent.ACTION_VIEW).setPackage("com.google.android.apps.maps")
                    .setData(Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    } else {
        Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
        return false
    }
}

/** Escapes only what would split or cut a link's query (%, &, #, |, +); other text stays as written. */
private fun queryValue(name: String): String = name.replace(Regex("[%&#|+]")) { Uri.encode(it.value) }

/**
 * Coordinates are passed through unconverted, and coordType is forwarded as the coord_type
 * parameter instead.
 */
fun openBaiduMap(activity: Activity, coordType: String, centerLng: Double?, centerLat: Double?, centerName: String?, toLng: Double, toLat: Double, toName: String): Boolean {
    val deviceNotInstall = activity.getString(R.string.fin_mop_plugin_baidu_map_not_installed)
    val packageManager = activity.packageManager
    val installed = isBaiduMapInstalled(packageManager)
    if (installed) {
        var centerLatLngDot = ""
        if (centerLng != null && centerLat != null) {
            centerLatLngDot = "|latlng:$centerLat,$centerLng"
        }
        val fromName = "name:${queryValue(centerName ?: "")}"
        // The origin is sent only when both center coordinates exist, and its name may be empty.
        // For example, a null centerName with lat 39.9 and lng 116.4 gives
        // "name:|latlng:39.9,116.4". A name without coordinates yields no origin at all.
        val origin = if (centerLatLngDot.isNotEmpty()) "$fromName$centerLatLngDot" else ""
        // The destination name goes through queryValue, so a '|' inside it cannot be read as the
        // separator before "latlng:".
        val url = String.format(Locale.US, "baidumap://map/direction?origin=%s&destination=name:%s|latlng:%f,%f&coord_type=%s&mode=driving",
                origin, queryValue(toName), toLat, toLng, coordType)
        try {
            val intent = Intent().setPackage("com.baidu.BaiduMap").setData(Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    } else {
        Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
        return false
    }
}


/**
 * Converts coordinates the same way as openGoogleMaps. Names are escaped with queryValue, and a
 * null centerName becomes an empty from name.
 */
fun openTencentMap(activity: Activity, coordType: String, centerLng: Double?, centerLat: Double?, centerName: String?, toLng: Double, toLat: Double, toName: String): Boolean {
    val deviceNotInstall = activity.getString(R.string.fin_mop_plugin_tencent_map_not_installed)
    val packageManager = activity.packageManager
    val installed = isTencentMapInstalled(packageManager)
    if (installed) {
        var fromLatitude: Double? = centerLat
        var fromLongitude: Double? = centerLng
        var toLatitude: Double = toLat
        var toLongitude: Double = toLng
        if (coordType == "bd09ll") {
            if (centerLng != null && centerLat != null) {
                val center = CoordTransform().bd09ToGcj02(centerLat, centerLng)
                fromLatitude = center.latitude
                fromLongitude = center.longitude
            }
            val to = CoordTransform().bd09ToGcj02(toLat, toLng)
            toLatitude = to.latitude
            toLongitude = to.longitude
        } else if (coordType == "wgs84") {
            if (centerLng != null && centerLat != null) {
                val center = CoordTransform().wgs84ToGcj02(centerLat, centerLng)
                fromLatitude = center.latitude
                fromLongitude = center.longitude
            }
            val to = CoordTransform().wgs84ToGcj02(toLat, toLng)
            toLatitude = to.latitude
            toLongitude = to.longitude
        }

        // Without both center values, fromcoord is set to the literal "CurrentLocation" rather
        // than left empty.
        val from = if (fromLongitude != null && fromLatitude != null) "$fromLatitude,$fromLongitude" else "CurrentLocation"
        val url = String.format(Locale.US, "qqmap://map/routeplan?type=drive&from=%s&fromcoord=%s&to=%s&tocoord=%f,%f&referer=",
                queryValue(centerName ?: ""), from, queryValue(toName), toLatitude, toLongitude)
        try {
            val intent = Intent().setPackage("com.tencent.map").setData(Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    } else {
        Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
        return false
    }
}

/**
 * Only bd09ll is converted to GCJ-02. wgs84 is sent unchanged with dev set to 1, and any other
 * coordType is sent unchanged with dev 0.
 */
fun openAmap(activity: Activity, coordType: String, centerLng: Double?, centerLat: Double?, centerName: String?, toLng: Double, toLat: Double, toName: String): Boolean {
    val deviceNotInstall = activity.getString(R.string.fin_mop_plugin_amap_not_installed)
    val packageManager = activity.packageManager
    val installed = isAmapInstalled(packageManager)
    if (installed) {
        var fromLatitude: Double? = centerLat
        var fromLongitude: Double? = centerLng
        var toLatitude: Double = toLat
        var toLongitude: Double = toLng
        // dev=1 tells the app the coordinates are WGS84
        var dev = 0
        if (coordType == "bd09ll") {
            if (centerLng != null && centerLat != null) {
                val center = CoordTransform().bd09ToGcj02(centerLat, centerLng)
                fromLatitude = center.latitude
                fromLongitude = center.longitude
            }
            val to = CoordTransform().bd09ToGcj02(toLat, toLng)
            toLatitude = to.latitude
            toLongitude = to.longitude
        } else if (coordType == "wgs84") {
            dev = 1
        }
        // slat and slon are formatted with %s, so a present value uses Double.toString and a
        // missing one leaves the field blank. sname is filled only when both start coordinates
        // exist, so a start name alone is dropped.
        val url = String.format(Locale.US, "amapuri://route/plan?sid=sourceApplication=&slat=%s&slon=%s&sname=%s&did=&dlat=%f&dlon=%f&dname=%s&dev=%d&t=0&rideType=",
                fromLatitude ?: "", fromLongitude ?: "", if (centerName != null && fromLongitude != null && fromLatitude != null) queryValue(centerName) else "", toLatitude, toLongitude, queryValue(toName), dev)
        try {
            val intent = Intent(Intent.ACTION_VIEW).setPackage("com.autonavi.minimap").addCategory(Intent.CATEGORY_DEFAULT).setData(Uri.parse(url))
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    } else {
        Toast.makeText(activity, deviceNotInstall, Toast.LENGTH_SHORT).show()
        return false
    }
}


/**
 * The chooser is shown right away and reports through callback only when a row is tapped or the
 * cancel button is pressed.
 */
fun showMapChooser(activity: FragmentActivity,
                   coordType: String, lng: Double, lat: Double, locationName: String, callback: ICallback? = null) {
    // Lowercasing lets a value such as "BD09LL" match the "bd09ll" checks in the open functions.
    val type = coordType.lowercase(Locale.getDefault())

    // Shows the item only if its map app is installed and wires its click to the launch action
    fun bindItem(
        view: View?,
        dialog: Dialog,
        check: () -> Boolean,
        action: () -> Boolean
    ): Boolean {
        // Installation is checked once, when the row is bound. A click does not recheck it, and
        // the open function performs its own check again.
        val installed = check()
        view?.visibility = if (installed) View.VISIBLE else View.GONE
        // Each click reports success or failure from the action's result and dismisses the sheet
        // in both cases.
        view?.setOnClickListener {
            val launched = action()
            if (launched) {
                callback?.onSuccess(null)
            } else {
                callback?.fail("map app may not be installed")
            }
            dialog.dismiss()
        }
        return installed
    }

    val mapChooserDialog = BottomSheetDialog(activity)
    mapChooserDialog.setContentView(R.layout.fin_mop_plugins_map_chooser_dialog)
    mapChooserDialog.show()

    val sheetView = mapChooserDialog.findViewById<View>(R.id.design_bottom_sheet)
    // Clears the sheet container's background, leaving only the backgrounds drawn by the layout.
    sheetView?.background = null

    // `or` does not short-circuit, so every item gets bound
    val distinctData = bindItem(mapChooserDialog.findViewById(R.id.amapBtn), mapChooserDialog, { isAmapInstalled(activity.packageManager) },
            { openAmap(activity, type, null, null, null, lng, lat, locationName) }) or
            // distinctData ends up true when at least one of the four apps is installed.
            bindItem(mapChooserDialog.findViewById(R.id.baiduMapBtn), mapChooserDialog, { isBaiduMapInstalled(activity.packageManager) },
                    { openBaiduMap(activity, type, null, null, null, lng, lat, locationName) }) or
            bindItem(mapChooserDialog.findViewById(R.id.tencentMapBtn), mapChooserDialog, { isTencentMapInstalled(activity.packageManager) },
                    { openTencentMap(activity, type, null, null, null, lng, lat, locationName) }) or
            bindItem(mapChooserDialog.findViewById(R.id.googleMapBtn), mapChooserDialog, { isGoogleMapInstalled(activity.packageManager) },
                    { openGoogleMaps(activity, type, null, null, lng, lat) })
    // The empty tip is shown only when all four rows are hidden.
    if (distinctData) {
        mapChooserDialog.findViewById<View>(R.id.emptyTip)?.visibility = View.GONE
    } else {
        mapChooserDialog.findViewById<View>(R.id.emptyTip)?.visibility = View.VISIBLE
    }
    // The !! throws if the layout has no itemsLayout, so that view id must stay in the dialog
    // layout.
    val listView = mapChooserDialog.findViewById<View>(R.id.itemsLayout)!! as ViewGroup

    // Gives the top-rounded background to the first visible child in layout order. For example, if
    // the Amap row is hidden and the Baidu row is visible, the Baidu row gets it. Only one child
    // changes.
    for (i in 0 until listView.childCount) {
        val child = listView.getChildAt(i)
        if (child.visibility == View.VISIBLE) {
            child.setBackgroundResource(R.drawable.fin_mop_plugins_dialog_item_top)
            break
        }
    }
    // Only this button reports "cancel". No dismiss listener is set here, so closing the sheet
    // another way calls nothing.
    mapChooserDialog.findViewById<View>(R.id.cancelBtn)?.setOnClickListener {
        mapChooserDialog.dismiss()
        callback?.fail("cancel")
    }
}
