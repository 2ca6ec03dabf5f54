/*
 * Carries a contact's Android-only fields across a plain map. parse reads each key with a safe
 * cast, so a wrong-typed value reads as null, and toMap writes back only what is set.
 */
package contact

/** A contact's Android-only part: the contacts row's own columns and, on request, its raw contacts. */
data class AndroidContactInfo(
    val starred: Boolean? = null,
    val customRingtone: String? = null,
    val sendToVoicemail: Boolean? = null,
    val lastUpdatedTimestamp: Long? = null,
    val lookupKey: String? = null,
    val rawContacts: List<RawContactInfo> = emptyList()
) {
    companion object {
        /**
         * lastUpdatedTimestamp accepts any Number, so an Int 5 becomes 5L. Raw-contact entries for
         * which RawContactInfo.fromMap gives null are dropped, and a missing list reads as empty.
         */
        fun parse(map: Map<String, Any?>): AndroidContactInfo = AndroidContactInfo(
            starred = map["starred"] as? Boolean,
            customRingtone = map["customRingtone"] as? String,
            sendToVoicemail = map["sendToVoicemail"] as? Boolean,
            lastUpdatedTimestamp = (map["lastUpdatedTimestamp"] as? Number)?.toLong(),
            lookupKey = map["lookupKey"] as? String,
            rawContacts = (map["rawContacts"] as? List<*>)
                ?.mapNotNull { @Suppress("UNCHECKED_CAST") RawContactInfo.fromMap(it as? Map<String, Any?>) }
                ?: emptyList()
        )
    }

    fun toMap(): Map<String, Any?> = buildMap {
        starred?.let { put("starred", it) }
        customRingtone?.let { put("customRingtone", it) }
        sendToVoicemail?.let { put("sendToVoicemail", it) }
        lastUpdatedTimestamp?.let { put("lastUpdatedTimestamp", it) }
        lookupKey?.let { put("lookupKey", it) }
        // An empty list is left out, which parse reads back as empty.
        if (rawContacts.isNotEmpty()) put("rawContacts", rawContacts.map { it.toMap() })
    }
}
