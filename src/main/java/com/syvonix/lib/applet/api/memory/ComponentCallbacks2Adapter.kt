package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 * ComponentCallbacks2 with empty bodies, so a listener overrides only what it needs.
 */
abstract class ComponentCallbacks2Adapter : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}
}
