package com.syvonix.lib.applet.rest.model

/**
 * The store's reply envelope: its data, the store's error code and message, and the hashcode of
 * the applet record it describes (a reply without data keeps the caller's copy).
 */
class ApiResponse<T>(
    var data: T? = null,
    var errcode: String? = null,
    var errMsg: String = "",
    var hashcode: String? = null
) {
    /** The store marks a good reply with an empty error code or "OK". */
    fun isOk(): Boolean = errcode.isNullOrEmpty() || errcode == "OK"
}
