package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet process's environment: whether this process runs applets, and their settings.
 */
object FinAppEnv {
    @JvmStatic
    var isAppletProcess: Boolean = false

    @JvmStatic
    lateinit var finAppConfig: FinAppConfig
}
