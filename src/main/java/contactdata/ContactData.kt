package contactdata

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.database.Cursor
import android.provider.ContactsContract.Data
import app.contact.types.LabeledType
import channel.support.CursorReader
import mapping.MapWriter

/** One data row of a contact (a phone, an email, ...): the values it writes and the row it was read from. */
interface ContactData {
    var dataValue: DataValue?

    /** The row's Data columns, mimetype included, without its raw contact. */
    fun contentValues(): ContentValues

    fun toMap(): Map<String, Any?>

    /**
     * The insert of this row into the raw contact inserted at rawContactIndex of the same batch;
     * skipExisted lets the provider yield after it, at a batch boundary.
     */
    fun toOperation(rawContactIndex: Int = 0, skipExisted: Boolean = false): ContentProviderOperation =
        ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
            .withValues(contentValues())
            .withYieldAllowed(skipExisted)
            .build()
}

/** The Data row an item was read from: its _id and its raw contact's id; null for a new item. */
data class DataValue(val dataId: String?, val rawContactId: String?) {
    fun toMap(): Map<String, Any?> = buildMap {
        MapWriter.putString(this, "dataId", dataId)
        MapWriter.putString(this, "rawContactId", rawContactId)
    }

    companion object {
        fun parse(map: Map<String, Any?>): DataValue? {
            val dataId = MapWriter.getString(map, "dataId")
            val rawContactId = MapWriter.getString(map, "rawContactId")
            return if (dataId == null && rawContactId == null) null else DataValue(dataId, rawContactId)
        }

        fun fromCursor(cursor: Cursor): DataValue =
            DataValue(CursorReader.INSTANCE.getString(cursor, Data._ID), CursorReader.INSTANCE.getString(cursor, Data.RAW_CONTACT_ID))
    }
}

internal fun <T : ContactData> T.readFrom(map: Map<String, Any?>): T = apply { dataValue = DataValue.parse(map) }

internal fun <T : ContactData> T.readFrom(cursor: Cursor): T = apply { dataValue = DataValue.fromCursor(cursor) }

internal fun Cursor.text(column: String): String? = CursorReader.INSTANCE.getString(this, column)

internal fun dataValues(mimeType: String, fill: ContentValues.() -> Unit): ContentValues =
    ContentValues().apply {
        put(Data.MIMETYPE, mimeType)
        fill()
    }

/** Writes a (type, label) pair; the label only with the custom type. */
internal fun ContentValues.putType(typeKey: String, labelKey: String, pair: Pair<Int, String>, customType: Int) {
    put(typeKey, pair.first)
    if (pair.first == customType && pair.second.isNotEmpty()) put(labelKey, pair.second)
}

internal fun ContactData.itemMap(fill: MutableMap<String, Any?>.() -> Unit): Map<String, Any?> = buildMap {
    fill()
    dataValue?.let { putAll(it.toMap()) }
}

/** A type as {type, label}: the type's name and, for the custom type, its label. */
internal fun MutableMap<String, Any?>.putLabel(key: String, type: LabeledType) {
    put(key, buildMap<String, Any?> {
        put("type", type.type)
        MapWriter.putString(this, "label", type.label)
    })
}

internal fun labelOf(map: Map<String, Any?>, key: String, default: String): LabeledType =
    MapWriter.getObject(map, key) { LabeledType(MapWriter.getString(it, "type") ?: default, MapWriter.getString(it, "label")) }
        ?: LabeledType(default, null)
