/*
 * Adapts an X5 ValueCallback of string arrays to the android.webkit ValueCallback type, forwarding
 * each value, null included, unchanged.
 */
package com.syvonix.lib.applet.webview

import android.webkit.ValueCallback

internal class StringArrayCallback(private val callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>) :
    ValueCallback<Array<String>> {

    override fun onReceiveValue(value: Array<String>?) {
        callback.onReceiveValue(value)
    }
}
