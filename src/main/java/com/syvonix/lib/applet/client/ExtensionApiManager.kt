package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.api.BaseApi

/** The host's own JS APIs, each under every name its `apis()` gives. */
class ExtensionApiManager {
    val registeredApis: MutableMap<String, BaseApi> = LinkedHashMap()

    fun registerApi(api: BaseApi) {
        api.apis().forEach { registeredApis[it] = api }
    }
}
