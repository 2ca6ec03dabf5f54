package com.syvonix.lib.applet.a

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.LinkedList

/**
 * Fragment with no view logic that passes configuration changes on to registered listeners.
 */
class a_2 : Fragment() {

    companion object {

        /**
         * Reuses the fragment already added under the tag before adding a new one.
         */
        fun a(activity: FragmentActivity): a_2 {
            return activity.supportFragmentManager.findFragmentByTag("com.syvonix.lib.applet.TAG_HOOKER") as? a_2
                ?: a_2().also {
                    activity.supportFragmentManager.beginTransaction().add(it, "com.syvonix.lib.applet.TAG_HOOKER").commit()
                }
        }
    }

    private val a = LinkedList<a_3>()

    @Suppress("USELESS_CAST")
    private var b: HashMap<*, *>? = null

    fun a(listener: a_3) {
        // Duplicates are ignored, so each listener is called once per change.
        if (a.contains(listener)) return
        a.add(listener)
    }

    fun b(listener: a_3) {
        a.remove(listener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        a.forEach {
            it.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners do not outlive the fragment and must register again on a new instance.
        a.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        a()
    }

    private fun a() {
        b?.clear()
    }

    fun interface a_3 {

        fun onConfigurationChanged(newConfig: Configuration)
    }
}
