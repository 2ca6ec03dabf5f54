package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The host app's handler of an applet's app config: told the app.json each applet starts with.
 * The SDK makes it by its class name (FinAppConfig.appJsonHandlerClass), with no arguments.
 */
interface IAppJsonHandler {
    fun onAppJsonInit(finAppInfo: FinAppInfo, appJson: String)
}
