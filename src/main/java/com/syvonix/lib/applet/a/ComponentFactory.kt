package com.syvonix.lib.applet.a

import android.app.Activity
import com.syvonix.lib.applet.main.host.AppHost
import java.util.WeakHashMap

/** The screen components of the applet activities, by activity (weakly held). */
object ComponentFactory {

    private val components = WeakHashMap<Activity, Any>()

    fun register(activity: Activity, component: Any) {
        components[activity] = component
    }

    /** The component of the host's activity; null when it has none. */
    fun obtain(host: AppHost): Any? = components[host.activity]
}
