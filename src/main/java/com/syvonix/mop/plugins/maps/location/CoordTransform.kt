/*
 * Converts coordinates between map datums without keeping state. bd09ToGcj02 undoes a fixed offset
 * in polar form. wgs84ToGcj02 adds an offset built by transformLat and transformLng and scales it
 * to degrees with the ellipsoid constants. Points outside a fixed bounding box come back from
 * wgs84ToGcj02 unchanged.
 */
package com.syvonix.mop.plugins.maps.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标转换
 */
internal class CoordTransform {

    companion object {

        /**
         * 地球长半轴
         */
        private const val a = 6378245.0

        /**
         * 偏心率平方
         */
        private const val ee = 0.00669342162296594323
    }

    /**
     * Subtracts the fixed offsets, shrinks the polar radius and turns the angle by small
     * sinusoidal terms, then converts back to latitude and longitude.
     */
    fun bd09ToGcj02(lat: Double, lon: Double): Coordinate {
        val x = lon - 0.0065
        val y = lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * PI * 3000.0 / 180.0)
        val theta = atan2(y, x) - 0.000003 * cos(x * PI * 3000.0 / 180.0)
        val gLon = z * cos(theta)
        val gLat = z * sin(theta)
        return Coordinate(gLat, gLon)
    }

    private fun isOutOfChina(lat: Double, lon: Double): Boolean {
        // 经度72.004~137.8347,纬度0.8293~55.8271
        return !(lon in 72.004..137.8347 && lat in 0.8293..55.8271)
    }

    /**
     * x is the longitude offset from 105 and y the latitude offset from 35; at x = 0, y = 0 all
     * sines and the square root vanish, giving -100 here and 300 from transformLng.
     */
    fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    fun wgs84ToGcj02(lat: Double, lon: Double): Coordinate {
        if (isOutOfChina(lat, lon)) {
            return Coordinate(lat, lon)
        }
        var transformLat = transformLat(lon - 105.0, lat - 35.0)
        var transformLng = transformLng(lon - 105.0, lat - 35.0)
        val radiusLat = lat / 180.0 * PI
        var magic = sin(radiusLat)
        magic = 1 - ee * magic * magic
        val sqrtMagic = sqrt(magic)
        // Divides by the arc length of one degree, using the meridian radius a(1 - ee)/magic^1.5
        // for latitude and a/sqrt(magic)*cos(lat) for longitude; the bounding-box check keeps
        // latitude below about 56 degrees, so that cosine never reaches zero.
        transformLat = (transformLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI)
        transformLng = (transformLng * 180.0) / (a / sqrtMagic * cos(radiusLat) * PI)

        // 国测局坐标（火星坐标，GCJ-02）和世界大地坐标（WGS-84）的转换算法
        return Coordinate(lat + transformLat, lon + transformLng)
    }

}
