package com.syvonix.lib.applet.a

import android.content.res.Configuration
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * The factory's (c_2) observer of a screen: the screen's adapter hears its creation, and its turns
 * through the configuration hooker fragment (a_2).
 */
internal class `c_2$a`(private val activity: BaseActivity) : LifecycleObserverAdapter(), a_2.a_3 {

    override fun onCreate() {
        a_2.a(activity).a(this)
        c_2.a[activity]?.onCreate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        c_2.a[activity]?.onOrientationChanged(newConfig.orientation)
    }
}
