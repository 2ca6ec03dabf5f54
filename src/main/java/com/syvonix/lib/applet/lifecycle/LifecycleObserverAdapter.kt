/*
 * Turns each event a LifecycleOwner reports into a call of the matching no-argument method, so a
 * subclass overrides only the steps it needs; ON_ANY calls nothing.
 */
package com.syvonix.lib.applet.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A lifecycle observer whose subclasses override only the steps they care for (no-argument
 * onCreate ... onDestroy).
 */
open class LifecycleObserverAdapter : LifecycleEventObserver {

    open fun onCreate() {}

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStop() {}

    open fun onDestroy() {}

    /**
     * The source owner is not passed on, so an override that needs its activity keeps it itself,
     * as GameController's observer does.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> onCreate()
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_PAUSE -> onPause()
            Lifecycle.Event.ON_STOP -> onStop()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            else -> {}
        }
    }
}
