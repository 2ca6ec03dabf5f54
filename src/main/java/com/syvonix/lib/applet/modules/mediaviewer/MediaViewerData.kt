package com.syvonix.lib.applet.modules.mediaviewer

import android.os.Parcel
import android.os.Parcelable

/**
 * One item the media viewer shows: its kind (1 an image, 2 a video), its url or local path, a
 * video's poster, and whether the viewer offers its menu. Written from its callers (the image and
 * video APIs, the domain checker) and the viewer's starter, which passes a list of them.
 */
class MediaViewerData @JvmOverloads constructor(
    val type: Int,
    val url: String,
    val poster: String? = null,
    val showMenu: Boolean = true
) : Parcelable {
    constructor(type: Int, url: String, showMenu: Boolean) : this(type, url, null, showMenu)

    var autoPlay: Boolean = false
    var isThumbnailFromVideo: Boolean = false

    val isVideo: Boolean
        get() = type == 2

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(url)
        dest.writeString(poster)
        dest.writeInt(if (showMenu) 1 else 0)
        dest.writeInt(if (autoPlay) 1 else 0)
        dest.writeInt(if (isThumbnailFromVideo) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MediaViewerData> {
        override fun createFromParcel(source: Parcel): MediaViewerData =
            MediaViewerData(source.readInt(), source.readString().orEmpty(), source.readString(), source.readInt() == 1).apply {
                autoPlay = source.readInt() == 1
                isThumbnailFromVideo = source.readInt() == 1
            }

        override fun newArray(size: Int): Array<MediaViewerData?> = arrayOfNulls(size)
    }
}
