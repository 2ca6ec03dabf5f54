@file:JvmName("IllegalDomainKt")

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * The answers of the network handlers (request, upload, download, sockets) when the domain checker
 * refuses a URL: `"<api>:fail <why>"`, the why taken from the checker's answer.
 */
fun ICallback.illegalDomain(api: String?, result: DomainCheckResult) = onFail(
    apiFail(
        api, when (result) {
            DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT -> "port exceeds limit"
            DomainCheckResult.ILLEGAL_IN_BLACKLIST -> "url in blacklist"
            else -> "url not in domain list"
        }
    )
)

@JvmName("illegalDomainCallback")
fun illegalDomain(callback: ICallback, api: String?, result: DomainCheckResult) = callback.illegalDomain(api, result)

/** A URL whose scheme the API does not take. */
fun illegalDomain(callback: ICallback, url: String?) = callback.onFail(apiMsg("invalid url $url"))
