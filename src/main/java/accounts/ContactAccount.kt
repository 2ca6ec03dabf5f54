package accounts

/** A contacts account: its type and name, as the provider's raw contacts name it. */
data class ContactAccount(val type: String, val name: String) {
    /** The account as contact metadata lists it. */
    val key: Map<String, String>
        get() = mapOf("name" to name, "type" to type)

    fun toMap(): Map<String, Any?> = key

    companion object {
        /** Null for a null map or one without a string type and name. */
        fun fromMap(map: Map<*, *>?): ContactAccount? {
            val type = map?.get("type") as? String ?: return null
            val name = map["name"] as? String ?: return null
            return ContactAccount(type, name)
        }
    }
}
