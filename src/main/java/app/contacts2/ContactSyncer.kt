/*
 * Each public syncX only fixes the element type and forwards to the private sync, which compares
 * one kind's stored rows with the requested ones by data id. sync appends operations to ops
 * without running them: first all deletes, then one insert or update per new item, in newItems
 * order. Items are compared with equals, so an unchanged row adds nothing.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract.Data
import contactdata.RelationData
import contactdata.AddressData
import contactdata.PhoneData
import contactdata.ContactData
import contactdata.EmailData
import contactdata.EventData
import contactdata.NoteData
import contactdata.OrganizationData
import contactdata.SocialMediaData
import contactdata.WebsiteData

/**
 * Turns the stored rows of one kind into the requested ones: a new item carrying the data id of a
 * stored row updates that row when it differs, stored rows no new item names are deleted, and the
 * other new items are inserted into rawContactId.
 */
internal object ContactSyncer {
    fun syncPhones(ops: MutableList<ContentProviderOperation>, oldItems: List<PhoneData>, newItems: List<PhoneData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncEmails(ops: MutableList<ContentProviderOperation>, oldItems: List<EmailData>, newItems: List<EmailData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncAddresses(ops: MutableList<ContentProviderOperation>, oldItems: List<AddressData>, newItems: List<AddressData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncOrganizations(ops: MutableList<ContentProviderOperation>, oldItems: List<OrganizationData>, newItems: List<OrganizationData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncWebsites(ops: MutableList<ContentProviderOperation>, oldItems: List<WebsiteData>, newItems: List<WebsiteData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncSocialMedias(ops: MutableList<ContentProviderOperation>, oldItems: List<SocialMediaData>, newItems: List<SocialMediaData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncEvents(ops: MutableList<ContentProviderOperation>, oldItems: List<EventData>, newItems: List<EventData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncRelations(ops: MutableList<ContentProviderOperation>, oldItems: List<RelationData>, newItems: List<RelationData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    fun syncNotes(ops: MutableList<ContentProviderOperation>, oldItems: List<NoteData>, newItems: List<NoteData>, rawContactId: Long) =
        sync(ops, oldItems, newItems, rawContactId)

    private fun sync(ops: MutableList<ContentProviderOperation>, oldItems: List<ContactData>, newItems: List<ContactData>, rawContactId: Long) {
        // Stored rows without a data id are left out, so they are never matched, updated or
        // deleted; if two share an id, associateBy keeps the last.
        val oldById = oldItems.filter { it.dataValue?.dataId != null }.associateBy { it.dataValue!!.dataId!! }
        // Only ids found among the stored rows are kept; a new item whose id matches nothing is
        // treated as new and inserted.
        val kept = newItems.mapNotNull { it.dataValue?.dataId }.filter { it in oldById }.toSet()
        // Example: stored ids 1, 2 and 3; new items with id 2, id 9 and no id. kept is {2}, so
        // rows 1 and 3 are deleted, row 2 is updated if it differs, and the other two items are
        // inserted.
        for (id in oldById.keys - kept) {
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection("${Data._ID} = ?", arrayOf(id)).build())
        }
        for (item in newItems) {
            val id = item.dataValue?.dataId?.takeIf { it in kept }
            if (id == null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId).withValues(item.contentValues()).build())
            } else if (oldById[id] != item) {
                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection("${Data._ID} = ?", arrayOf(id)).withValues(item.contentValues()).build())
            }
        }
    }
}
