/*
 * Immutable scope description; only scopeName is required, and the other fields may be null.
 */
package com.syvonix.lib.applet.sdk.api

data class ScopeInfo(
    val scopeName: String,
    val scopeDesc: String?,
    val scopeDetailDesc: String?,
    val customPrivacyDocName: String?,
    val customPrivacyDocUrl: String?
)
