package com.syvonix.mop.plugins.maps.map.model

/** A marker that joins clustering, at its position. */
data class MyClusterItem(val model: Marker, val position: LatLng = LatLng(model.latitude, model.longitude))
