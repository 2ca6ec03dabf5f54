/*
 * Updates existing contacts sent over a Flutter method channel. dispatch first checks that every
 * contact has an ID, raw contacts and a loadable stored record, and posts an error at the first
 * failure before any write. It then builds update operations per contact and applies them in
 * batches of about 200. Only when every batch succeeds does it write new photos or clear old ones.
 * flushOperations sets a shared abort flag that ends the loop after a failed batch.
 */
package app.contacts

import android.content.Context
import android.provider.ContactsContract
import app.contacts2.ContactIdSets
import app.contacts2.ContactLoader
import app.contacts2.PhotoWriter
import app.contacts2.RawContactQuery
import contact.Contact
import app.contacts2.ContactOperations
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import channel.support.ContactsMethodHandler
import channel.support.ContentBatches
import java.util.concurrent.ExecutorService

class ContactUpdater(
    context: Context,
    service: ExecutorService
) : ContactsMethodHandler(context, service) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactMaps = call.argument<List<Map<String, Any?>>>("contacts")!!
        val resolver = context.contentResolver

        val contacts = contactMaps.map { Contact.fromMap(it) }
        val contactIds = contacts.mapNotNull { it.id }
        // An empty input, or one where no contact has an ID, succeeds with a null reply and writes
        // nothing.
        if (contactIds.isEmpty()) {
            postSuccess(result, null)
            return
        }

        // Rejected when only some contacts carry IDs, before any write.
        if (contactIds.size != contacts.size) {
            postError(result, "Contact ID is required for update")
            return
        }

        val requestedFields = ContactIdSets.idsOf(contacts)
        val rawContactMap = RawContactQuery.INSTANCE.getRawContactIdMap(resolver, contactIds)
        // A contact counts as missing when it has no entry or an empty raw ID list, which the
        // later !! lookups of rawContactMap rely on.
        val missingRaw = contactIds.filter { !rawContactMap.containsKey(it) || rawContactMap[it]!!.isEmpty() }
        if (missingRaw.isNotEmpty()) {
            postError(result, "No raw contacts found for contact(s): ${missingRaw.joinToString(", ")}")
            return
        }

        val existingById = ContactLoader.INSTANCE.loadContactsById(resolver, contactIds, requestedFields, rawContactMap)
        val missing = contactIds.filterNot { existingById.containsKey(it) }
        if (missing.isNotEmpty()) {
            postError(result, "Contact(s) not found: ${missing.joinToString(", ")}")
            return
        }

        val pendingOps = ArrayList<android.content.ContentProviderOperation>()
        val batchPhotos = ArrayList<Pair<Long, ByteArray?>>()
        val batchPhotoRemovals = ArrayList<Pair<Long, List<Long>>>()
        var shouldAbortBatch = false

        fun flushOperations() {
            if (pendingOps.isEmpty() || shouldAbortBatch) {
                return
            }
            try {
                ContentBatches.INSTANCE.applyInBatches(resolver, ContactsContract.AUTHORITY, pendingOps)
            } catch (exception: Exception) {
                postError(result, "Failed to apply batch: ${exception.message}")
                shouldAbortBatch = true
            }
            // Cleared even on failure; the abort flag then blocks further flushes, and batches
            // applied earlier stay written.
            pendingOps.clear()
        }

        // Looked up once and handed lazily to resolveRawContactId for every contact.
        val defaultAccount = RawContactQuery.INSTANCE.getDefaultAccount(resolver)
        for (contact in contacts) {
            if (shouldAbortBatch) {
                return
            }
            val contactId = contact.id
            if (contactId == null) {
                postError(result, "Contact ID is required for update")
                shouldAbortBatch = true
                return
            }

            val existingRawIds = rawContactMap[contactId]!!
            val existingContact = existingById[contactId]!!
            // The chosen raw contact receives both the field operations and any new photo.
            val rawId = RawContactQuery.INSTANCE.resolveRawContactId(resolver, existingContact, contactId, existingRawIds) { defaultAccount }
            val contactOperations = ContactOperations.buildUpdateOperations(
                resolver,
                existingContact,
                contact,
                requestedFields,
                rawId
            )

            // Keep each batch at no more than 200 operations.
            if (pendingOps.isNotEmpty() && pendingOps.size + contactOperations.size > 200) {
                flushOperations()
                if (shouldAbortBatch) {
                    return
                }
            }

            pendingOps.addAll(contactOperations)

            // A new full-size photo comes first, then a new thumbnail; with neither, an existing
            // stored photo is queued for removal across all of the contact's raw contacts.
            when {
                contact.photo?.fullSize != null -> {
                    batchPhotos += rawId to contact.photo?.fullSize
                }
                contact.photo?.thumbnail != null -> {
                    batchPhotos += rawId to contact.photo?.thumbnail
                }
                existingContact.photo?.thumbnail != null || existingContact.photo?.fullSize != null -> {
                    batchPhotoRemovals += contactId.toLong() to existingRawIds
                }
            }
        }
        flushOperations()

        if (shouldAbortBatch) {
            return
        }

        // Photo writes and removals run only after every operation batch succeeded, so an aborted
        // update leaves photos untouched.
        for ((rawId, photo) in batchPhotos) {
            PhotoWriter.INSTANCE.writePhoto(resolver, rawId, photo)
        }

        for ((removedContactId, rawIds) in batchPhotoRemovals) {
            PhotoWriter.INSTANCE.clearPhotos(resolver, removedContactId, rawIds)
        }

        postSuccess(result, null)
    }
}
