package app.contacts2

/** The contact ids a filter matched; null when no filter applied. */
internal data class ContactResult(val ids: List<String>?)
