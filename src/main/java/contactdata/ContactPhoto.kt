package contactdata

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Photo
import channel.support.CursorReader

/** A contact's photo: the full-size image and the thumbnail, either may be absent. */
class ContactPhoto(val fullSize: ByteArray? = null, val thumbnail: ByteArray? = null) {
    override fun equals(other: Any?): Boolean =
        other is ContactPhoto && fullSize.contentEquals(other.fullSize) && thumbnail.contentEquals(other.thumbnail)

    override fun hashCode(): Int = 31 * fullSize.contentHashCode() + thumbnail.contentHashCode()

    /** What other holds wins; the rest is kept from this. */
    fun mergeWith(other: ContactPhoto): ContactPhoto? = ContactPhoto(other.fullSize ?: fullSize, other.thumbnail ?: thumbnail)

    fun toMap(): Map<String, Any?> = buildMap {
        fullSize?.let { put("fullSize", it) }
        thumbnail?.let { put("thumbnail", it) }
    }

    companion object {
        fun parse(map: Map<String, Any?>): ContactPhoto = ContactPhoto(map["fullSize"] as? ByteArray, map["thumbnail"] as? ByteArray)

        /** A photo row's thumbnail over the photo so far; a row with no image keeps it. */
        fun mergeFromCursor(cursor: Cursor, existing: ContactPhoto?): ContactPhoto? =
            CursorReader.INSTANCE.getBlob(cursor, Photo.PHOTO)?.let { ContactPhoto(existing?.fullSize, it) } ?: existing

        /** The thumbnail read from a contact's photo URI; null when there is none or it can't be read. */
        fun load(resolver: ContentResolver, uri: String?): ContactPhoto? {
            if (uri == null) return null
            val bytes = try {
                resolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
            } catch (e: java.io.IOException) {
                null
            }
            return bytes?.let { ContactPhoto(null, it) }
        }
    }
}
