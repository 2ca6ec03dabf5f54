package com.syvonix.lib.applet.a

import android.content.res.Configuration
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * The factory's (ScreenAdapterFactory) observer of a screen: the screen's adapter hears its
 * creation, and its turns through the configuration hooker fragment (ActivityHooker).
 */
internal class ScreenAdapterObserver(private val activity: BaseActivity) : LifecycleObserverAdapter(), ActivityHooker.ConfigurationListener {

    override fun onCreate() {
        ActivityHooker.obtain(activity).addListener(this)
        ScreenAdapterFactory.adapters[activity]?.onCreate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        ScreenAdapterFactory.adapters[activity]?.onOrientationChanged(newConfig.orientation)
    }
}
