package com.syvonix.lib.applet.db.entity

/**
 * A pinned certificate of one domain, and whether it has expired.
 */
data class DomainCrt(
    var domain: String = "",
    var crt: String? = null,
    var expired: Boolean = false
) {
    fun deepCopy(): DomainCrt = copy()
}
