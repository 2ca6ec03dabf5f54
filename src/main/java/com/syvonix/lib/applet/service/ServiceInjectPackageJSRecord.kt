/*
 * Groups a private key, a list of package script strings and a callback.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

data class ServiceInjectPackageJSRecord(
        private val key: String,
        val packageJSs: List<String>,
        val valueCallback: ValueCallback<String>
)
