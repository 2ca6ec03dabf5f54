package com.syvonix.lib.applet.a

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.isCar
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.isTelevision
import java.util.WeakHashMap

object c_2 {

    /**
     * Weak keys let a destroyed activity and its component be collected without explicit removal.
     */
    private val a = WeakHashMap<BaseActivity, b_2>()

    fun a(activity: BaseActivity) {
        // Only the applet home activity is adapted
        if (activity !is FinAppHomeActivity) return
        val component = if (activity is FinAppHomeActivity) {
            a(activity.a())
        } else {
            a(activity) {
                e_2(activity)
            }
        }
        component.c()
    }

    fun a(host: AppHost): b_2 {
        val activity = host.activity
        return a(activity) {
            // Checked in order television, car, tablet, so a device matching several gets the
            // first. Everything else gets the last one.
            when {
                activity.isTelevision() -> com.syvonix.lib.applet.a.i.a_2(host)
                activity.isCar() -> com.syvonix.lib.applet.a.f.a_2(host)
                activity.isTablet() -> com.syvonix.lib.applet.a.h.a_2(host)
                else -> com.syvonix.lib.applet.a.g.a_2(host)
            }
        }
    }

    private fun a(activity: BaseActivity, factory: () -> b_2): b_2 {
        var component = a[activity]
        // One component per activity. The lifecycle observer is added only when the component is
        // created, so it is never registered twice.
        if (component == null) {
            component = factory()
            a[activity] = component

            activity.lifecycleRegistry.addObserver(
                `c_2$a`(activity)
            )
        }
        return component
    }
}
