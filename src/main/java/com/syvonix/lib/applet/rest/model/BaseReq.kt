package com.syvonix.lib.applet.rest.model

import java.util.UUID

/**
 * Base of the store's signed request bodies: a request id, a timestamp and the signature that
 * [generateSign] computes over the body's fields.
 */
abstract class BaseReq {
    var uuid: String = UUID.randomUUID().toString()
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    abstract fun generateSign(key: String, secret: String)
}
