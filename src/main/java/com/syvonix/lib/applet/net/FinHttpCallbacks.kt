package com.syvonix.lib.applet.net

/** Told when a [FinHttpRequest] could not be built or sent, or its call failed. */
fun interface FinHttpFailureCallback {
    fun onFailure(e: Exception)
}

/** Given the server's answer to a [FinHttpRequest]. */
fun interface FinHttpResponseCallback {
    fun onResponse(response: FinHttpResponse)
}
