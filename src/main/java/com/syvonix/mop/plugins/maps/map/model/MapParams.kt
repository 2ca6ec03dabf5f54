package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A native map as the page inserts or updates it (parsed by Gson from the page's JSON). The map
 * fragments take it in their arguments under "params", so it is Parcelable: written as that JSON.
 * A setting given in [setting] wins over the same flag at the top level.
 */
data class MapParams(
    val mapId: String = "",
    val map: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    var scale: Float? = null,
    val minScale: Float? = null,
    val maxScale: Float? = null,
    val rotate: Float? = null,
    val skew: Float? = null,
    val style: Style? = null,
    val hide: Boolean? = null,
    var markers: List<Marker?>? = null,
    val circles: List<Circle>? = null,
    val polygons: List<Polygon>? = null,
    val polyline: List<Polyline>? = null,
    val includePoints: List<LatLng>? = null,
    val setting: Setting? = null,
    val enableTraffic: Boolean? = null,
    val showCompass: Boolean? = null,
    val showScale: Boolean? = null,
    val showLocation: Boolean? = null,
    val enableSatellite: Boolean? = null,
    val enableOverlooking: Boolean? = null,
    val enableZoom: Boolean? = null,
    val enableScroll: Boolean? = null,
    val enableRotate: Boolean? = null,
    val enableBuilding: Boolean? = null,
    val enable3D: Boolean? = null,
    val enablePoi: Boolean? = null
) : Parcelable {

    /** The map's place on the page, in dp. */
    data class Style(val left: Float = 0f, val top: Float = 0f, val width: Float = 0f, val height: Float = 0f)

    data class Setting(
        val enableTraffic: Boolean? = null,
        val showCompass: Boolean? = null,
        val showScale: Boolean? = null,
        val showLocation: Boolean? = null,
        val enableSatellite: Boolean? = null,
        val enableOverlooking: Boolean? = null,
        val enableZoom: Boolean? = null,
        val enableScroll: Boolean? = null,
        val enableRotate: Boolean? = null,
        val rotate: Float? = null,
        val skew: Float? = null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MapParams> {
        override fun createFromParcel(parcel: Parcel): MapParams =
            Gson().fromJson(parcel.readString(), MapParams::class.java)

        override fun newArray(size: Int): Array<MapParams?> = arrayOfNulls(size)
    }
}
