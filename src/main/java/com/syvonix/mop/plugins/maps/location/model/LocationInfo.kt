/*
 * Carries one map location (latitude, longitude, an optional zoom scale, a name and an address)
 * through an Android Parcel. The Parcel constructor and writeToParcel must keep the same field
 * order. Equality and hashing look only at the two coordinates.
 */
package com.syvonix.mop.plugins.maps.location.model

import android.os.Parcel
import android.os.Parcelable

class LocationInfo(
        /**
         * 纬度
         */
        val latitude: Double,
        /**
         * 经度
         */
        val longitude: Double,
        /**
         * 缩放级别
         */
        val scale: Float?,
        /**
         * 位置名称
         */
        val name: String?,
        /**
         * 地址详情说明
         */
        val address: String?
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Scale uses readValue, so a
     * null written by writeValue comes back as null rather than 0.
     */
    constructor(parcel: Parcel) : this(
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readString(),
            parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeValue(scale)
        parcel.writeString(name)
        parcel.writeString(address)
    }

    /**
     * Two locations are equal when their latitude and longitude match, whatever their scale, name
     * or address. hashCode hashes only those same two fields, so it stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is LocationInfo) {
            if (latitude == other.latitude && longitude == other.longitude) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        val latitude = this.latitude
        val longitude = this.longitude
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()

        return result
    }

    override fun toString(): String {
        return "LocationInfo(latitude=$latitude, longitude=$longitude, scale=$scale, name=$name, address=$address)"
    }

    companion object CREATOR : Parcelable.Creator<LocationInfo> {
        override fun createFromParcel(parcel: Parcel): LocationInfo {
            return LocationInfo(parcel)
        }

        override fun newArray(size: Int): Array<LocationInfo?> {
            return arrayOfNulls(size)
        }
    }


}
