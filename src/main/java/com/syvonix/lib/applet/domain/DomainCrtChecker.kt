package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import java.io.InputStream

/**
 * The applet's pinned domain certificates (decoded), by domain, for the TLS host check.
 */
class DomainCrtChecker {

    @Volatile
    private var crts: Map<String, DomainCrt> = emptyMap()

    /** Replaces the certificates; null clears them. */
    fun update(domainCrts: List<DomainCrt>?) {
        crts = domainCrts.orEmpty().associateBy { it.domain }
    }

    /** The certificate pinned for the host name, if any. */
    fun getCrt(hostname: String?): DomainCrt? = hostname?.let { crts[it] }

    /** The certificate's PEM text as a stream; null when it has none. */
    fun openCrtStream(crt: DomainCrt): InputStream? = crt.crt?.byteInputStream()
}
