/*
 * Lets the user pick an installed map app from a bottom sheet and hands it a destination for route
 * planning, or offers a plain geo: view intent when none of the three known packages is installed.
 * showMapChooser probes packages through resolvePackage and builds one option per hit with
 * createOption. Each click calls launchRoutePlan and then dismisses the sheet. launchRoutePlan
 * builds a per-package deep link: two packages get coordinates converted by convertBd09ToGcj02,
 * and the one told coord_type bd09ll gets them unchanged, so input coordinates are treated as
 * BD-09. Every launch goes through startActivitySafely, so a missing handler shows a toast instead
 * of throwing, and the class keeps no state.
 */
package app.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MapNavigator {

    // ==================== Public API ====================

    fun showMapChooser(context: Context, latitude: Double, longitude: Double, name: String) {
        // The order here sets the order of options in the sheet; resolvePackage returns null for
        // an absent package and listOfNotNull drops it, so an empty list means none of the three
        // is installed.
        val mapApps = listOfNotNull(
            resolvePackage(context, "com.baidu.BaiduMap"),
            resolvePackage(context, "com.autonavi.minimap"),
            resolvePackage(context, "com.tencent.map"),
        )

        val bottomSheetDialog = BottomSheetDialog(context)
        val bottomSheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is 16 dp scaled by density, e.g. 16 × 2.75 = 44 px, while the option rows
            // use a fixed 50 raw pixels.
            val padding = context.dpToPx(16)
            setPadding(padding, padding, padding, padding)
        }

        mapApps.forEach { mapPackage ->
            val appName = getMapAppName(mapPackage)
            bottomSheet.addView(context.createOption(appName) {
                launchRoutePlan(context, mapPackage, latitude, longitude, name)
                // The dismiss runs after the launch call whether or not startActivitySafely found
                // a handler.
                bottomSheetDialog.dismiss()
            })
        }

        // 添加系统地图（Fallback）
        if (mapApps.isEmpty()) {
            // This option is offered only when no known map app was found, and it passes the raw
            // coordinates with no conversion.
            bottomSheet.addView(context.createOption("系统地图") {
                launchGeo(context, latitude, longitude, name)
                bottomSheetDialog.dismiss()
            })
        }

        bottomSheetDialog.setContentView(bottomSheet)
        bottomSheetDialog.show()
    }

    // ==================== Map Launching ====================

    /**
     * Sends a geo Intent for system map (coordinates-based geo: URI).
     */
    fun launchGeo(context: Context, latitude: Double, longitude: Double, name: String) {
        // The name sits in parentheses as the label of the q= point; e.g. a name of "A&B" becomes
        // "A%26B" so it cannot split the query.
        val uri = "geo:$latitude,$longitude?q=$latitude,$longitude(${queryValue(name)})"
        Log.d(TAG, "launchGeo: uri=$uri")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(uri)
            // NEW_TASK lets this start from a Context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivitySafely(intent)
    }

    /**
     * Sends a map deep link to launch route planning.
     */
    fun launchRoutePlan(context: Context, mapPackage: String, latitude: Double, longitude: Double, name: String) {
        // Locale.US keeps a dot as the decimal separator in %f, which prints six decimals, e.g.
        // 31.2 becomes 31.200000.
        val deepLinkUri = when (mapPackage) {
            "com.tencent.map" -> {
                val gcj02 = convertBd09ToGcj02(latitude, longitude)
                String.format(Locale.US, "qqmap://map/routeplan?from=我的位置&to=%s&tocoord=%f,%f",
                    queryValue(name), gcj02.first, gcj02.second)
            }
            "com.baidu.BaiduMap" -> {
                "baidumap://map/direction?" +
                    String.format(Locale.US, "origin=我的位置&destination=latlng:%f,%f|name:%s&coord_type=%s&src=%s",
                        latitude, longitude, queryValue(name), "bd09ll", "org.example.sample")
            }
            "com.autonavi.minimap" -> {
                val gcj02 = convertBd09ToGcj02(latitude, longitude)
                String.format(Locale.US, "androidamap://route/plan?sourceApplication=%s&dlat=%f&dlon=%f&dname=%s&dev=0",
                    context.applicationInfo.loadLabel(context.packageManager), gcj02.first, gcj02.second, queryValue(name))
            }
            else -> return
        }

        Log.d(TAG, "launchRoutePlan: uri=$deepLinkUri")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(deepLinkUri)
            // setPackage pins the intent to the chosen app, so another app registered for the same
            // scheme cannot receive it.
            setPackage(mapPackage)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivitySafely(intent)
    }

    /** Escapes only what would split or cut a link's query (%, &, #, |, +); other text stays as written. */
    private fun queryValue(name: String): String = name.replace(Regex("[%&#|+]")) { Uri.encode(it.value) }

    // ==================== UI Helpers ====================

    /** Creates a clickable option view for the map chooser bottom sheet */
    fun Context.createOption(text: String, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            this.text = text
            setPadding(50, 50, 50, 50)
            setOnClickListener { onClick() }
        }
    }

    /** Converts dp to px based on screen density */
    fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    // ==================== Utilities ====================

    /** Returns the map app display name for a package */
    fun getMapAppName(packageName: String): String = when (packageName) {
        "com.baidu.BaiduMap" -> "百度地图"
        "com.autonavi.minimap" -> "高德地图"
        "com.tencent.map" -> "腾讯地图"
        else -> "地图"
    }

    /** Converts BD-09 coordinates to GCJ-02. */
    fun convertBd09ToGcj02(lat: Double, lng: Double): Pair<Double, Double> {
        val x = lng - 0.0065
        val y = lat - 0.006
        // The code subtracts fixed offsets and then works in polar form: z is the distance from
        // the origin and theta the angle, each nudged by a small sine or cosine term of the other
        // axis, before converting back to Cartesian.
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * PI * 3000.0 / 180.0)
        val theta = atan2(y, x) - 0.000003 * cos(x * PI * 3000.0 / 180.0)
        val gcjLng = z * cos(theta)
        val gcjLat = z * sin(theta)
        Log.d(TAG, "convertBD09ToGCJ02: ($lat,$lng) -> ($gcjLat,$gcjLng)")
        // The pair is (latitude, longitude), the same order as the arguments; launchRoutePlan
        // reads first as the latitude.
        return Pair(gcjLat, gcjLng)
    }

    /** Resolves a map package name to its installed package, returns null if not installed. */
    fun resolvePackage(context: Context, packageName: String): String? = try {
        // The result is unused; the call matters only because a missing package throws
        // NameNotFoundException, which maps to null below.
        context.packageManager.getPackageInfo(packageName, 0)
        packageName
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /** Safely starts an Activity for the given Intent, handling the case where no app can handle it */
    fun Context.startActivitySafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "startActivitySafely: no activity for ${intent.data}")
            Toast.makeText(this, "未检测到可用的地图应用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.w(TAG, "startActivitySafely: ${e.message}")
            Toast.makeText(this, "未检测到可用的地图应用", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG = "MapNavigator"
    }

}
