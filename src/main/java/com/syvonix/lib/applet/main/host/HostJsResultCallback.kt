/*
 * Reports success to the wrapped callback with an empty string, whatever value arrives, even null.
 */
package com.syvonix.lib.applet.main.host

import android.webkit.ValueCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

internal class HostJsResultCallback(private val callback: FinSimpleCallback<String>) : ValueCallback<String> {

    override fun onReceiveValue(s: String?) {
        callback.onSuccess("")
    }
}
