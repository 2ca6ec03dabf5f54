/*
 * Holds the raw contact id, source id and account, and converts them to and from a map. A null map
 * parses to null, and absent values stay absent in both directions.
 */
package contact

import accounts.ContactAccount

data class RawContactInfo(
    val rawContactId: String?,
    val sourceId: String?,
    val account: ContactAccount?
) {
    companion object {
        fun fromMap(map: Map<String, Any?>?): RawContactInfo? {
            if (map == null) return null
            // Safe casts turn values of the wrong type into null rather than throwing.
            val accountMap = map["account"] as? Map<String, Any?>
            return RawContactInfo(
                rawContactId = map["rawContactId"] as? String,
                sourceId = map["sourceId"] as? String,
                account = accountMap?.let { ContactAccount.fromMap(it) }
            )
        }
    }

    /**
     * Null fields are omitted, and fromMap reads a missing key back as null, so a round trip keeps
     * the same values.
     */
    fun toMap(): Map<String, Any?> = buildMap {
        rawContactId?.let { put("rawContactId", it) }
        sourceId?.let { put("sourceId", it) }
        account?.let { put("account", it.toMap()) }
    }
}
