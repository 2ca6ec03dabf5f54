package com.syvonix.lib.applet.domain

/** The answer of a [DomainChecker] check of a URL. */
enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_PORT_EXCEEDS_LIMIT,
    ILLEGAL_NOT_IN_DOMAIN_LIST,
    ILLEGAL_IN_BLACKLIST
}
