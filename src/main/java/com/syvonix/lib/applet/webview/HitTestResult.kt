/*
 * Carries what IWebView.hitTestResult reports: an integer type and an optional extra string.
 */
package com.syvonix.lib.applet.webview

data class HitTestResult(
    val type: Int,
    val extra: String?,
)
