/*
 * Inserts a batch of contacts sent over a Flutter method channel and replies with their new
 * aggregate contact IDs. dispatch queues insert operations into batches of about 200, and the
 * local flushBatch applies each batch, maps the new raw contact IDs to contact IDs through
 * getContactIdsByRawId, then applies contact-level updates and photos. The success flag shared by
 * the loop and flushBatch stops all work after the first error, so only one reply is posted.
 */
package app.contacts

import accounts.ContactAccount
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import contact.Contact
import app.contacts2.ContactOperations
import app.contacts2.PhotoWriter
import app.contacts2.RawContactQuery
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import channel.support.ContactsMethodHandler
import channel.support.ContentBatches
import channel.support.CursorReader
import java.util.concurrent.ExecutorService

class ContactInserter(
    context: Context,
    service: ExecutorService
) : ContactsMethodHandler(context, service) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactMaps = call.argument<List<Map<String, Any?>>>("contacts")!!
        val resolver = context.contentResolver

        val contacts = contactMaps.map { Contact.fromMap(it) }

        val accountMap = call.argument<Map<String, Any?>>("account")
        // An account passed by the caller wins; when fromMap yields null, the resolver's default
        // account is used for every contact in this call.
        val defaultAccount =
            ContactAccount.fromMap(accountMap) ?: RawContactQuery.INSTANCE.getDefaultAccount(resolver)

        fun isValidId(id: Int): Boolean = ContentBatches.INSTANCE.isBatchBoundary(id)

        val contactIds = mutableListOf<String>()
        var ops = ArrayList<android.content.ContentProviderOperation>()
        // For each queued contact, this holds the position in ops where its operations start; the
        // result at that position is parsed as the new raw contact URI.
        var opsRawIndex = ArrayList<Int>()
        // Pairs a contact's position in opsContacts, and so in newRawIds, with its photo bytes;
        // positions restart with each batch.
        var opsPhotos = ArrayList<Pair<Int, ByteArray?>>()
        var opsContacts = ArrayList<Contact>()
        var success = true

        // Inserts the pending raw contacts, then resolves their contact IDs to apply contact-level updates and photos.
        fun flushBatch() {
            if (ops.isEmpty() || !success) return
            val results = ContentBatches.INSTANCE.applyBatchesForResults(resolver, ContactsContract.AUTHORITY, ops)
            val newRawIds = opsRawIndex.map { idx -> ContentUris.parseId(results[idx].uri!!) }
            val rawIdToContactId = getContactIdsByRawId(resolver, newRawIds)
            // A raw ID with no row, including when the query returns no cursor, fails the whole
            // call, while contacts from earlier flushes stay inserted.
            if (newRawIds.any { it !in rawIdToContactId }) {
                postError(result, "Failed to get contact IDs for ${newRawIds.count { it !in rawIdToContactId }} raw contact(s)")
                success = false
                return
            }
            val contactOps = ArrayList<android.content.ContentProviderOperation>()
            // opsContacts and newRawIds are filled in the same order, so zip pairs each contact
            // with its own raw ID.
            for ((contact, rawId) in opsContacts.zip(newRawIds)) {
                val contactId = rawIdToContactId[rawId]!!
                ContactOperations.buildContactUpdate(contactId, contact)?.let { contactOps.add(it) }
            }
            ContentBatches.INSTANCE.applyInBatches(resolver, ContactsContract.AUTHORITY, contactOps)
            for ((idx, data) in opsPhotos) {
                PhotoWriter.INSTANCE.writePhoto(resolver, newRawIds[idx], data)
            }
            contactIds.addAll(newRawIds.map { rawIdToContactId[it]!!.toString() })
            ops = ArrayList<android.content.ContentProviderOperation>()
            opsRawIndex = ArrayList<Int>()
            opsPhotos = ArrayList<Pair<Int, ByteArray?>>()
            opsContacts = ArrayList<Contact>()
        }

        for (contact in contacts) {
            if (!success) return
            var startIdx = ops.size
            var batchOps = ContactOperations.buildInsertOperations(contact, defaultAccount, startIdx, ops.size, ::isValidId)
            // Keep each batch at no more than 200 operations.
            if (ops.isNotEmpty() && ops.size + batchOps.size > 200) {
                flushBatch()
                if (!success) return
                startIdx = ops.size
                // The operations depend on their start position, so they are rebuilt after the
                // flush; e.g. 150 queued plus 60 new gives 210 > 200, so the contact is rebuilt
                // starting at 0.
                batchOps = ContactOperations.buildInsertOperations(contact, defaultAccount, startIdx, ops.size, ::isValidId)
            }
            opsRawIndex.add(startIdx)
            ops.addAll(batchOps)
            opsContacts.add(contact)
            // The full-size photo is preferred, and the thumbnail is used only when there is none.
            contact.photo?.fullSize?.let { opsPhotos.add(opsContacts.size - 1 to it) }
                ?: contact.photo?.thumbnail?.let { opsPhotos.add(opsContacts.size - 1 to it) }
        }
        flushBatch()
        if (success) postSuccess(result, contactIds)
    }

    fun getContactIdsByRawId(resolver: ContentResolver, rawContactIds: List<Long>): Map<Long, Long> {
        if (rawContactIds.isEmpty()) return emptyMap()
        val cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID
            ),
            "${ContactsContract.RawContacts._ID} IN (${rawContactIds.joinToString(",") { "?" }})",
            rawContactIds.map { it.toString() }.toTypedArray(), null
        ) ?: return emptyMap()
        return cursor.use {
            buildList {
                if (it.moveToFirst()) {
                    do {
                        // Rows with a null ID or contact ID are skipped, so their raw IDs are
                        // missing from the map and flushBatch reports them.
                        val rawId = CursorReader.INSTANCE.getLong(it, ContactsContract.RawContacts._ID) ?: continue
                        val contactId = CursorReader.INSTANCE.getLong(it, ContactsContract.RawContacts.CONTACT_ID) ?: continue
                        add(rawId to contactId)
                    } while (it.moveToNext())
                }
            }.toMap()
        }
    }
}
