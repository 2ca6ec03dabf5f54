/*
 * Holds one contact as immutable fields and converts it to and from a string-keyed map. Each
 * nested part is handled by its own type: fromMap reads every key through MapWriter, passing a
 * companion parse function per type, and toMap writes the same keys back through MapWriter with
 * each part's toMap. Equality and hashing cover every field except metadata, so two contacts that
 * differ only in metadata compare equal, while toMap still writes that metadata.
 */
package contact

import contactdata.RelationData
import contactdata.AddressData
import contactdata.PhoneData
import contactdata.ContactPhoto
import contactdata.EmailData
import contactdata.EventData
import contactdata.NameData
import contactdata.NoteData
import contactdata.OrganizationData
import contactdata.SocialMediaData
import contactdata.WebsiteData
import mapping.MapWriter
import java.util.Objects

/**
 * Every field defaults to null or an empty list, so Contact() is a valid contact that carries no
 * data.
 */
data class Contact(
    val id: String? = null,
    val displayName: String? = null,
    val photo: ContactPhoto? = null,
    val name: NameData? = null,
    val phones: List<PhoneData> = emptyList(),
    val emails: List<EmailData> = emptyList(),
    val addresses: List<AddressData> = emptyList(),
    val organizations: List<OrganizationData> = emptyList(),
    val websites: List<WebsiteData> = emptyList(),
    val socialMedias: List<SocialMediaData> = emptyList(),
    val events: List<EventData> = emptyList(),
    val relations: List<RelationData> = emptyList(),
    val notes: List<NoteData> = emptyList(),
    val android: AndroidContactInfo? = null,
    val metadata: ContactMetadata? = null
) {
    /**
     * These wrappers expose each part's parser as a function of Map to value, so they can be
     * passed as references into the MapWriter getters; metadata uses ContactMetadata.fromMap
     * rather than a parse method.
     */
    companion object {
        fun parsePhoto(map: Map<String, Any?>): ContactPhoto = ContactPhoto.parse(map)
        fun parseName(map: Map<String, Any?>): NameData = NameData.parse(map)
        fun parsePhone(map: Map<String, Any?>): PhoneData = PhoneData.parse(map)
        fun parseEmail(map: Map<String, Any?>): EmailData = EmailData.parse(map)
        fun parseAddress(map: Map<String, Any?>): AddressData = AddressData.parse(map)
        fun parseOrganization(map: Map<String, Any?>): OrganizationData = OrganizationData.parse(map)
        fun parseWebsite(map: Map<String, Any?>): WebsiteData = WebsiteData.parse(map)
        fun parseSocialMedia(map: Map<String, Any?>): SocialMediaData = SocialMediaData.parse(map)
        fun parseEvent(map: Map<String, Any?>): EventData = EventData.parse(map)
        fun parseRelation(map: Map<String, Any?>): RelationData = RelationData.parse(map)
        fun parseNote(map: Map<String, Any?>): NoteData = NoteData.parse(map)
        fun parseAndroid(map: Map<String, Any?>): AndroidContactInfo = AndroidContactInfo.parse(map)
        fun parseMetadata(map: Map<String, Any?>): ContactMetadata = ContactMetadata.fromMap(map)

        /**
         * Each key read here is the same key toMap writes. Plain strings use getString, single
         * nested parts use getObject, and repeated parts use getList.
         */
        fun fromMap(map: Map<String, Any?>): Contact = Contact(
            id = MapWriter.getString(map, "id"),
            displayName = MapWriter.getString(map, "displayName"),
            photo = MapWriter.getObject(map, "photo", ::parsePhoto),
            name = MapWriter.getObject(map, "name", ::parseName),
            phones = MapWriter.getList(map, "phones", ::parsePhone),
            emails = MapWriter.getList(map, "emails", ::parseEmail),
            addresses = MapWriter.getList(map, "addresses", ::parseAddress),
            organizations = MapWriter.getList(map, "organizations", ::parseOrganization),
            websites = MapWriter.getList(map, "websites", ::parseWebsite),
            socialMedias = MapWriter.getList(map, "socialMedias", ::parseSocialMedia),
            events = MapWriter.getList(map, "events", ::parseEvent),
            relations = MapWriter.getList(map, "relations", ::parseRelation),
            notes = MapWriter.getList(map, "notes", ::parseNote),
            android = MapWriter.getObject(map, "android", ::parseAndroid),
            metadata = MapWriter.getObject(map, "metadata", ::parseMetadata)
        )
    }

    // metadata is not part of equality
    override fun equals(other: Any?): Boolean {
        // Identity shortcut that skips the field-by-field comparison when both references are the
        // same object.
        if (this === other) return true
        if (other !is Contact) return false
        // Lists compare element by element in order, so two contacts with the same phones stored
        // in a different order are not equal.
        return id == other.id && displayName == other.displayName && name == other.name &&
            phones == other.phones && emails == other.emails && addresses == other.addresses &&
            organizations == other.organizations && websites == other.websites &&
            socialMedias == other.socialMedias && events == other.events &&
            relations == other.relations && notes == other.notes && android == other.android &&
            photo == other.photo
    }

    /**
     * Hashes exactly the fields that equals compares. Adding metadata here would give two equal
     * contacts different hashes and break hash-based sets and maps.
     */
    override fun hashCode(): Int = Objects.hash(
        id, displayName, name, phones, emails, addresses, organizations, websites,
        socialMedias, events, relations, notes, android, photo
    )

    /**
     * Writes the same keys that fromMap reads, so a map produced here can be parsed back into an
     * equal contact.
     */
    fun toMap(): Map<String, Any?> = buildMap {
        MapWriter.putString(this, "id", id)
        MapWriter.putString(this, "displayName", displayName)
        MapWriter.putList(this, "phones", phones) { it.toMap() }
        MapWriter.putList(this, "emails", emails) { it.toMap() }
        MapWriter.putList(this, "addresses", addresses) { it.toMap() }
        MapWriter.putList(this, "organizations", organizations) { it.toMap() }
        MapWriter.putList(this, "websites", websites) { it.toMap() }
        MapWriter.putList(this, "socialMedias", socialMedias) { it.toMap() }
        MapWriter.putList(this, "events", events) { it.toMap() }
        MapWriter.putList(this, "relations", relations) { it.toMap() }
        MapWriter.putList(this, "notes", notes) { it.toMap() }
        MapWriter.putObject(this, "photo", photo) { it.toMap() }
        MapWriter.putObject(this, "name", name) { it.toMap() }
        MapWriter.putObject(this, "android", android) { it.toMap() }
        // Metadata is written even though equality ignores it, so two equal contacts can produce
        // different maps.
        MapWriter.putObject(this, "metadata", metadata) { it.toMap() }
    }
}
