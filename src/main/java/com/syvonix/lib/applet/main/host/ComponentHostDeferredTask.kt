/*
 * Lets a restart task wait as an on-ready listener, then runs it when invoked.
 */
package com.syvonix.lib.applet.main.host

internal class ComponentHostDeferredTask(private val restartTask: ComponentHostRestartTask) :
    () -> Unit {
    override fun invoke() {
        restartTask()
    }
}
