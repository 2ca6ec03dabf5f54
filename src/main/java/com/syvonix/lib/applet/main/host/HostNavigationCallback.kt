/*
 * Completion for a HostLaunchTask's event: it ignores the flag and dispatches the task's action,
 * params and callback to any page container.
 */
package com.syvonix.lib.applet.main.host

internal class HostNavigationCallback(private val task: HostLaunchTask) : (Boolean) -> Unit {

    override fun invoke(flag: Boolean) {
        onResult(flag)
    }

    fun onResult(flag: Boolean) {
        task.host.getPageContainer()?.dispatchEvent(
            task.action,
            task.params,
            task.flag,
            task.callback
        )
    }
}
