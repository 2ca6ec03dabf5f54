package app.contacts2

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data

/** The columns a contact read asks for, from the property names the caller requested. */
internal object ProjectionBuilder {
    private val mimeTypesByField = mapOf(
        "name" to listOf(StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE),
        "photoThumbnail" to listOf(Photo.CONTENT_ITEM_TYPE),
        "phone" to listOf(Phone.CONTENT_ITEM_TYPE),
        "email" to listOf(Email.CONTENT_ITEM_TYPE),
        "address" to listOf(StructuredPostal.CONTENT_ITEM_TYPE),
        "organization" to listOf(Organization.CONTENT_ITEM_TYPE),
        "website" to listOf(Website.CONTENT_ITEM_TYPE),
        "socialMedia" to listOf(Im.CONTENT_ITEM_TYPE),
        "relation" to listOf(Relation.CONTENT_ITEM_TYPE),
        "event" to listOf(Event.CONTENT_ITEM_TYPE),
        "note" to listOf(Note.CONTENT_ITEM_TYPE),
    )

    /** The Data mimetypes of the requested properties; contact-level properties have none. */
    fun normalizeFields(fields: Set<String>): Set<String> =
        fields.flatMapTo(LinkedHashSet()) { mimeTypesByField[it].orEmpty() }

    /** The Data columns every kind is read from. */
    fun getFieldList(fields: Set<String>): List<String> =
        listOf(Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE) + (1..15).map { "data$it" }

    /** The contacts-row columns; the thumbnail URI only when the photo is all that is read. */
    fun getProjection(fields: Set<String>, photoOnly: Boolean): Array<String> = listOfNotNull(
        Contacts._ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.CUSTOM_RINGTONE,
        Contacts.SEND_TO_VOICEMAIL, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, Contacts.LOOKUP_KEY,
        Contacts.PHOTO_THUMBNAIL_URI.takeIf { photoOnly },
    ).toTypedArray()
}
