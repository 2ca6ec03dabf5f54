package app.geo

import com.baidu.mapapi.model.LatLng
import kotlin.math.abs

/** Whether two map points are the same place, to about 0.1 m (1e-6 degrees). */
object CoordinateUtils {
    private const val EPSILON = 1e-6

    @JvmStatic
    fun isSamePosition(a: LatLng, b: LatLng): Boolean =
        abs(a.latitude - b.latitude) < EPSILON && abs(a.longitude - b.longitude) < EPSILON
}
