/*
 * Turns Contact objects into Android contacts-provider writes, along two paths. On insert,
 * buildInsertOperations emits a RawContacts insert followed by one or more data operations per
 * item, and keeps a running batch index so a caller's predicate can decide per position whether to
 * skip. toContentValues builds plain ContentValues rows for the same kinds, with extra empty-value
 * filtering. On update, buildUpdateOperations runs a diff helper only for field keys named in
 * changedFields; list kinds are diffed by ContactSyncer into the same list, and a single
 * Contacts-table update for starred, ringtone and voicemail is appended last. Ref.BooleanRef flags
 * are set by the putter helpers whenever they add a value, so an update with no columns is never
 * built.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import accounts.ContactAccount
import contactdata.RelationData
import contactdata.AddressData
import contactdata.PhoneData
import contactdata.EmailData
import contactdata.EventData
import contactdata.NameData
import contactdata.NoteData
import contactdata.OrganizationData
import contactdata.SocialMediaData
import contactdata.WebsiteData
import app.contact.types.AddressTypes
import app.contact.types.EventTypes
import app.contact.types.IMTypes
import app.contact.types.EmailTypes
import app.contact.types.PhoneTypes
import app.contact.types.RelationTypes
import app.contact.types.WebsiteTypes
import contact.Contact
import kotlin.jvm.internal.Ref

/**
 * Builds ContentProviderOperations and ContentValues for inserting and updating contacts.
 */
internal object ContactOperations {

    /**
     * Returns operations for one new raw contact in a fixed order: the RawContacts insert, then
     * the name, phones, emails, addresses, organizations, websites, social media, events,
     * relations and non-empty notes. rawContactIndex is handed unchanged to every item's
     * conversion. startIndex is the batch position of the first operation, and
     * skipExistedDataFields is asked with the position each data item's operation will take. With
     * startIndex 5, for example, the raw contact insert sits at 5 and the name is queried with 6.
     */
    fun buildInsertOperations(
        contact: Contact,
        account: ContactAccount?,
        rawContactIndex: Int = 0,
        startIndex: Int = 0,
        skipExistedDataFields: ((Int) -> Boolean)? = null,
    ): List<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()
        // Position the next operation will take in the caller's whole batch. addOperation and
        // addOperations advance it, so it stays in step with the operations appended.
        var operationIndex = startIndex

        fun addOperation(operation: ContentProviderOperation) {
            operations.add(operation)
            operationIndex++
        }

        // The name can yield several operations, so the index advances by the batch size. If the
        // name adds operations at 6 and 7, the first phone is queried with 8.
        fun addOperations(batch: List<ContentProviderOperation>) {
            operations.addAll(batch)
            operationIndex += batch.size
        }

        fun <T> addMapped(
            items: List<T>,
            mapper: (T, Boolean) -> ContentProviderOperation,
        ) {
            // The skip flag is computed before the operation is added, so the predicate sees the
            // index the new operation will occupy. With a null predicate, nothing is skipped.
            items.forEach { item ->
                val skip = skipExistedDataFields?.invoke(operationIndex) ?: false
                addOperation(mapper(item, skip))
            }
        }

        // This insert is always added first, even for a contact with no data. A null account
        // writes null for both the account type and the account name.
        addOperation(
            ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account?.type)
                .withValue(RawContacts.ACCOUNT_NAME, account?.name)
                .build()
        )

        contact.name?.let { name ->
            val shouldSkipName = skipExistedDataFields?.invoke(operationIndex) ?: false
            addOperations(name.toOperations(rawContactIndex, shouldSkipName))
        }

        addMapped(contact.phones) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.emails) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.addresses) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.organizations) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.websites) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.socialMedias) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.events) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }
        addMapped(contact.relations) { item, skip -> item.toOperation(rawContactIndex = rawContactIndex, skipExisted = skip) }

        // Notes with empty text are dropped before any index is used. Text made only of spaces is
        // still inserted.
        contact.notes
            .asSequence()
            .filter { it.text.isNotEmpty() }
            .forEach { note ->
                val skipNote = skipExistedDataFields?.invoke(operationIndex) ?: false
                addOperation(note.toOperation(rawContactIndex = rawContactIndex, skipExisted = skipNote))
            }

        return operations
    }

    /**
     * Builds only what changedFields names; the keys must match these exact strings ("name",
     * "phone", "email" and so on). The order of the blocks below sets the order of operations in
     * the returned list. An empty set yields an empty list.
     */
    fun buildUpdateOperations(
        resolver: ContentResolver,
        oldContact: Contact,
        newContact: Contact,
        changedFields: Set<String>,
        rawContactId: Long,
    ): List<ContentProviderOperation> {
        val operations = mutableListOf<ContentProviderOperation>()
        // The name is rewritten from the new contact alone; the old contact is not consulted.
        changedFields.runIfPresent("name") {
            operations.diffName(newContact, rawContactId)
        }
        changedFields.runIfPresent("phone") {
            val old = oldContact
            val new = newContact
            operations.diffPhones(old, new, rawContactId)
        }
        changedFields.runIfPresent("email") {
            val old = oldContact
            val new = newContact
            operations.diffEmails(old, new, rawContactId)
        }
        changedFields.runIfPresent("address") {
            val old = oldContact
            val new = newContact
            operations.diffAddresses(old, new, rawContactId)
        }
        changedFields.runIfPresent("organization") {
            val old = oldContact
            val new = newContact
            operations.diffOrganizations(old, new, rawContactId)
        }
        changedFields.runIfPresent("website") {
            val old = oldContact
            val new = newContact
            operations.diffWebsites(old, new, rawContactId)
        }
        changedFields.runIfPresent("socialMedia") {
            val old = oldContact
            val new = newContact
            operations.diffSocialMedia(old, new, rawContactId)
        }
        changedFields.runIfPresent("event") {
            val old = oldContact
            val new = newContact
            operations.diffEvents(old, new, rawContactId)
        }
        changedFields.runIfPresent("relation") {
            val old = oldContact
            val new = newContact
            operations.diffRelations(old, new, rawContactId)
        }
        changedFields.runIfPresent("note") {
            val old = oldContact
            val new = newContact
            operations.diffNotes(old, new, rawContactId)
        }

        // The old contact's id must be non-null and numeric, or this throws. The update targets
        // the aggregated contact row, not the raw contact given by rawContactId.
        val contactId = oldContact.id!!.toLong()
        val contactUpdateBuilder = ContentProviderOperation.newUpdate(
            ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)
        )
        // The putter helpers set this flag whenever they add a column to the builder.
        val hasContactFieldUpdate = Ref.BooleanRef()

        // Each column is written only when its key is in changedFields, the new value differs from
        // the old one, and the new value is non-null. So starred going from true to null writes
        // nothing.
        changedFields.putChangedBoolean(contactUpdateBuilder, hasContactFieldUpdate,
            "favorite", newContact.android?.starred,
            oldContact.android?.starred, Contacts.STARRED)
        changedFields.putChangedString(contactUpdateBuilder, hasContactFieldUpdate,
            "ringtone", newContact.android?.customRingtone,
            oldContact.android?.customRingtone, Contacts.CUSTOM_RINGTONE)
        changedFields.putChangedBoolean(contactUpdateBuilder, hasContactFieldUpdate,
            "sendToVoicemail", newContact.android?.sendToVoicemail,
            oldContact.android?.sendToVoicemail, Contacts.SEND_TO_VOICEMAIL)

        // Appended after all data operations, and only when at least one column was set, so an
        // update with no values is never built.
        if (hasContactFieldUpdate.element) {
            operations.add(contactUpdateBuilder.build())
        }

        return operations
    }

    /**
     * Writes every non-null starred, ringtone and voicemail value without comparing it to
     * anything. It returns null when all three are null, so the caller can leave it out of the
     * batch.
     */
    fun buildContactUpdate(
        contactId: Long,
        contact: Contact
    ): ContentProviderOperation? {
        val builder = ContentProviderOperation
            .newUpdate(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId))
        val hasUpdate = Ref.BooleanRef()

        builder.putBoolean(hasUpdate, contact.android?.starred, Contacts.STARRED)
        builder.putString(hasUpdate, contact.android?.customRingtone, Contacts.CUSTOM_RINGTONE)
        builder.putBoolean(hasUpdate, contact.android?.sendToVoicemail, Contacts.SEND_TO_VOICEMAIL)

        if (!hasUpdate.element) return null
        return builder.build()
    }

    /**
     * Produces one ContentValues per data row, each with its MIMETYPE set, in the same kind order
     * as the insert path. Some kinds are filtered out here: names and organizations with no
     * non-blank part, addresses whose parts are all blank, websites with an empty URL, IM entries
     * with an empty username, and notes with empty text.
     */
    fun toContentValues(contact: Contact): ArrayList<ContentValues> {
        val values = ArrayList<ContentValues>()

        contact.name?.let { values.addName(it) }
        contact.phones.forEach { values.addPhone(it) }
        contact.emails.forEach { values.addEmail(it) }
        contact.addresses.forEach { values.addPostalAddress(it) }
        contact.organizations.forEach { values.addOrganization(it) }
        contact.websites.forEach { values.addWebsite(it) }
        contact.socialMedias.forEach { values.addInstantMessage(it) }
        contact.events.forEach { values.addEvent(it) }
        contact.relations.forEach { values.addRelation(it) }
        contact.notes
            .asSequence()
            .filter { it.text.isNotEmpty() }
            .forEach { values.addNote(it) }

        return values
    }

    private fun ArrayList<ContentValues>.addName(name: NameData) {
        val data = ContentValues().apply {
            put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            putNonBlank(StructuredName.PREFIX, name.prefix)
            putNonBlank(StructuredName.GIVEN_NAME, name.givenName)
            putNonBlank(StructuredName.MIDDLE_NAME, name.middleName)
            putNonBlank(StructuredName.FAMILY_NAME, name.familyName)
            putNonBlank(StructuredName.SUFFIX, name.suffix)
            putNonBlank(StructuredName.PHONETIC_GIVEN_NAME, name.phoneticGivenName)
            putNonBlank(StructuredName.PHONETIC_MIDDLE_NAME, name.phoneticMiddleName)
            putNonBlank(StructuredName.PHONETIC_FAMILY_NAME, name.phoneticFamilyName)
        }
        // MIMETYPE always counts as one entry, so a size of 1 means every name part was null or
        // blank, and the row is dropped.
        if (data.size() > 1) add(data)
    }

    private fun ArrayList<ContentValues>.addPhone(phone: PhoneData) {
        // toKeyValue yields the integer type and label string that putTypeAndLabel stores.
        val (type, label) = PhoneTypes.INSTANCE.toKeyValue(phone.phoneType.type, phone.phoneType.label)
        val data = ContentValues().apply {
            put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            put(Phone.NUMBER, phone.number)
            // Passing Phone.TYPE_CUSTOM means the label is kept only for custom-typed numbers. A
            // label on a home number is ignored.
            putTypeAndLabel(Phone.TYPE, Phone.LABEL, type, label, Phone.TYPE_CUSTOM)
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addEmail(email: EmailData) {
        val (type, label) = EmailTypes.INSTANCE.toKeyValue(email.emailType.type, email.emailType.label)
        val data = ContentValues().apply {
            put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
            put(Email.ADDRESS, email.address)
            putTypeAndLabel(Email.TYPE, Email.LABEL, type, label, Email.TYPE_CUSTOM)
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addPostalAddress(address: AddressData) {
        // Skips the row when all eight parts are null or blank; an address whose only city is "
        // " adds nothing.
        if (!listOf(
                address.formattedAddress,
                address.street,
                address.pobox,
                address.neighborhood,
                address.city,
                address.region,
                address.postcode,
                address.country
            ).anyNotBlank()
        ) return

        val (type, label) = AddressTypes.INSTANCE.toKeyValue(address.addressType.type, address.addressType.label)
        val data = ContentValues().apply {
            put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
            putNonBlank(StructuredPostal.FORMATTED_ADDRESS, address.formattedAddress)
            putNonBlank(StructuredPostal.STREET, address.street)
            putNonBlank(StructuredPostal.POBOX, address.pobox)
            putNonBlank(StructuredPostal.NEIGHBORHOOD, address.neighborhood)
            putNonBlank(StructuredPostal.CITY, address.city)
            putNonBlank(StructuredPostal.REGION, address.region)
            putNonBlank(StructuredPostal.POSTCODE, address.postcode)
            putNonBlank(StructuredPostal.COUNTRY, address.country)
            // No required type is passed here, so any non-empty label is stored whatever the type.
            putTypeAndLabel(StructuredPostal.TYPE, StructuredPostal.LABEL, type, label)
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addOrganization(organization: OrganizationData) {
        val data = ContentValues().apply {
            put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
            putNonBlank(Organization.COMPANY, organization.company)
            putNonBlank(Organization.TITLE, organization.title)
            putNonBlank(Organization.DEPARTMENT, organization.department)
            putNonBlank(Organization.PHONETIC_NAME, organization.phoneticName)
            putNonBlank(Organization.JOB_DESCRIPTION, organization.jobDescription)
            putNonBlank(Organization.SYMBOL, organization.symbol)
            putNonBlank(Organization.OFFICE_LOCATION, organization.officeLocation)
        }
        // As with names, a row holding only MIMETYPE means every organization part was blank, and
        // it is dropped.
        if (data.size() > 1) add(data)
    }

    private fun ArrayList<ContentValues>.addWebsite(website: WebsiteData) {
        // This is an emptiness check, not a blank check: a URL made of spaces passes and is stored
        // untrimmed.
        if (website.url.isEmpty()) return
        val (type, label) = WebsiteTypes.INSTANCE.toKeyValue(website.websiteType.type, website.websiteType.label)
        val data = ContentValues().apply {
            put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
            put(Website.URL, website.url)
            putTypeAndLabel(Website.TYPE, Website.LABEL, type, label)
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addInstantMessage(instantMessage: SocialMediaData) {
        if (instantMessage.username.isEmpty()) return
        // IM rows store a protocol and a custom protocol instead of a type and a label. Both are
        // put unconditionally, so an empty customProtocol is still written.
        val (protocol, customProtocol) = IMTypes.INSTANCE.toKeyValue(
            instantMessage.imType.type,
            instantMessage.imType.label,
        )
        val data = ContentValues().apply {
            put(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
            put(CommonDataKinds.Im.DATA, instantMessage.username)
            put(CommonDataKinds.Im.PROTOCOL, protocol)
            put(CommonDataKinds.Im.CUSTOM_PROTOCOL, customProtocol)
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addEvent(event: EventData) {
        // With year 1990, month 3 and day 7 this gives "1990-03-07". Without a year it gives
        // "--03-07". %04d zero-pads short years, so 987 becomes "0987".
        val formattedDate = if (event.year != null) {
            String.format("%04d-%02d-%02d", event.year, event.month, event.day)
        } else {
            String.format("--%02d-%02d", event.month, event.day)
        }
        val (type, label) = EventTypes.INSTANCE.toKeyValue(
            event.eventType.type,
            event.eventType.label,
        )

        val data = ContentValues().apply {
            put(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
            put(CommonDataKinds.Event.START_DATE, formattedDate)
            put(CommonDataKinds.Event.TYPE, type)
            // This applies the same rule as putTypeAndLabel with a required type, inline: the
            // label is written only for TYPE_CUSTOM with non-empty text.
            if (type == CommonDataKinds.Event.TYPE_CUSTOM && label.isNotEmpty()) {
                put(CommonDataKinds.Event.LABEL, label)
            }
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addRelation(relation: RelationData) {
        val (type, label) = RelationTypes.INSTANCE.toKeyValue(
            relation.relationType.type,
            relation.relationType.label
        )
        val data = ContentValues().apply {
            put(Data.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
            put(CommonDataKinds.Relation.NAME, relation.name)
            // The label is kept only when the relation type is TYPE_CUSTOM.
            putTypeAndLabel(
                CommonDataKinds.Relation.TYPE,
                CommonDataKinds.Relation.LABEL,
                type,
                label,
                CommonDataKinds.Relation.TYPE_CUSTOM,
            )
        }
        add(data)
    }

    private fun ArrayList<ContentValues>.addNote(note: NoteData) {
        val data = ContentValues().apply {
            put(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
            put(CommonDataKinds.Note.NOTE, note.text)
        }
        add(data)
    }

    // The label is only stored when no required type is given or the type matches it.
    private inline fun ContentValues.putTypeAndLabel(
        typeKey: String,
        labelKey: String,
        type: Int,
        label: String,
        labelRequiredType: Int? = null,
    ) {
        // The type is always written. A non-empty label follows only when no required type is
        // given or the type equals it. For example, type 1 with required type 0 and label "x"
        // stores only the type.
        put(typeKey, type)
        if (label.isNotEmpty()) {
            if (labelRequiredType != null && type != labelRequiredType) {
                return
            }
            put(labelKey, label)
        }
    }

    /**
     * Trims before checking, so "  Ann " is stored as "Ann". A null or whitespace-only value
     * leaves the key absent rather than writing an empty string.
     */
    private inline fun ContentValues.putNonBlank(key: String, value: String?) {
        value?.trim()?.takeIf { it.isNotEmpty() }?.let { put(key, it) }
    }

    private fun List<String?>.anyNotBlank(): Boolean {
        return any { !it.isNullOrBlank() }
    }

    // region Contact Field Putters

    private fun ContentProviderOperation.Builder.putString(
        out: Ref.BooleanRef,
        value: String?,
        key: String,
    ) {
        // A non-null value is written and raises the flag, even if it is an empty string. Null
        // leaves both the builder and the flag untouched.
        value?.let {
            withValue(key, it)
            out.element = true
        }
    }

    private fun ContentProviderOperation.Builder.putBoolean(
        out: Ref.BooleanRef,
        value: Boolean?,
        key: String,
    ) {
        value?.let {
            // The provider stores booleans as the integers 1 and 0.
            withValue(key, if (it) 1 else 0)
            out.element = true
        }
    }

    private fun Set<String>.putChangedString(
        builder: ContentProviderOperation.Builder,
        out: Ref.BooleanRef,
        field: String,
        newValue: String?,
        oldValue: String?,
        contactKey: String,
    ) {
        // Membership is checked first, so a column whose key is not listed is never written, even
        // if its values differ.
        if (!contains(field)) return
        if (newValue != oldValue) {
            newValue?.let {
                builder.withValue(contactKey, it)
                out.element = true
            }
        }
    }

    private fun Set<String>.putChangedBoolean(
        builder: ContentProviderOperation.Builder,
        out: Ref.BooleanRef,
        field: String,
        newValue: Boolean?,
        oldValue: Boolean?,
        contactKey: String,
    ) {
        if (!contains(field)) return
        if (newValue != oldValue) {
            newValue?.let {
                builder.withValue(contactKey, if (it) 1 else 0)
                out.element = true
            }
        }
    }

    // endregion

    // region Apply Ops

    private fun MutableList<ContentProviderOperation>.diffName(
        contact: Contact,
        rawContactId: Long,
    ) {
        // A null new name adds nothing, so the stored name is left as it is.
        contact.name?.let { addAll(it.toUpdates(rawContactId)) }
    }

    /**
     * Each diff helper passes this list as ops, so ContactSyncer appends its operations straight
     * into the batch being built.
     */
    private fun MutableList<ContentProviderOperation>.diffPhones(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncPhones(
            ops = this,
            oldItems = oldContact.phones,
            newItems = newContact.phones,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffEmails(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncEmails(
            ops = this,
            oldItems = oldContact.emails,
            newItems = newContact.emails,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffAddresses(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncAddresses(
            ops = this,
            oldItems = oldContact.addresses,
            newItems = newContact.addresses,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffOrganizations(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncOrganizations(
            ops = this,
            oldItems = oldContact.organizations,
            newItems = newContact.organizations,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffWebsites(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncWebsites(
            ops = this,
            oldItems = oldContact.websites,
            newItems = newContact.websites,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffSocialMedia(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncSocialMedias(
            ops = this,
            oldItems = oldContact.socialMedias,
            newItems = newContact.socialMedias,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffEvents(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncEvents(
            ops = this,
            oldItems = oldContact.events,
            newItems = newContact.events,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffRelations(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncRelations(
            ops = this,
            oldItems = oldContact.relations,
            newItems = newContact.relations,
            rawContactId = rawContactId
        )
    }

    private fun MutableList<ContentProviderOperation>.diffNotes(
        oldContact: Contact,
        newContact: Contact,
        rawContactId: Long
    ) {
        ContactSyncer.syncNotes(
            ops = this,
            oldItems = oldContact.notes,
            newItems = newContact.notes,
            rawContactId = rawContactId
        )
    }

    /**
     * Inline, so the action runs in the caller's body without creating a lambda object.
     */
    private inline fun Set<String>.runIfPresent(
        field: String,
        action: () -> Unit,
    ) {
        if (contains(field)) {
            action()
        }
    }

    // endregion
}
