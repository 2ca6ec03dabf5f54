package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A marker as the applet gives it (parsed by Gson from the page's JSON). It rides in a Baidu
 * marker's extra info, so it is Parcelable: written as that same JSON.
 */
data class Marker(
    val id: Long? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val title: String? = null,
    val iconPath: String? = null,
    val rotate: Float = 0f,
    val alpha: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val zIndex: Float? = null,
    val anchor: Anchor? = null,
    val callout: Callout? = null,
    val customCallout: CustomCallout? = null,
    val displayWithCallout: Boolean = false,
    val joinCluster: Boolean? = null,
    val clusterId: Long? = null
) : Parcelable {

    /** Whether the callout is open now; not part of the applet's JSON. */
    @Transient
    var isInfoWindowShown: Boolean = false

    /** The icon's point that sits on the position, in fractions of its width and height. */
    data class Anchor(val x: Float = 0.5f, val y: Float = 1f)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Marker> {
        override fun createFromParcel(parcel: Parcel): Marker =
            Gson().fromJson(parcel.readString(), Marker::class.java)

        override fun newArray(size: Int): Array<Marker?> = arrayOfNulls(size)
    }
}
