/*
 * Holds what has been read so far for one contact id: the contacts-row fields as nullable values
 * and each data kind as a growing list. Readers fill its public properties directly; merge folds
 * in another builder's chunk, and build copies everything into a Contact. build copies each list,
 * so later changes to the builder do not reach a Contact already built.
 */
package builders

import android.content.ContentResolver
import contact.AndroidContactInfo
import contact.Contact
import contact.ContactMetadata
import contact.RawContactInfo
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

/** Gathers one contact from its contacts row and its data rows, then builds the Contact. */
class ContactBuilder(val id: String) {
    /**
     * All scalars start null so merge can tell a field that was never read from one that was.
     */
    var displayName: String? = null
    var favorite: Boolean? = null
    var customRingtone: String? = null
    var sendToVoicemail: Boolean? = null
    var lastUpdatedTimestamp: Long? = null
    var lookupKey: String? = null
    var name: NameData? = null
    var photo: ContactPhoto? = null
    var accounts: List<Map<String, String>> = emptyList()
    val rawContactInfos: MutableList<RawContactInfo> = mutableListOf()
    val phones: MutableList<PhoneData> = mutableListOf()
    val emails: MutableList<EmailData> = mutableListOf()
    val addresses: MutableList<AddressData> = mutableListOf()
    val organizations: MutableList<OrganizationData> = mutableListOf()
    val websites: MutableList<WebsiteData> = mutableListOf()
    val socialMedias: MutableList<SocialMediaData> = mutableListOf()
    val relations: MutableList<RelationData> = mutableListOf()
    val events: MutableList<EventData> = mutableListOf()
    val notes: MutableList<NoteData> = mutableListOf()

    /** Adds what other gathered (another chunk of data rows) on top of this. */
    fun merge(other: ContactBuilder) {
        // A scalar is overwritten only by a non-null value, so a chunk that lacks a field never
        // clears what an earlier chunk set.
        other.displayName?.let { displayName = it }
        other.favorite?.let { favorite = it }
        other.customRingtone?.let { customRingtone = it }
        other.sendToVoicemail?.let { sendToVoicemail = it }
        other.lastUpdatedTimestamp?.let { lastUpdatedTimestamp = it }
        other.lookupKey?.let { lookupKey = it }
        other.name?.let { name = it }
        // With two photos, this builder's photo is the receiver of mergeWith; with one, that one
        // is kept.
        other.photo?.let { photo = photo?.mergeWith(it) ?: it }
        // Accounts are replaced, not joined: the last non-empty list wins.
        if (other.accounts.isNotEmpty()) accounts = other.accounts
        // Lists are appended as they are, with no removal of duplicates; merging the same chunk
        // twice doubles its rows.
        rawContactInfos += other.rawContactInfos
        phones += other.phones
        emails += other.emails
        addresses += other.addresses
        organizations += other.organizations
        websites += other.websites
        socialMedias += other.socialMedias
        relations += other.relations
        events += other.events
        notes += other.notes
    }

    /** The contact with the fields it was read with and its accounts as metadata. */
    @Suppress("UNUSED_PARAMETER")
    fun build(fields: Set<String>, resolver: ContentResolver): Contact = Contact(
        id = id,
        displayName = displayName,
        photo = photo,
        name = name,
        phones = phones.toList(),
        emails = emails.toList(),
        addresses = addresses.toList(),
        organizations = organizations.toList(),
        websites = websites.toList(),
        socialMedias = socialMedias.toList(),
        events = events.toList(),
        relations = relations.toList(),
        notes = notes.toList(),
        android = AndroidContactInfo(favorite, customRingtone, sendToVoicemail, lastUpdatedTimestamp, lookupKey, rawContactInfos.toList()),
        metadata = ContactMetadata(fields, accounts)
    )
}
