/*
 * Headless fragment added once per FragmentActivity under a fixed tag, which relays configuration
 * changes to registered listeners. obtain() reuses the fragment found by that tag or adds a new
 * one. addListener ignores duplicates, listeners are called in the order they were added, and all
 * of them are dropped in onDestroy.
 */
package com.syvonix.lib.applet.a

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.LinkedList

class ActivityHooker : Fragment() {

    companion object {

        fun obtain(activity: FragmentActivity): ActivityHooker {
            return activity.supportFragmentManager.findFragmentByTag("com.syvonix.lib.applet.TAG_HOOKER") as? ActivityHooker
                ?: ActivityHooker().also {
                    // commit() schedules the add rather than running it, so findFragmentByTag only
                    // sees this instance after the transaction executes.
                    activity.supportFragmentManager.beginTransaction().add(it, "com.syvonix.lib.applet.TAG_HOOKER").commit()
                }
        }
    }

    private val listeners = LinkedList<ConfigurationListener>()

    @Suppress("USELESS_CAST")
    private var viewCache: HashMap<*, *>? = null

    fun addListener(listener: ConfigurationListener) {
        if (listeners.contains(listener)) return
        listeners.add(listener)
    }

    fun removeListener(listener: ConfigurationListener) {
        listeners.remove(listener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        listeners.forEach {
            it.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listeners.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private fun clearViewCache() {
        viewCache?.clear()
    }

    fun interface ConfigurationListener {

        fun onConfigurationChanged(newConfig: Configuration)
    }
}
