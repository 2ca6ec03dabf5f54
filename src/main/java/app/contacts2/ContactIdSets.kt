package app.contacts2

import contact.Contact

internal object ContactIdSets {
    /** The properties the contacts were read with: the union of their metadata's properties. */
    fun idsOf(contacts: List<Contact>): Set<String> =
        contacts.flatMapTo(LinkedHashSet()) { it.metadata?.properties.orEmpty() }
}
