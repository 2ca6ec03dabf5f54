package com.syvonix.lib.applet.sdk.location

import com.syvonix.mop.plugins.maps.location.CoordTransform
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A latitude and longitude in degrees. */
data class Coordinate(val latitude: Double, val longitude: Double) {

    /** This coordinate taken from one coordinate system to another (through GCJ02). */
    fun convertCoordinate(from: CoordType, to: CoordType): Coordinate = convert(this, from, to)
}

private fun convert(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate {
    if (from == to) return coordinate
    val transform = CoordTransform()
    val gcj02 = when (from) {
        CoordType.GCJ02 -> coordinate
        CoordType.WGS84 -> transform.wgs84ToGcj02(coordinate.latitude, coordinate.longitude)
            .let { Coordinate(it.latitude, it.longitude) }
        CoordType.BD09LL -> transform.bd09ToGcj02(coordinate.latitude, coordinate.longitude)
            .let { Coordinate(it.latitude, it.longitude) }
    }
    return when (to) {
        CoordType.GCJ02 -> gcj02
        CoordType.WGS84 -> {
            // The offset is smooth, so the point whose offset lands on gcj02 is found by subtracting it.
            val shifted = transform.wgs84ToGcj02(gcj02.latitude, gcj02.longitude)
            Coordinate(2 * gcj02.latitude - shifted.latitude, 2 * gcj02.longitude - shifted.longitude)
        }
        CoordType.BD09LL -> {
            val x = gcj02.longitude
            val y = gcj02.latitude
            val z = sqrt(x * x + y * y) + 0.00002 * sin(y * PI * 3000.0 / 180.0)
            val theta = atan2(y, x) + 0.000003 * cos(x * PI * 3000.0 / 180.0)
            Coordinate(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
        }
    }
}
