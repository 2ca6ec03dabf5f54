/*
 * Keeps one FullscreenController per activity in a WeakHashMap keyed by activity. attach() acts
 * only on FinAppHomeActivity and gets its controller through adapterOf, which picks one by device
 * type. A newly created controller also puts a ScreenAdapterObserver on the activity's lifecycle.
 */
package com.syvonix.lib.applet.a

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.isCar
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.isTelevision
import com.syvonix.lib.applet.orientation.OrientationController
import com.syvonix.lib.applet.orientation.page.PageOrientationApi
import com.syvonix.lib.applet.orientation.sensor.SensorOrientationApi
import java.util.WeakHashMap

object ScreenAdapterFactory {

    internal val adapters = WeakHashMap<BaseActivity, FullscreenController>()

    fun attach(activity: BaseActivity) {
        // Only the applet home activity is adapted
        if (activity !is FinAppHomeActivity) return
        val component = if (activity is FinAppHomeActivity) {
            adapterOf(activity.host as AppHost)
        } else {
            getOrCreate(activity) {
                LetterboxAdapter(activity)
            }
        }
        // Runs on every attach, including when the controller was already cached.
        component.onAttached()
    }

    fun adapterOf(host: AppHost): FullscreenController {
        val activity = host.activity as FinAppHomeActivity
        return getOrCreate(activity) {
            when {
                // Checked in order, so a device flagged as both television and tablet gets
                // SensorOrientationApi.
                activity.isTelevision -> SensorOrientationApi(host)
                activity.isCar -> SensorOrientationApi(host)
                activity.isTablet -> OrientationController(host)
                else -> PageOrientationApi(host)
            }
        }
    }

    private fun getOrCreate(activity: BaseActivity, factory: () -> FullscreenController): FullscreenController {
        var component = adapters[activity]
        // The factory and the observer run only on the first request for an activity, so repeated
        // calls do not stack observers.
        if (component == null) {
            component = factory()
            adapters[activity] = component

            activity.lifecycle.addObserver(
                ScreenAdapterObserver(activity)
            )
        }
        return component
    }
}
