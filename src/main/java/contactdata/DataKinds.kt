/*
 * Models each contacts-provider data kind as one ContactData class. Each class converts between a
 * string-keyed map (parse and toMap), a Data row (fromCursor or mergeFromCursor) and ContentValues
 * for writes (contentValues, where dataValues stamps the mimetype first). Typed kinds keep a
 * LabeledType name and label; the matching *Types helper turns it into the platform code, and
 * putType writes the label only for the custom code. Each item's row ids ride in dataValue, which
 * readFrom fills after construction. NameData alone builds its own operations, because its
 * nickname lives in a separate Nickname row.
 */
package contactdata

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import app.contact.types.AddressTypes
import app.contact.types.EventTypes
import app.contact.types.IMTypes
import app.contact.types.LabeledType
import app.contact.types.EmailTypes
import app.contact.types.PhoneTypes
import app.contact.types.RelationTypes
import app.contact.types.WebsiteTypes
import mapping.MapWriter
import java.util.Locale

/** The structured name, with the nickname row merged in. */
data class NameData(
    val prefix: String? = null,
    val givenName: String? = null,
    val middleName: String? = null,
    val familyName: String? = null,
    val suffix: String? = null,
    val phoneticGivenName: String? = null,
    val phoneticMiddleName: String? = null,
    val phoneticFamilyName: String? = null,
    val nickname: String? = null
) : ContactData {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it. parse and the
     * cursor readers fill it through readFrom after building the item, and it stays null when
     * neither id is given.
     */
    override var dataValue: DataValue? = null

    /**
     * Every part is put even when null, so the written row holds null in each unset name column.
     */
    override fun contentValues(): ContentValues = dataValues(StructuredName.CONTENT_ITEM_TYPE) {
        put(StructuredName.PREFIX, prefix)
        put(StructuredName.GIVEN_NAME, givenName)
        put(StructuredName.MIDDLE_NAME, middleName)
        put(StructuredName.FAMILY_NAME, familyName)
        put(StructuredName.SUFFIX, suffix)
        put(StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName)
        put(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName)
        put(StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName)
    }

    /**
     * A null or empty nickname yields null, so neither toOperations nor toUpdates writes a
     * Nickname row for it.
     */
    private fun nicknameValues(): ContentValues? =
        nickname?.takeIf { it.isNotEmpty() }?.let { dataValues(Nickname.CONTENT_ITEM_TYPE) { put(Nickname.NAME, it) } }

    /** The name row, then the nickname row when there is a nickname. */
    fun toOperations(rawContactIndex: Int, skip: Boolean): List<ContentProviderOperation> =
        listOfNotNull(toOperation(rawContactIndex, skip), nicknameValues()?.let {
            // Like the name row, the nickname insert takes RAW_CONTACT_ID from the batch result at
            // rawContactIndex, so the raw contact's insert must come earlier in the batch. It
            // never allows a yield, so skip only affects the name row.
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex).withValues(it).build()
        })

    /** Replaces the raw contact's name and nickname rows with this name. */
    fun toUpdates(rawContactId: Long): List<ContentProviderOperation> =
        listOf(
            ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(
                    "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} IN (?,?)",
                    arrayOf(rawContactId.toString(), StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE)
                ).build()
        ) + listOfNotNull(contentValues(), nicknameValues()).map {
            // Applied in list order, the delete first removes every name and nickname row of the
            // raw contact. Then one name row is inserted, plus one nickname row when there is a
            // nickname. The id is a plain value here because the raw contact already exists.
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, rawContactId).withValues(it).build()
        }

    /**
     * The name parts go in first; itemMap then adds dataId and rawContactId from dataValue when
     * the name came from a stored row.
     */
    override fun toMap(): Map<String, Any?> = itemMap {
        MapWriter.putString(this, "prefix", prefix)
        MapWriter.putString(this, "givenName", givenName)
        MapWriter.putString(this, "middleName", middleName)
        MapWriter.putString(this, "familyName", familyName)
        MapWriter.putString(this, "suffix", suffix)
        MapWriter.putString(this, "phoneticGivenName", phoneticGivenName)
        MapWriter.putString(this, "phoneticMiddleName", phoneticMiddleName)
        MapWriter.putString(this, "phoneticFamilyName", phoneticFamilyName)
        MapWriter.putString(this, "nickname", nickname)
    }

    companion object {
        /**
         * Arguments follow the constructor order, prefix to nickname. readFrom then sets dataValue
         * from the same map, or leaves it null when the map holds neither dataId nor rawContactId.
         */
        fun parse(map: Map<String, Any?>): NameData = NameData(
            MapWriter.getString(map, "prefix"), MapWriter.getString(map, "givenName"),
            MapWriter.getString(map, "middleName"), MapWriter.getString(map, "familyName"),
            MapWriter.getString(map, "suffix"), MapWriter.getString(map, "phoneticGivenName"),
            MapWriter.getString(map, "phoneticMiddleName"), MapWriter.getString(map, "phoneticFamilyName"),
            MapWriter.getString(map, "nickname")
        ).readFrom(map)

        /** A nickname row sets the nickname of the name so far; a name row sets the rest. */
        fun mergeFromCursor(cursor: Cursor, existing: NameData?): NameData {
            // Name and nickname are separate rows that may come in either order, so each call
            // keeps the part the other kind already set.
            if (cursor.text(Data.MIMETYPE) == Nickname.CONTENT_ITEM_TYPE) {
                // copy does not carry dataValue, since it is not a constructor property, so the
                // ids are put back. A nickname read first leaves them null until the name row
                // arrives.
                val merged = (existing ?: NameData()).copy(nickname = cursor.text(Nickname.NAME))
                merged.dataValue = existing?.dataValue
                return merged
            }
            // A name row replaces every name part and the ids; only the nickname survives. For
            // example, a nickname row Bo followed by a name row with given name Robert gives
            // NameData(givenName = Robert, nickname = Bo) with the name row's ids.
            return NameData(
                cursor.text(StructuredName.PREFIX), cursor.text(StructuredName.GIVEN_NAME),
                cursor.text(StructuredName.MIDDLE_NAME), cursor.text(StructuredName.FAMILY_NAME),
                cursor.text(StructuredName.SUFFIX), cursor.text(StructuredName.PHONETIC_GIVEN_NAME),
                cursor.text(StructuredName.PHONETIC_MIDDLE_NAME), cursor.text(StructuredName.PHONETIC_FAMILY_NAME),
                existing?.nickname
            ).readFrom(cursor)
        }
    }
}

/** A phone number (the platform Phone.TYPE_* codes). */
data class PhoneData(val number: String, val phoneType: LabeledType = LabeledType("mobile", null)) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Phone.CONTENT_ITEM_TYPE) {
        put(Phone.NUMBER, number)
        // PhoneTypes turns the type name and label into a (platform code, label) pair. The label
        // column is set only when that code is Phone.TYPE_CUSTOM and the label is not empty, so a
        // label on a standard type is dropped.
        putType(Phone.TYPE, Phone.LABEL, PhoneTypes.INSTANCE.toKeyValue(phoneType.type, phoneType.label), Phone.TYPE_CUSTOM)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        // The number is written as is, empty included; putLabel nests the type as a {type, label}
        // map.
        put("number", number)
        putLabel("phoneType", phoneType)
    }

    companion object {
        /**
         * A missing number becomes an empty string, and a missing phoneType object becomes mobile
         * with no label, so absent keys never make parse fail.
         */
        fun parse(map: Map<String, Any?>): PhoneData =
            PhoneData(MapWriter.getString(map, "number") ?: "", labelOf(map, "phoneType", "mobile")).readFrom(map)

        /**
         * A null NUMBER column becomes an empty string rather than skipping the row; PhoneTypes
         * reads the type and label from the same row.
         */
        fun fromCursor(cursor: Cursor): PhoneData =
            PhoneData(cursor.text(Phone.NUMBER) ?: "", PhoneTypes.INSTANCE.readFromCursor(cursor)).readFrom(cursor)
    }
}

/** An email address (EmailTypes holds the Email.TYPE_* codes). */
data class EmailData(val address: String, val emailType: LabeledType = LabeledType("home", null)) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Email.CONTENT_ITEM_TYPE) {
        put(Email.ADDRESS, address)
        // This follows the same scheme as phones, with Email.TYPE_CUSTOM as the only code that
        // keeps the label.
        putType(Email.TYPE, Email.LABEL, EmailTypes.INSTANCE.toKeyValue(emailType.type, emailType.label), Email.TYPE_CUSTOM)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        put("address", address)
        putLabel("emailType", emailType)
    }

    companion object {
        /**
         * Absent keys give an empty address and the home type.
         */
        fun parse(map: Map<String, Any?>): EmailData =
            EmailData(MapWriter.getString(map, "address") ?: "", labelOf(map, "emailType", "home")).readFrom(map)

        /**
         * A null ADDRESS column becomes an empty string rather than skipping the row.
         */
        fun fromCursor(cursor: Cursor): EmailData =
            EmailData(cursor.text(Email.ADDRESS) ?: "", EmailTypes.INSTANCE.readFromCursor(cursor)).readFrom(cursor)
    }
}

/** A postal address (AddressTypes holds the StructuredPostal.TYPE_* codes). */
data class AddressData(
    val formattedAddress: String? = null,
    val street: String? = null,
    val pobox: String? = null,
    val neighborhood: String? = null,
    val city: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val country: String? = null,
    val addressType: LabeledType = LabeledType("home", null)
) : ContactData {
    override var dataValue: DataValue? = null

    /**
     * All eight parts are put, nulls included. The formatted address is stored as given and is not
     * built from the other parts here.
     */
    override fun contentValues(): ContentValues = dataValues(StructuredPostal.CONTENT_ITEM_TYPE) {
        put(StructuredPostal.FORMATTED_ADDRESS, formattedAddress)
        put(StructuredPostal.STREET, street)
        put(StructuredPostal.POBOX, pobox)
        put(StructuredPostal.NEIGHBORHOOD, neighborhood)
        put(StructuredPostal.CITY, city)
        put(StructuredPostal.REGION, region)
        put(StructuredPostal.POSTCODE, postcode)
        put(StructuredPostal.COUNTRY, country)
        putType(StructuredPostal.TYPE, StructuredPostal.LABEL,
            AddressTypes.INSTANCE.toKeyValue(addressType.type, addressType.label), StructuredPostal.TYPE_CUSTOM)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        MapWriter.putString(this, "formattedAddress", formattedAddress)
        MapWriter.putString(this, "street", street)
        MapWriter.putString(this, "pobox", pobox)
        MapWriter.putString(this, "neighborhood", neighborhood)
        MapWriter.putString(this, "city", city)
        MapWriter.putString(this, "region", region)
        MapWriter.putString(this, "postcode", postcode)
        MapWriter.putString(this, "country", country)
        putLabel("addressType", addressType)
    }

    companion object {
        /**
         * Missing keys leave a part null; a missing addressType becomes home.
         */
        fun parse(map: Map<String, Any?>): AddressData = AddressData(
            MapWriter.getString(map, "formattedAddress"), MapWriter.getString(map, "street"),
            MapWriter.getString(map, "pobox"), MapWriter.getString(map, "neighborhood"),
            MapWriter.getString(map, "city"), MapWriter.getString(map, "region"),
            MapWriter.getString(map, "postcode"), MapWriter.getString(map, "country"),
            labelOf(map, "addressType", "home")
        ).readFrom(map)

        /**
         * Unlike organizations and notes, a row with every part null still yields an address,
         * never null.
         */
        fun fromCursor(cursor: Cursor): AddressData = AddressData(
            cursor.text(StructuredPostal.FORMATTED_ADDRESS), cursor.text(StructuredPostal.STREET),
            cursor.text(StructuredPostal.POBOX), cursor.text(StructuredPostal.NEIGHBORHOOD),
            cursor.text(StructuredPostal.CITY), cursor.text(StructuredPostal.REGION),
            cursor.text(StructuredPostal.POSTCODE), cursor.text(StructuredPostal.COUNTRY),
            AddressTypes.INSTANCE.readFromCursor(cursor)
        ).readFrom(cursor)
    }
}

/**
 * A job entry: every Organization column is optional, and it has no type.
 */
data class OrganizationData(
    val company: String? = null,
    val title: String? = null,
    val department: String? = null,
    val phoneticName: String? = null,
    val jobDescription: String? = null,
    val symbol: String? = null,
    val officeLocation: String? = null
) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Organization.CONTENT_ITEM_TYPE) {
        put(Organization.COMPANY, company)
        put(Organization.TITLE, title)
        put(Organization.DEPARTMENT, department)
        put(Organization.PHONETIC_NAME, phoneticName)
        put(Organization.JOB_DESCRIPTION, jobDescription)
        put(Organization.SYMBOL, symbol)
        put(Organization.OFFICE_LOCATION, officeLocation)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        MapWriter.putString(this, "company", company)
        MapWriter.putString(this, "title", title)
        MapWriter.putString(this, "department", department)
        MapWriter.putString(this, "phoneticName", phoneticName)
        MapWriter.putString(this, "jobDescription", jobDescription)
        MapWriter.putString(this, "symbol", symbol)
        MapWriter.putString(this, "officeLocation", officeLocation)
    }

    /**
     * fromCursor drops a row by comparing it with OrganizationData(). This works whatever the
     * row's ids, because equals covers only the constructor fields, and readFrom runs only on the
     * item that is kept.
     */
    companion object {
        fun parse(map: Map<String, Any?>): OrganizationData = OrganizationData(
            MapWriter.getString(map, "company"), MapWriter.getString(map, "title"),
            MapWriter.getString(map, "department"), MapWriter.getString(map, "phoneticName"),
            MapWriter.getString(map, "jobDescription"), MapWriter.getString(map, "symbol"),
            MapWriter.getString(map, "officeLocation")
        ).readFrom(map)

        /** Null for a row with no part set. */
        fun fromCursor(cursor: Cursor): OrganizationData? = OrganizationData(
            cursor.text(Organization.COMPANY), cursor.text(Organization.TITLE),
            cursor.text(Organization.DEPARTMENT), cursor.text(Organization.PHONETIC_NAME),
            cursor.text(Organization.JOB_DESCRIPTION), cursor.text(Organization.SYMBOL),
            cursor.text(Organization.OFFICE_LOCATION)
        ).takeIf { it != OrganizationData() }?.readFrom(cursor)
    }
}

/**
 * A web address; its type defaults to homepage with no label.
 */
data class WebsiteData(val url: String, val websiteType: LabeledType = LabeledType("homepage", null)) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Website.CONTENT_ITEM_TYPE) {
        put(Website.URL, url)
        putType(Website.TYPE, Website.LABEL, WebsiteTypes.INSTANCE.toKeyValue(websiteType.type, websiteType.label), Website.TYPE_CUSTOM)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        put("url", url)
        putLabel("websiteType", websiteType)
    }

    companion object {
        /**
         * A missing url becomes an empty string, as a null URL column does in fromCursor.
         */
        fun parse(map: Map<String, Any?>): WebsiteData =
            WebsiteData(MapWriter.getString(map, "url") ?: "", labelOf(map, "websiteType", "homepage")).readFrom(map)

        fun fromCursor(cursor: Cursor): WebsiteData =
            WebsiteData(cursor.text(Website.URL) ?: "", WebsiteTypes.INSTANCE.readFromCursor(cursor)).readFrom(cursor)
    }
}

/** An instant-messaging handle: the username and its protocol. */
data class SocialMediaData(val username: String, val imType: LabeledType = LabeledType("custom", null)) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Im.CONTENT_ITEM_TYPE) {
        // IMTypes gives a (protocol code, custom protocol) pair. Both parts are put directly
        // rather than through putType, so CUSTOM_PROTOCOL receives the second part whatever the
        // code is.
        val (protocol, customProtocol) = IMTypes.INSTANCE.toKeyValue(imType.type, imType.label)
        put(Im.DATA, username)
        put(Im.PROTOCOL, protocol)
        put(Im.CUSTOM_PROTOCOL, customProtocol)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        put("username", username)
        putLabel("imType", imType)
    }

    companion object {
        /**
         * A missing imType falls back to the custom type name with no label.
         */
        fun parse(map: Map<String, Any?>): SocialMediaData =
            SocialMediaData(MapWriter.getString(map, "username") ?: "", labelOf(map, "imType", "custom")).readFrom(map)

        /**
         * The username comes from the Im.DATA column; a null column becomes an empty string.
         */
        fun fromCursor(cursor: Cursor): SocialMediaData =
            SocialMediaData(cursor.text(Im.DATA) ?: "", IMTypes.INSTANCE.readFromCursor(cursor)).readFrom(cursor)
    }
}

/** A date (the year may be absent), stored as yyyy-MM-dd or --MM-dd. */
data class EventData(val year: Int?, val month: Int, val day: Int, val eventType: LabeledType = LabeledType("birthday", null)) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Event.CONTENT_ITEM_TYPE) {
        // Year 2024, month 3, day 7 is stored as 2024-03-07; with no year it is --03-07.
        // Locale.ROOT keeps the digits ASCII whatever the device locale, so the DATE pattern can
        // read them back.
        put(Event.START_DATE, if (year != null) String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day) else String.format(Locale.ROOT, "--%02d-%02d", month, day))
        putType(Event.TYPE, Event.LABEL, EventTypes.INSTANCE.toKeyValue(eventType.type, eventType.label), Event.TYPE_CUSTOM)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        // A null year is left out, which parse reads back as null.
        year?.let { put("year", it) }
        put("month", month)
        put("day", day)
        putLabel("eventType", eventType)
    }

    companion object {
        /**
         * The first group is four digits or a single dash, so --03-07 yields year -, month 03 and
         * day 07. Month and day take one or two digits each, so 2024-3-7 also matches.
         */
        private val DATE = Regex("""(\d{4}|-)-(\d{1,2})-(\d{1,2})""")

        /**
         * A missing month or day becomes 1, and a missing year becomes null. Values may be any
         * Number and toInt truncates, so 3.9 becomes 3; month and day are not range-checked.
         */
        fun parse(map: Map<String, Any?>): EventData = EventData(
            (map["year"] as? Number)?.toInt(), (map["month"] as? Number)?.toInt() ?: 1,
            (map["day"] as? Number)?.toInt() ?: 1, labelOf(map, "eventType", "birthday")
        ).readFrom(map)

        /** Null for a row whose date is neither yyyy-MM-dd nor --MM-dd. */
        fun fromCursor(cursor: Cursor): EventData? {
            // matchEntire needs the whole value to match, so 2024-03-07T00:00 gives null, as do an
            // empty value and a null column.
            val date = DATE.matchEntire(cursor.text(Event.START_DATE) ?: return null) ?: return null
            val (year, month, day) = date.destructured
            // toIntOrNull turns the dash of a yearless date into a null year. Month and day hold
            // only digits here, so toInt cannot fail, and 2024-13-40 is kept as month 13, day 40.
            return EventData(year.toIntOrNull(), month.toInt(), day.toInt(), EventTypes.INSTANCE.readFromCursor(cursor)).readFrom(cursor)
        }
    }
}

/** A related person: their name and the relation. */
data class RelationData(val name: String, val relationType: LabeledType = LabeledType("other", null)) : ContactData {
    override var dataValue: DataValue? = null

    override fun contentValues(): ContentValues = dataValues(Relation.CONTENT_ITEM_TYPE) {
        put(Relation.NAME, name)
        // Relation types go through RelationTypes, which keeps the label only for
        // Relation.TYPE_CUSTOM.
        putType(Relation.TYPE, Relation.LABEL, RelationTypes.INSTANCE.toKeyValue(relationType.type, relationType.label), Relation.TYPE_CUSTOM)
    }

    override fun toMap(): Map<String, Any?> = itemMap {
        put("name", name)
        putLabel("relationType", relationType)
    }

    companion object {
        /**
         * Absent keys give an empty name and the other type.
         */
        fun parse(map: Map<String, Any?>): RelationData =
            RelationData(MapWriter.getString(map, "name") ?: "", labelOf(map, "relationType", "other")).readFrom(map)

        /**
         * A null NAME column becomes an empty string; the row is never skipped.
         */
        fun fromCursor(cursor: Cursor): RelationData =
            RelationData(cursor.text(Relation.NAME) ?: "", RelationTypes.INSTANCE.readFromCursor(cursor)).readFrom(cursor)
    }
}

/**
 * A free-text note, with no type or label.
 */
data class NoteData(val text: String) : ContactData {
    override var dataValue: DataValue? = null

    /**
     * The text is written as is, empty included.
     */
    override fun contentValues(): ContentValues = dataValues(Note.CONTENT_ITEM_TYPE) { put(Note.NOTE, text) }

    override fun toMap(): Map<String, Any?> = itemMap { put("text", text) }

    companion object {
        /**
         * A missing text key gives an empty note, whereas fromCursor skips a row whose note column
         * is null.
         */
        fun parse(map: Map<String, Any?>): NoteData = NoteData(MapWriter.getString(map, "text") ?: "").readFrom(map)

        /** Null for a row with no note text. */
        fun fromCursor(cursor: Cursor): NoteData? = cursor.text(Note.NOTE)?.let { NoteData(it).readFrom(cursor) }
    }
}
