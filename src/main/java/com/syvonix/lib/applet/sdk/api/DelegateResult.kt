package com.syvonix.lib.applet.sdk.api

/**
 * How a host app's delegated network call ended.
 */
enum class DelegateResult {
    SUCCESS,
    FAILURE
}
