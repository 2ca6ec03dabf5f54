package com.syvonix.mop.plugins.maps.map.amap.extension.overlay

import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions

// An overlay's stacking on the AMap map: AMap orders overlays by z-index alone and has no layer
// levels ("aboveroads", "abovebuildings"), so only the z-index is applied (0 when not given).

internal fun PolylineOptions.applyLevel(zIndex: Float?, level: String?): PolylineOptions = zIndex(zIndex ?: 0f)

internal fun PolygonOptions.applyLevel(zIndex: Float?, level: String?): PolygonOptions = zIndex(zIndex ?: 0f)

internal fun CircleOptions.applyLevel(zIndex: Float?, level: String?): CircleOptions = zIndex(zIndex ?: 0f)
