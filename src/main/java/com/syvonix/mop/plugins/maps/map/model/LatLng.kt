package com.syvonix.mop.plugins.maps.map.model

/** A point on the map, in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)
