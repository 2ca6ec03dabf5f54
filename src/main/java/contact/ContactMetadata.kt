/*
 * Holds a set of property names and a list of accounts, each account kept as a map with only a
 * name and a type. fromMap tolerates missing lists, and toMap sorts the properties so output order
 * stays fixed.
 */
package contact

data class ContactMetadata(
    val properties: Set<String>,
    val accounts: List<Map<String, String>>
) {
    companion object {
        fun create(properties: Set<String>, accounts: List<Map<String, String>>): ContactMetadata =
            ContactMetadata(properties, accounts)

        fun fromMap(map: Map<String, Any?>): ContactMetadata {
            // A missing or non-list value becomes empty. Each property element is cast to String,
            // so a non-string element throws, and duplicate elements collapse in the set.
            val propertiesList = map["properties"] as? List<*> ?: emptyList<Any>()
            val properties = propertiesList.map { it as String }.toSet()
            val accountsList = map["accounts"] as? List<*> ?: emptyList<Any>()
            // Entries that are not maps, or that lack a string name or type, are dropped. Other
            // keys are discarded, so {name=a, type=b, x=1} becomes {name=a, type=b}.
            val accounts = accountsList.mapNotNull { account ->
                (account as? Map<*, *>)?.let { accountMap ->
                    val name = accountMap["name"] as? String
                    val type = accountMap["type"] as? String
                    if (name != null && type != null) mapOf("name" to name, "type" to type) else null
                }
            }
            return ContactMetadata(properties, accounts)
        }
    }

    /**
     * Sorting makes the output independent of set order; for example, {phones, emails} is written
     * as [emails, phones].
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "properties" to properties.sorted().toList(),
        "accounts" to accounts
    )
}
