/*
 * Holds one point-of-interest row for the POI list adapter and can be sent through a Parcel. The
 * type field decides how the adapter shows the row. loadFailure is the only mutable field, and the
 * adapter sets it on its load-more row.
 */
package com.syvonix.mop.plugins.maps.location.model

import android.os.Parcel
import android.os.Parcelable
import com.syvonix.mop.plugins.maps.location.poi.PoiAdapter

/**
 * The default type is PoiAdapter.TYPE_NORMAL. The adapter's load-more row is a Poi with type
 * -1 and defaults for everything else.
 */
data class Poi(
    val name: String? = null,
    val address: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val city: String? = null,
    val type: Int = PoiAdapter.TYPE_NORMAL,
    var loadFailure: Boolean = false
) : Parcelable {

    /**
     * The field order here must mirror writeToParcel. loadFailure travels as a single byte: 1 for
     * true, 0 for false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(city)
        parcel.writeInt(type)
        parcel.writeByte(if (loadFailure) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Poi> {
        override fun createFromParcel(parcel: Parcel): Poi {
            return Poi(parcel)
        }

        override fun newArray(size: Int): Array<Poi?> {
            return arrayOfNulls(size)
        }
    }
}
