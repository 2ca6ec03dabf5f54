/*
 * Completion for HostPageLaunchTask: it ignores the flag and hands the task's callback, action and
 * params to interceptEvent.
 */
package com.syvonix.lib.applet.main.host

internal class HostPageCallback(private val task: HostPageLaunchTask) : (Boolean) -> Unit {

    override fun invoke(flag: Boolean) {
        onResult(flag)
    }

    fun onResult(flag: Boolean) {
        task.host.getPageContainer()?.interceptEvent(task.callback, task.action, task.params)
    }
}
