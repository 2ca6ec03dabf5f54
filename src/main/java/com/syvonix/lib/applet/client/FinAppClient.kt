package com.syvonix.lib.applet.client

/**
 * The SDK's entry in the host app's process. This part holds the settings the SDK was started with.
 */
object FinAppClient {
    @JvmStatic
    var finAppConfig: FinAppConfig? = null
}
