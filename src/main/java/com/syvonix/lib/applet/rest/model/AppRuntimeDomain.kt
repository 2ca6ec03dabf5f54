package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach at run time, as its store configures them: the service domains
 * by kind, the web-view (business) domains, and the lists that always pass or always fail.
 */
data class AppRuntimeDomain(
    val service: Service? = null,
    val business: DomainList? = null,
    val whitelist: DomainList? = null,
    val blacklist: DomainList? = null
) {
    data class Service(
        val request: List<String>? = null,
        val socket: List<String>? = null,
        val upload: List<String>? = null,
        val download: List<String>? = null
    )

    data class DomainList(val domains: List<String>? = null)
}
